// Stand-in for org.piwik.sdk.Tracker: the Piwik (Matomo) Android SDK is served by no registry here.
// Written from the app's callers: it keeps the query values set on it, queues each tracked screen
// view, event and download as a request of Piwik's HTTP tracking API, and sends the queue to the
// Piwik server on dispatch().
package org.piwik.sdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class Tracker {
    public static final String LOGGER_TAG = "PIWIK:Tracker";

    /** Values set with set(QueryParams, String), named by their tracking API parameter. */
    public enum QueryParams {
        URL_PATH("url"),
        REFERRER("urlref");

        private final String key;

        QueryParams(String key) {
            this.key = key;
        }
    }

    private final URL apiUrl;
    /** Sent with every request until changed. */
    private final Map<String, String> params = new LinkedHashMap<>();
    /** Visit-scope custom variables (_cvar), sent with every request. */
    private final Map<Integer, String[]> visitVariables = new TreeMap<>();
    /** Screen-scope custom variables (cvar), sent with the next request only. */
    private final Map<Integer, String[]> screenVariables = new TreeMap<>();
    private final List<String> queue = new ArrayList<>();
    private final Random random = new Random();
    private String baseUrl;
    private boolean newSession;

    Tracker(String url, int siteId, String apiKey) throws MalformedURLException {
        URL apiUrl = new URL(url);
        if (!apiUrl.getPath().endsWith(".php")) {
            apiUrl = new URL(url + (url.endsWith("/") ? "" : "/") + "piwik.php");
        }
        this.apiUrl = apiUrl;
        put("idsite", String.valueOf(siteId));
        put("rec", "1");
        put("apiv", "1");
        put("send_image", "0");
        put("token_auth", apiKey);
    }

    private void put(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void set(QueryParams key, String value) {
        put(key.key, value);
    }

    /** The host (here the package name) that tracked paths are made into URLs under. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUserCustomVariable(int index, String name, String value) {
        visitVariables.put(index, new String[]{name, value});
    }

    public void setScreenCustomVariable(int index, String name, String value) {
        screenVariables.put(index, new String[]{name, value});
    }

    /** The local time of the following requests. */
    public void setTime(Calendar time) {
        put("h", String.valueOf(time.get(Calendar.HOUR_OF_DAY)));
        put("m", String.valueOf(time.get(Calendar.MINUTE)));
        put("s", String.valueOf(time.get(Calendar.SECOND)));
    }

    /** The next request starts a new visit. */
    public void setNewSession() {
        newSession = true;
    }

    public void setVisitorId(String visitorId) {
        put("_id", visitorId);
    }

    public void setVisitCount(int visitCount) {
        put("_idvc", String.valueOf(visitCount));
    }

    /** Times are given in epoch milliseconds and sent in seconds. */
    public void setPreviousVisit(long previousVisit) {
        put("_viewts", String.valueOf(previousVisit / 1000));
    }

    public void setFirstVisit(long firstVisit) {
        put("_idts", String.valueOf(firstVisit / 1000));
    }

    public void setResolution(int width, int height) {
        put("res", width + "x" + height);
    }

    public void setUserId(String userId) {
        put("uid", userId);
    }

    public void setUserAgent(String userAgent) {
        put("ua", userAgent);
    }

    public void setLatitude(String latitude) {
        put("lat", latitude);
    }

    public void setLongitude(String longitude) {
        put("long", longitude);
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public void setCity(String city) {
        put("city", city);
    }

    /** 16 hexadecimal characters, the form of a Piwik visitor id. */
    public String getNewVisitorId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public void trackScreenView(String path, String title) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("url", path);
        hit.put("action_name", title);
        track(hit);
    }

    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, null);
    }

    public void trackEvent(String category, String action, String name) {
        trackEvent(category, action, name, null);
    }

    public void trackEvent(String category, String action, String name, Integer value) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("e_c", category);
        hit.put("e_a", action);
        hit.put("e_n", name);
        hit.put("e_v", value == null ? null : String.valueOf(value));
        track(hit);
    }

    public void trackDownload(String url) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("url", url);
        hit.put("download", url);
        track(hit);
    }

    /** Queues one request: the kept values, then the hit's own, as a query string. */
    private synchronized void track(Map<String, String> hit) {
        Map<String, String> query = new LinkedHashMap<>(params);
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            if (entry.getValue() != null) {
                query.put(entry.getKey(), entry.getValue());
            }
        }
        query.put("url", toUrl(query.get("url")));
        if (!visitVariables.isEmpty()) {
            query.put("_cvar", toJson(visitVariables));
        }
        if (!screenVariables.isEmpty()) {
            query.put("cvar", toJson(screenVariables));
            screenVariables.clear();
        }
        if (newSession) {
            query.put("new_visit", "1");
            newSession = false;
        }
        // Requests are sent later, so each carries the time it was tracked at.
        query.put("cdt", String.valueOf(System.currentTimeMillis() / 1000));
        query.put("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));

        StringBuilder queryString = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (queryString.length() > 0) {
                    queryString.append('&');
                }
                queryString.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        synchronized (queue) {
            queue.add(queryString.toString());
        }
    }

    /** A path is made into a URL under the base url; a full URL is kept. */
    private String toUrl(String path) {
        if (path != null && path.contains("://")) {
            return path;
        }
        String base = baseUrl == null ? "" : baseUrl;
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        if (path == null) {
            path = "/";
        }
        return base + (base.endsWith("/") || path.startsWith("/") ? "" : "/") + path;
    }

    /** {"1":["name","value"],...} */
    private static String toJson(Map<Integer, String[]> variables) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Integer, String[]> variable : variables.entrySet()) {
                JSONArray pair = new JSONArray();
                pair.put(variable.getValue()[0]);
                pair.put(variable.getValue()[1]);
                json.put(String.valueOf(variable.getKey()), pair);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Sends the queued requests, in order, as HTTP GETs on a background thread. When the server
     * cannot be reached, the unsent requests go back to the head of the queue for the next
     * dispatch.
     */
    public void dispatch() {
        final List<String> requests;
        synchronized (queue) {
            requests = new ArrayList<>(queue);
            queue.clear();
        }
        if (requests.isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < requests.size(); i++) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "?" + requests.get(i)).openConnection();
                        try {
                            int code = connection.getResponseCode();
                            if (code >= 400) {
                                Log.w(LOGGER_TAG, "request rejected with HTTP " + code);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        Log.w(LOGGER_TAG, "cannot reach " + apiUrl, e);
                        synchronized (queue) {
                            queue.addAll(0, requests.subList(i, requests.size()));
                        }
                        return;
                    }
                }
            }
        }.start();
    }
}
