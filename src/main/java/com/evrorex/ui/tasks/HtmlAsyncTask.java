/*
 * Builds the detail-page HTML for one story of a module off the UI thread, then shows it in the
 * screen's web view. doInBackground picks the detail template and may fetch a detail feed. It then
 * either merges that feed's first story into the saved story's data or attaches a list of stories,
 * and renders the template into HTML or an error page. onPostExecute hands the HTML to
 * loadWebView, which sets up the web view, its clients and video support, then either starts a PDF
 * download or loads the HTML. The saved story is stored in the Session before rendering and read
 * back from there when loading, so both phases go through that shared state.
 */
package com.evrorex.ui.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.HeaderBuilder;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.listeners.OnSwipeTouchListener;
import com.evrorex.ui.views.ABWebView;
import com.evrorex.ui.views.ABWebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("AddJavascriptInterface")
public class HtmlAsyncTask extends AsyncTask<String, Integer, String> {
	/**
	 * Shared by every task instance: maps the per-story web cache key to the last rendered title,
	 * so a later run for the same story starts with that title until rendering replaces it.
	 */
	private static CompactMap<String, String> titleCache = new CompactMap<String, String>();
	/**
	 * Held weakly so a task that outlives its activity does not keep it alive; each use fetches it
	 * and checks for null first.
	 */
	private WeakReference<BaseActivity> baseActivityReference;
	/**
	 * Created only in onPreExecute, so it stays null when there is no loading message or a
	 * progress listener was given; later code checks for null before using it.
	 */
	private ProgressDialog progressDialog;
	private Module module;
	private FeedStoryModel savedStory;
	/**
	 * Stored in the Session together with the saved story and used in building the web cache key.
	 */
	private int savedStoryPosition;
	/**
	 * Starts empty, is taken from titleCache, then replaced by the parsed template title, and
	 * finally passed to the header builder on the UI thread.
	 */
	private String title = "";
	private Session session = Session.getInstance();
	private TemplateParser templateParser = TemplateParser.getInstance();
	/**
	 * When present, stands in for the progress dialog: no dialog is shown and the listener is told
	 * when the page has finished loading.
	 */
	private OnEndProgressCallBackListener endProgressCallBackListener;
	/**
	 * When this view is gone or was passed as null, the web view is looked up in the activity
	 * itself.
	 */
	private WeakReference<View> fragmentViewReference;

	public HtmlAsyncTask(BaseActivity baseActivity, View fragmentView,
			Module module, FeedStoryModel savedStory,
			int savedStoryPosition, OnEndProgressCallBackListener endProgressCallBackListener) {
		baseActivityReference = new WeakReference<BaseActivity>(baseActivity);
		this.module = module;
		this.savedStory = savedStory;
		this.savedStoryPosition = savedStoryPosition;
		this.endProgressCallBackListener = endProgressCallBackListener;
		fragmentViewReference = new WeakReference<View>(fragmentView);
	}

