package com.evrorex.ui.builders;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.BookmarkDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.HtmlAsyncTask;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

import java.util.Map;

/**
 * Eagerly created singleton that picks and builds the detail view for the session's current story.
 */
public class BookmarkFeedDetailBuilder {

    private static BookmarkFeedDetailBuilder instance = new BookmarkFeedDetailBuilder();

    private BookmarkFeedDetailBuilder() {
        //This is to prevent instantiation of this builder class.
    }

    public static BookmarkFeedDetailBuilder getInstance() {
        return instance;
    }

    /**
     * takes the passed in request and builds the detail view for the story. Determining which view type should be shown during Runtime
     *
     * @param activity    - activity that will be interacted with to align title on ActionBar
     * @param requestInfo - info about the request to determine which data and views to be shown
     */
    public void build(BaseActivity activity, RequestInfo requestInfo) {
        Module module = requestInfo.getModule();
        FeedStoryModel story = Session.getInstance().getCurrentStory();
        Map<String, Object> storyObject = story.getData();
        // Concatenating with "" turns a missing contentType into the text "null", so the equals
        // check below never meets a null.
        String contentType = "" + storyObject.get("contentType");
        SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);

        // If no template is found, or the story came from a feed search, the template named by the
        // story's own _template_id is used instead.
        if (template == null || contentType.equals(SLModuleType.feedsearch.toString())) {
            // The id is parsed only if it is present, non-null and non-blank. Text that is not a
            // number makes parseInt throw NumberFormatException out of build.
            if (storyObject.containsKey("_template_id") && storyObject.get("_template_id") != null && ("" + storyObject.get("_template_id")).trim().length() > 0) {
                Integer templateId = Integer.parseInt("" + storyObject.get("_template_id"));
                template = Session.getInstance().getConfig().getTemplates().get(templateId);
            }
        }


