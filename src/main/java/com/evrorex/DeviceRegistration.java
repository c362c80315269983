/*
 * Serializable record of one device's push registration, filled through setters and flattened by
 * toCompactMap into string pairs for posting. Every field is a String except the enabled and
 * sandbox flags, which are rendered as "true" or "false". Fields not set stay null, except locale,
 * which starts as "".
 */
package com.evrorex;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;

public class DeviceRegistration implements Serializable {

    /**
     * Fixed so serialized instances stay readable while the class changes compatibly; incompatible
     * field changes should come with a new value.
     */
    private static final long serialVersionUID = 1406289074916953363L;
    private String senderID;
    private String registrationID;
    private String appID;
    /**
     * Exposed through getPackage and setPackage rather than accessors named after the field, while
     * the map key stays "appPackage".
     */
    private String appPackage;
    private boolean enabled;
    private String platform;
    private String appCode;
    private String deviceType;
    private String deviceOS;
    private String deviceName;
    private String installationId;
    /**
     * Starts empty so the "locale" entry holds "" instead of null when no culture was found,
     * unless setLocale(null) is called.
     */
    private String locale = "";
    private boolean sandbox;

    /**
     * Adds all thirteen entries on every call, null string fields included; installationId is
     * added before deviceType, so the entry order differs from the field order.
     */
    public CompactMap<String, String> toCompactMap() {
        CompactMap<String, String> m = new CompactMap<String, String>();

        m.add("senderID", senderID);
        m.add("registrationID", registrationID);
        m.add("appID", appID);
        m.add("appPackage", appPackage);
        m.add("enabled", enabled ? "true" : "false");
        m.add("platform", platform);
        m.add("appCode", appCode);
        m.add("installationId", installationId);
        m.add("deviceType", deviceType);
        m.add("deviceOS", deviceOS);
        m.add("deviceName", deviceName);
        m.add("locale", locale);
        m.add("sandbox", sandbox ? "true" : "false");

        return m;
    }


    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Returns appPackage; the name is shorter than the field.
     */
    public String getPackage() {
        return appPackage;
    }

    public void setPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }
}