	@Override
	protected void onPreExecute() {
		// A dialog appears only when a localized loading message exists and no end-of-progress
		// listener will report completion.
		if (!ConvertHelper.isEmpty(getStatusMessage()) && endProgressCallBackListener == null) {
			BaseActivity baseActivity = baseActivityReference.get();
			if (baseActivity != null) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(baseActivity);
					progressDialog.setOwnerActivity(baseActivity);
					progressDialog.setMessage(getStatusMessage());
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					// Cancelling the dialog cancels the task with interruption allowed, so a
					// running background step may be interrupted.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
				}
				// The dialog is reused across calls and shown only if it is not already visible.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {

		// Defaults for the error path: the error page is built from errorMessage, which stays
		// "story not found" when no story was saved.
		String html = "";
		boolean error = false;
		FeedStoryModel story = this.savedStory;
		String errorMessage = "story not found";

		if (story == null) {
			error = true;
		}

		// Gives the story an empty data map so the merges and the template parse below never work
		// on null data.
		if (story != null && story.getData() == null) {
			story.setData(new CompactMap<String, Object>());
		}

		// set current story
		session.setCurrentStory(savedStoryPosition, savedStory);

		SLTemplateModel template = null;
		String uniqueKey = "";
		SLModuleType moduleType = ConvertHelper.getModuleType(module);
		SLFeedModel feedModel = null;

		if (!error) {
			// Bookmarks carry a template per story; other modules use the detail template id when
			// it is above zero and otherwise fall back to the list template id.
			if (SLModuleType.bookmarks.equals(moduleType)) {
				template = BookmarkHelper.getStoryTemplate(story);
			} else {
				if (this.module.getDetailTemplateId() > 0) {
					template = session.getConfig().getTemplates()
							.get(this.module.getDetailTemplateId());
				} else {
					template = session.getConfig().getTemplates()
							.get(this.module.getTemplateId());
				}
			}

			// The same key names both the cached HTML file and the title cache entry.
			uniqueKey = WebViewHelper.getWebCacheKey(this.module, story,
					this.savedStoryPosition);

			// Reuses the title from an earlier run for this key until rendering below sets a new
			// one.
			title = titleCache.containsKey(uniqueKey) ? titleCache
					.get(uniqueKey) : "";

			// The story's own feed is the default model passed to the parser; a configured detail
			// feed overrides it below.
			feedModel = session.getConfig().getFeeds().get(story.getFeedId());

			// this module has a detail feed id and a valid feed
			ConfigService configService = ConfigService.getInstance();
			// Detail feed case: the feed URL is a template filled from the story data and fetched
			// with the module's cache settings. If the id is not in the configured feeds, nothing
			// changes and rendering goes ahead with the story's own feed.
			if (module.getDetailFeedId() != null
					&& module.getDetailFeedId().trim().length() > 0) {
				if (session.getConfig().getFeeds()
						.containsKey(module.getDetailFeedId())) {
					feedModel = session.getConfig().getFeeds()
							.get(module.getDetailFeedId());
					String detailUrl = templateParser.parse(
							feedModel.getUrl(), story.getData());
					FeedInfo detailFeedInfo = configService.getFeed(detailUrl,
							module.getDetailFeedId(), feedModel.getFormat(),
							new CacheSettings(module.getCacheId(), module
									.getCacheTime()), false, feedModel.getElementPath());

					// A null result or a feed with no stories turns rendering into the error page
					// with "Unable to load data."
					if (detailFeedInfo == null) {
						story = null;
						errorMessage = "Unable to load data.";
						error = true;
					} else if (detailFeedInfo.getStories().size() > 0) {
						// The saved story's data is put last, so its keys win; e.g. detail
						// {title:A, body:B} and story {title:X} give {title:X, body:B}.
						CompactMap<String, Object> newStory = new CompactMap<String, Object>();
						newStory.putAll(detailFeedInfo.getStory(0).getData());
						newStory.putAll(story.getData());
						story.setData(newStory);
					} else {
						story = null;
						errorMessage = "Unable to load data.";
						error = true;
					}
				}
			} else if ("true".equalsIgnoreCase((String) module
					.getGenericDictionary().get("mergeStoriesIntoOne"))) {
				if (module.getCacheId() != null) {
					feedModel = session.getConfig().getFeeds()
							.get(module.getCacheId());
					String detailUrl = templateParser.parse(
							feedModel.getUrl(), story.getData());
					FeedInfo detailFeedInfo = configService.getFeed(detailUrl,
							module.getDetailFeedId(), feedModel.getFormat(),
							new CacheSettings(module.getCacheId(), module
									.getCacheTime()), false, feedModel.getElementPath());
					detailFeedInfo = StoryParser.getStories(module,
							detailFeedInfo, template);
					ArrayList<Map<String, Object>> stories = new ArrayList<Map<String, Object>>();
					for (FeedStoryModel fsm : detailFeedInfo.getStories()) {
						stories.add(new HashMap(fsm.getData()));
					}
					story.getData().put("stories", stories);
				}
			}
		}

		// load template html and generate web
		// content
		String templateStoryHtml;
		if (template != null) {
			// Html.fromHtml followed by toString keeps only the text, so escaped markup such as
			// &lt;div&gt; comes out as the literal text <div>, while real tags are dropped.
			if (template.getOptions().getDetailHtml() != null) {
				Spanned spanned = Html.fromHtml(template.getOptions()
						.getDetailHtml());
				templateStoryHtml = spanned.toString();
			} else {
				templateStoryHtml = "";
			}
		} else {
			templateStoryHtml = "";
		}
		if (!error) {
			// this will force the loadFeeds to fetch the feeds over network
			boolean forceInitialRefresh = false;

			// if any lookup feed info is missing or empty than we need to
			// resync feeds
			for (String key : session.getLookupFeedInfo().keySet()) {
				// A single lookup feed that is null, has a null story list or has an empty one is
				// enough to force the refresh, so the loop stops at the first.
				if (session.getLookupFeedInfo().get(key) == null
						|| session.getLookupFeedInfo().get(key).getStories() == null
						|| session.getLookupFeedInfo().get(key).getStories()
								.size() == 0) {
					forceInitialRefresh = true;
					break;
				}
			}
			// important to get most updated lookup feeds to pass into the
			// parse.
			ConfigAsyncTask.loadFeeds(forceInitialRefresh);
			// Parse the story
			TemplateBuilder templateBuilder = TemplateBuilder.getInstance();
			// The story is filled from the template before parsing, and its data is copied into a
			// fresh HashMap for the parser.
			templateBuilder.fillStory(story, template);
			html = templateParser.parse(feedModel, template,
					templateStoryHtml, new HashMap<String, Object>(
							(Map<String, Object>) story.getData()));

			// HTML events are rewritten before the result is written to the cache directory under
			// uniqueKey.
			html = ActionHandler.updateHTMLEvents(html);
			IOHelper.writeStorage(IOHelper.getCacheStorageDirectory() + uniqueKey, html);
			// The title is parsed against the localization values rather than the story data, then
			// cached for the next run with this key.
			templateBuilder.fillStory(story, template);
			title = templateParser.parse(null, template, story.getTitle(),
					session.getLocalization().getValues());
			titleCache.put(uniqueKey, title);
		} else {
			// Error page: a centered white message with a text shadow, made of the localized
			// technical-difficulties text, a colon and errorMessage, e.g. "…: Unable to load
			// data.".
			String webError = "<style>.center{text-align:center; color: white; text-shadow: black 0.1em 0.1em 0.2em; position: absolute; width: 200px; height: 50px; top: 50%; left: 50%; margin-left: -100px; margin-top: -25px;}</style>";
			html = webError + "<div><div class='center'>"
					+ ConfigHelper.localize("technical_difficulties_message")
					+ ": " + errorMessage + "</div></div>";
		}

		return html;
	}

