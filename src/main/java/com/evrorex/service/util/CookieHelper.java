package com.evrorex.service.util;

import android.webkit.CookieManager;

/**
 * Clears the cookies web views keep, e.g. a login session, on logout.
 */
public class CookieHelper {

    private static CookieHelper instance = new CookieHelper();

    private CookieHelper() {
    }

    public static CookieHelper getInstance() {
        return instance;
    }

    /**
     * Removes session and persistent cookies and writes the empty store to disk.
     */
    public void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
