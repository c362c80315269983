/*
 * Builds and runs the screen that shows the user's saved network cameras, one per page of a
 * swipeable flipper. build posts creation of the detail fragment; executeCameraViewBuilder then
 * wires the add and edit buttons to CameraEditorBuilder dialogs, whose callbacks save the answers
 * as camera bookmarks and call repopulate to rebuild the pages. Each page hosts a WebView:
 * loadCameraView matches a bookmark's vendor and model against the cameraModels lookup feed, fills
 * in the model's URL template with the bookmark's answers, and then loads either that URL or a
 * generated HTML page that polls a snapshot image. One static ResourceLoader receives frame
 * callbacks and recording state for whichever camera was loaded last. A token-tagged handler timer
 * sets toolbar visibility ten seconds after the toolbar was last shown or touched.
 */
package com.evrorex.ui.builders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.camera.CameraEditorBuilder;
import com.evrorex.ui.camera.CameraWebViewClient;
import com.evrorex.ui.camera.ResourceLoader;
import com.evrorex.ui.fragments.CameraViewDetailFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.FlingGestureHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.views.ABViewFlipper;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public entry points are the singleton's build plus the static executeCameraViewBuilder and
 * attemptToDisplayToolbar; everything else is private static and works on views looked up from the
 * passed activity, so it holds no per-screen state of its own.
 */
public class CameraViewBuilder {

    /**
     * Camera type codes are compared case-insensitively against the "type" value of the matched
     * camera model: "1" gets the generated page plus a refresh loop, "2" and "3" load the URL
     * directly, and any other value gets the generated page without the loop.
     */
    private static String SL_CAMTYPE_JPEG = "1";
    private static String SL_CAMTYPE_MJPEG = "2";
    private static String SL_CAMTYPE_WEBPAGE = "3";

    /**
     * The instance carries no fields; it exists only so build can be called as an instance method.
     */
    private static CameraViewBuilder instance = new CameraViewBuilder();

    private CameraViewBuilder() {
    }

    public static CameraViewBuilder getInstance() {
        return instance;
    }

    /**
     * Fragment creation is posted to the activity's handler rather than run inline, so it happens
     * on the next pass of that handler's looper, after the caller returns.
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
        baseActivity.getHandler().post(new Runnable() {
            public void run() {
                GenericDetailFragment gdf = new CameraViewDetailFragment();
                // The fragment is initialised with the camera_viewer layout; the flipper, buttons
                // and toolbars that executeCameraViewBuilder looks up by id are expected to come
                // from it.
                gdf.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.camera_viewer);

                EmptyNavigationFragment navFrag = new EmptyNavigationFragment();

                FragmentHelper.addNavigationFragment(baseActivity, navFrag, gdf);
            }
        });
    }

    /**
     * Query parameter names for credentials on snapshot.cgi URLs; buildWebView matches existing
     * keys against them case-insensitively and appends them when none is present.
     */
    private static final String PARAM_USER_KEY = "user";
    private static final String PARAM_PWD_KEY = "pwd";

    /**
     * Shared by every camera page. Each load through loadCameraView stops its recording and
     * replaces its state listener, so it only ever serves the camera most recently loaded.
     */
    private static ResourceLoader resourceLoader = new ResourceLoader();

    /**
     * Must run after the camera layout is in place, because it casts and uses the flipper and both
     * buttons without null checks. It ends with repopulate, which builds the pages and loads the
     * first camera.
     */
    public static void executeCameraViewBuilder(final BaseActivity baseActivity) {
        // draw background
        View v = baseActivity.findViewById(R.id.background);
        if (v != null) {
            ModuleBuilder.drawBackground(v, baseActivity);
        }

        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);

        // Unlike the optional background view above, the flipper is assumed to exist and always
        // gets the background drawn.
        ModuleBuilder.drawBackground(cameraFlipper, baseActivity);

        final ImageButton buttonEdit = (ImageButton) baseActivity.findViewById(R.id.button_edit);
        final ImageButton buttonAdd = (ImageButton) baseActivity.findViewById(R.id.button_add);

        ImageStatic is = ImageStatic.getInstance();
        buttonEdit.setImageBitmap(is.getOptimizedImage("bicon-cogwheel-white.png"));
        buttonAdd.setImageBitmap(is.getOptimizedImage("bicon-plus-sign-white.png"));