	@Override
	protected void onPostExecute(String webData) {
		super.onPostExecute(webData);
		// AsyncTask calls this on the UI thread, so all view work below runs there.
		loadWebView(webData);
	}

	private void loadWebView(String webData) {
		if (webData == null) {
			webData = "";
		}

		final BaseActivity baseActivity = baseActivityReference.get();
		if (baseActivity != null) {
			final View fragmentView = fragmentViewReference.get();
			// The story is read back from the Session, where doInBackground stored it, rather than
			// from this task's field.
			final FeedStoryModel story = session.getCurrentStory();
			Object objLink = null;
			if ((story != null) && (story.getData() != null)) {
				objLink = story.getData().get("link");
			} else {
				objLink = "";
			}

			// The link may be a plain string or a map holding its text under "value"; any other
			// type, or a null value, leaves it empty.
			String link = "";
			if (objLink instanceof String) {
				link = String.valueOf(objLink);
			} else if (objLink instanceof Map) {
				Map temp = (Map) objLink;
				link = (String) temp.get("value");
			}
			if (link == null)
				link = "";
			webData = webData.replace("href=\"javascript:confirm('playMedia')\"",
					"href=\"javascript:evrorex.playMedia('" + link + "')\"");

			ABWebView webview = null;
			if (fragmentView == null) {
				webview = (ABWebView) baseActivity.findViewById(R.id.webview);
			} else {
				webview = (ABWebView) fragmentView.findViewById(R.id.webview);
			}

			// Without a web view nothing is loaded; the dialog is dismissed only while its owner
			// activity exists and is not finishing.
			if (webview == null) {
				if (progressDialog != null && progressDialog.isShowing()
						&& progressDialog.getOwnerActivity() != null
						&& !progressDialog.getOwnerActivity().isFinishing()) {
					progressDialog.dismiss();
				}
			} else {
				final ABWebView activeWebView = webview;
				Handler uiHandler = new Handler(Looper.getMainLooper());
				// The view is hidden until loading; the document branch below posts it back to
				// visible once its page finishes.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						activeWebView.setDrawingCacheEnabled(false);
						activeWebView.setVisibility(View.INVISIBLE);
						activeWebView.setTag("populated");
					}
				});

