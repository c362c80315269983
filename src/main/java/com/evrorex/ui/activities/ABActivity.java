/*
 * Base activity for the app's content screens. It inflates the dualpane layout, builds the module
 * UI through ModuleBuilder at most once per start, registers itself as the application's main
 * activity and starts ads. It also checks for a newer app version and routes incoming links either
 * to ActionHandler or through SplashActivity when config or images are not loaded yet. The
 * populated flag is shared between onStart, onRestart and populate: onStart and onRestart clear
 * it, and populate sets it, so each start builds once. On the "sync_bookmarks" callback it merges
 * server bookmarks with local ones, and after back navigation it realigns the side menu and bottom
 * bar with the root module of the visible fragment.
 */
package com.evrorex.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrorex.CommonUtilities;
import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SyncBookmarkList;
import com.evrorex.service.update.UpdateService;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.UpdateChecker;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.builders.bar.TabBarBuilder;
import com.evrorex.ui.controllers.ABSideMenuController;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFeedSliderFragment;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OptOutAction;
import com.evrorex.ui.helpers.OptOutHelper;
import com.evrorex.ui.views.ABWebViewClient;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.barteksc.pdfviewer.util.Constants;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.jsoup.helper.StringUtil;

public class ABActivity extends BaseActivity implements IntentExtraCodes {
    /**
     * Guards populate so ModuleBuilder.build runs only once until onStart or onRestart clears it.
     */
    private boolean populated = false;

