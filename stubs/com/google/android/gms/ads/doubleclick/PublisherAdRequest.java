// Stand-in for Google Mobile Ads' PublisherAdRequest: play-services-ads brings androidx and loads
// ads through the Play services host program and Google's servers, none usable here.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    /** The ad request failed because the ad server could not be reached. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