				// Pages longer than 49152 characters get a localized "working" toast before
				// loading begins.
				if (webData != null && webData.length() > 49152) {
					NotificationHelper.longToast(ConfigHelper.localize("working_prompt_message"));
				}

				WebSettings webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setPluginState(WebSettings.PluginState.ON);
				webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				// Caching is off here, and WebViewHelper.clearCache runs below before each load.
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webSettings.setDefaultTextEncodingName("UTF-8");
				webSettings.setAllowFileAccessFromFileURLs(false);
				webSettings.setAllowUniversalAccessFromFileURLs(false);

				// The view type comes from the module's list template id, not the detail template
				// used for rendering; with no such template it counts as webpage.
				final SLTemplateModel slTemplate = session.getConfig()
						.getTemplates().get(this.module.getTemplateId());
				SLDetailViewType webViewType = null;
				if (slTemplate == null) {
					webViewType = SLDetailViewType.webpage;
				} else {
					webViewType = slTemplate.getOptions().getDetailType();
				}

				// Detail URLs on docs.google.com or containing ".pdf" get zoom controls and a
				// client that, after loading, drops the drawing cache and redraws. It also lowers
				// the bottom edge by one pixel, then shows the view and notifies the listener.
				if (story != null
						&& story.getDetailWebUrl() != null
						&& (story.getDetailWebUrl().contains(
								"docs.google.com") || story.getDetailWebUrl()
								.contains(".pdf"))) {
					webview.getSettings().setBuiltInZoomControls(true);
					webview.setWebViewClient(new ABWebViewClient(baseActivity, true) {
						@Override
						public void onPageFinished(final WebView view, String url) {
							super.onPageFinished(view, url);

							if (view != null) {
								view.destroyDrawingCache();
								view.invalidate();
								view.setBottom(view.getBottom() - 1);

								Handler uiHandler = new Handler(Looper.getMainLooper());
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										view.setVisibility(View.VISIBLE);
										if (endProgressCallBackListener != null) {
											endProgressCallBackListener.onProgressEnd();
										}
									}
								});
							}

						}
					});
				} else {
				// Other pages only post the end-of-progress notification to the main thread once
				// the page finishes.
				webview.setWebViewClient(new ABWebViewClient(baseActivity, true) {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						if (endProgressCallBackListener != null) {
							Handler uiHandler = new Handler(Looper.getMainLooper());
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									endProgressCallBackListener.onProgressEnd();
								}
							});
						}
					}
				});
				}

				final FrameLayout contentView = (FrameLayout) baseActivity
						.findViewById(R.id.content_view);
				// Fullscreen video: the player view is added to content_view, the system UI goes
				// fullscreen, and the activity is forced to landscape (user landscape from API 18,
				// sensor landscape before). The earlier orientation is saved and restored when the
				// video is hidden.
				webview.setWebChromeClient(new WebChromeClient() {

					// implementation of video support
					private View customView = null;
					// Used as the orientation to restore if hide is called before any show.
					private int lastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

					@Override
					public void onShowCustomView(View view, CustomViewCallback callback) {
						super.onShowCustomView(view, callback);

						customView = view;
						baseActivity
								.getWindow()
								.getDecorView()
								.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_FULLSCREEN);
						lastRequestedOrientation = baseActivity
								.getRequestedOrientation();

						if (android.os.Build.VERSION.SDK_INT >= 18) {
							baseActivity
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
						} else {
							baseActivity
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}

						contentView.addView(view);
						activeWebView.setPlayingVideo(true);
						activeWebView.setVideoPlayerCustomCallback(callback);
					}

					@Override
					public void onHideCustomView() {
						super.onHideCustomView();

						baseActivity
								.getWindow()
								.getDecorView()
								.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_VISIBLE);
						baseActivity
								.setRequestedOrientation(lastRequestedOrientation);

						// Guards against a hide with no prior show; the web view's playing flag
						// and callback are cleared either way.
						if (customView != null) {
							contentView.removeView(customView);
						}
						customView = null;
						activeWebView.setPlayingVideo(false);
						activeWebView.setVideoPlayerCustomCallback(null);
					}
				});

				WebViewHelper.clearCache(webview);

				// Hands off to PdfDownloadAsyncTask only for the pdf view type, when the detail
				// URL ends in ".pdf" or contains ".pdf?" after lowercasing, and the module feed
				// URL starts with "http". For example, "f.PDF?x=1" matches. In that case the HTML
				// is not loaded.
				if (SLDetailViewType.pdf.equals(webViewType) && story != null
						&& story.getDetailWebUrl() != null
						&& (story.getDetailWebUrl().toLowerCase().endsWith(".pdf") || story
								.getDetailWebUrl().toLowerCase()
								.contains(".pdf?"))
						&& this.module.getFeedUrl().indexOf("http") == 0) {
					PdfDownloadAsyncTask pdfDownloader = new PdfDownloadAsyncTask(
							baseActivity, story.getDetailWebUrl(),
							this.endProgressCallBackListener, null);
					pdfDownloader.execute();
				} else {
					final String path = IOHelper.getInternalDirectory();

					final ActionHandler actionHandler = ActionHandler
							.getInstance();
					// A right swipe runs the story's swipeBackwardAction and a left swipe its
					// swipeForwardAction, each first parsed as a template with no data; a missing
					// or empty action does nothing.
					webview.setGestureDetector(new OnSwipeTouchListener() {

						public void onSwipeRight() {
							if (story != null) {
								if (story.getData().containsKey(
										"swipeBackwardAction")
										&& story.getData()
												.get("swipeBackwardAction")
												.toString().length() > 0) {
									String action = story.getData()
											.get("swipeBackwardAction")
											.toString();
									action = templateParser.parse(action, null);
									actionHandler.handleAction(baseActivity,
											HtmlAsyncTask.this.module, action);
								}
							}
						}

						public void onSwipeLeft() {
							if (story != null) {
								if (story.getData().containsKey(
										"swipeForwardAction")
										&& story.getData()
												.get("swipeForwardAction")
												.toString().length() > 0) {
									String action = story.getData()
											.get("swipeForwardAction")
											.toString();
									action = templateParser.parse(action, null);
									actionHandler.handleAction(baseActivity,
											HtmlAsyncTask.this.module, action);
								}
							}
						}
					}.getGestureDetector());

					final String finalData = webData;
					// The HTML is also written to temp.htm, and that file's URL is the base URL,
					// so relative links in the page resolve against the internal directory.
					IOHelper.writeStorage(path + "temp.htm", finalData);

					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activeWebView.loadDataWithBaseURL("file://" + path
									+ "temp.htm", finalData, null, "UTF-8",
									null);
						}
					});
				}

				baseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The header shows the title computed in doInBackground.
						HeaderBuilder.build(baseActivity, HtmlAsyncTask.this.module, SLNavigationLocation.detail, title);
					}
				});

				// Dismissed as soon as loading is set up, not when the page finishes.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * An empty localized loading message means no progress dialog is shown.
	 */
	private String getStatusMessage() {
		return ConfigHelper.localize("loading_message");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

}