        // If no template or options can be found, build returns without showing any detail view.
        if (template != null && template.getOptions() != null) {

            // Any detail type other than imageviewer, webpage or pdf is rendered as HTML.
            switch (template.getOptions().getDetailType()) {
                case imageviewer:
                    imageViewerBuilder(activity, requestInfo);
                    break;
                case webpage:
                    webPageBuilder(activity, requestInfo);
                    break;
                case pdf:
                    PdfViewerHelper.buildViewer(activity, module, story.getDetailWebUrl());
                    break;
                default:
                    htmlBuilder(activity, requestInfo);
                    break;
            }
        }
    }

    /**
     * Builds the image story detail experience for the passed in activity and request for the current story
     *
     * @param activity    - activity that will be interacted with to align title on ActionBar
     * @param requestInfo - info about the request to determine which data to be shown
     */
    private void imageViewerBuilder(BaseActivity activity, RequestInfo requestInfo) {
        FeedInfo feedInfo = Session.getInstance().getFeedInfo();
        int startingStoryPos = Session.getInstance().getStoryPosition();
        ImageFlipperBuilder.getInstance().build(activity, requestInfo, feedInfo, startingStoryPos);
    }

    /**
     * Builds the web page story detail experience in a fragment for the passed in activity and request for the current story
     *
     * @param activity    - activity that will be interacted with to align title on ActionBar
     * @param requestInfo - info about the request to determine which data to be shown
     */
    private void webPageBuilder(BaseActivity activity, RequestInfo requestInfo) {
        WebPageFragment fragment = new WebPageFragment();
        // The story and position are captured when the fragment is created, and populate writes
        // them back into Session. This means the fragment shows the story picked at build time
        // even if Session has moved on since.
        fragment.story = Session.getInstance().getCurrentStory();
        fragment.storyPosition = Session.getInstance().getStoryPosition();
        // R.layout.webview must contain R.id.webview, which executeWebPageBuilder looks up and
        // casts.
        fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview);
        FragmentHelper.addDetailFragment(activity, fragment, requestInfo);
    }

    /**
     * The web page detail pane. A named public static class, as the fragment manager requires of
     * every fragment it adds.
     */
    public static class WebPageFragment extends GenericDetailFragment {
        private FeedStoryModel story;
        private int storyPosition;

        @Override
        public void populate(Bundle savedInstanceState) {
            if (story == null) {
                story = Session.getInstance().getCurrentStory();
                storyPosition = Session.getInstance().getStoryPosition();
            }
            Session.getInstance().setCurrentStory(storyPosition, story);
            getInstance().executeWebPageBuilder((BaseActivity) getActivity(), getModule(), story, new OnEndProgressCallBackListener() {
                @Override
                public void onProgressEnd() {
                    endProgress();
                }
            });
        }
    }

    /**
     * Builds the web page story detail experience for the passed in activity and request for the current story.
     * View is a web view.  Calls the endProgress callback when the view is done loading.
     *
     * @param activity                       - activity that will be interacted with to align title on
     *                                       ActionBar
     * @param module                         - active module to determine configurations (i.e. Colors,
     *                                       Fonts)
     * @param story                          - the story to display
     * @param endProgressCallBackListener    - the listener that will be notified on completion for
     *                                       progress to be stopped.
     */
    public void executeWebPageBuilder(final BaseActivity activity, final Module module, final FeedStoryModel story, final OnEndProgressCallBackListener endProgressCallBackListener) {
        View layout = activity.findViewById(R.id.background);
        if (layout != null) {
            ModuleBuilder.drawBackground(layout, activity);
        }

        // The header is posted to the UI thread, so it may be drawn after the web view setup below
        // has run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeaderBuilder.build(activity, module, SLNavigationLocation.detail, module.getTabTitle());
            }
        });
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setWebViewClient(new ABWebViewClient(activity, true) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The listener may be null, and it fires on every finished page load, not only the
                // first.
                if (endProgressCallBackListener != null) {
                    endProgressCallBackListener.onProgressEnd();
                }
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With LOAD_NO_CACHE every open fetches the page again.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.loadUrl(story.getDetailWebUrl());
    }

    /**
     * Builds the html story detail experience for the passed in activity and request for the current story
     *
     * @param activity    - activity that will be interacted with to align title on ActionBar
     * @param requestInfo - info about the request object
     */
    private void htmlBuilder(final BaseActivity activity, final RequestInfo requestInfo) {
        // The story and position are read now, before posting, so the fragment gets the values
        // current at call time rather than when the runnable runs.
        final FeedStoryModel story = Session.getInstance().getCurrentStory();
        final int position = Session.getInstance().getStoryPosition();
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookmarkDetailFragment fragment = new BookmarkDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("moduleId", requestInfo.getModule().getModuleId());
                fragment.setArguments(bundle);
                fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview, story, position);
                FragmentHelper.addDetailFragment(activity, fragment, requestInfo);
            }
        });
    }

    /**
     * Builds the html story detail experience for the passed in activity and request for the current story
     *
     * @param activity                    - activity that will be interacted with to align title on
     *                                    ActionBar
     * @param module                      - active module to determine configurations (i.e. Colors,
     *                                    Fonts)
     * @param endProgressCallBackListener - the listener that will be notified on completion for
     *                                    progress to be stopped.
     */
    public void executeHtmlBuilder(final BaseActivity activity, View parentLayout, final Module module, final OnEndProgressCallBackListener endProgressCallBackListener) {
        // With a null parentLayout the views are looked up in the whole activity; otherwise only
        // inside the given fragment view.
        View layout;
        if (parentLayout == null) {
            layout = activity.findViewById(R.id.background);
        } else {
            layout = parentLayout.findViewById(R.id.background);
        }
        if (layout != null) {
            ModuleBuilder.drawBackground(layout, activity);
        }

        final FeedStoryModel story = Session.getInstance().getCurrentStory();
        // Any URL containing ".pdf" anywhere goes to the PDF download, for example
        // "a/file.pdf?x=1" and also "a.pdfs/page".
        if (story.getDetailWebUrl() != null && story.getDetailWebUrl().contains(".pdf")) {
            PdfDownloadAsyncTask task = new PdfDownloadAsyncTask(activity, story
                    .getDetailWebUrl(), endProgressCallBackListener, null);
            task.execute();
        } else {
            SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);
            // The story is filled from its template before the HTML task reads it.
            TemplateBuilder.getInstance().fillStory(story, template);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeaderBuilder.build(activity, module, SLNavigationLocation.detail, story.getTitle());
                }
            });
            String javascript_interface_name = Session.getInstance().getApplicationContext().getResources().getString(R.string.javascript_interface_name);
            WebView webView;
            if (parentLayout == null) {
                webView = (WebView) activity.findViewById(R.id.webview);
            } else {
                webView = (WebView) parentLayout.findViewById(R.id.webview);
            }
            // The JavaScript interface is registered under the name from resources before the HTML
            // task loads any content.
            webView.addJavascriptInterface(new JavaScriptInterface(activity, webView), javascript_interface_name);
            WebViewHelper.clearCache(webView);

            webView.setBackgroundColor(Color.TRANSPARENT);

            // The story and position are read again from Session here, not taken from the story
            // captured above.
            HtmlAsyncTask htmlAsyncTask = new HtmlAsyncTask(activity, parentLayout, module, Session.getInstance().getCurrentStory(), Session.getInstance().getStoryPosition(), endProgressCallBackListener);
            htmlAsyncTask.execute();
        }
    }
}