        // Called when the editor dialog is confirmed. saveAnswers returns the bookmark id (a new
        // one when the dialog started with an empty id), and repopulate rebuilds every page,
        // leaving the first camera displayed and loaded.
        final CameraEditorBuilder.OnComplete onComplete = new CameraEditorBuilder.OnComplete() {
            @Override
            public void complete(final BaseActivity baseActivity, Map<String, Object> answers, String uniqueId) {
                String savedUniqueId = saveAnswers(answers, uniqueId);
                repopulate(baseActivity);

                //if we saved a view, then we should make sure we make it the active view and load the camera view
                for (int i = 0; i < cameraFlipper.getChildCount(); i++) {
                    View tmp = cameraFlipper.getChildAt(i);
                    String tmpUniqueId = tmp.getTag(R.string.unique_id).toString();
                    if (savedUniqueId.equalsIgnoreCase(tmpUniqueId)) {
                        cameraFlipper.setDisplayedChild(i);
                        loadCameraView(baseActivity, cameraFlipper, savedUniqueId);
                        break;
                    }
                }
            }
        };

        // Only passed to the dialog when editing an existing camera; after removing the bookmark
        // the pages are rebuilt from the remaining ones.
        final CameraEditorBuilder.OnDelete onDelete = new CameraEditorBuilder.OnDelete() {
            @Override
            public void delete(final BaseActivity baseActivity, String uniqueId) {
                deleteAnswers(uniqueId);
                repopulate(baseActivity);
            }
        };

