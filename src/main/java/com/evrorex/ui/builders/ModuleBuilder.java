/*
 * Routes a screen request to the builder for its module type and sets the window background. The
 * two-argument build is the activity entry point: it enforces app-wide login, rebuilds a
 * RequestInfo from the intent extras or the session's current module, hands it to the
 * three-argument build, then handles a pending deep link and a one-time launch interstitial. The
 * three-argument build applies per-module auth, records the module in the session and navigation
 * bar, paints the background, and switches on the module type, mostly picking a detail builder
 * when the navigation location is detail and a list builder otherwise. drawBackground keeps a
 * static bitmap cache shared by every call.
 */
package com.evrorex.ui.builders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.NoteDetailFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;
import com.evrorex.ui.helpers.WebIntentHelper;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Used only through static methods; it implements the two code interfaces so their constants can
 * be referenced without qualification.
 */
public class ModuleBuilder implements IntentExtraCodes, ImageNames {

    /**
     * Intent extra key holding a deep-link path; it is consumed and removed by the two-argument
     * build.
     */
    public static final String INTENT_URI = "INTENT_URI";
    /**
     * Process-wide cache of cropped global backgrounds keyed by display size as "widthxheight", so
     * each screen size is decoded and scaled once and then shared by all activities.
     */
    private static CompactMap<String, BitmapDrawable> backgrounds = new CompactMap<String, BitmapDrawable>();

    /**
     * Protected so nothing outside the package or subclasses creates instances; all behaviour is
     * static.
     */
    protected ModuleBuilder() {
    }

