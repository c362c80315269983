package com.evrorex.service.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Asks the api server whether a newer app build is published.
 *
 * <p>Request: GET {updateUrl}/update/CheckUpdateStatus with the query parameters appId, bundleId,
 * version, platform, type and osVersion. Response: JSON such as
 * {"version":"2.1.0","url":"https://host/app.apk","minOsVersion":"21","mandatory":false}; fields
 * may be missing.</p>
 */
public class UpdateChecker {

    private static final String CHECK_UPDATE_PATH = "/update/CheckUpdateStatus";

    public interface OnUpdateCheckListener {
        /**
         * The server answered with a readable response.
         */
        void checkUpdate(UpdateCheckResponse updateCheckResponse);

        /**
         * No answer, or one that is not the expected JSON.
         */
        void onCheckUpdateError();
    }

    /**
     * What the app tells the server about itself.
     */
    public static class UpdateCheckModel {
        private String updateUrl;
        private String appId;
        private String bundleId;
        private String version;
        private String platform;
        private String type;
        private String osVersion;

        public String getUpdateUrl() {
            return updateUrl;
        }

        /**
         * The api base the request path is appended to.
         */
        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getBundleId() {
            return bundleId;
        }

        public void setBundleId(String bundleId) {
            this.bundleId = bundleId;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }
    }

    /**
     * The newest published build: its version, where to get it, the lowest OS API level it runs
     * on, and whether the installed build must be replaced before use.
     */
    public static class UpdateCheckResponse {
        private String version;
        private String url;
        private String minOsVersion;
        private boolean mandatory;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMinOsVersion() {
            return minOsVersion;
        }

        public void setMinOsVersion(String minOsVersion) {
            this.minOsVersion = minOsVersion;
        }

        public boolean isMandatory() {
            return mandatory;
        }

        public void setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
        }
    }

    /**
     * Runs the request on a background thread and calls the listener on the main thread.
     */
    public static void checkUpdateStatus(final UpdateCheckModel model, final OnUpdateCheckListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CompactMap<String, String> params = new CompactMap<String, String>();
                params.put("appId", nullToEmpty(model.getAppId()));
                params.put("bundleId", nullToEmpty(model.getBundleId()));
                params.put("version", nullToEmpty(model.getVersion()));
                params.put("platform", nullToEmpty(model.getPlatform()));
                params.put("type", nullToEmpty(model.getType()));
                params.put("osVersion", nullToEmpty(model.getOsVersion()));

                String json = null;
                try {
                    json = HttpClientHelper.getInstance().getDataAsString(model.getUpdateUrl() + CHECK_UPDATE_PATH, params);
                } catch (IllegalArgumentException e) {
                    // a malformed api url; reported as a failed check
                    LogHelper.logException(e);
                }

                UpdateCheckResponse response = null;
                if (!ConvertHelper.isEmpty(json)) {
                    try {
                        response = ParserHelper.getObjectMapper().readValue(json, UpdateCheckResponse.class);
                    } catch (IOException e) {
                        LogHelper.logException(e);
                    }
                }

                final UpdateCheckResponse result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.checkUpdate(result);
                        } else {
                            listener.onCheckUpdateError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Compares dotted version strings part by part as numbers, e.g. "1.2.10" is above "1.2.9" and
     * "1.2" equals "1.2.0". A part's leading digits count (a "3-beta" part is 3). A null or blank
     * version counts as 0.
     * @return a negative number, zero or a positive number as v1 is below, equal to or above v2
     */
    public static Integer versionCompare(String v1, String v2) {
        String[] parts1 = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] parts2 = v2 == null ? new String[0] : v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long p1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long p2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (p1 != p2) {
                return p1 < p2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
