// Stand-in for Google Mobile Ads' AdListener: play-services-ads brings androidx and loads ads
// through the Play services host program and Google's servers, none usable here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
