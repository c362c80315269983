package com.evrorex.service.config.transfer;

/**
 * One downloadable content package of the package list: name, url, version and locale, and when it
 * loads (load 1 at start, 3 after login, 0 on demand).
 */
public class ContentPackage {

    private String name;
    private String url;
    private int version;
    private String locale;
    private int load;

    public ContentPackage() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getLocale() {
        return locale;
    }

    public int getLoad() {
        return load;
    }
}
