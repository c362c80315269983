package com.evrorex.ui.builders;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailWebPageFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

import java.io.File;

public class WebPageBuilder {
	/**
	 * Feed URL prefix for an HTML file under the internal directory; loadWebView strips it and any
	 * query string before reading the file.
	 */
	public static final String CACHE = "cache://";
	public static final String SUPPORT = "support://";
	private static WebPageBuilder instance = new WebPageBuilder();
	/**
	 * Feed URL prefix for an HTML file under the internal directory; unlike CACHE, the remainder
	 * is used as the file name without dropping a query string.
	 */
	private static final String DOC_PATH = "docPath://";

	public static WebPageBuilder getInstance() {
		return instance;
	}

	/**
	 * Places a new web page fragment for the request's module. It switches to the dual-pane layout
	 * first when the activity has no navigation fragment yet.
	 */
	public void build(final BaseActivity baseActivity,
			final RequestInfo requestInfo) {

		final Module module = requestInfo.getModule();
		if (FragmentHelper.getNavigationFragment(baseActivity) == null)

			baseActivity.setContentView(R.layout.dualpane);

		// The fragment work is posted to the activity's handler, so it runs on a later turn of
		// that thread's message queue rather than inside this call.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {

				GenericDetailWebPageFragment fragment = new GenericDetailWebPageFragment();
				fragment.init(module, requestInfo.getNavLocation(),
						R.layout.webview);

				// A module without a parent goes in with an EmptyNavigationFragment beside it. A
				// child module pointing at a PDF over http opens as a dialog, and every other
				// child module fills the detail pane.
				if (module.getParent() == null) {
					FragmentHelper.addNavigationFragment(baseActivity,
							new EmptyNavigationFragment(), fragment);
				} else {
					if (module.getFeedUrl().toLowerCase().endsWith(".pdf")
							&& module.getFeedUrl().indexOf("http") == 0) {
						FragmentHelper.addDialogFragment(baseActivity, fragment);
					} else {
						FragmentHelper.addDetailFragment(baseActivity,
								fragment, requestInfo);
					}
				}
			}
		});
	}

	/**
	 * Does nothing when either argument is null. Expects the activity to already contain
	 * R.id.webview, since that view is cast and used without a null check.
	 */
	public static void executeWebPageBuilder(final BaseActivity baseActivity,
			final Module module,
			final OnEndProgressCallBackListener endProgressCallBackListener) {
		if (module != null && baseActivity != null) {

			// The header is built through runOnUiThread, which runs at once when already on the UI
			// thread and is queued otherwise.
			baseActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HeaderBuilder.build(baseActivity, module,
							SLNavigationLocation.detail, module.getTabTitle());
				}
			});

			View v = baseActivity.findViewById(R.id.background);
			if (v != null)
				ModuleBuilder.drawBackground(v, baseActivity);

			final WebView webView = (WebView) baseActivity
					.findViewById(R.id.webview);
			webView.setWebChromeClient(new WebChromeClient());
			String javascript_interface_name = Session.getInstance()
					.getApplicationContext().getResources()
					.getString(R.string.javascript_interface_name);
			webView.addJavascriptInterface(new JavaScriptInterface(
					baseActivity, webView), javascript_interface_name);
			// Google Docs and PDF pages get a plain WebViewClient that reports progress end as
			// soon as the page finishes, plus built-in zoom controls.
			if (module.getFeedUrl().contains("docs.google.com")
					|| module.getFeedUrl().contains(".pdf")) {

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(final WebView view,
							final String url) {
						super.onPageFinished(view, url);
						if (endProgressCallBackListener != null)
							endProgressCallBackListener.onProgressEnd();

					}

				});
				webView.getSettings().setBuiltInZoomControls(true);
			} else {

				// Other pages use ABWebViewClient and report progress end 1000 ms after the page
				// finishes, posted through the activity's handler.
				webView.setWebViewClient(new ABWebViewClient(baseActivity, true) {
					@Override
					public void onPageFinished(final WebView view,
							final String url) {
						super.onPageFinished(view, url);

						if (endProgressCallBackListener != null) {
							baseActivity.getHandler().postDelayed(
									new Runnable() {
										@Override
										public void run() {
											endProgressCallBackListener
													.onProgressEnd();
										}
									}, 1000);
						}
					}
				});
			}

			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setSupportZoom(true);

			webView.getSettings().setLoadWithOverviewMode(true);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setDatabaseEnabled(false);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			WebViewHelper.clearCache(webView);

			webView.setFadingEdgeLength(0);

			if (!ConvertHelper.isEmpty(module.getLocalHtml())) {
				final String path = "file://" + IOHelper.getInternalDirectory();
				final String html = TemplateParser.getInstance().parse(
						ActionHandler.updateHTMLEvents(module.getLocalHtml()),
						module.getTemplateVariables());

				// Load the HTML only once the web view has been laid out with a height
				webView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Layout passes that still report zero height are ignored; the
								// first pass with a height removes the listener, so the HTML is
								// loaded only once.
								if (webView.getHeight() > 0) {
									webView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(
													this);

									webView.loadDataWithBaseURL(path, html,
											"text/html", "UTF-8", null);
								}
							}
						});
			} else if (module.getFeedUrl().toLowerCase().endsWith(".pdf")
					&& module.getFeedUrl().indexOf("http") == 0) {
				// A PDF over http(s) is fetched by PdfDownloadAsyncTask instead of being loaded
				// into the WebView; the task receives the listener so it can end progress.
				PdfDownloadAsyncTask task = new PdfDownloadAsyncTask(
						baseActivity, module.getFeedUrl(),
						endProgressCallBackListener, null);
				task.execute();
			} else {
				// loadWebView registers the JavaScript interface again and sets its own
				// ABWebViewClient, replacing the client chosen above.
				getInstance().loadWebView(baseActivity, webView,
						module.getFeedUrl(), endProgressCallBackListener);
			}
		}
	}

	/**
	 * Configures the WebView and loads feedUrl, resolving the two file prefixes. When a listener
	 * is present, it is told about progress end one second after each page finishes.
	 */
	public void loadWebView(final BaseActivity baseActivity,
			final WebView webView, String feedUrl,
			final OnEndProgressCallBackListener endProgressCallBackListener) {

		String javascript_interface_name = Session.getInstance()
				.getApplicationContext().getResources()
				.getString(R.string.javascript_interface_name);
		webView.addJavascriptInterface(new JavaScriptInterface(baseActivity,
				webView), javascript_interface_name);

		webView.setWebViewClient(new ABWebViewClient(baseActivity, true) {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);

				if (endProgressCallBackListener != null) {
					baseActivity.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							endProgressCallBackListener.onProgressEnd();
						}
					}, 1000);
				}

			}
		});
		// Hardware layering is used from API level 19 on, and software layering below it.
		if (Build.VERSION.SDK_INT >= 19) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDatabaseEnabled(false);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		WebViewHelper.clearCache(webView);
		webView.setFadingEdgeLength(0);

		if (feedUrl != null && feedUrl.startsWith(DOC_PATH)) {
			String path = IOHelper.getInternalDirectory();
			feedUrl = feedUrl.substring(DOC_PATH.length());
			File file = new File(path, feedUrl);
			String html = IOHelper.readStringFromFile(file);
			html = ActionHandler.updateHTMLEvents(html);
			webView.loadDataWithBaseURL("file://" + path, html, "text/html",
					"UTF-8", null);

		} else if (feedUrl != null && feedUrl.startsWith(CACHE)) {
			String path = IOHelper.getInternalDirectory();
			feedUrl = feedUrl.substring(CACHE.length());
			// strip any query strings
			if (feedUrl.contains("?")) {
				feedUrl = feedUrl.substring(0, feedUrl.indexOf("?"));
			}
			File file = new File(path, feedUrl);
			String html = IOHelper.readStringFromFile(file);
			html = ActionHandler.updateHTMLEvents(html);
			webView.loadDataWithBaseURL("file://" + path, html, "text/html",
					"UTF-8", null);

		} else {
			// Any other value, including an ordinary http URL, is passed to loadUrl unchanged.
			webView.loadUrl(feedUrl);
		}
	}

}