    /**
     * Entry point for an activity: works out which module to show and delegates to the
     * three-argument build. On a config load failure it exits the process, and if a deep link
     * routes successfully it returns before the interstitial step.
     */
    public static void build(final BaseActivity baseActivity, final GenericDetailFragment fragment) {
        // The getRequiresAuth null check comes first because the setting is a nullable Boolean and
        // unboxing null would throw; only when login is required, auth is enabled and the user is
        // not signed in does the activity get replaced by the login screen.
        if (Session.getInstance().getConfig().getSettings().getRequiresAuth() != null && Session.getInstance().getConfig().getSettings().getRequiresAuth() &&
                AuthHelper.SharedInstance().isAuthEnabled() && !AuthHelper.SharedInstance().isAuthed()) {
            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
            AuthHelper.SharedInstance().showAuth(baseActivity, "login", "route:");
            baseActivity.finish();
        } else {
            // Stays null unless the launching intent carried a serialized request, which selects
            // the fallback path below.
            RequestInfo requestInfo = null;
            //check for any passed in config to start with if coming from the shell activity i.e. creating new activity
            //but hold off on jumping into that activity just yet
            if (isExtras(baseActivity)) {
                Bundle extras = baseActivity.getIntent().getExtras();
                if (extras != null) {
                    requestInfo = (RequestInfo) extras.getSerializable("requestInfo");
                }
                if (requestInfo != null) {
                    // A position of -1 or below means no story was selected, so the session's
                    // current story is left alone.
                    if (requestInfo.getStoryPosition() > -1 && requestInfo.getStory() != null) {
                        Session.getInstance().setCurrentStory(requestInfo.getStoryPosition(), requestInfo.getStory());
                    }

                    if (requestInfo.getModule() != null) {
                        // A "mapdetails" request is rewritten to the "map" route shown as a
                        // generic feed, so it goes through the genericfeed case of the switch
                        // instead of its own type.
                        if ("mapdetails".equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
                            requestInfo.getModule().setRouteId("map");
                            requestInfo.setOverrideModuleType(SLModuleType.genericfeed);
                        }
                    } else if (Session.getInstance().getCurrentModule() != null &&
                            AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(Session.getInstance().getCurrentModule())) {
                        // A request without a module borrows the session's current module, but
                        // only if the user may see it; otherwise the module stays null and the
                        // three-argument build returns without drawing anything.
                        Module newModule = Session.getInstance().getCurrentModule();
                        requestInfo.setModule(newModule);
                        requestInfo.setNavLocation(SLNavigationLocation.unknown);
                    }
                }
            }
            // No usable intent request, so a fresh one is built; an empty or missing module list
            // is treated as a fatal config error.
            if (requestInfo == null) {
                requestInfo = new RequestInfo();
                if (Session.getInstance().getConfig() == null ||
                        Session.getInstance().getConfig().getModules() == null || Session.getInstance().getConfig().getModules().size() == 0) {
                    //config load error case
                    NotificationHelper.longToast(ConfigHelper.localize("error_loading_configuration_message"));
                    // Ends the process; the return is reached only if exit does not take effect
                    // immediately.
                    System.exit(0);
                    return;
                }
                // Same visibility rule as the intent path: a hidden current module leaves the
                // request without a module, which makes the delegated build do nothing.
                if (Session.getInstance().getCurrentModule() != null &&
                    AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(Session.getInstance().getCurrentModule())) {
                    Module newModule = Session.getInstance().getCurrentModule();
                    requestInfo.setModule(newModule);
                    requestInfo.setNavLocation(SLNavigationLocation.unknown);
                }
            }

            // Draws the requested module before any deep link is followed, so the link opens on
            // top of a built screen.
            build(baseActivity, requestInfo, fragment);

            //special case for launching from a deep link coming in via the intent
            if (baseActivity.getIntent() != null && baseActivity.getIntent().hasExtra(INTENT_URI)) {
                // The path is blank-checked after trimming, so an extra of only spaces is ignored
                // rather than parsed as a URI.
                String path = baseActivity.getIntent().getExtras().getString(INTENT_URI);
                if (path != null) {
                    if (path.trim().length() != 0) {
                        AnalyticsHelper.logEvent(baseActivity, "Action", "DeepLinked", path);
                        NavigationBarBuilder.showActionBar(baseActivity);
                        //remove any existing stored intent_uri or can become a stuck
                        //routing case.
                        baseActivity.getIntent().removeExtra(INTENT_URI);
                        // If routing fails the extra is still gone, so the link is not retried on
                        // a later build of the same intent.
                        boolean didRoute = WebIntentHelper.getInstance().routeWebIntent(baseActivity, Uri.parse(path));
                        // Returning here skips the launch interstitial whenever a deep link was
                        // handled.
                        if (didRoute) {
                            return;
                        }
                    }
                }
            }
            // The interstitial waits for the first global layout so the ad is built over a
            // laid-out window.
            if (ABApplication.isShowInterstitial()) {
                final View decorView = baseActivity.getWindow().getDecorView();
                if (decorView != null) {
                    ViewTreeObserver vto = decorView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener before doing anything else makes it fire once,
                            // even though layout passes repeat.
                            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Clearing the application flag keeps later builds in this process
                            // from showing the launch interstitial again.
                            ABApplication.setShowInterstitial(false);
                            AdHelper.getInstance().buildInterstitial(baseActivity, "launchInterstitial");
                        }
                    });
                }
            }
        }
    }

    /**
     * Picks the module for the starting tab, falling back to the first module the user is allowed
     * to see.
     */
    public static Module getStartingModule() {
        // Clamps the configured tab index into the module list: with 5 modules, an index of 7
        // becomes 4 and an index of -2 becomes 0.
        int startingTabIndex = Math.max(0, Math.min(Session.getInstance().getConfig().getSettings().getStartingTabIndex(), Session.getInstance().getConfig().getModules().size() -1));
        Module startingModule = Session.getInstance().getConfig().getModules().get(startingTabIndex);

        // When no module is visible the loop finds nothing and the clamped module is returned
        // anyway.
        if (!AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(startingModule)) {
            //try to find another visible tab
            for (Module m : Session.getInstance().getConfig().getModules()) {
                if (AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(m)) {
                    startingModule = m;
                    break;
                }
            }
        }
        return startingModule;

    }

    /**
     * Dispatches a request to the builder for its module type. A null request or module returns
     * silently; auth checks may redirect to login or show an access toast instead of building.
     */
    public static void build(final BaseActivity baseActivity, RequestInfo requestInfo, GenericDetailFragment fragment) {
        if (requestInfo == null || requestInfo.getModule() == null) {
            return;
        }

        final Module module = requestInfo.getModule();

        // Not signed in and the module needs auth: the request is passed to the auth flow,
        // presumably to be resumed after login, and nothing is built here.
        if (!AuthHelper.SharedInstance().isAuthed() && AuthHelper.SharedInstance().isModuleAuthEnabled(module)) {
            AuthHelper.SharedInstance().getAuthWithRequestInfo(baseActivity, requestInfo);
        } else if (AuthHelper.SharedInstance().isAuthed() && AuthHelper.SharedInstance().isModuleAuthEnabled(module) &&
                !AuthHelper.SharedInstance().isModuleAuthorized(module)) {
            // Signed in but without the module's required access level: only a toast is shown and
            // the current screen stays as it is.
            NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
        } else {
            //force quit if the config failed to load
            if (Session.getInstance().isErrorLoadingConfig()) {
                baseActivity.setVisible(false);
                NotificationHelper.longToast(ConfigHelper.localize("error_loading_configuration_message"));
                System.exit(0);
                return;
            }

            //set current global module
            if (module.getParent() == null) {
                // Only top-level modules (no parent) become the navigation bar's module, so child
                // modules keep their parent's bar state.
                NavigationBarBuilder.module = module;
            }


            // Called without a view, so only the window background is set and the
            // view-transparency steps inside drawBackground are skipped.
            drawBackground(null, baseActivity);
            // The request's story wins over the session's; this value is used only by the notes
            // detail fragment below.
            FeedStoryModel story = null;
            if (requestInfo.getStory() != null) {
                story = requestInfo.getStory();
            } else {
                story = Session.getInstance().getCurrentStory();
            }

            // Set before the switch so builders and the deferred background task read this module
            // as current.
            Session.getInstance().setCurrentModule(module);
            // getModuleType may return an override such as the genericfeed set for mapdetails
            // above, not necessarily the module's own type. Types with no case here build nothing,
            // but the session and refresh steps after the switch still run.
            switch (requestInfo.getModuleType()) {
                case genericaction: {
                    // A request carrying a video URI plays it; any other action is handed to the
                    // action handler.
                    if (requestInfo.getVideoUri() != null) {
                        VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);
                    } else {
                        ActionHandler.getInstance().handle(baseActivity, requestInfo);
                    }
                    break;
                }
                // An unknown type falls back to the shell, the same as the shell case.
                case unknown: {
                    ShellBuilder.build(baseActivity, requestInfo);
                    break;
                }
                case consentsettings: {
                    requestInfo.setNavLocation(SLNavigationLocation.detail);
                    ConsentSettingsBuilder.getInstance().build(baseActivity, requestInfo);
                    break;
                }
                case shell: {
                    ShellBuilder.build(baseActivity, requestInfo);
                    break;
                }
                case feedslider:
                    // In detail position the feed-slider request is forced to refresh before the
                    // detail builder runs.
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        requestInfo.setForceRefresh(true);
                        GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                    } else {
                        FeedSliderBuilder.getInstance().build(baseActivity, requestInfo);
                    }
                    break;
                // A feed URL that starts with "http" and ends with ".pdf" in any case, e.g. an
                // HTTP address ending in ".PDF", opens the inline PDF viewer; a relative path
                // ending in ".pdf" falls through to the web page builder.
                case webpage: {
                    //open pdf links in the inline pdf viewer
                    if (module.getFeedUrl().toLowerCase().endsWith(".pdf") && module.getFeedUrl().indexOf("http") == 0) {
                        PdfViewerHelper.buildViewer(baseActivity, module, module.getFeedUrl());
                        break;
                    } else {
                        requestInfo.setNavLocation(SLNavigationLocation.detail);
                        WebPageBuilder.getInstance().build(baseActivity, requestInfo);
                    }
                    break;
                }
                case pdfviewer: {
                    // Uses the same PDF test as webpage, so a pdfviewer module with a non-PDF or
                    // non-http URL is shown as a web page.
                    if (module.getFeedUrl().toLowerCase().endsWith(".pdf") && module.getFeedUrl().indexOf("http") == 0) {
                        PdfViewerHelper.buildViewer(baseActivity, module, module.getFeedUrl());
                    } else {
                        requestInfo.setNavLocation(SLNavigationLocation.detail);
                        WebPageBuilder.getInstance().build(baseActivity, requestInfo);
                    }
                    break;

                }
                case custommap: {
                    // Custom maps use the generic feed list, passing the fragment so the list can
                    // be built into it.
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                    } else {
                        GenericFeedListBuilder.build(baseActivity, requestInfo, fragment);
                    }
                    break;
                }
                case bookmarks: {
                    // Bookmarks and notes share the bookmark list builder and differ only in the
                    // BookmarkType passed.
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        BookmarkFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                    } else {
                        BookmarkFeedListBuilder.build(baseActivity, requestInfo, BookmarkType.bookmark);
                    }
                    break;
                }
                case notes: {
                    // The note editor is created directly as a fragment with the resolved story,
                    // rather than through a builder.
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        NoteDetailFragment f = new NoteDetailFragment();
                        f.init(module, SLNavigationLocation.detail, R.layout.noteedit);
                        f.setStory(story);
                        FragmentHelper.addDetailFragment(baseActivity, f, requestInfo);
                    } else {
                        BookmarkFeedListBuilder.build(baseActivity, requestInfo, BookmarkType.note);
                    }
                    break;
                }
                case genericfeed:
                case youtube:
                case twitter:
                case blog:
                case news:
                {
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        if (requestInfo.getVideoUri() != null) {
                            VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);
                        } else {
                            GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                        }
                    } else {
                        // A module configured to start in detail view skips the list: the request
                        // is tagged goto/singleview and a background story lookup runs instead.
                        if (module.getStartingViewType() == SLStartingViewType.detail) {
                            requestInfo.setKeyName("goto");
                            requestInfo.setKeyValue("singleview");
                            new StoryLookupAsyncTask(baseActivity, requestInfo).execute();
                        } else {
                            GenericFeedListBuilder.build(baseActivity, requestInfo, fragment);
                        }
                    }
                    break;
                }
                case singleview: {
                    // Outside detail, a request with a missing or empty key name or value has no
                    // story to show, so it is tagged goto/singleview and looked up asynchronously;
                    // with both keys set, or in detail, it goes straight to the detail builder.
                    if (requestInfo.getNavLocation() != SLNavigationLocation.detail &&
                            (requestInfo.getKeyName() == null || requestInfo.getKeyValue() == null
                                    || requestInfo.getKeyName().length() <= 0 || requestInfo.getKeyValue().length() <= 0)) {
                        //search
                        requestInfo.setKeyName("goto");
                        requestInfo.setKeyValue("singleview");
                        new StoryLookupAsyncTask(baseActivity, requestInfo).execute();
                    } else {
                        GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                    }
                    break;
                }
                case feedsearch: {
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        if (requestInfo.getVideoUri() != null) {
                            VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);
                        } else {
                            requestInfo.setForceRefresh(true);
                            GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                        }
                    } else {
                        GenericFeedListBuilder.build(baseActivity, requestInfo, fragment);
                    }
                    break;
                }
                case formviewer:
                {
                    if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
                        FormBuilder.getInstance().build(baseActivity, requestInfo);
                    } else {
                        GenericFeedListBuilder.build(baseActivity, requestInfo, fragment);
                    }
                    break;
                }
                case cameraviewer: {
                    CameraViewBuilder.getInstance().build(baseActivity, requestInfo);
                    break;
                }
                case earthmap: {
                    // Popover requests are built as a forced-refresh detail in popover position,
                    // then marked detail afterwards so later users of the same request see detail;
                    // every other location is forced to list and shown as the earth map.
                    if (requestInfo.getNavLocation() == SLNavigationLocation.popover) {
                        requestInfo.setForceRefresh(true);
                        requestInfo.setNavLocation(SLNavigationLocation.popover);
                        GenericFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);
                        requestInfo.setNavLocation(SLNavigationLocation.detail);
                    } else {
                        requestInfo.setNavLocation(SLNavigationLocation.list);
                        EarthmapBuilder.getInstance().build(baseActivity, requestInfo);
                    }
                    break;
                }

            }

            // Set again after dispatch so the session's current module is this one when build
            // returns, whatever the builder set in between.
            Session.getInstance().setCurrentModule(module);

            if (baseActivity != null) {
                // If the screen has a pull-to-refresh container, its refresh is completed on the
                // UI thread so any spinner stops after a rebuild.
                final PtrFrameLayout refresh = (PtrFrameLayout) baseActivity.findViewById(R.id.generic_feed_refresh_view);
                if (refresh != null) {
                    baseActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            refresh.refreshComplete();
                        }
                    });
                }
            }
        }
    }

    /**
     * True only when the activity, its intent and the intent's extras are all non-null.
     */
    private static boolean isExtras(Activity activity) {
        return activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null;
    }

    /**
     * Sets the activity window background: with the global background enabled it uses a cached
     * bitmap cropped to the display's aspect ratio, otherwise a deferred task applies the current
     * module's template colour or image, or the shell colour. The context must be a BaseActivity,
     * since it is cast without a check.
     */
    public static void drawBackground(View view, final Context context) {
        // Window layout sizes are negative for MATCH_PARENT or WRAP_CONTENT, which is why they are
        // replaced with display sizes below; these values are used only for the template image
        // bounds.
        int height = ((BaseActivity)context).getWindow().getAttributes().height;
        int width = ((BaseActivity)context).getWindow().getAttributes().width;
        boolean isBackgroundSet = false;
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int dW = outMetrics.widthPixels;
        int dH = outMetrics.heightPixels;
        if (height < 0) height = dH;
        if (width < 0) width = dW;
        // Forcing a display dimension of at least 1 keeps the aspect-ratio division below from
        // dividing by zero.
        if (dH == 0) dH = 1;
        if (dW == 0) dW = 1;
        // The nullable Boolean is null-checked before unboxing; when true the view, if any, is
        // made transparent so the window background shows through.
        if (Session.getInstance().getConfig().getSettings().isEnableGlobalBackground() != null &&
                Session.getInstance().getConfig().getSettings().isEnableGlobalBackground()) {
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // Display size is the cache key, so a rotation (e.g. 1080x1920 then 1920x1080) makes a
            // second entry.
            String key = dW + "x" + dH;
            BitmapDrawable bg = null;
            if (backgrounds.containsKey(key)) {
                bg = backgrounds.get(key);
            } else {

                // Built only on a cache miss; the decoded image is cropped and scaled once per
                // key.
                Bitmap b = ImageStatic.getInstance().getOptimizedImage("bg@2x.jpg");
                // obtaining the Source Rect
                float currentScale = dW * 1.0f / dH;
                float bgScale = b.getWidth() * 1.0f / b.getHeight();

                int bH;
                int bW;
                // Image wider than the display: full height kept, width cut to match. For a
                // 1080x1920 display (0.5625) and a 1536x2048 image (0.75), bH = 2048 and bW =
                // round(2048 x 0.5625) = 1152.
                if (bgScale > currentScale) {
                    bH = b.getHeight();
                    bW = Math.round(b.getHeight() * currentScale);
                } else {
                    // Image narrower than the display: full width kept, height cut. For a
                    // 1920x1080 display (1.7778) and a 1536x2048 image, bW = 1536 and bH =
                    // round(1536 / 1.7778) = 864.
                    bH = Math.round(b.getWidth() / currentScale);
                    bW = b.getWidth();
                }
                // obtaining the Destination Rect
                Matrix m = new Matrix();
                RectF drawableRect = new RectF(0, 0, bW, bH);
                RectF viewRect = new RectF(0, 0, dW, dH);
                // Maps the cropped rectangle onto the display with centred uniform scaling; in the
                // 1152x2048 example the factor is 1080 / 1152 = 0.9375, giving 1080x1920.
                m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
                // Crops from the top-left corner of the source, so the region kept is the left or
                // top part of the image, not its centre.
                Bitmap scaled = Bitmap.createBitmap(b, 0, 0, bW, bH, m, false);
                bg = new BitmapDrawable(null, scaled);
                // Only the scaled drawable is cached. The source image is not reused after the
                // cropped copy is made, unless the copy is the source itself.
                if (scaled != b) {
                    b.recycle();
                }
                // The cached drawable is shared by later calls with the same display size.
                backgrounds.put(key, bg);
            }
            if (bg != null) {
                ((BaseActivity)context).getWindow().setBackgroundDrawable(bg);
            }
            // Marks the window as handled so the template or shell fallback below is skipped.
            isBackgroundSet = true;
        }
        // The fallback is posted to the main looper, so it runs after the current call returns;
        // the final copies let the runnable use the resolved sizes.
        if (!isBackgroundSet) {
            final int finalWidth = width;
            final int finalHeight = height;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Session, config and settings are re-read and null-checked because they are
                    // read when the task runs, not when it was posted.
                    Session sessionInstance = Session.getInstance();
                    Config config = null;
                    if (sessionInstance != null) {
                        config = sessionInstance.getConfig();
                    }
                    Settings settings = null;
                    if (config != null) {
                        settings = config.getSettings();
                    }
                    if (settings != null && settings.isEnableGlobalBackground() != null
                            && settings.isEnableGlobalBackground()) {
                        if (view != null) {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    SLTemplateModel template = null;
                    // The template comes from the session's current module at run time, which
                    // build sets before calling here.
                    if (config != null && config.getTemplates() != null && sessionInstance.getCurrentModule() != null) {
                        template = config.getTemplates().get(sessionInstance.getCurrentModule().getTemplateId());
                    }
                    if (template != null) {
                        //background_color
                        if (template.getOptions().getBackgroundColor() != null
                                && template.getOptions().getBackgroundColor().trim().length() > 0) {
                            ((BaseActivity)context).getWindow().setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(template.getOptions().getBackgroundColor())));
                        }
                        // When both a colour and an image are set, the image is applied second and
                        // replaces the colour.
                        if (template.getOptions().getBackgroundImage() != null
                                && template.getOptions().getBackgroundImage().trim().length() > 0) {
                            BitmapDrawable background = new BitmapDrawable(null,ImageStatic.getInstance().getImage(template.getOptions().getBackgroundImage()));
                            background.setBounds(0, 0, finalWidth, finalHeight);
                            ((BaseActivity)context).getWindow().setBackgroundDrawable(background);
                        }
                    } else {
                        // With no template, the shell colour from settings is used, else light
                        // grey.
                        int backgroundColor = Color.LTGRAY;// cccccc
                        if (settings != null && settings.getShellBackgroundColor() != null) {
                            backgroundColor = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());
                        }
                        ((BaseActivity)context).getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
                    }
                }
            });
        }
        // Posted in every case, so when the global background is enabled a passed view ends up
        // transparent even after layout work queued earlier on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Session.getInstance().getConfig().getSettings().isEnableGlobalBackground() != null &&
                        Session.getInstance().getConfig().getSettings().isEnableGlobalBackground()) {
                    if (view != null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
    }
}
