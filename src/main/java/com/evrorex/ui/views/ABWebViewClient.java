/*
 * Routes web view navigation by URL scheme, swaps in a local error page on load failures, and can
 * re-fetch chosen requests through OkHttp so it can add auth and a configured Referer header.
 * Before each navigation the current scroll position is saved under a key for the current story
 * and orientation; after a page finishes it is restored from the same static map, which every
 * instance shares. The view is hidden in onPageStarted and shown again by the task posted in
 * onPageFinished. Callbacks that use baseActivity need the two-argument constructor.
 */
package com.evrorex.ui.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.AuthProvider;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Web view client that routes app-specific URLs and injects configured request headers.
 */
public class ABWebViewClient extends WebViewClient {

    /**
     * Keys are story key plus "_" plus orientation. Being static, saved offsets outlive any one
     * client until clearOffsets is called.
     */
    private static CompactMap<String, Integer> storyOffset = new CompactMap<>();
    private BaseActivity baseActivity;
    /**
     * When false, http URLs not caught by earlier checks in interceptUrl are loaded by the WebView
     * itself; when true they fall through to the later non-http checks.
     */
    private Boolean shouldOverrideHttp;

    /**
     * Constructs a new ABWebViewClient object
     */
    public ABWebViewClient() {
        super();
    }