    /**
     * Static, so the first successfully loaded font is shared by every instance for the life of
     * the process.
     */
    private static Typeface typeface = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the layout exists: it updates the stored orientation and restarts ads
        // against the main activity if the orientation changed.
        ABApplication.updateApplicationOrientationStatus();

        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dualpane);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onStart() {
        // The static flag is raised before super.onStart, so any fragment navigation triggered
        // during the base start already sees it.
        FragmentHelper.disableNextNavTransitionAnimation = true;
        super.onStart();

        // Cleared on every start so the populate call in onResume, or the one in onRestart,
        // rebuilds the screen.
        populated = false;

        WebView webview = (WebView)findViewById(R.id.webview);
        if (webview != null) {
            webview.reload();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; the snackbar it may show is limited to once a day by a shared
        // preference timestamp.
        checkForUpdate();

        // The class name is compared in lower case, so any activity whose name contains
        // "authactivity" in any casing never becomes the main activity.
        if(!getClass().getName().toLowerCase().contains("authactivity")){
            ABApplication.setMainActivity(this);
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The build is skipped when a navigation fragment already exists, for example when the
        // activity resumes after a pause.
        if(FragmentHelper.getNavigationFragment(ABActivity.this) == null) {
            populate();
        }

        // No ads are started while the scanner fragment is on top.
        if(!(getCurrentFragment() instanceof ScannerFragment)) {
            AdHelper.startAds(this);
        }

        OptOutHelper.verifyOptOut(this, new OptOutAction() {
            @Override
            public void execute(boolean status) {
                Log.d("OptOut", "OptOut: " + status);
            }
        });

        Intent intent = getIntent();
        if(intent != null) {
            // Clearing the intent means a later resume gets null from getIntent and does not
            // handle the same link twice.
            setIntent(null);
            String link = null;
            if(intent.getExtras() != null) {
                // This path reads the link under "INTENT_URI", while onNewIntent reads it under
                // "link".
                link = intent.getExtras().getString("INTENT_URI");
            }
            if(link!=null){

                // The link is handled in place only when config is loaded and at least one image
                // is counted. Otherwise SplashActivity reloads the data with the link in
                // "INTENT_URI", and this activity finishes.
                if(Session.getInstance().isConfigAlreadyLoaded() &&
                        ImageStatic.getInstance().getImageCount() != 0) {
                    ActionHandler.getInstance().handleAction(this, null, link);
                } else {
                    Intent reloadDataIntent = new Intent(getApplicationContext(),
                            SplashActivity.class);
                    reloadDataIntent.putExtra("INTENT_URI", link);
                    reloadDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(reloadDataIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Sends the installed version name, package name, SDK level and app id to the update service.
     * If the package info cannot be read, it returns without any check.
     */
    private void checkForUpdate() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        final String packageName = getPackageName();
        final String version = pInfo.versionName;
        String platform = "android";
        String type = "appstore";
        String osVersion = "" + Build.VERSION.SDK_INT;
        String appId = ConfigService.getPackageAppId();

        UpdateChecker.UpdateCheckModel item = new UpdateChecker.UpdateCheckModel();
        item.setUpdateUrl(getString(R.string.global_api_base));
        item.setBundleId(packageName);
        item.setVersion(version);
        item.setPlatform(platform);
        item.setType(type);
        item.setOsVersion(osVersion);
        item.setAppId(appId);
        UpdateChecker.checkUpdateStatus(item, new UpdateChecker.OnUpdateCheckListener() {
            @Override
            public void checkUpdate(final UpdateChecker.UpdateCheckResponse updateCheckResponse) {
                // Acts only when versionCompare of the installed version against the server
                // version is negative.
                if(UpdateChecker.versionCompare(version, updateCheckResponse.getVersion()).intValue() < 0){
                    // The last-shown time is stored as milliseconds in text, and the default "0"
                    // makes the first check pass. Example: shown 23 hours ago, the difference is
                    // below a full day and nothing happens.
                    String ms = IOHelper.getSharedPreferences("app_update_last_shown_time","0");
                    long temp = System.currentTimeMillis() - Long.parseLong(ms);
                    if(temp >= Constants.FULL_DAY_IN_MILLISECONDS){
                        // The time is saved before the snackbar appears, so it counts as shown
                        // even if the activity goes away during the 3-second delay.
                        IOHelper.writeSharedPreferences("app_update_last_shown_time", "" + System.currentTimeMillis());
                        final Snackbar snackbar = Snackbar.make(findViewById(R.id.content_view), ConfigHelper.localize("app_update_available"), Snackbar.LENGTH_LONG);
                        // An explicit 6000 ms replaces the LENGTH_LONG passed to make.
                        snackbar.setDuration(6000);
                        snackbar.setAction(ConfigHelper.localize("app_update_action"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = CommonUtilities.sanatizeUrl(updateCheckResponse.getUrl());
                                // A blank URL does nothing, and a URL not ending in "apk" opens in
                                // a browser. Only a URL like ".../app.apk" is downloaded through
                                // UpdateService.
                                if (StringUtil.isBlank(url) || !url.endsWith("apk")) {
                                    if (!StringUtil.isBlank(url)) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(browserIntent);
                                    }
                                } else {
                                    Intent intent = new Intent(ABActivity.this, UpdateService.class);
                                    intent.putExtra(UpdateService.EXTRA_URL, url);
                                    startService(intent);

                                    // Display a toast
                                    Toast.makeText(ABActivity.this, "Download started.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The snackbar is shown 3 seconds after the response through the
                        // activity's handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                snackbar.show();
                            }
                        }, 3000);
                    }
                }
            }

            @Override
            public void onCheckUpdateError() {

            }
        });

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The link is routed the same way as in onResume, but this intent is not stored with
        // setIntent, so getIntent keeps returning the earlier one.
        super.onNewIntent(intent);

        String link = null;
        if(intent.getExtras() != null) {
            link = intent.getExtras().getString("link");
        }
        if(link!=null){

            if(Session.getInstance().isConfigAlreadyLoaded() &&
                    ImageStatic.getInstance().getImageCount() != 0) {
                ActionHandler.getInstance().handleAction(this, null, link);
            } else {
                Intent reloadDataIntent = new Intent(getApplicationContext(),
                        SplashActivity.class);
                reloadDataIntent.putExtra("INTENT_URI", link);
                reloadDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(reloadDataIntent);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The ad container is hidden first; the orientation update that follows restarts ads only
        // when the orientation actually changed and a main activity exists.
        findViewById(R.id.ad_container).setVisibility(View.GONE);

        ABApplication.updateApplicationOrientationStatus();

        // The "myPulse" route compares its route id case-insensitively and asks populate for a
        // rebuild after rotation.
        if(Session.getInstance().getCurrentModule() != null && "myPulse".equalsIgnoreCase(Session.getInstance().getCurrentModule().getRouteId())){
            populate();
        }

        Fragment navFragment = FragmentHelper.getNavigationFragment(this);
        if(navFragment != null && navFragment instanceof GenericNavigationFeedSliderFragment){
            ((GenericNavigationFeedSliderFragment)navFragment).populate(null);
        }

        View v = findViewById(R.id.background);
        if(v != null) {
            ModuleBuilder.drawBackground(v, this);
        }
        // The saved scroll offset under the current story key is reset to 0 after rotation.
        ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), 0);
        FragmentHelper.handleOrientation(this, FragmentHelper.isDetailFragment(this));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // With no current module the activity restarts at the default intent and finishes. A
        // "notes" module clears the flag so populate rebuilds it on every restart.
        if(Session.getInstance().getCurrentModule() == null) {
            Intent intent = IntentFactory.getDefaultIntent();
            startActivity(intent);
            finish();
        } else if("notes".equalsIgnoreCase(Session.getInstance().getCurrentModule().getModuleType())) {
            populated = false;
            populate();
        }
    }

    /**
     * If config is not loaded, the process is killed and nothing after that runs. Otherwise,
     * building and applying the font happen only while populated is false.
     */
    public void populate() {
        if (!Session.getInstance().isConfigAlreadyLoaded()) {
            Log.e("ABActivity", "CONFIG_NOT_LOADED_ON_POPULATE : " + this.getClass().getName());
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        if (!populated) {
            populated = true;
            ModuleBuilder.build(ABActivity.this, getCurrentFragment());

            Typeface typeface = getTypeFace();
            if(typeface != null) {
                setTypeFace(getWindow().findViewById(android.R.id.content), typeface);
            }
        }
    }

    /**
     * Never loads a font on API 21, so it returns null there. Once the static is set, it is
     * returned whatever the current settings hold. A configured name such as "Roboto" is read from
     * the internal directory as "Roboto.ttf"; if that file is absent, the result stays null and is
     * tried again on the next call. Without that setting, the bundled asset font is used. A
     * RuntimeException is logged and the cached value, possibly null, is returned.
     */
    public static Typeface getTypeFace() {
        try {
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) { // the default font is kept on API 21
                if (Session.getInstance().getConfig().getSettings().getExtraSettings().containsKey("globalHeaderFontName")) {
                    if(typeface == null) {
                        File directoryFile = new File(IOHelper.getInternalDirectory());
                        File imageFile = new File(directoryFile, Session.getInstance().getConfig().getSettings().getExtraSettings().get("globalHeaderFontName") + ".ttf");
                        if (imageFile.exists()) {
                            typeface = Typeface.createFromFile(imageFile.getAbsolutePath());
                        }
                    }
                } else {
                    if(typeface == null) {
                        typeface = Typeface.createFromAsset(Session.getInstance().getApplicationContext().getAssets(), "fonts/Helvetica Neue Interface.ttf");
                    }
                }
            }
        } catch (RuntimeException e) {
            LogHelper.logException(e);
        }

        return typeface;
    }

    /**
     * Walks the view tree depth-first; TextView subclasses such as buttons also get the font.
     */
    public void setTypeFace(View v, Typeface typeface){
        if(v instanceof TextView) {
            ((TextView)v).setTypeface(typeface);
        }
        if(v instanceof ViewGroup){
            for(int x=0; x<((ViewGroup) v).getChildCount(); x++){
                setTypeFace(((ViewGroup)v).getChildAt(x), typeface);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the WebView is paused by reflection before super.onDestroy. Any
        // reflection failure is only logged at debug level.
        WebView webview = (WebView)findViewById(R.id.webview);
        if(webview != null) {
            webview.stopLoading();
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
            } catch (ClassNotFoundException e) {
                Log.d(LogHelper.getLogTag(), e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.d(LogHelper.getLogTag(), e.getMessage());
            } catch (InvocationTargetException e) {
                Log.d(LogHelper.getLogTag(),e.getMessage());
            } catch (IllegalAccessException e) {
                Log.d(LogHelper.getLogTag(),e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean callBack(String servicesName, com.evrorex.service.config.transfer.Module module, Object result, String args) {
        // The base class result is returned unchanged whatever the bookmark merge does.
        boolean value = super.callBack(servicesName, module, result, args);
        if ("sync_bookmarks".equals(servicesName)) {
            // The toast appears before parsing, so it shows even when the response cannot be read.
            NotificationHelper.shortToast(ConfigHelper.localize("merging_bookmarks_message"));
            ArrayList<Bookmark> origin = new ArrayList<Bookmark>();
            origin.addAll(BookmarkHelper.getBookmarks());
            SyncBookmarkList responseBookmarks = null;
            try {
                // A parse failure is logged and leaves responseBookmarks null, so nothing is
                // saved.
                responseBookmarks = ParserHelper.getObjectMapper().readValue((String) result, new TypeReference<SyncBookmarkList>() {});
            } catch (IOException e) {
                Log.e("ABActivity", e.getMessage(), e);
            }
            if (null != responseBookmarks && responseBookmarks.isSuccess() ) {
                ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
                for (BookmarkInfo bookmarkInfo : responseBookmarks.getBookmarks()) {
                    Bookmark bookmark = Bookmark.fromBookmarkInfo(bookmarkInfo);
                    bookmarks.add(bookmark);

                }
                // Add all non bookmark type origin bookmarks into new bookmarks list
                for (Bookmark bookmark : origin) {
                    if (!bookmark.getType().equals(BookmarkType.bookmark)) {
                        bookmarks.add(bookmark);
                    }
                }

                for (Bookmark bookmark : bookmarks) {
                    if (bookmark.getType().equals(BookmarkType.bookmark)) {
                        CompactMap<String, SLFeedModel> slFeedMap = com.evrorex.ui.framework.Session.getInstance().getConfig().getFeeds();
                        for (SLFeedModel feed : slFeedMap.values()) {
                            String content_type = bookmark.getContentType();
                            String feedType = feed.getContentTypeString();
                            // Each bookmark takes the id of the first feed whose content type
                            // matches case-insensitively; with no match, its feed id stays as it
                            // was.
                            if (!ConvertHelper.isEmpty(content_type) && content_type.equalsIgnoreCase(feedType)) {
                                bookmark.setFeedId(feed.getFeedId());
                                break;
                            }
                        }
                    }
                }
                BookmarkHelper.saveBookmarks(bookmarks);
                // The rebuild is called directly, so it does not depend on the populated flag.
                ModuleBuilder.build(ABActivity.this, getCurrentFragment());
            }
        }
        return value;
    }

    /**
     * With an empty back stack, this is the fragment tagged "navigation_fragment". Otherwise, the
     * top entry's name is used as the tag. It returns null when no fragment has that tag.
     */
    public GenericDetailFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int stackSize = fm.getBackStackEntryCount();
        GenericDetailFragment currentFrag;
        if(stackSize < 1) {
            currentFrag = (GenericDetailFragment)fm.findFragmentByTag("navigation_fragment");
        } else {
            int index = stackSize - 1;
            String fragTag = fm.getBackStackEntryAt(index).getName();
            currentFrag = (GenericDetailFragment)getSupportFragmentManager().findFragmentByTag(fragTag);
        }

        return currentFrag;
    }

    @Override
    public void onBackPressed() {
        // Runs after super has popped the back stack, so the fragment read next is the one now
        // visible.
        super.onBackPressed();

        Config config = Session.getInstance().getConfig();
        ArrayList<com.evrorex.service.config.transfer.Module> modules = TabBarBuilder.getValidModules(config);
        // At most 5 tabs are counted. Example: with 7 valid modules, a root module at index 6
        // matches no tab and the selection stays unchanged.
        int numNavBarTabs = modules.size() > 5 ? 5 : modules.size();

        GenericFragment currentFrag = getCurrentFragment();
        com.evrorex.service.config.transfer.Module currentModule = null;
        if(currentFrag != null) {
            currentModule = currentFrag.getModule();
        }
        // Climbs to the top-level module, because the menu and the tabs list only root modules.
        while(currentModule != null && currentModule.getParent() != null) {
            currentModule = currentModule.getParent();
        }

        ABSideMenuController.syncronizeMenuSelection(ABActivity.this, currentModule);

        // With fewer than 2 tabs the bottom navigation is not touched.
        if(numNavBarTabs >= 2) {
            AHBottomNavigation bottomNavigationView = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
            // if nav bar tab modules are showing select appropriate tab
            for(int i = 0; i < numNavBarTabs; i++) {
                if(modules.get(i).equals(currentModule)) {
                    bottomNavigationView.setCurrentItem(i, false);
                    break;
                }
            }
        }
    }
}
