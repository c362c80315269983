/*
 * Fetches the server's list of content packages, caches it in shared preferences and the Session,
 * and loads each package's data. getPackageConfig returns the list, refetching when forced or when
 * nothing usable is cached. isUpdateAvailable and both load methods call it, then compare each
 * package with its stored version, locale and URL under the packagever_, packagelocale_ and
 * packageurl_ keys. The load methods start one thread per package, each through loadConfigPackage,
 * and block on a CountDownLatch until every thread has reported success or failure to a shared
 * ThreadedNotificationDelegate. The localize methods merge Android string resources with server
 * localization values, and the server values win.
 */
package com.evrorex.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.EncryptedPayload;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.listeners.ProgressListener;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ConfigHelper {

    /**
     * Shared-preferences key for the device language seen on the last package load;
     * isUpdateAvailable reads it and loadPackagedResources overwrites it.
     */
    private static final String LOCALE_LANGUAGE = "locale_language";

    public static String getApiUrl(Context context) {
        return context.getResources().getString(R.string.global_api_base);
    }

    /**
     * @return The cached package configuration, or null if it could not be read.
     */
    public static PackageConfig getCachedPackageConfig() {
        // Reads only the preferences copy: neither the Session nor the network is consulted.
        String packageDats = IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");

        PackageConfig config = null;
        try {
            config = ParserHelper.getObjectMapper().readValue(packageDats, new TypeReference<PackageConfig>() {
            });
        } catch (IOException ex) {
            // Any parse failure, including nothing stored under PACKAGE_CONFIG, is logged and the
            // method returns null.
            Log.e(LogHelper.getLogTag(), "ERROR: " + ex.getMessage());
        }
        return config;
    }

    /**
     * @param forceLoad Force the load.
     * @return The package configuration.
     */
    public static PackageConfig getPackageConfig(boolean forceLoad) {
        PackageConfig config;

        // The Session copy is returned unless a reload is forced or the Session has none;
        // otherwise preferences are tried first and the server second.
        if (forceLoad || Session.getInstance().getPackageConfig() == null) {
            Context context = Session.getInstance().getApplicationContext();

            // The device language is part of the request, so a language change fetches a different
            // package list.
            String packagesUrl = context.getString(R.string.global_api_base) +
                    "/package/GetCrypticListOfPackages?appId=" + ConfigService.getPackageAppId() +
                    "&device=android" +
                    "&locale=" + Locale.getDefault().getLanguage();

            config = null;

            String packageDats = IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");

            try {
                config = ParserHelper.getObjectMapper().readValue(packageDats, new TypeReference<PackageConfig>() {
                });
            } catch (IOException ex) {
                Log.e(ConfigHelper.class.getName(), " Package encountered an exception | ERROR :" + ex.getMessage());
            }

            // Fetches from the server when the stored list is missing or empty, or when forced; a
            // non-empty cached list with forceLoad false skips the network.
            if (config == null || (config.getPackages().size() == 0) || forceLoad) {
                // If loading yields a null payload, payload.getPayload() throws a
                // NullPointerException, which is caught below, and config keeps whatever was
                // parsed from preferences.
                EncryptedPayload payload = IOHelper.loadUrl(packagesUrl, EncryptedPayload.class);

                try {
                    config = ParserHelper.getObjectMapper().readValue(MeatloafUtil.d(payload.getPayload(), false), new TypeReference<PackageConfig>() {
                    });
                    // Re-serialized only after a successful parse, so a failed response never
                    // replaces the stored list.
                    String data = ParserHelper.getObjectMapper().writeValueAsString(config);
                    IOHelper.writeSharedPreferences("PACKAGE_CONFIG", data);
                } catch (NullPointerException ex) {
                    Log.e("getPackageConfig", ex.getMessage(), ex);
                } catch (IOException ex) {
                    Log.e("getPackageConfig", ex.getMessage(), ex);
                } catch (MeatloafUtil.NotEncryptedException ex) {
                    Log.e("getPackageConfig", ex.getMessage(), ex);
                }

                // Runs even when the fetch failed, storing the preferences copy or null; a list
                // read from preferences without a fetch is returned but not placed in the Session,
                // so the next call reads preferences again.
                Session.getInstance().setPackageConfig(config);
            }
        } else {
            config = Session.getInstance().getPackageConfig();
        }

        return config;
    }

    /**
     * Always refetches the list, then reports UPDATE_AVAILABLE when the device language differs
     * from the stored one (default "en"), or when any package with load 1 has no stored version,
     * an older one or another locale. Example: stored version "3" and server version 4 gives 3 <
     * 4, so an update is reported. UPDATE_NECESSARY is never returned here.
     */
    public static ConfigStatus isUpdateAvailable() {
        boolean newContent = false;
        // Have a oldLocaleCode to compare against incase we need to forceLoad
        String oldLocaleCode = IOHelper.getSharedPreferences(LOCALE_LANGUAGE, "en");
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase(oldLocaleCode)) {
            newContent = true;
        }

        PackageConfig packageConfig = getPackageConfig(true);

        // If we detected a new locale change, we automatically want to force that change
        if (packageConfig != null && (newContent || !(packageConfig.getPackages() == null || packageConfig.getPackages().size() == 0))) {
            // Check for each content package version
            for (ContentPackage pkg : packageConfig.getPackages()) {
                // If the configuration is data driven, then go ahead and process it, otherwise there is nothing else to do
                if (pkg.getLoad() == 1) {
                    String versionKey = "packagever_" + pkg.getName();
                    String localeKey = "packagelocale_" + pkg.getName();

                    // A missing stored version takes the fallback 0, which the check below treats
                    // as never loaded.
                    int version = ConvertHelper.stringToInt(IOHelper.getSharedPreferences(versionKey, ""), 0);
                    String locale = IOHelper.getSharedPreferences(localeKey, "");

                    // Versions of this asset have changed or it does not exist, so lets flag it to be swapped out
                    if (newContent || version == 0 || version < pkg.getVersion() || !locale.equals(pkg.getLocale())) {
                        return ConfigStatus.UPDATE_AVAILABLE;
                    }
                }
            }

            // Reached with newContent true only when no package has load 1, because any such
            // package would already have returned above.
            if (newContent) {
                SessionConfigHelper.updateLocalization(false, null, null);
            }

            return ConfigStatus.NO_UPDATE;
        } else {
            return ConfigStatus.NO_UPDATE;
        }
    }

    /**
     * @param delegate The notification delegate.
     * @return whether an error occued or not
     */
    public static boolean loadAuthRequiredResources(final NotificationDelegate delegate) {
        boolean errorOccured = false;

        PackageConfig packageConfig = getPackageConfig(false);

        if (packageConfig == null) {
            return true;
        }

        final CompactMap<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
        for (ContentPackage pkg : packageConfig.getPackages()) {
            if (pkg.getLoad() == 3)
                packages.put(pkg.getName(), pkg);
        }

        // Each finished package adds this share to the progress shown. With 4 packages,
        // round(25.0) gives 25 each; with 3, round(33.3) gives 33, so the total tops out at 99.
        final int percentage = Math.round(100f / packages.values().size());

        // One count per package; each thread counts down exactly once, through notify on success
        // or setFailed on failure.
        final CountDownLatch blocker = new CountDownLatch(packages.values().size());

        // A single delegate is shared by all threads; notify is synchronized so that total and the
        // forwarded messages are updated one thread at a time.
        final ThreadedNotificationDelegate note = new ThreadedNotificationDelegate() {
            Boolean failed = false;
            int total = 0;

            @Override
            public void setFailed() {
                failed = true;
                blocker.countDown();
            }

            @Override
            public boolean didFail() {
                return failed;
            }

            @Override
            public synchronized void notify(final String message) {
                total += percentage;
                delegate.notify(ConfigHelper.localize("loading_packaged_data_message") + " (" + total + "%)");
                blocker.countDown();
            }
        };

        // Load each auth-required package on its own thread
        for (final ContentPackage pkg : packages.values()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With forced false, a package whose stored version, locale and URL all still
                    // match is skipped and only reported as done.
                    ConfigHelper.loadConfigPackage(packages, pkg.getName(), false, new ProgressListener() {
                        //we don't really care about progress, we're just blocking
                        @Override
                        public void progressUpdate(int progress) {
                        }
                    }, note);

                }
            }).start();
        }

        try {
            // Blocks the calling thread until every package thread has finished; an interrupt is
            // logged and the method goes on with the failure flag as it stands.
            blocker.await();
        } catch (InterruptedException ex) {
            Log.d(ConfigHelper.class.getName(), ex.getMessage() + ":" + Thread.getAllStackTraces());
        }

        if (!note.didFail()) {
            updateStatus(delegate, ConfigHelper.localize("splash_status_loaded_message"));
        } else {
            errorOccured = true;
        }

        return errorOccured;
    }

    /**
     * @param delegate  The notification delegate.
     * @param forceLoad Force the load.
     * @return A pair of whether the load was forced and whether it failed.
     */
    public static Pair<Boolean, Boolean> loadPackagedResources(final NotificationDelegate delegate, boolean forceLoad) {
        Boolean failure = false;

        PackageConfig packageConfig = getPackageConfig(true);

        if (packageConfig != null) {
            // Loading data from the server
            updateStatus(delegate, localize("splash_status_loading_message"));

            // First add our current images to the content list
            ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
            // Registers images already stored on internal storage before loading, so the image
            // count checked below includes them.
            IOHelper.getStoredImages("", new File(IOHelper.getInternalDirectory()), images);

            if (images.size() > 0) {
                ImageStatic.getInstance().addImages(images, true);
            }

            // Falls back to "en_US" unless a package named "locale" (in any letter case) supplies
            // its own locale.
            String locale = "en_US";
            final CompactMap<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();

            for (ContentPackage pkg : packageConfig.getPackages()) {
                packages.put(pkg.getName(), pkg);

                if ("locale".equalsIgnoreCase(pkg.getName())) {
                    locale = pkg.getLocale();
                }
            }

            Session.getInstance().setLocale(locale);

            // Loading configuration data
            updateStatus(delegate, localize("splash_status_loading_configuration_message"));

            // Determine here if we should reload the entire app from cache or not
            String oldLocaleCode = IOHelper.getSharedPreferences(LOCALE_LANGUAGE, Locale.getDefault().getLanguage());
            IOHelper.writeSharedPreferences(LOCALE_LANGUAGE, Locale.getDefault().getLanguage());

            // A caller's forceLoad of true is kept; otherwise loading is forced when no images are
            // stored, the config is not yet loaded or failed to load, no images are registered, or
            // the language changed.
            if (forceLoad ||
                    images.size() == 0
                    || !Session.getInstance().isConfigAlreadyLoaded()
                    || ImageStatic.getInstance().getImageCount() == 0
                    || Session.getInstance().isErrorLoadingConfig()
                    || !Locale.getDefault().getLanguage().equalsIgnoreCase(oldLocaleCode)) {
                forceLoad = true;
            } else {
                forceLoad = false;
            }

            // Check if we are loading from this app id, if not lets force
            for (ContentPackage pkg : packages.values()) {
                // If this doesn't contain the app id fo this config, then lets force it
                if (!pkg.getUrl().contains("appid=" + Session.getInstance().getConfig().getSettings().getAppId())) {
                    forceLoad = true;
                    break;
                }
            }

            // We'll loop through and reset old data here
            for (ContentPackage pkg : packageConfig.getPackages()) {
                // Puts the same packages under the same names again, so the map ends with the same
                // entries and locale with the same value as after the first loop.
                packages.put(pkg.getName(), pkg);

                if ("locale".equalsIgnoreCase(pkg.getName())) {
                    locale = pkg.getLocale();
                }
            }

            Session.getInstance().setLocale(locale);

            // Loading packaged data message
            updateStatus(delegate, localize("loading_packaged_data_message"));

            // Wait for all package threads
            final CountDownLatch blocker = new CountDownLatch(packages.values().size());

            // Calculate the percentage we need to increment by with each load.
            final int percentage = Math.round(100f / packages.values().size());
            // The anonymous Runnable below can only capture an effectively final variable, and
            // forceLoad has been reassigned above.
            final boolean forced = forceLoad;

            final ThreadedNotificationDelegate note = new ThreadedNotificationDelegate() {
                Boolean failed = false;
                int total = 0;

                @Override
                public void setFailed() {
                    failed = true;
                    blocker.countDown();
                }

                @Override
                public boolean didFail() {
                    return failed;
                }

                @Override
                public synchronized void notify(final String message) {
                    total += percentage;
                    delegate.notify(ConfigHelper.localize("loading_packaged_data_message") + " (" + total + "%)");
                    blocker.countDown();
                }
            };

            for (final ContentPackage pkg : packages.values()) {
                // Load all the data driven config packages
                if (pkg.getLoad() == 1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConfigHelper.loadConfigPackage(packages, pkg.getName(), forced, new ProgressListener() {
                                //we don't really care about progress, we're just blocking
                                @Override
                                public void progressUpdate(int progress) {
                                }
                            }, note);
                        }
                    }).start();
                } else {
                    blocker.countDown();
                }
            }

            try {
                Log.d(ConfigHelper.class.getName(), " AWAITING... = ");
                blocker.await();
            } catch (InterruptedException ex) {
                Log.d(ConfigHelper.class.getName(), " Interrupted = " + ex.getMessage());
            }

            if (!note.didFail()) {
                updateStatus(delegate, localize("splash_status_loaded_message"));
                // Marked loaded only when no package thread reported a failure.
                Session.getInstance().setPackagesLoaded(true);
            } else {
                failure = true;
            }
        } else {
            failure = true;
        }

        return new Pair<Boolean, Boolean>(forceLoad, failure);
    }

    private static void updateStatus(NotificationDelegate delegate, String message) {
        if (delegate != null) {
            delegate.notify(message);
        }
    }

    /**
     * True when the stored version is missing (0) or lower, or when the stored locale or URL
     * differs; false for an unknown package name. The URL key is built from the URL itself, so a
     * changed URL looks up a different key, reads the default "" and counts as a change.
     */
    private static boolean isPackageUpdateAvailable(Map<String, ContentPackage> packages, String packageName) {
        boolean load = false;

        ContentPackage pkg;

        if ((pkg = packages.get(packageName)) != null) {
            String key = "packagever_" + pkg.getName();
            String locale = "packagelocale_" + pkg.getName();
            String url = "packageurl_" + pkg.getUrl();

            String appbExistingVersion = IOHelper.getSharedPreferences(key, "");
            String appbExistingLocale = IOHelper.getSharedPreferences(locale, "");
            String appbExistingUrl = IOHelper.getSharedPreferences(url, "");

            int version = ConvertHelper.stringToInt(appbExistingVersion, 0);

            // If we have versions that don't match lets reload the data for this asset type
            if (0 == version || version < pkg.getVersion() || !appbExistingLocale.equals(pkg.getLocale()) || !appbExistingUrl.equals(pkg.getUrl())) {
                load = true;
            }
        }

        return load;
    }

    /**
     * Turns the outcome into exactly one delegate call: a RuntimeException becomes setFailed, and
     * a normal return becomes notify, so the shared latch drops once per package either way.
     */
    private static void loadConfigPackage(Map<String, ContentPackage> packages, String packageName, boolean forced, ProgressListener loadProgress, ThreadedNotificationDelegate note) {
        try {
            loadConfigPackage(packages, packageName, forced, loadProgress);
        } catch (RuntimeException ex) {
            Log.e(ConfigHelper.class.getName(), ex.getMessage(), ex);
            note.setFailed();
            return;
        }
        note.notify(packageName);
    }

    /**
     * Picks a loader by package name; any name not listed, and "package-map-thumbs" and
     * "graphics", falls through to loadGraphics. A forced call reloads even when nothing has
     * changed.
     */
    public static void loadConfigPackage(Map<String, ContentPackage> packages, String packageName, boolean forced, ProgressListener loadProgress) {
        ContentPackage pkg;

        if ((pkg = packages.get(packageName)) != null) {
            String key = "packagever_" + pkg.getName();
            String locale = "packagelocale_" + pkg.getName();
            String url = "packageurl_" + pkg.getUrl();

            final boolean loadData = forced || isPackageUpdateAvailable(packages, packageName);

            switch (packageName) {
                case "config":
                    if (loadData) {
                        SessionConfigHelper.updateConfig(true, pkg.getUrl(), loadProgress);
                    }
                    break;
                case "assets":
                    if (loadData) {
                        loadAssets(pkg, loadProgress);
                    }
                    break;
                case "locale":
                    if (loadData) {
                        loadLocale(pkg, loadProgress);
                    }
                    break;
                case "package-audio":
                    if (loadData) {
                        loadWaves(pkg, loadProgress);
                    }
                    break;
                case "package-map":
                    // The maps should be loaded as graphics, but they can be deferred
                    if (loadData) {
                        // Within this class only packages with load 1 or 3 reach this method, so
                        // loadMap runs only for load-0 packages passed in by other callers.
                        if (pkg.getLoad() == 0) {
                            loadMap(pkg, loadProgress);
                        } else {
                            loadGraphics(pkg, loadProgress);
                        }
                    }
                    break;
                case "package-map-thumbs":
                case "graphics":
                default:
                    if (loadData) {
                        loadGraphics(pkg, loadProgress);
                    }
                    break;
            }

            // If we have versions that don't match lets reload the data for this asset type
            if (loadData) {
                // Lets make sure that we update our version and locale in the cache
                IOHelper.writeSharedPreferences(key, "" + pkg.getVersion());
                IOHelper.writeSharedPreferences(locale, "" + pkg.getLocale());
                IOHelper.writeSharedPreferences(url, "" + pkg.getUrl());
            }
        }
    }

    private static void loadLocale(ContentPackage pkg, ProgressListener loadProgress) {
        // The package URL is passed to updateLocalization; isUpdateAvailable calls the same method
        // with no URL when only the language changed.
        SessionConfigHelper.updateLocalization(true, pkg.getUrl(), loadProgress);
    }

    private static void loadWaves(ContentPackage pkg, ProgressListener loadProgress) {
        // Audio files go to internal storage and are registered with ImageStatic through addWaves
        // rather than addImages.
        ArrayList<ImageInfo> waves = ConfigService.getInstance().getImages(pkg.getUrl(), IOHelper.getInternalDirectory(), loadProgress);

        if (waves != null) {
            ImageStatic.getInstance().addWaves(waves);
        }
    }

    private static void loadAssets(ContentPackage pkg, ProgressListener loadProgress) {
        ArrayList<ImageInfo> assets = ConfigService.getInstance().getDynamicAssets(pkg.getUrl(), loadProgress);

        if (assets != null) {
            // Registered with addImages passing true, while loadGraphics passes false for the same
            // call.
            ImageStatic.getInstance().addImages(assets, true);
        }
    }

    private static void loadGraphics(ContentPackage pkg, ProgressListener loadProgress) {
        loadGraphics(pkg, IOHelper.getInternalDirectory(), loadProgress);
    }

    private static void loadGraphics(ContentPackage pkg, String path, ProgressListener loadProgress) {
        ArrayList<ImageInfo> images = ConfigService.getInstance().getImages(pkg.getUrl(), path, loadProgress);

        if (images != null) {
            ImageStatic.getInstance().addImages(images, false);
        }
    }

    private static void loadMap(ContentPackage pkg, ProgressListener loadProgress) {
        // The returned list is discarded, so nothing from a map package is added to ImageStatic.
        ConfigService.getInstance().getDynamicAssets(pkg.getUrl(), loadProgress);
    }

    /**
     * Localizes the tab titles and sub headings of the modules and their sub modules.
     */
    static void localizeViaConfig(List<Module> modules) {
        // Does nothing until localization values exist; otherwise localizes each module's tab
        // title and sub heading and recurses into its sub modules.
        if (Session.getInstance().getLocalization().getValues().size() > 0) {
            for (Module application : modules) {
                String title = application.getTabTitle();
                String subTitle = application.getSubHeading();

                title = ConfigHelper.localizeViaMustache(title);
                subTitle = ConfigHelper.localizeViaMustache(subTitle);

                application.setTabTitle(title);
                application.setSubHeading(subTitle);

                ConfigHelper.localizeViaConfig(application.getSubModules());
            }
        }
    }

    public static String localizeViaMustache(String value) {
        // A null value becomes "" rather than being passed to the template parser.
        return (value == null) ? "" : TemplateParser.getInstance().parse(value, Session.getInstance().getLocalization().getValues());
    }

    // Single language localization function
    private static String localizeViaConfig(String value) {
        String localized;

        if (value == null || value.trim().length() == 0) {
            localized = value;
        } else {
            // First, lets check to see if it's an API returned key, if so, respond with the translation for that key
            String mustachized = ConfigHelper.localizeViaMustache(value);
            if ((mustachized == null || mustachized.trim().length() == 0 || mustachized.equals(value)) && Session.getInstance().getLocalization().getValues().containsKey("ANDROID_" + value)) {
                localized = (String) Session.getInstance().getLocalization().getValues().get("ANDROID_" + value);
            } else {
                localized = mustachized;
            }
        }

        return localized;
    }

    /**
     * Resolves a string resource named by the value, then a second one named "ANDROID_" plus that
     * result. A missing resource makes getIdentifier return 0 and getString throw; the exception
     * is logged and the previous text is kept.
     */
    private static String localizeViaBundle(String value) {
        String localized;

        if (value == null || value.trim().length() == 0) {
            localized = value;
        } else {
            //local language file
            try {
                Resources res = Session.getInstance().getApplicationContext().getResources();
                String packageName = Session.getInstance().getApplicationContext().getPackageName();
                StringBuilder yourKey = new StringBuilder();
                yourKey.append(packageName).append(":string/").append(value);
                int resourceId = res.getIdentifier(yourKey.toString(), null, null);
                localized = res.getString(resourceId);
            } catch (Exception ex) {
                LogHelper.logException(ex);
                localized = value;
            }

            //local language file
            try {
                Resources res = Session.getInstance().getApplicationContext().getResources();
                String packageName = Session.getInstance().getApplicationContext().getPackageName();
                StringBuilder yourKey = new StringBuilder();
                yourKey.append(packageName).append(":string/ANDROID_").append(localized);
                int resourceId = res.getIdentifier(yourKey.toString(), null, null);
                localized = res.getString(resourceId);
            } catch (Exception ex) {
                LogHelper.logException(ex);
            }
        }

        return localized;
    }

    /**
     * This is the big set all in one localization bit
     *
     * @param value The input string
     * @return Returns the string that's been localized
     */
    public static String localize(String value) {
        // Blank or null input gives "". Otherwise the raw value is replaced by the resource text
        // if that is non-blank and different, then by the server text on the same terms. Example:
        // resource "Loading" and server "Loading data" yields "Loading data".
        String localized;

        if (value == null || value.trim().length() == 0) {
            localized = "";
        } else {
            //local language file
            String localized1 = ConfigHelper.localizeViaBundle(value);

            //server localization values
            String localized2 = ConfigHelper.localizeViaConfig(value);

            localized = value;

            if (localized1 != null && localized1.trim().length() > 0 && !localized1.equals(value)) {
                localized = localized1;
            }

            // The server localization takes precedence over the local language file
            if (localized2 != null && localized2.trim().length() > 0 && !localized2.equals(value)) {
                localized = localized2;
            }

            // Replace escaped ellipsis and quote characters
            localized = localized.replace("&#8230;", "...");
            // The literal is a backslash followed by an apostrophe, which becomes a plain
            // apostrophe.
            localized = localized.replace("\\\'", "'");
        }

        return localized;
    }

    /**
     * In both implementations here, setFailed and notify each count down the shared latch once.
     * The failed field declared here is implicitly public static final and is shadowed by each
     * implementation's own field.
     */
    interface ThreadedNotificationDelegate extends NotificationDelegate {
        public void setFailed();

        public boolean didFail();

        boolean failed = false;
    }

    /**
     * isUpdateAvailable returns only the first two constants.
     */
    public enum ConfigStatus {
        NO_UPDATE, UPDATE_AVAILABLE, UPDATE_NECESSARY
    }

}