        //wire up buttons
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty answer map and empty id make saveAnswers treat the result as a new
                // camera. No delete callback is passed because there is nothing to delete yet.
                CameraEditorBuilder.showEditDialog(baseActivity, new CompactMap<String, Object>(), "", onComplete, null);
            }
        });

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current page's saved answers. Nothing happens when
                // there are no pages, when the page tag is blank, or when no bookmark has that id.
                if (cameraFlipper.getChildCount() > 0) {
                    String uniqueId = cameraFlipper.getCurrentView().getTag(R.string.unique_id).toString();
                    if (uniqueId != null && uniqueId.trim().length() > 0) {
                        Bookmark bookmark = getBookmark(uniqueId);
                        if (bookmark != null) {
                            CameraEditorBuilder.showEditDialog(baseActivity, bookmark.getStory().getData(), uniqueId, onComplete, onDelete);
                        }
                    }
                }
            }
        });

        repopulate(baseActivity);
    }

    /**
     * Identity token that tags the pending toolbar runnable, so removeCallbacksAndMessages cancels
     * only that timer and no other work queued on the handler.
     */
    private static final Object TOOLBAR_REMOVAL_TOKEN = new Object();

    /**
     * Restarts the timer on each call: the earlier runnable is cancelled first, so only the latest
     * call's runnable runs, ten seconds after that call. Example: calls at 0 s and 4 s leave one
     * run at 14 s.
     */
    private static void scheduleToolbarRemoval(final BaseActivity baseActivity) {
        //after 10 seconds hide the toolbar in landscape, show it otherwise
        baseActivity.handler.removeCallbacksAndMessages(TOOLBAR_REMOVAL_TOKEN);
        baseActivity.handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);

                // The flipper may be gone or empty by the time the timer fires, for example after
                // the screen was closed or the last camera was deleted.
                if (cameraFlipper == null || cameraFlipper.getCurrentView() == null) {
                    return;
                }

                LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
                RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);
                int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toolbarView.setVisibility(View.INVISIBLE);
                    toolbarEdit.setVisibility(View.INVISIBLE);
                } else {
                    toolbarView.setVisibility(View.VISIBLE);
                    toolbarEdit.setVisibility(View.VISIBLE);
                }
            }
        }, TOOLBAR_REMOVAL_TOKEN, SystemClock.uptimeMillis() + 10000);
    }

    /**
     * Throws away every page and rebuilds one per camera bookmark, in the order BookmarkHelper
     * returns them. The gesture detector and touch listener are created fresh each time because
     * they capture this flipper.
     */
    private static void repopulate(final BaseActivity baseActivity) {
        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);

        if (cameraFlipper == null) {
            return;
        }

        cameraFlipper.removeAllViews();

        // When a fling finishes switching pages, the newly shown camera is loaded and every other
        // page is reset to the loading page, so only the displayed camera keeps streaming.
        final GestureDetector gestureDetector = new GestureDetector(baseActivity, new FlingGestureHandler(baseActivity, cameraFlipper, new OnEndProgressCallBackListener() {
            @Override
            public void onProgressEnd() {
                String uniqueId = (String) cameraFlipper.getCurrentView().getTag(R.string.unique_id);
                loadCameraView(baseActivity, cameraFlipper, uniqueId);
                for (int i = 0; i < cameraFlipper.getChildCount(); i++) {
                    View tmp = cameraFlipper.getChildAt(i);
                    String tmpUniqueId = tmp.getTag(R.string.unique_id).toString();
                    if (!uniqueId.equalsIgnoreCase(tmpUniqueId)) {
                        WebView tmpWebView = (WebView) tmp.findViewById(R.id.webview);
                        showLoadingView(tmpWebView);
                    }
                }
            }
        }));
        // Every touch first brings the toolbars back and restarts their hide timer, then goes to
        // the gesture detector so a fling can change cameras.
        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                reactivateToolbar(baseActivity);
                return gestureDetector.onTouchEvent(event);
            }
        };

        cameraFlipper.setOnTouchListener(onTouchListener);

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int cnt = 0;
        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();
        List<Bookmark> cameraBookmarks = BookmarkHelper.filterBookmarks(bookmarks, BookmarkType.camera);
        ImageButton buttonEdit = (ImageButton) baseActivity.findViewById(R.id.button_edit);
        // The edit button works only when at least one camera exists; its visibility is set to
        // match after the loop.
        buttonEdit.setEnabled(cameraBookmarks.size() > 0);
        for (Bookmark bookmark : cameraBookmarks) {
            View cameraView = inflater.inflate(R.layout.camera_layout, null);

            WebView myOrLastWebView = (WebView) cameraView.findViewById(R.id.webview);
            myOrLastWebView.setClickable(false);
            myOrLastWebView.setLongClickable(false);
            // With one camera or none there is nothing to fling to, so the WebView gets no fling
            // forwarding. For exactly one camera a toolbar-only listener is attached further down.
            if (cameraBookmarks.size() <= 1) {
                myOrLastWebView.setOnTouchListener(null);
            } else {
                //forward touches to the fling handler to switch cameras
                myOrLastWebView.setOnTouchListener(onTouchListener);
            }
            WebSettings webSettings = myOrLastWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // No caching, so each request for the camera image or page goes to the network instead
            // of reusing an earlier frame.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);

            TextView textView = (TextView) cameraView.findViewById(R.id.camera_name);
            // The page label is the "name" answer saved from the editor dialog.
            textView.setText(bookmark.getStory().getData().get("name").toString());
            // The bookmark id stored in the tag is how the callbacks, the edit button and the
            // fling handler find the bookmark behind a page.
            cameraView.setTag(R.string.unique_id, bookmark.getUniqueId());

            cameraFlipper.addView(cameraView);

            //show loading...
            showLoadingView(myOrLastWebView);

            //only the first camera is loaded right away
            if (cnt == 0) {
                loadCameraView(baseActivity, cameraFlipper, bookmark.getUniqueId());
            }
            cnt++;
            // With a single camera, touching the WebView only restores the toolbars; returning
            // true consumes the touch so the WebView itself does not get it.
            if (cameraBookmarks.size() == 1) {
                myOrLastWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        reactivateToolbar(baseActivity);
                        return true;
                    }
                });
            }
        }
        // Drops the flipper's fling listener set earlier in this method when there is nothing to
        // switch between.
        if (cameraBookmarks.size() <= 1) {
            cameraFlipper.setOnTouchListener(null);
        }
        buttonEdit.setVisibility(cameraBookmarks.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        // The "no cameras" text and the edit button swap visibility: with zero cameras the text
        // shows and the button hides, otherwise the reverse.
        baseActivity.findViewById(R.id.text_no_cameras).setVisibility(cameraBookmarks.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        // Shows or hides the toolbars for the first page according to orientation and starts the
        // hide timer.
        attemptToDisplayToolbar(baseActivity);
    }

    /**
     * Loads one camera into the given WebView and toolbar. cameraData is the matched camera model
     * (URL template, type, button set) and userData holds the bookmark's saved answers that fill
     * the template.
     */
    private static void loadCameraView(final BaseActivity baseActivity, final WebView webView, final LinearLayout toolbarView, final FeedStoryModel cameraData, final Map<String, Object> userData, final CameraWebViewClient.OnResourceLoaded onResourceLoaded) {
        // Keeps the soft keyboard hidden while the camera page is shown.
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String cameraUrl = (String) cameraData.getData().get("imageUrl");

        if (cameraUrl == null || cameraData.getData() == null) {
            return;
        }

        //parse the fields...
        cameraUrl = TemplateParser.getInstance().parse(cameraUrl, userData);
        final Uri uri = Uri.parse(cameraUrl);

        // For an rtsp URL the method returns before anything is loaded and before the toolbar is
        // built, so the page keeps whatever it showed before.
        if ("rtsp".equalsIgnoreCase(uri.getScheme())) {
            return;
        } else {
            webView.setVisibility(View.VISIBLE);
        }

        buildWebView(baseActivity, webView, cameraData, userData, onResourceLoaded, cameraUrl, uri);

        buildToolbar(baseActivity, toolbarView, cameraData, userData);

    }

    /**
     * Chooses the final URL, removes user:password from it, builds the polling HTML page,
     * registers the JavaScript bridge and client, and schedules the load 300 ms later.
     */
    private static void buildWebView(final BaseActivity baseActivity, final WebView webView, FeedStoryModel cameraData, Map<String, Object> userData, final CameraWebViewClient.OnResourceLoaded onResourceLoaded, String cameraUrl, final Uri uri) {

        //snapshot urls get the credentials as query parameters unless they already carry them
        if (uri.getPath().toLowerCase().contains("snapshot.cgi")) {
            Uri.Builder builder = uri.buildUpon();
            boolean hasCreds = false;
            Set<String> queryParamKeys = uri.getQueryParameterNames();
            for (String key : queryParamKeys) {
                if (key != null && (PARAM_USER_KEY.equalsIgnoreCase(key) || PARAM_PWD_KEY.equalsIgnoreCase(key))) {
                    hasCreds = true;
                    break;
                }
            }
            if (!hasCreds) {
                final String username = (String) userData.get("username");
                if (!ConvertHelper.isEmpty(username)) {
                    builder.appendQueryParameter(PARAM_USER_KEY, username);
                }
                final String password = (String) userData.get("password");
                if (!ConvertHelper.isEmpty(password)) {
                    builder.appendQueryParameter(PARAM_PWD_KEY, password);
                }
                cameraUrl = builder.build().toString();
            }
        }
        String cameraType = (String) cameraData.getData().get("type");
        String username = null, password = null;
        Pattern pattern = Pattern.compile("(.*?)//(.*?):(.*?)@(.*)");
        Matcher matcher = pattern.matcher(cameraUrl);
        if (matcher.matches()) {
            // strip the creds out of the url
            cameraUrl = matcher.group(1) + "//" + matcher.group(4);
            username = matcher.group(2);
            password = matcher.group(3);
        }

        final String cameraUrlHtml = TextUtils.htmlEncode(cameraUrl);
        final String cameraUrlJs = escapeJavaScript(cameraUrl);

        final StringBuilder stringBuilder = new StringBuilder();
        // In the page, a failed image load shows the localized "unable to connect" message and
        // retries 1.5 s later with a cache-busting URL. Hidden inputs mirror the load and fail
        // flags, and capture() calls snapshot() on the page's evrorex object every second.
        stringBuilder.append("<html><head><title>iCamViewer</title>")
                .append("<meta name='viewport' content='maximum-scale=1.0, minimum-scale=1.0, initial-scale=1.0, user-scalable=no, width=device-width' />")
                .append("<style>body{background-color:black;margin:0 0 0 0; -webkit-touch-callout: none; -webkit-user-select: none;}  html, body { width: 100%; height: 100%; } ")
                .append("img { max-width: 100%; max-height: 100%; margin: auto; position: absolute; left: 0; right: 0; top: 0; bottom: 0; } </style>")
                .append("</head><body><center><img name='cam' id='cam' src='").append(cameraUrlHtml).append("'/></center>")
                .append("<div id='msg' name='msg' style='display:none; width: 80%; text-align:center; margin-left:10%;margin-top:50px; color:white; font-family:Helvetica; font-size:16px;'>")
                .append(ConfigHelper.localize("icam_camview_unable_to_connect_html")).append("</div>")
                .append("<input type='hidden' id='didLoad' value='false'/><input type='hidden' id='didFail' value='false'/>")
                .append("<script type='text/javascript'> var didFail = false; var didLoad = false; var baseUrl = '").append(cameraUrlJs).append("'; var img = document.images['cam']; var symbol = baseUrl.indexOf('?') > 0 ? '&' : '?'; var msg=document.getElementById('msg');")
                .append("img.onload = function(){setLoad(true); msg.style.display='none';img.style.display='block'; };")
                .append("img.onerror= function(){setFail(true); img.style.display='none'; msg.style.display='block';").append("setTimeout('setFail(false); reloadImage();',1500);};")
                .append("function setFail(val){didFail = val; document.getElementById('didFail').value = val; }")
                .append("function setLoad(val){didLoad = val; document.getElementById('didLoad').value = val; }")
                .append("function reloadImage(){ var tmp = new Date(); var url = baseUrl+symbol+'tmp='+tmp.getTime()+'&rnd='+Math.random(); img.src = url;}")
                .append("function capture(){javascript:evrorex.snapshot(); setTimeout('capture()', 1000);} capture(); </script>");
        // JPEG cameras also get a refresh loop: it stops while a failure is pending, waits 1 s
        // while the image is incomplete, and otherwise reloads and runs again after 500 ms, so at
        // most one image request is in flight.
        if (cameraType.equalsIgnoreCase(SL_CAMTYPE_JPEG)) {
            stringBuilder.append("<script type='text/javascript'>")
                    .append("function refreshImg() { if (didFail == true) {return;}")
                    .append("if (document.images['cam'].complete == false) { setTimeout('refreshImg()',1000); return;}\n")
                    .append("reloadImage(); setTimeout('refreshImg()',500);} setTimeout('refreshImg()',1000);</script>");
        }

        stringBuilder.append("</body></html>");

        final String webviewUrl = cameraUrl;

        String javascript_interface_name = Session.getInstance().getApplicationContext().getResources().getString(R.string.javascript_interface_name);
        // Registered before the page is loaded so the object is there when the page runs. Each
        // snapshot() call starts a new thread that reports to onResourceLoaded with an empty
        // string, so the callback never runs on the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void snapshot() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (onResourceLoaded != null) {
                            onResourceLoaded.loaded(baseActivity, webView, "");
                        }
                    }
                }).start();
            }
        }, javascript_interface_name);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CameraWebViewClient(uri, onResourceLoaded, username, password));

        // Colour 0 is fully transparent, so the drawn background shows through until the page
        // paints.
        webView.setBackgroundColor(0);

        // The load runs on the WebView's thread 300 ms later, after the bridge and both clients
        // set above are in place.
        webView.postDelayed(new Runnable() {
                                public void run() {
                                    // Webpage and MJPEG cameras load the stripped camera URL
                                    // directly; every other type gets the generated HTML page.
                                    if (cameraType.equalsIgnoreCase(SL_CAMTYPE_WEBPAGE) || cameraType.equalsIgnoreCase(SL_CAMTYPE_MJPEG)) {
                                        webView.loadUrl(webviewUrl);
                                    } else {
                                        String html = stringBuilder.toString();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            // On KitKat and later the page is loaded with a base
                                            // URL built from the camera URI's scheme and
                                            // authority, so it is tied to the camera's host; older
                                            // versions use plain loadData.
                                            webView.loadDataWithBaseURL(uri.getScheme() + ":" + uri.getAuthority(), html, "text/html", "UTF-8", "");
                                        } else {
                                            webView.loadData(html, "text/html", "UTF-8");
                                        }
                                    }
                                }
                            }
                , 300);
    }

    private static String escapeJavaScript(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Builds nothing when the model has no "buttonSet" or the page has no toolbar container.
     * Otherwise the toolbar is made invisible first and filled with only the button set's
     * list-toolbar buttons; this method never makes it visible again.
     */
    private static void buildToolbar(BaseActivity baseActivity, LinearLayout toolbarView, FeedStoryModel cameraData, Map<String, Object> userData) {

        //Determines if the toolbar for this story should
        //be loaded with buttons. Therefore we need to
        //read in the "button set" field and then use
        //the toolbar helper which reads in the a button
        //set out of the lookups.

        if (cameraData.getData().containsKey("buttonSet") && toolbarView != null) {
            toolbarView.setVisibility(View.INVISIBLE);
            String buttonSetId = (String) cameraData.getData().get("buttonSet");
            ToolbarBuilderForCameraAndEarthMap.getInstance()
                    .build(baseActivity, toolbarView, new HashSet<String>(Collections.singletonList(ButtonInfo.ButtonLocation.listToolBar.toString().toLowerCase())), buttonSetId, cameraData, userData);
        }

    }

    /**
     * The answers are copied into a fresh CompactMap, so later changes to the dialog's map do not
     * reach the stored bookmark. A blank id creates a new camera bookmark in the
     * "internal_cameras" feed; otherwise the matching bookmark gets the new data and date. Returns
     * the id that was used.
     */
    private static String saveAnswers(Map<String, Object> answers, String uniqueId) {
        final CompactMap<String, Object> tmp1 = new CompactMap<String, Object>();
        tmp1.putAll(answers);

        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();
        if (uniqueId == null || uniqueId.trim().length() == 0) {
            Bookmark bookmark = new Bookmark();
            bookmark.setContentType("camera");
            bookmark.setDeleted(false);
            bookmark.setFeedId("internal_cameras");
            bookmark.setTemplateId(0);
            bookmark.setType(BookmarkType.camera);
            bookmark.getStory().setData(tmp1);
            // A new bookmark's story identifier is its own unique id.
            bookmark.setStoryIdentifier(bookmark.getUniqueId());
            bookmark.setDate(Calendar.getInstance().getTime());
            bookmarks.add(bookmark);
            uniqueId = bookmark.getUniqueId();
        } else {
            for (Bookmark bookmark : bookmarks) {
                if (uniqueId.equalsIgnoreCase(bookmark.getUniqueId())) {
                    bookmark.setDate(Calendar.getInstance().getTime());
                    bookmark.getStory().setData(tmp1);
                    break;
                }
            }
        }
        BookmarkHelper.saveBookmarks(bookmarks);

        return uniqueId;
    }

    /**
     * Removes only the first bookmark whose id matches case-insensitively, then saves the list
     * even when nothing was removed.
     */
    private static void deleteAnswers(String uniqueId) {
        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();
        if (uniqueId != null && uniqueId.trim().length() > 0) {
            for (Bookmark bookmark : bookmarks) {
                if (uniqueId.equalsIgnoreCase(bookmark.getUniqueId())) {
                    bookmarks.remove(bookmark);
                    // Breaking right after remove stops the for-each from taking another step over
                    // the changed list, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        BookmarkHelper.saveBookmarks(bookmarks);
    }

    /**
     * Returns null for a blank id or when no bookmark has a case-insensitively equal id.
     */
    private static Bookmark getBookmark(String uniqueId) {
        Bookmark bookmark = null;
        if (uniqueId != null && uniqueId.trim().length() > 0) {
            List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();
            for (Bookmark tmp : bookmarks) {
                if (uniqueId.equalsIgnoreCase(tmp.getUniqueId())) {
                    bookmark = tmp;
                    break;
                }
            }
        }
        return bookmark;
    }

    /**
     * Finds the camera model whose vendor and model both match case-insensitively in the
     * cameraModels lookup feed. Returns null when either value is blank, the feed is absent, or
     * nothing matches.
     */
    private static FeedStoryModel getCameraData(String vendor, String model) {
        FeedStoryModel cameraData = null;
        if (vendor != null && model != null && vendor.trim().length() != 0 && model.trim().length() != 0) {
            FeedInfo feedInfo = Session.getInstance().getLookupFeedInfo().get("cameraModels");
            if (feedInfo != null) {
                List<FeedStoryModel> cameraTypes = feedInfo.getStories();
                for (FeedStoryModel cameraType : cameraTypes) {
                    if (vendor.equalsIgnoreCase((String) cameraType.getData().get("vendor")) && model.equalsIgnoreCase((String) cameraType.getData().get("model"))) {
                        cameraData = cameraType;
                        break;
                    }
                }
            }
        }
        return cameraData;
    }

    /**
     * Loads the bookmark behind uniqueId into the flipper's current page, whatever page that is,
     * so callers must select the matching page first. Recording on the shared loader is stopped
     * and its listener removed before anything else, so a recording never continues across camera
     * switches.
     */
    private static void loadCameraView(final BaseActivity baseActivity, final ABViewFlipper cameraFlipper, String uniqueId) {
        resourceLoader.stopRecording();
        resourceLoader.setOnRecordingStateChange(null);

        if (uniqueId != null && uniqueId.trim().length() > 0) {
            Bookmark bookmark = getBookmark(uniqueId);
            if (bookmark != null) {
                String vendor = (String) bookmark.getStory().getData().get("vendor");
                String model = (String) bookmark.getStory().getData().get("model");
                // The bookmark stores only the user's answers; the URL template, type and button
                // set come from the matched model. Without a match nothing is loaded and the page
                // keeps showing "Loading...".
                FeedStoryModel cameraData = getCameraData(vendor, model);

                if (cameraData != null) {
                    WebView webView = (WebView) cameraFlipper.getCurrentView().findViewById(R.id.webview);

                    LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
                    if (webView != null) {
                        loadCameraView(baseActivity, webView, toolbarView, cameraData, bookmark.getStory().getData(), resourceLoader);

                        final Button recordButton = (Button) cameraFlipper.getCurrentView().findViewById(R.id.button_record);
                        // The record button is hidden on every load; its label and click handler
                        // are still set up here.
                        recordButton.setVisibility(View.INVISIBLE);
                        resourceLoader.setOnRecordingStateChange(new ResourceLoader.OnRecordingStateChange() {
                            @Override
                            public void recordingStateChange(final boolean recording) {
                                // The label change is posted to the UI thread with runOnUiThread,
                                // whichever thread the loader reports from.
                                baseActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setText(recording ? "STOP" : "REC");
                                    }
                                });
                            }
                        });

                        recordButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A second click while recording stops it; otherwise a dialog asks
                                // how many frames to capture.
                                if (resourceLoader.isRecording()) {
                                    resourceLoader.stopRecording();
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(baseActivity);
                                    alert.setTitle("Start recording...");
                                    alert.setMessage("Please specify the number of frames to capture:");

                                    final EditText editText = new EditText(baseActivity);
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    editText.setText(R.string.default_number_of_frames_to_capture);

                                    alert.setView(editText);

                                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The entered text goes to ConvertHelper.stringToInt
                                            // with 25 as the fallback value.
                                            int numberOfFrames = ConvertHelper.stringToInt(editText.getText().toString(), 25);
                                            resourceLoader.startRecording(numberOfFrames);
                                        }
                                    });

                                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Canceled.
                                        }
                                    });

                                    alert.show();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Puts a black "Loading..." page into the WebView in place of any camera page it was showing;
     * used for new pages and for pages flung away from.
     */
    private static void showLoadingView(WebView webView) {
        webView.loadData("<html><style>body{background-color:black;margin:0 0 0 0; -webkit-touch-callout: none; -webkit-user-select: none;}</style><body><div id='msg' name='msg' style='width: 80%; text-align:center; margin-left:10%;margin-top:50px; color:white; font-family:Helvetica; font-size:16px;'>Loading...</div></body></html>", "text/html", "UTF-8");
    }

    /**
     * Applies the orientation rule at once (landscape hides both toolbars, portrait shows them)
     * and starts the hide timer. Does nothing when no camera page is shown or the page has no
     * toolbar container.
     */
    public static void attemptToDisplayToolbar(BaseActivity baseActivity) {
        ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);

        if (cameraFlipper == null || cameraFlipper.getCurrentView() == null) {
            return;
        }

        LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
        RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);
        if (toolbarView != null) {
            int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                toolbarView.setVisibility(View.INVISIBLE);
                toolbarEdit.setVisibility(View.INVISIBLE);
            } else {
                toolbarView.setVisibility(View.VISIBLE);
                toolbarEdit.setVisibility(View.VISIBLE);
            }
            scheduleToolbarRemoval(baseActivity);
        }
    }

    /**
     * Called on every touch: shows whichever toolbars exist and restarts the ten-second timer, so
     * in landscape they stay visible until ten seconds after the last touch.
     */
    private static void reactivateToolbar(BaseActivity baseActivity) {
        ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);

        if (cameraFlipper == null || cameraFlipper.getCurrentView() == null) {
            return;
        }

        LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
        RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);

        if (toolbarView != null) {
            toolbarView.setVisibility(View.VISIBLE);
        }
        if (toolbarEdit != null) {
            toolbarEdit.setVisibility(View.VISIBLE);
        }

        scheduleToolbarRemoval(baseActivity);
    }
}
