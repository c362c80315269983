package com.evrorex.ui.ads;

/**
 * Receives the outcome of one ad unit from its renderer. success tells whether the app should show
 * its own close button for the ad.
 */
public interface AdEventDelegate {

    void success(boolean showCloseButton);

    void failure();

    void dismiss();

    void click();
}
