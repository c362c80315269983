/*
 * Turns the session's current feed story into a detail screen. `build` applies the module's
 * context variables as presets, checks story-level auth, then dispatches on the template's detail
 * type. The dispatch leads to an image flipper, a web page fragment, a pushed module, a PDF viewer
 * or an HTML fragment. The static `execute*` methods set up the fragment's WebView once its layout
 * exists. `GenericFeedAsyncTask` loads a detail module's feed and shows its first story, either as
 * a fragment on wide screens or as a popover that appears once per module.
 */
package com.evrorex.ui.builders;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.FragmentFactory;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericDialogFragment;
import com.evrorex.ui.fragments.GenericFeedDetailFragment;
import com.evrorex.ui.fragments.GenericHtmlDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FeedUtilHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.HtmlAsyncTask;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GenericFeedDetailBuilder {

	/**
	 * `executeHtmlBuilder` compares the WebView's tag to this value, ignoring case, to decide
	 * whether the view already holds rendered HTML that only needs the story filled in.
	 */
	public static final String TAG_POPULATED = "populated";

	private static GenericFeedDetailBuilder instance = new GenericFeedDetailBuilder();
	/**
	 * Holds the last feed task started by `buildDetailFragment` so the next call can cancel it.
	 * Being weak, it stops yielding a task once that task is garbage collected, and then nothing
	 * is cancelled.
	 */
	private static WeakReference<GenericFeedAsyncTask> buildDetailFragmentFeedAsyncTask;

	private GenericFeedDetailBuilder() {
	}

	public static GenericFeedDetailBuilder getInstance() {
		return instance;
	}

	/**
	 * Reads the story and its position from the Session, not from `requestInfo`, so the current
	 * story must be set before this is called. A null template, or one with null options, makes
	 * this method show nothing.
	 */
	public void build(BaseActivity baseActivity, RequestInfo requestInfo) {
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		Module module = requestInfo.getModule();
		SLTemplateModel templateModel = (SLTemplateModel) Session.getInstance()
				.getConfig().getTemplates().get(module.getTemplateId());

		// Handle context variables
		if (module.getContextVariables() != null
				&& module.getContextVariables().size() > 0) {
			// if we have a story, we need to parse the context variables with
			// the story data
			if (story != null) {
				// Each context-variable value is a template whose placeholders are filled from the
				// story's data. For example, a value naming a story field becomes that field's
				// text before it is registered as a preset.
				CompactMap<String, String> contextVariables = new CompactMap<String, String>();

				for (Map.Entry<String, String> entry : module
						.getContextVariables().entrySet()) {
					String value = TemplateParser
							.getInstance()
							.parse(entry.getValue(),
									new HashMap<String, String>(story.getData()));

					contextVariables.put(entry.getKey(), value);
				}

				PresetHelper.getInstance().addPresetMap(contextVariables);
				contextVariables.clear();
			} else {
				// With no story there is no data to substitute, so the raw templates are
				// registered unchanged.
				PresetHelper.getInstance().addPresetMap(
						module.getContextVariables());
			}
		}

		if (templateModel != null
				&& templateModel.getOptions() != null) {
			AuthHelper authHelper = AuthHelper.SharedInstance();
			// An unauthenticated user is sent to the auth flow carrying the same `requestInfo`,
			// and no detail is shown in this pass. An authenticated user without the required
			// level gets a toast and no detail.
			if (authHelper.isFeedStoryAuthEnabled(story, templateModel)) {
				if (!authHelper.isAuthed()) {
					authHelper.getAuthWithRequestInfo(baseActivity, requestInfo);
					return;
				} else {
					if (!authHelper.isFeedStoryAuthorized(story, templateModel)) {
						NotificationHelper
								.longToast(ConfigHelper
										.localize("insufficient_access_level_message"));
						return;
					}
				}
			}

			switch (templateModel.getOptions().getDetailType()) {
			case imageviewer:
				imageViewerBuilder(baseActivity, requestInfo);
				break;
			case webpage:
				// `mailto:` URLs open a mail composer instead of a web page fragment.
				if (story != null
						&& story.getDetailWebUrl() != null
						&& story.getDetailWebUrl().startsWith("mailto:")) {
					MailHelper.getInstance().sendMailFromMailTo(baseActivity,
							story.getDetailWebUrl());
				} else {
					webPageBuilder(baseActivity, requestInfo);
				}
				break;
			case action:
				// The list action is a template. It is parsed against the story data when a story
				// exists, otherwise it is used as configured.
				String listAction = templateModel.getOptions().getListAction();

				if (story != null) {
					listAction = TemplateParser.getInstance().parse(listAction,
							story.getData());
				}

				// Only actions that contain the pushModule scheme do anything. The prefix is
				// stripped and the remainder is treated as a route id, so an action of the prefix
				// plus "news" requests the module routed as "news" at an unknown navigation
				// location. Any other action is ignored.
				if (listAction != null
						&& listAction.contains("evrorex://pushModule")) {
					listAction = listAction.replace(
							"evrorex://pushModule/", "");
					Module pushModule = Session.getInstance()
							.getModuleByRouteId(listAction);
					RequestInfo newRequestInfo = new RequestInfo();
					newRequestInfo.setModule(pushModule);
					newRequestInfo.setNavLocation(SLNavigationLocation.unknown);
					RequestProcessor.request(baseActivity, newRequestInfo);
				}
				break;
			case pdf:
				// Without a story there is no URL to show, so the PDF case does nothing.
				if (story != null) {
					PdfViewerHelper.buildViewer(baseActivity, module,
							story.getDetailWebUrl());
				}
				break;
			case html:
			// Any detail type without its own case falls through to the HTML builder.
			default:
				htmlBuilder(baseActivity, requestInfo);
				break;
			}
		}
	}

	private void imageViewerBuilder(final BaseActivity baseActivity,
			final RequestInfo requestInfo) {
		FeedInfo feedInfo = Session.getInstance().getFeedInfo();
		int startingStoryPos = Session.getInstance().getStoryPosition();
		ImageFlipperBuilder.getInstance().build(baseActivity, requestInfo,
				feedInfo, startingStoryPos);
	}

	private void webPageBuilder(final BaseActivity baseActivity,
			final RequestInfo requestInfo) {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		final int storyPosition = Session.getInstance().getStoryPosition();
		// The fragment is created and added inside a task posted to the activity's handler, so it
		// is added after `build` returns. The story and position are captured beforehand.
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				GenericFeedDetailFragment fragment = new GenericFeedDetailFragment();
				fragment.init(requestInfo.getModule(),
						requestInfo.getNavLocation(), R.layout.webview, story,
						storyPosition);
				FragmentHelper
						.addDetailFragment(baseActivity, fragment, requestInfo);
			}
		});
	}

	/**
	 * Sets up the web view and loads the story's detail web url, or downloads
	 * it as a PDF.
	 * 
	 * @param baseActivity
	 * @param fragmentView
	 * @param module
	 * @param story
	 * @param endProgressCallBackListener
	 */
	public static void executeWebPageBuilder(final BaseActivity baseActivity,
			View fragmentView, final Module module, final FeedStoryModel story,
			final OnEndProgressCallBackListener endProgressCallBackListener) {
		// Redraws the activity's background view, if present, with hardware layering turned off
		// before the web content is shown.
		View v = baseActivity.findViewById(R.id.background);
		if (v != null) {
			v.setLayerType(View.LAYER_TYPE_NONE, null);
			ModuleBuilder.drawBackground(v, baseActivity);
		}

		WebView webview = null;
		// With no fragment view the WebView is looked up in the activity's own layout. If neither
		// holds one, this method does nothing.
		if (fragmentView == null) {
			webview = (WebView) baseActivity.findViewById(R.id.webview);
		} else {
			webview = (WebView) fragmentView.findViewById(R.id.webview);
		}

		if (webview != null) {
			webview.getSettings().setDatabaseEnabled(false);
			webview.setBackgroundColor(0x00000000);
			webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
				}
			});
			webview.setLayerType(WebView.LAYER_TYPE_NONE, null);
			// The header is rebuilt on the UI thread using the module's tab title and the detail
			// navigation location.
			baseActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HeaderBuilder.build(baseActivity, module,
							SLNavigationLocation.detail, module.getTabTitle());
				}
			});

			String javascript_interface_name = Session
					.getInstance()
					.getApplicationContext()
					.getResources()
					.getString(R.string.javascript_interface_name);
			webview.addJavascriptInterface(
					new JavaScriptInterface(baseActivity, webview),
					javascript_interface_name);

			// URLs containing "docs.google.com" or ".pdf" are downloaded by `PdfDownloadAsyncTask`
			// rather than loaded in the WebView, and that task receives the progress listener.
			// Other URLs get a web client that calls the listener when the page finishes.
			if (story.getDetailWebUrl() != null
					&& (story.getDetailWebUrl().contains("docs.google.com") || story
							.getDetailWebUrl().contains(".pdf"))) {
				PdfDownloadAsyncTask theTask = new PdfDownloadAsyncTask(
						baseActivity, story.getDetailWebUrl(),
						endProgressCallBackListener, null);
				theTask.execute();
			} else {
				webview.setWebViewClient(new ABWebViewClient(baseActivity, true) {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						if (endProgressCallBackListener != null) {
							endProgressCallBackListener.onProgressEnd();
						}
					}
				});
			}

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(
					WebSettings.PluginState.ON);
			webview.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
			// Caching is turned off and the existing cache is cleared, so each visit fetches the
			// page again.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			WebViewHelper.clearCache(webview);

			// PDF and Google Docs links are handled by the download task instead
			if (story.getDetailWebUrl() == null
					|| !(story.getDetailWebUrl().contains("docs.google.com") || story
					.getDetailWebUrl().contains(".pdf"))) {
				webview.loadUrl(story.getDetailWebUrl());
			}

			webview.invalidate();
		}
	}

	private void htmlBuilder(final BaseActivity baseActivity,
			final RequestInfo requestInfo) {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		final int storyPosition = Session.getInstance().getStoryPosition();
		GenericHtmlDetailFragment fragment = new GenericHtmlDetailFragment();
		fragment.setStory(story);
		fragment.setStoryPosition(storyPosition);
		fragment.setForceRefresh(requestInfo.getForceRefresh());
		fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(),
				R.layout.webview);
		FragmentHelper.addDetailFragment(baseActivity, fragment, requestInfo);
	}

	/**
	 * Two paths depend on `forceRefresh` and the WebView tag. A populated view that is not forced
	 * only has the current story refilled into its template. Otherwise the background is redrawn
	 * and `HtmlAsyncTask` renders the page.
	 */
	public static void executeHtmlBuilder(final BaseActivity baseActivity,
			View fragmentView, final Module module,
			final boolean forceRefresh,
			final OnEndProgressCallBackListener endProgressCallBackListener) {
		Session session = Session.getInstance();
		Config config = session.getConfig();

		final FeedStoryModel story = session.getCurrentStory();

		WebView webview = null;
		if (fragmentView == null) {
			webview = (WebView) baseActivity.findViewById(R.id.webview);
		} else {
			webview = (WebView) fragmentView.findViewById(R.id.webview);
		}
		if (webview != null) {
			String javascript_interface_name = Session
					.getInstance()
					.getApplicationContext()
					.getResources()
					.getString(R.string.javascript_interface_name);
			webview.addJavascriptInterface(
					new JavaScriptInterface(baseActivity, webview),
					javascript_interface_name);

			// The tag is concatenated onto an empty string, so a null tag becomes "null" and
			// counts as not populated.
			if ((!forceRefresh)
					&& TAG_POPULATED.equalsIgnoreCase(""
							+ webview.getTag())) {
				SLTemplateModel templateModel = config.getTemplates().get(
						module.getTemplateId());
				// A positive detail template id takes priority over the module's main template
				// when the story is refilled.
				if (module.getDetailTemplateId() > 0) {
					templateModel = config.getTemplates().get(
							module.getDetailTemplateId());
				}
				TemplateBuilder.getInstance().fillStory(story, templateModel);
			} else {
				View view;
				if (fragmentView == null) {
					view = baseActivity.findViewById(R.id.background);
				} else {
					view = fragmentView.findViewById(R.id.background);
				}
				if (view != null) {
					view.setLayerType(View.LAYER_TYPE_NONE, null);
					ModuleBuilder.drawBackground(view, baseActivity);
				}
				webview.setBackgroundColor(0x00000000);

				HtmlAsyncTask task = new HtmlAsyncTask(baseActivity,
						fragmentView, module, session.getCurrentStory(),
						session.getStoryPosition(),
						endProgressCallBackListener);
				// Runs on the thread pool executor, so this task can run alongside other async
				// tasks instead of waiting in the serial queue.
				task.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Loads the detail module's feed and builds its detail view from the
	 * first story.
	 * 
	 * @param baseActivity
	 * @param detailModule
	 * @param fragment
	 */
	void buildDetailFragment(BaseActivity baseActivity,
			final Module detailModule, final GenericDetailFragment fragment) {

		// The feed format is derived from the module itself and passed to the feed task along with
		// the module's cache id and cache time.
		final SLFeedFormat feedFormat = FeedUtilHelper
				.getFeedFormat(detailModule);

		GenericFeedAsyncTask feedTask = null;
		if (buildDetailFragmentFeedAsyncTask != null) {
			feedTask = buildDetailFragmentFeedAsyncTask.get();
			if (feedTask != null) {
				// Cancel the previous async task so that the last one clicked
				// will be executed.
				feedTask.cancel(true);
			}
		}

		feedTask = new GenericFeedAsyncTask(new WeakReference<BaseActivity>(
				baseActivity), fragment, detailModule,
				SLNavigationLocation.detail, detailModule.getFeedUrl(),
				feedFormat, new CacheSettings(detailModule.getCacheId(),
						detailModule.getCacheTime()), false, null, null);
		// `detailModule` is set before `execute` because `onPostExecute` reads it to choose the
		// template.
		feedTask.detailModule = detailModule;
		buildDetailFragmentFeedAsyncTask = new WeakReference<GenericFeedDetailBuilder.GenericFeedAsyncTask>(
				feedTask);
		feedTask.execute();
	}

	/**
	 * Do not attempt to fire the new popup if we already have one. Remembers
	 * that we have one by way of the shared preferences
	 * 
	 * @param module
	 * @return if it was viewed yet or not
	 */
	private static boolean isModuleViewed(final Module module) {
		// The preference key is per module, for example "module_popup_7" for module id 7. The flag
		// is written as "true" before the old value is checked, so the first call returns false
		// and every later call returns true.
		final String moduleKey = "module_popup_" + module.getModuleId();
		String modulePopupFlag = IOHelper.getSharedPreferences(moduleKey, "");
		IOHelper.writeSharedPreferences(moduleKey, "true");
		return modulePopupFlag.trim().length() > 0;
	}

	/**
	 * Auto-fill detail fragment.
	 * 
	 */
	static class GenericFeedAsyncTask extends FeedAsyncTask {
		// The module whose detail view is built from the loaded feed.
		Module detailModule;

		GenericFeedAsyncTask(WeakReference<BaseActivity> baseActivity,
				GenericDetailFragment fragmentReference, Module module,
				SLNavigationLocation navLocation, String url,
				SLFeedFormat feedFormat, CacheSettings cacheSettings,
				boolean forceRefresh,
				OnEndProgressCallBackListener endProgressCallBackListener,
				WeakReference<View> parent) {
			super(baseActivity, fragmentReference, module, navLocation, url,
					feedFormat, cacheSettings, forceRefresh,
					endProgressCallBackListener, parent);
		}

		/**
		 * Only a feed with at least one story builds anything. The first story becomes the current
		 * story at position 0, and its detail type picks the builder. Types other than `webpage`
		 * and `html` build nothing here.
		 */
		protected void onPostExecute(FeedInfo feedInfo) {
			dismissProgress();

			BaseActivity baseActivity = baseActivityWeakReference.get();
			SLTemplateModel templateModel = null;

			if (feedInfo != null && feedInfo.getStories() != null
					&& feedInfo.getStories().size() > 0) {
				// Always take the first story from the feed result.
				FeedStoryModel story = feedInfo.getStory(0);
				// A story without data gets an empty map, so later template parsing and filling
				// have a map to read.
				if (story.getData() == null) {
					story.setData(new CompactMap<String, String>());
				}
				Session.getInstance().setCurrentStory(0, story);

				templateModel = (SLTemplateModel) Session
						.getInstance()
						.getConfig()
						.getTemplates()
						.get(detailModule.getTemplateId());
				switch (templateModel.getOptions().getDetailType()) {
				case webpage:
					buildWebPageFragment(baseActivity, detailModule, 0, story);
					break;
				case html:
					buildHtmlFragment(baseActivity, detailModule, 0, story);
					break;
				}
			}
		}

		void buildWebPageFragment(final BaseActivity baseActivity,
				final Module detailModule, final int storyPosition,
				final FeedStoryModel story) {
			// Wide screens show the detail as a fragment every time. Narrow screens show it as a
			// popover only on the module's first view, as tracked by `isModuleViewed`.
			boolean wideScreen = FragmentHelper.isWideScreen();
			if (wideScreen) {
				GenericFeedDetailFragment fragment = new GenericFeedDetailFragment();
				fragment.init(detailModule, SLNavigationLocation.detail,
						R.layout.webview, story, storyPosition);
				FragmentHelper.addDetailFragment(baseActivity, fragment);
			} else {
				if (!isModuleViewed(detailModule)) {
					GenericDialogFragment fragment = FragmentFactory
							.getInstance().createPopoverFragment(
									detailModule, SLNavigationLocation.detail,
									R.layout.webview, new MultiTypedMap(),
									new FragmentFactory.OnPopulate<GenericDialogFragment>() {
										@Override
										public void populate(
												final GenericDialogFragment me,
												MultiTypedMap params) {
											// Inside the popover's populate callback the current
											// story is set again before the WebView is built,
											// because `executeWebPageBuilder`'s page setup runs
											// from this callback.
											Session.getInstance()
													.setCurrentStory(
															storyPosition,
															story);
											executeWebPageBuilder(
													baseActivity,
													me.getView(),
													detailModule,
													story,
													new OnEndProgressCallBackListener() {
														@Override
														public void onProgressEnd() {
															// The popover's progress indicator ends when the
															// page finishes loading or when the PDF task reports
															// the end of progress.
															me.endProgress();
														}
													});
										}
									});
					FragmentHelper.addPopoverFragment(baseActivity, fragment);
				}
			}
		}

		void buildHtmlFragment(final BaseActivity baseActivity,
				final Module detailModule, final int storyPosition,
				final FeedStoryModel story) {
			boolean wideScreen = FragmentHelper.isWideScreen();
			if (wideScreen) {
				GenericHtmlDetailFragment fragment = new GenericHtmlDetailFragment();
				fragment.setStory(story);
				fragment.setStoryPosition(storyPosition);
				// `forceRefresh` is false, so a WebView already tagged as populated only has the
				// story refilled.
				fragment.setForceRefresh(false);
				fragment.init(detailModule, SLNavigationLocation.detail,
						R.layout.webview);
				FragmentHelper.addDetailFragment(baseActivity, fragment);

			} else {
				// Check to make sure the popover has not already been shown
				if (!isModuleViewed(detailModule)) {
					GenericDialogFragment fragment = FragmentFactory
							.getInstance().createPopoverFragment(
									detailModule, SLNavigationLocation.detail,
									R.layout.webview, new MultiTypedMap(),
									new FragmentFactory.OnPopulate<GenericDialogFragment>() {
										@Override
										public void populate(
												final GenericDialogFragment me,
												MultiTypedMap params) {
											// `executeHtmlBuilder` reads the story from the
											// Session, not from a parameter, so it must be set
											// here first.
											Session.getInstance()
													.setCurrentStory(
															storyPosition,
															story);
											// `forceRefresh` is false here too, so the HTML is
											// reused if the popover's WebView is already tagged as
											// populated.
											executeHtmlBuilder(
													baseActivity,
													me.getView(),
													detailModule,
													false,
													new OnEndProgressCallBackListener() {
														@Override
														public void onProgressEnd() {
															me.endProgress();
														}
													});
										}
									});
					FragmentHelper.addPopoverFragment(baseActivity, fragment);
				}		
			}

		}

	}
}
