package com.evrorex.service.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.framework.Session;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;

/**
 * Integrates the Piwik event tracking service to track application session, device, user, and feature usage metrics.
 */
public class PiwikProvider
        implements AnalyticsProvider {

    /**
     * Piwik event action names.
     */
    public static class PiwikEventAction {
        /**
         * These literals are sent as the event action. Renaming a value changes how the action is
         * reported.
         */
        public static final String Initiated = "Initiated";
        public static final String Cancelled = "Cancelled";
        public static final String Completed = "Completed";
        public static final String Closed = "Closed";
        public static final String Opened = "Opened";
        public static final String Login = "Login";
        public static final String Logout = "Logout";
        public static final String Register = "Register";
        public static final String Saved = "Saved";
        public static final String Click  = "Click";
        public static final String Installed = "Installed";
        public static final String Forgot = "Forgot";
        public static final String Index = "Index";
        public static final String Impression = "Impression";
        public static final String Printed = "Printed";
    }

    /**
     * Piwik event category names.
     */
    public static class PiwikEventCategory {
        /**
         * These literals are sent as the event category. Renaming a value changes how the category
         * is reported.
         */
        public static final String Action = "Action";
        public static final String User = "User";
        public static final String Ad = "Ad";
        public static final String App = "App";
        public static final String Calendar = "Calendar";
        public static final String Camera = "Camera";
        public static final String Document = "Document";
        public static final String Image = "Image";
        public static final String Share = "Share";
        public static final String Survey = "Survey";
        public static final String Tutorial = "Tutorial";
    }

    /**
     * The site id.
     */
    private int siteId;

    /**
     * The auth api key.
     */
    private String apiKey;

    /**
     * The default piwik url.
     */
    private String piwikUrl = "https://analytics.example/piwik/";

    /**
     * The visitor id storage key.
     */
    private String piwikVisitorIdStorageKey = "piwikVisitorId";

    /**
     * The app version storage key.
     */
    private String piwikAppVersionStorageKey = "piwikLastVersion";

    /**
     * The first visit timestamp storage key.
     */
    private String piwikFirstVisitStorageKey = "piwikFirstVisitTS";

    /**
     * The prior visit timestamp storage key.
     */
    private String piwikPreviousVisitStorageKey = "piwikPreviousVisitTS";

    /**
     * The total visit count storage key.
     */
    private String piwikVisitCount = "piwikVisitCount";

    /**
     * The session started indicator.
     */
    private Boolean sessionStarted = false;

    /**
     * The internal piwik tracker.
     */
    private Tracker piwikTracker;

    /**
     * The constructor for PiwikProvider.
     * @param siteId - the analytics profile site id for the application
     * @param apiKey - the analytics auth api key to connect to the Piwik instance
     * @param apiUrl - the analytics url for the Piwik instance
     * @param context - the container context for the SDK initialization
     */
    public PiwikProvider(int siteId, String apiKey, String apiUrl, Context context) {
        this.siteId = siteId;
        this.apiKey = apiKey;
        // A null or empty apiUrl keeps the default url.
        if (apiUrl != null && apiUrl.length() > 0) {
            this.piwikUrl = apiUrl;
        }

        try {
            // Only an Application context is handed to the SDK. Any other context type passes null
            // instead.
            if (context instanceof Application) {
                this.piwikTracker = Piwik.getInstance((Application)context).newTracker(this.piwikUrl, siteId, apiKey);
            } else {
                this.piwikTracker = Piwik.getInstance(null).newTracker(this.piwikUrl, siteId, apiKey);
            }
        } catch (MalformedURLException e) {
            // A malformed url is logged, not rethrown.
            Log.w(Tracker.LOGGER_TAG, "url is malformed", e);
        }

        // These keys get a site id suffix so providers for different sites keep separate visitor
        // state. Site 3 uses "piwikVisitorId_3". The app version key gets no suffix, so every site
        // id shares it.
        this.piwikVisitorIdStorageKey += "_" + siteId;
        this.piwikFirstVisitStorageKey += "_" + siteId;
        this.piwikPreviousVisitStorageKey += "_" + siteId;
        this.piwikVisitCount += "_" + siteId;

        // The base url is set to the application package name.
        this.piwikTracker.setBaseUrl(Session.getInstance().getApplicationContext().getPackageName());
    }

    /**
     * Indexes the app session custom variables to the Piwik instance.
     * @param data - a key-value map with the session custom parameters
     */
    private synchronized void setSessionCustomVariables(Map<String, String> data) {

        // add app session dimensions
        for (Map.Entry<String, String> n : data.entrySet()) {
            // Empty values are skipped and the rest are trimmed. Only these four keys are
            // recorded, in fixed visit-scope slots 1 to 4. Changing a slot number moves the
            // variable to a different slot in reports.
            if (!ConvertHelper.isEmpty(n.getValue())) {
                String value = n.getValue().trim();
                switch (n.getKey()) {
                    case "App Code":
                        piwikTracker.setUserCustomVariable(1, n.getKey(), value);
                        break;
                    case "Version":
                        piwikTracker.setUserCustomVariable(2, n.getKey(), value);
                        break;
                    case "Revision":
                        piwikTracker.setUserCustomVariable(3, n.getKey(), value);
                        break;
                    case "Locale":
                        piwikTracker.setUserCustomVariable(4, n.getKey(), value);
                        break;
                }
            }
        }
    }

    /**
     * Indexes the app screen custom variables to the Piwik instance.
     * @param data - a key-value map with the screen custom parameters
     */
    private synchronized void setScreenCustomVariables(Map<String, String> data) {

        // add screen metric data
        for (Map.Entry<String, String> n : data.entrySet()) {
            // Empty values are skipped and the rest are trimmed. Only these nine keys are
            // recorded, in fixed screen-scope slots 1 to 9. Any other key is ignored.
            if (!ConvertHelper.isEmpty(n.getValue())) {
                String value = n.getValue().trim();
                switch (n.getKey()) {
                    case "Module Title":
                        piwikTracker.setScreenCustomVariable(1, n.getKey(), value);
                        break;
                    case "Feed Title":
                        piwikTracker.setScreenCustomVariable(2, n.getKey(), value);
                        break;
                    case "Item Title":
                        piwikTracker.setScreenCustomVariable(3, n.getKey(), value);
                        break;
                    case "UniverseId":
                        piwikTracker.setScreenCustomVariable(4, n.getKey(), value);
                        break;
                    case "WebId":
                        piwikTracker.setScreenCustomVariable(5, n.getKey(), value);
                        break;
                    case "ModuleId":
                        piwikTracker.setScreenCustomVariable(6, n.getKey(), value);
                        break;
                    case "FeedId":
                        piwikTracker.setScreenCustomVariable(7, n.getKey(), value);
                        break;
                    case "ItemId":
                        piwikTracker.setScreenCustomVariable(8, n.getKey(), value);
                        break;
                    case "ContentTypeId":
                        piwikTracker.setScreenCustomVariable(9, n.getKey(), value);
                        break;
                }
            }
        }
    }

    /**
     * Logs the page view to the Piwik instance.
     * @param eventName - the page title used when no item or module title is given
     * @param data - a key-value map with the event parameters
     */
    private synchronized void logPageView(String eventName, Map<String, String> data) {

        // check if session started
        if (!this.sessionStarted) {
            // If the session has not started yet, it is started lazily by the first page view.
            this.startSession(null);
        }

        // check if there is a valid path
        if (data != null) {
            // Without a "Path" entry, no variables are set and no view is tracked.
            if (data.containsKey("Path")) {

                // set custom variables
                this.setScreenCustomVariables(data);
                // Both variable sets are applied before trackScreenView so they are sent with this
                // view.
                this.setSessionCustomVariables(data);

                // get view path and title
                String path = data.get("Path");
                // The title comes from "Item Title" if present, otherwise "Module Title",
                // otherwise the event name.
                String title = eventName;
                if (data.containsKey("Item Title") && !ConvertHelper.isEmpty(data.get("Item Title"))) {
                    title = data.get("Item Title");
                } else if (data.containsKey("Module Title") && !ConvertHelper.isEmpty(data.get("Module Title"))) {
                    title = data.get("Module Title");
                }

                // set previous visit and visit time
                Date visitTime = new Date();
                long visitTimestamp = visitTime.getTime();
                // Every tracked view refreshes the stored previous-visit time in epoch
                // milliseconds. startSession reads it at the next session.
                IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(visitTimestamp));
                piwikTracker.setTime(Calendar.getInstance());

                // track screen view
                piwikTracker.trackScreenView(path, title);
            }
        }
    }

    /**
     * Logs the client event to the Piwik instance.
     * @param context - the calling context for the event
     * @param category - the analytics event category
     * @param action - the analytics event action
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logEvent(Context context, String category, String action, Map<String, String> data) {
        // This delegates with no name and no value.
        this.logEvent(context, category, action, null, null, data);
    }
    /**
     * Logs the client event to the Piwik instance.
     * @param context - the calling context for the event
     * @param category - the analytics event category
     * @param action - the analytics event action
     * @param name - the analytics event name
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logEvent(Context context, String category, String action, String name, Map<String, String> data) {
        // This delegates with no value.
        this.logEvent(context, category, action, name, null, data);
    }

    /**
     * Logs the client event to the Piwik instance.
     * @param context - the calling context for the event
     * @param category - the analytics event category
     * @param action - the analytics event action
     * @param name - the analytics event name
     * @param value - the analytics event value
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logEvent(@SuppressWarnings("unused") Context context, String category, String action, String name, Integer value, Map<String, String> data) {

        // check if session started
        if (!this.sessionStarted) {
            // If the session has not started yet, it is started lazily by the first event.
            this.startSession(null);
        }
        // Runtime failures are swallowed so event logging never throws to the caller. A null data
        // map fails here and the event is dropped.
        try {
            this.piwikTracker.setTime(Calendar.getInstance());
            this.setSessionCustomVariables(data);
            if (data.containsKey("Path")) {
                // Path and deeplink are set on the tracker before the event, so they are sent with
                // it.
                this.piwikTracker.set(Tracker.QueryParams.URL_PATH, data.get("Path"));
            }
            if (data.containsKey("Deeplink")) {
                this.piwikTracker.set(Tracker.QueryParams.REFERRER, data.get("Deeplink"));
            }
            if (name != null) {
                this.piwikTracker.trackEvent(category, action, name, value);
            } else if (value != null) {
                this.piwikTracker.trackEvent(category, action, name, value);
            } else {
                this.piwikTracker.trackEvent(category, action);
            }
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Logs the file download.
     * @param context - the calling context for the event
     * @param url - the download url
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logDownload(@SuppressWarnings("unused") Context context, String url, Map<String, String> data) {
        // The context is not used.
        this.logDownload(url, data);
    }

    /**
     * Logs the file download.
     * @param url - the download url
     * @param data - a key-value map with the event parameters
     */
    private synchronized void logDownload(String url, Map<String, String> data) {

        // check if session started
        if (!this.sessionStarted) {
            this.startSession(null);
        }

        // check if there is a valid url
        if (url != null) {

            // track the download
            this.piwikTracker.setTime(Calendar.getInstance());
            // Session variables are applied before the download is tracked so they are sent with
            // it.
            this.setSessionCustomVariables(data);
            piwikTracker.trackDownload(url);
        }
    }

    /**
     * Logs a module view.
     * @param context - the calling context for the event
     * @param moduleName - the name of the module
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logModuleViewEvent(@SuppressWarnings("unused") Context context, String moduleName, Map<String, String> data) {
        // The module name only serves as a fallback title. Nothing is tracked without a "Path"
        // entry.
        this.logPageView(moduleName, data);
    }

    /**
     * Logs a detail view.
     * @param context - the calling context for the event
     * @param detailName - the name of the detail
     * @param data - a key-value map with the event parameters
     */
    @Override
    public synchronized void logDetailViewEvent(@SuppressWarnings("unused") Context context, String detailName, Map<String, String> data) {
        // The detail name only serves as a fallback title. Nothing is tracked without a "Path"
        // entry.
        this.logPageView(detailName, data);
    }

    /**
     * Logs the page viewed client event; not tracked by this provider.
     */
    @Override
    public synchronized void logPageViewedEvent() {

    }

    /**
     * Gets the piwik instance url.
     * @return - the url for the piwik instance
     */
    synchronized String getPiwikUrl() {
        return this.piwikUrl;
    }

    /**
     * Gets the piwik site id.
     * @return - the piwik site id
     */
    synchronized int getSiteId() {
        return this.siteId;
    }

    /**
     * Starts the internal analytics session.
     */
    @Override
    public synchronized void startSession(@SuppressWarnings("unused") Context context) {

        // The flag is set before the Installed and Updated events are logged below. Otherwise
        // logEvent would call startSession again.
        this.sessionStarted = true;
        this.piwikTracker.setNewSession();

        // check if there is an existing visitor id
        String existingVisitorId = IOHelper.getSharedPreferences(piwikVisitorIdStorageKey, null);
        String priorAppVersion = IOHelper.getSharedPreferences(piwikAppVersionStorageKey, null);
        String fullVersion = ConfigService.getFullVersion();
        // A stored id is reused only when it is exactly 16 characters. Any other value is treated
        // as a fresh install: a new id is created and the counters are reset.
        if (existingVisitorId != null && existingVisitorId.length() == 16) {

            // get previous visit details
            this.piwikTracker.setVisitorId(existingVisitorId);
            String visitCountString = IOHelper.getSharedPreferences(piwikVisitCount, null);
            String previousVisit = IOHelper.getSharedPreferences(piwikPreviousVisitStorageKey, null);
            try {
                // A stored count of "4" becomes 5 and is written back. A missing or non-numeric
                // count throws, so neither the tracker nor storage is updated.
                int visitCount = Integer.parseInt(visitCountString);
                visitCount++;
                piwikTracker.setVisitCount(visitCount);
                IOHelper.writeSharedPreferences(piwikVisitCount, String.valueOf(visitCount));
            } catch (NumberFormatException ex) {
            }
            try {
                // A missing or unreadable previous-visit time leaves the tracker value unset.
                long previousVisitTS = Long.parseLong(previousVisit);
                piwikTracker.setPreviousVisit(previousVisitTS);
            } catch (NumberFormatException ex) {
            }

            // check if the app was updated
            if (!fullVersion.equalsIgnoreCase(priorAppVersion)) {
                // This runs when the stored version differs from the current one, ignoring case.
                // It also runs when no version was stored.
                Map<String, String> tracking = new HashMap<>();

                // track the update
                AnalyticsHelper.setSessionParameters(tracking);
                // The event uses category App, action "Updated" and the current version as its
                // name. It is sent inside the session that was just started.
                this.logEvent(null, PiwikEventCategory.App, "Updated", fullVersion, tracking);

                // save the current version
                IOHelper.writeSharedPreferences(piwikAppVersionStorageKey, String.valueOf(fullVersion));
            }
        } else {

            // create a new visitor id and set the first and prior visit timestamps using the initial installation time stamp
            String newVisitorId = this.piwikTracker.getNewVisitorId();
            // One timestamp serves as both the first and the previous visit of a new visitor.
            Date visitTime = new Date();
            long visitTimestamp = visitTime.getTime();

            // store the visitor info and version in the local cache
            IOHelper.writeSharedPreferences(piwikVisitorIdStorageKey, newVisitorId);
            IOHelper.writeSharedPreferences(piwikFirstVisitStorageKey, String.valueOf(visitTimestamp));
            IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(visitTimestamp));
            // A new visitor starts at a visit count of 1, and the next session raises it to 2.
            IOHelper.writeSharedPreferences(piwikVisitCount, "1");
            IOHelper.writeSharedPreferences(piwikAppVersionStorageKey, String.valueOf(fullVersion));

            // start the new piwik tracker session
            this.piwikTracker.setVisitorId(newVisitorId);
            this.piwikTracker.setVisitCount(1);
            this.piwikTracker.setFirstVisit(visitTimestamp);
            this.piwikTracker.setPreviousVisit(visitTimestamp);
            this.piwikTracker.setTime(Calendar.getInstance());
            Map<String, String> tracking = new HashMap<>();

            // track the installation
            AnalyticsHelper.setSessionParameters(tracking);
            // The Installed event is logged on first run and whenever the stored id is rejected.
            this.logEvent(null, PiwikEventCategory.App, PiwikEventAction.Installed, fullVersion, tracking);
        }
    }

    /**
     * Ends the internal analytics session.
     */
    @Override
    public synchronized void endSession(@SuppressWarnings("unused") Context context) {
        // Clearing the flag makes the next log call start a new session.
        this.sessionStarted = false;

        // set last visit timestamp
        Date visitTime = new Date();
        long visitTimestamp = visitTime.getTime();
        // The end time is stored as the previous visit for the next session.
        IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(visitTimestamp));

        // dispatch the queued events
        this.piwikTracker.dispatch();
    }

    /**
     * Sets the device display metrics.
     * @param screenWidth - the screen width
     * @param screenHeight - the screen height
     */
    @Override
    public synchronized void setDeviceMetrics(int screenWidth, int screenHeight) {
        this.piwikTracker.setResolution(screenWidth, screenHeight);
    }

    /**
     * Sets the internal analytics user id.
     * @param userId - the user id
     */
    @Override
    public synchronized void setUserId(String userId) {
        this.piwikTracker.setUserId(userId);
    }

    /**
     * Ignores the global user's IP address; not tracked by this provider.
     * @param ipAddress - the ip address
     */
    @Override
    public synchronized void setIpAddress(@SuppressWarnings("unused") String ipAddress) {
    }

    /**
     * Sets the global user's user agent.
     * @param userAgent - the user agent for the mobile connection
     */
    @Override
    public synchronized void setUserAgent(String userAgent) {
        this.piwikTracker.setUserAgent(userAgent);
    }

    /**
     * Sets the global user's geo coordinates.
     * @param latitude - the current coordinate latitude
     * @param longitude - the current coordinate longitude
     */
    @Override
    public synchronized void setUserCoordinates(String latitude, String longitude) {
        this.piwikTracker.setLatitude(latitude);
        this.piwikTracker.setLongitude(longitude);
    }

    /**
     * Sets the global user's country.
     * @param country - the country identifier
     */
    @Override
    public synchronized void setUserCountry(String country) {
        this.piwikTracker.setCountry(country);
    }

    /**
     * Sets the global user's city.
     * @param city - the city identifier
     */
    @Override
    public synchronized void setUserCity(String city) {
        this.piwikTracker.setCity(city);
    }
}
