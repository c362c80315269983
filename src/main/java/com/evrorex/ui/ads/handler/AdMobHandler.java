/*
 * Builds and loads a banner from the older com.google.ads SDK entirely through ReflectionFactory,
 * so no compile-time use of that SDK's classes is needed. getAdView picks an ad size from the
 * unit's width, height and type, then sizes the view. loadAd must then be called with that view:
 * it attaches a listener proxy and requests an ad. The proxy forwards the SDK callbacks to the
 * AdEventDelegate and reveals the placeholder on success.
 */
package com.evrorex.ui.ads.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ReflectionFactory;
import com.evrorex.ui.handlers.ReflectionMethodHandler;

import java.lang.reflect.Method;

public class AdMobHandler {

    /**
     * Resolved once when the class loads; it stays the size whenever neither a fixed nor a
     * full-width size applies.
     */
    private static final Object SMART_BANNER = ReflectionFactory.field("com.google.ads.AdSize", "SMART_BANNER");

    public static View getAdView(final Activity activity, final AdUnit adUnit) {
        float density = activity.getResources().getDisplayMetrics().density;

        /** Determine the AdSize needed. */
        int width = ConvertHelper.stringToInt(adUnit.getWidth(), 0);
        int height = ConvertHelper.stringToInt(adUnit.getHeight(), 0);

        /** Get the AdMob ids. */
        String publisherId = adUnit.getProviderId();

        /** Create the AdSize. */
        Object AD_SIZE = SMART_BANNER;  /** Default fallback. */
        // A fixed size needs both dimensions positive, e.g. width "320" and height "50".
        // Otherwise, a "smartbanner" unit whose width is "max" and whose height is positive gets a
        // size of -1 by height, which the comment below marks as full width.
        if ((width > 0 && height > 0)) {
            AD_SIZE = ReflectionFactory.create("com.google.ads.AdSize", width, height);
        } else if ("smartbanner".equalsIgnoreCase(adUnit.getType()) && height > 0 && "max".equalsIgnoreCase(adUnit.getWidth())) {
            /** -1 requests the full width. */
            AD_SIZE = ReflectionFactory.create("com.google.ads.AdSize", -1, height);
        }

        /** Create the view. */
        View adView = null;
        // A null view is returned when no size object was produced, and layout parameters are set
        // only on a created view.
        if (AD_SIZE != null) {

            adView = (View) ReflectionFactory.create("com.google.ads.AdView", activity, AD_SIZE, publisherId);

            if (adView != null) {
                if (width > 0 && height > 0) {
                    // Unit sizes are in density-independent units, so a 320 by 50 unit on a
                    // density 2.0 screen gets a 640 by 100 pixel layout; other sizes wrap their
                    // content.
                    adView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(width * density),
                            Math.round(height * density)));
                } else {
                    adView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }

        return adView;
    }

    public static void loadAd(final View placeholder, View adView, final AdEventDelegate eventDelegate) {

        // One handler serves every listener method by comparing method names case-insensitively,
        // and returns null for each, including names it does not match.
        Object adListener = ReflectionFactory.implementInterface("com.google.ads.AdListener", new ReflectionMethodHandler() {
            @Override
            public Object handle(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("onFailedToReceiveAd".equalsIgnoreCase(name)) {
                    if (eventDelegate != null) {
                        eventDelegate.failure();
                    }
                } else if ("onReceiveAd".equalsIgnoreCase(name)) {
                    if (ABAnimations.FADE_IN != null) {
                        // The fade-in plays only when the shared animation exists, but the
                        // placeholder is made visible either way.
                        placeholder.startAnimation(ABAnimations.FADE_IN);
                    }
                    placeholder.setVisibility(View.VISIBLE);
                    if (eventDelegate != null) {
                        // This handler reports success with true, whereas the Inneractive handler
                        // passes false.
                        eventDelegate.success(true);
                    }
                } else if ("onDismissScreen".equalsIgnoreCase(name)) {
                    if (eventDelegate != null) {
                        eventDelegate.dismiss();
                    }
                } else if ("onLeaveApplication".equalsIgnoreCase(name)) {
                    if (eventDelegate != null) {
                        eventDelegate.click();
                    }
                }
                return null;
            }
        });

        // The listener is attached before the request is sent, so callbacks from that request
        // reach the delegate.
        ReflectionFactory.call(adView, "setAdListener", adListener);

        /** Create an ad request. */
        Object adRequest = ReflectionFactory.create("com.google.ads.AdRequest");
        ReflectionFactory.call(adView, "loadAd", adRequest);    }
}
