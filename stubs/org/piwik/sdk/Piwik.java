// Stand-in for org.piwik.sdk.Piwik: the Piwik (Matomo) Android SDK is served by no registry here.
// Written from the app's callers; the trackers it makes speak Piwik's HTTP tracking API.
package org.piwik.sdk;

import android.app.Application;

import java.net.MalformedURLException;

public class Piwik {
    private static Piwik instance;

    private Piwik() {
    }

    /** One instance per process. The trackers need nothing from the application, which may be null. */
    public static synchronized Piwik getInstance(Application application) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    /**
     * A tracker for one site of the Piwik server at url; apiKey is sent as token_auth. A url that
     * does not name a .php file gets piwik.php, Piwik's tracking endpoint, resolved against it.
     */
    public Tracker newTracker(String url, int siteId, String apiKey) throws MalformedURLException {
        return new Tracker(url, siteId, apiKey);
    }
}
