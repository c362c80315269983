// Stand-in for Google Mobile Ads' AdSize: play-services-ads brings androidx and loads ads through
// the Play services host program and Google's servers, none usable here. Sizes in dp; -1 is the
// full width and -2 the automatic height.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
