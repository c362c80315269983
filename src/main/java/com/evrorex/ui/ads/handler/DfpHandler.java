/*
 * Creates and loads publisher ads from the Google Mobile Ads SDK for two zones: a launch
 * interstitial and a bottom banner. getAdView returns a PublisherInterstitialAd or a
 * PublisherAdView depending on the zone key. It returns null when Google Play services is
 * unavailable or the zone is neither. loadAd takes that object back, checks its type and zone
 * again, attaches one shared AdListener and sends an empty request. Loaded interstitials are shown
 * at once; banners reveal the placeholder and report success. A failure hides the placeholder for
 * either kind.
 */
package com.evrorex.ui.ads.handler;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.animations.ABAnimations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class DfpHandler {

    public static Object getAdView(final BaseActivity activity, final ViewGroup parent, final AdZone zone, final AdUnit unit) {

        if (ABApplication.isGooglePlayServicesAvailable(activity) == false) {
            return null;
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Screen width in pixels, turned into dp below; e.g. 1080 px at density 3.0 gives a width
        // of 360 when the unit asks for "max".
        double deviceGroupWidth = metrics.widthPixels;

        /** Determine the AdSize needed. */
        int width = ConvertHelper.stringToInt(unit.getWidth(), 0);
        int height = ConvertHelper.stringToInt(unit.getHeight(), 0);
        if ("max".equalsIgnoreCase(unit.getWidth())) {
            width = (int) (deviceGroupWidth / density);
        }
        if ("max".equalsIgnoreCase(unit.getHeight())) {
            // A "max" height takes the parent's current height in dp. This is 0 if the parent has
            // not been laid out yet, and the size check below then keeps the smart banner.
            height = (int) (parent.getHeight() / density);
        }
        /** Get the AdMob ids. */
        String publisherId = unit.getProviderId();

        // Zone keys are compared case-insensitively, and only the two keys handled here produce an
        // ad object.
        if ("launchInterstitial".equalsIgnoreCase(zone.getZoneKey())) {

            PublisherInterstitialAd psia = new PublisherInterstitialAd(activity);
            psia.setAdUnitId(publisherId);
            // The interstitial gets only its unit id here; loadAd requests it and shows it later.
            return psia;

        } else if ("bottomBanner".equalsIgnoreCase(zone.getZoneKey())) {

            AdSize AD_SIZE = AdSize.SMART_BANNER;
            // A custom size needs a positive height and either a positive width or -1; anything
            // else keeps SMART_BANNER.
            if ((width > 0 && height > 0) || (width == -1 && height > 0)) {
                AD_SIZE = new AdSize(width,height);
            } else if ("smartbanner".equalsIgnoreCase(unit.getType())) {
                AD_SIZE = AdSize.SMART_BANNER;
            }

            PublisherAdView psav = null;
            if (AD_SIZE != null) {

                psav = new PublisherAdView(activity);
                psav.setAdUnitId(publisherId);

                psav.setAdSizes(AD_SIZE);

                // The banner fills its parent, unlike the AdMob handler, which sizes the view from
                // the unit.
                psav.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return psav;
            }

        }

        return null;

    }

    public static void loadAd(final BaseActivity activity, final View placeholder, final Object adObject, final AdEventDelegate eventDelegate, final AdZone adZone) {

        if (ABApplication.isGooglePlayServicesAvailable(activity) == false) {
            return;
        }

        // Any other object, including a null from getAdView, is ignored.
        if (!(adObject instanceof PublisherAdView) && !(adObject instanceof PublisherInterstitialAd)) {
            return;
        }

        /** Set up the listener. */
        AdListener adListener = new AdListener() {

            @Override
            public void onAdClosed() {
                if (eventDelegate != null) {
                    eventDelegate.dismiss();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (ABAnimations.FADE_OUT != null) {
                    placeholder.startAnimation(ABAnimations.FADE_OUT);
                }
                // Failure hides the placeholder for both ad kinds before notifying the delegate.
                placeholder.setVisibility(View.GONE);
                if (eventDelegate != null) {
                    eventDelegate.failure();
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (eventDelegate != null) {
                    eventDelegate.click();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                // An interstitial is shown as soon as it loads. It neither touches the placeholder
                // nor calls success.
                if (adObject instanceof PublisherInterstitialAd) {
                    ((PublisherInterstitialAd) adObject).show();
                } else {
                    if (ABAnimations.FADE_IN != null) {
                        placeholder.startAnimation(ABAnimations.FADE_IN);
                    }
                    placeholder.setVisibility(View.VISIBLE);
                    if (eventDelegate != null) {
                        eventDelegate.success(true);
                    }
                }
            }
        };


        /** Ad request. */
        if ("bottomBanner".equalsIgnoreCase(adZone.getZoneKey())) {
            // A request is sent only when the zone key and the object type agree, so a banner view
            // passed with the interstitial key is never loaded.
            if (adObject instanceof PublisherAdView) {
                PublisherAdView adView = (PublisherAdView) adObject;
                adView.setAdListener(adListener);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

        /** Ad request for interstitial. */
        if ("launchInterstitial".equalsIgnoreCase(adZone.getZoneKey())) {
            if (adObject instanceof PublisherInterstitialAd) {
                PublisherInterstitialAd interstitial = (PublisherInterstitialAd) adObject;
                interstitial.setAdListener(adListener);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        }

    }
}