    /**
     * Constructs a new ABWebViewClient object for the given activity
     *
     * @param baseActivity
     * @param overrideHttp
     */
    public ABWebViewClient(BaseActivity baseActivity, Boolean overrideHttp) {
        this();
        this.baseActivity = baseActivity;
        shouldOverrideHttp = overrideHttp;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("onReceivedError", description + ": " + failingUrl);

        // The failure description is shown after the localized message, centred in a page with a
        // fixed 320 px wide viewport.
        String data = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no, width=320\"></head><body><style>.center{font-size:25px; text-align:center; color: white; text-shadow: black 0.1em 0.1em 0.2em; position: absolute; width: 320px; height: 50px; top: 50%; left: 50%; margin-left: -160px; margin-top: -25px;}</style><div><div class='center'>" + ConfigHelper.localize("technical_difficulties_message") + ": " + description + "</div></div></body></html>";

        // Relative references in the error page resolve against the app's internal directory.
        String base = "file://" + IOHelper.getInternalDirectory();
        view.loadDataWithBaseURL(base, data, "text/html", "UTF-8", null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Saves the scroll position before leaving, so coming back to the same story in the same
        // orientation scrolls back there.
        saveOffset(getStoryKey(), webView.getScrollY());
        return interceptUrl(webView, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        saveOffset(getStoryKey(), webView.getScrollY());
        return interceptUrl(webView, request.getUrl().toString());
    }

    @SuppressLint("AddJavascriptInterface")
    private boolean interceptUrl(WebView webview, String url) {
        // Returning true stops the WebView from loading the URL; only the branches that set false
        // let it load.
        boolean intercept = true;

        if (url.startsWith("evrorex:")) {
            JavaScriptInterface.handleEvroRexUrl(url, baseActivity, webview);
        } else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
            ActionHandler.getInstance().handleAction(baseActivity, null, url);
        } else if (url.startsWith("http") && url.toLowerCase().endsWith(".mp3")) {
            MediaPlaybackController.play(url);
        } else if (url.startsWith("http") && !shouldOverrideHttp) {
            AnalyticsHelper.logEvent(baseActivity, "Browser", "Opened", url);
            intercept = false;
        } else if (!url.startsWith("ios-log")) {
            if (url.endsWith(".pdf")) {
                PdfViewerHelper.buildViewer(baseActivity, Session.getInstance().getCurrentModule(), url);
            } else if (!"file:///android_asset/webkit/".equalsIgnoreCase(url)) {
                AnalyticsHelper.logEvent(baseActivity, "Browser", "Opened", url);
                intercept = false;
            }
        }

        return intercept;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // From API 21 the request-based overload handles interception, so this one returns null
        // and the WebView loads normally. Below 21 only Referer-matched URLs are re-fetched; the
        // auth provider is not consulted.
        if (Build.VERSION.SDK_INT < 21) {
            if (doesUrlRefererMatch(url)) {
                return getNewResponse(url, null);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        AuthHelper authHelper = AuthHelper.SharedInstance();
        AuthProvider provider = authHelper.getCurrentProvider();
        // Re-fetches when the URL matches a Referer pattern or the current auth provider claims
        // it.
        if (doesUrlRefererMatch(url) || (provider != null && provider.shouldInterceptRequest(url))) {
            return getNewResponse(url, request);
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Nullable
    private WebResourceResponse getNewResponse(String url, WebResourceRequest request) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url.trim());

        AuthHelper authHelper = AuthHelper.SharedInstance();
        AuthProvider provider = authHelper.getCurrentProvider();
        if (provider != null && provider.shouldInterceptRequest(url)) {
            requestBuilder = provider.authorizedRequest(requestBuilder);
        }

        final CompactMap<String, Object> dictionary = Session.getInstance().getConfig().getSettings().getGenericDictionary();
        // Patterns and URIs are space-separated lists paired by index. Each pattern is a regex
        // wrapped in ".*", and the first one found anywhere in the URL picks the Referer: with
        // patterns "alpha beta" and URIs "u1 u2", a URL containing "beta" gets Referer "u2". A
        // missing setting becomes the literal pattern "null".
        String[] patterns = String.valueOf(dictionary.get("refererInjectorMatch")).split(" ");
        String[] uris = String.valueOf(dictionary.get("refererInjectorUri")).split(" ");

        for (int i = 0; i < patterns.length; i++) {
            String patternString = ".*" + patterns[i] + ".*";
            Matcher matcher = Pattern.compile(patternString).matcher(url);
            if (!matcher.matches()) {
                continue;
            }
            requestBuilder.addHeader("Referer", uris[i]);
            break;
        }

        // The WebView's own request headers are added after the Referer; addHeader appends rather
        // than replaces.
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> headers = request.getRequestHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        // On an IOException or NullPointerException null is returned, and the WebView then loads
        // the resource itself.
        try {
            Response okHttpResponse = okHttpClient.newCall(requestBuilder.build()).execute();
            // The MIME type and charset come from the response's content type. The charset
            // falls back to "utf-8" when it is absent.
            MediaType mediaType = okHttpResponse.body().contentType();
            // Parameters are dropped from the MIME type: "text/html; charset=ISO-8859-1" gives
            // mimeType "text/html" and encoding "ISO-8859-1".
            String mimeType = mediaType != null ? mediaType.type() + "/" + mediaType.subtype() : null;
            Charset charset = mediaType != null ? mediaType.charset() : null;
            String contentEncoding = charset != null ? charset.name() : "utf-8";
            InputStream responseData = okHttpResponse.body().byteStream();
            return new WebResourceResponse(mimeType, contentEncoding, responseData);
        } catch (IOException | NullPointerException ex) {
            return null;
        }
    }

    /**
     * Uses the same ".*pattern.*" matching as getNewResponse and is true if any pattern occurs
     * anywhere in the URL.
     */
    private boolean doesUrlRefererMatch(String url) {
        boolean matches = false;
        final CompactMap<String, Object> dictionary = Session.getInstance().getConfig().getSettings().getGenericDictionary();
        String[] patterns = String.valueOf(dictionary.get("refererInjectorMatch")).split(" ");

        for (String pattern : patterns) {
            String patternString = ".*" + pattern + ".*";
            Pattern p = Pattern.compile(patternString);
            Matcher matcher = p.matcher(url);
            if (matcher.matches()) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    @Override
    public void onLoadResource(WebView webview, String url) {
        final String newUrl = url != null && url.startsWith("file:/") && url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        super.onLoadResource(webview, newUrl);
    }

    @SuppressWarnings("unused")
    private boolean isAppInstalled(String uri, Context context) {
        boolean installed;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        View background = baseActivity.findViewById(R.id.background);
        // Kept hidden, with the module background drawn behind it, until the task posted in
        // onPageFinished makes it visible.
        view.setVisibility(View.GONE);
        if (background != null) {
            ModuleBuilder.drawBackground(background, baseActivity);
        }
        // Only URLs that start with "http" after lower-casing and trimming get overview-mode
        // scaling, a wide viewport and a new WebChromeClient; local pages keep their current
        // settings.
        if (url != null && url.toLowerCase().trim().indexOf("http") == 0) {
            view.setInitialScale(1);
            view.getSettings().setLoadWithOverviewMode(true);
            view.getSettings().setUseWideViewPort(true);
            view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            view.setWebChromeClient(new WebChromeClient());
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // Posted to the main looper, so it runs after the current callback returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (view != null) {
                    view.setBottom(view.getBottom() - 1); // Shrink the bottom edge by one pixel to trigger a relayout.
                    if (Session.getInstance().getCurrentStory() != null) {
                        String key = getStoryKey();
                        // getOffset gives 0 when nothing was saved for this story and orientation.
                        view.scrollTo(0, getOffset(key));
                    }
                    animate(view);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void animate(WebView view) {
        // DELAYED_VISIBILITY is a shared field, so the 100 ms duration is set on that same object
        // wherever else it is used.
        Animation animation = ABAnimations.DELAYED_VISIBILITY;
        animation.setDuration(100);
        view.startAnimation(animation);
    }

    /**
     * Built as feed id, "_", then the story data's "id" or the title if there is none: feed 7 with
     * id 42 gives "7_42". It is empty when no story is current.
     */
    public static String getStoryKey() {
        FeedStoryModel feedStoryModel = Session.getInstance().getCurrentStory();
        String key = "";
        if (feedStoryModel != null) {
            String id = "";
            Map<String, Object> data = feedStoryModel.getData();
            if (data.containsKey("id")) {
                id = data.get("id").toString();
            } else {
                id = feedStoryModel.getTitle();
            }
            key = feedStoryModel.getFeedId() + "_" + id;
        }
        return key;
    }

    public static void saveOffset(String key, int offset) {
        // Appending orientation keeps portrait and landscape offsets apart: "7_42" becomes
        // "7_42_true" or "7_42_false". An empty story key still becomes "_true" or "_false" and is
        // stored.
        key = key + "_" + ABApplication.isPortrait();
        if (key.trim().length() > 0) {
            storyOffset.put(key.trim(), offset);
        }
    }

    public static int getOffset(String key) {
        key = key + "_" + ABApplication.isPortrait();
        // Returns 0 when the key is absent or maps to null.
        return storyOffset.containsKey(key) && storyOffset.get(key) != null ? storyOffset.get(key) : 0;
    }

    /**
     * Clears the saved offsets for every client instance, since the map is static.
     */
    public static void clearOffsets() {
        storyOffset.clear();
    }

}
