/*
 * Creates and wires ads from the Inneractive SDK through ReflectionFactory, without compile-time
 * use of its classes. The SDK's ad-type and optional-parameter enum constants are looked up once
 * when the class loads. getAdView picks a type from the zone's creative type, then constructs the
 * ad view with the unit's provider id and optional size parameters. loadAd attaches a listener
 * proxy that maps the SDK callbacks onto the AdEventDelegate. Unlike the other handlers, it sends
 * no request of its own.
 */
package com.evrorex.ui.ads.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ReflectionFactory;
import com.evrorex.ui.handlers.ReflectionMethodHandler;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class InneractiveHandler {

    private static final Object BANNER = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaAdType", "Banner");
    private static final Object INTERSTITIAL = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaAdType", "Interstitial");
    private static final Object RECTANGLE = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaAdType", "Rectangle");

    private static final Object KEY_OPTIONAL_AD_HEIGHT = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_OptionalAdHeight");
    private static final Object KEY_OPTIONAL_AD_WIDTH = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_OptionalAdWidth");
    private static final Object KEY_TESTMODE = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_TestMode");
    private static final Object KEY_KEYWORDS = ReflectionFactory.enumVal("com.inneractive.api.ads.InneractiveAd$IaOptionalParams", "Key_Keywords");

    public static View getAdView(Activity activity, AdZone zone, AdUnit adUnit) {
        /** Determine the AdSize needed. */
        Object AD_SIZE = BANNER;
        // Creative types are matched case-insensitively: "interstitial", "box" and "banner" select
        // their types, and any other value keeps BANNER.
        if ("interstitial".equalsIgnoreCase(zone.getCreativeType())) {
            AD_SIZE = INTERSTITIAL;
        } else if ("box".equalsIgnoreCase(zone.getCreativeType())) {
            AD_SIZE = RECTANGLE;
        } else if ("banner".equalsIgnoreCase(zone.getCreativeType())) {
            AD_SIZE = BANNER;
        }

        int width = ConvertHelper.stringToInt(adUnit.getWidth(), 0);
        // Height defaults to WRAP_CONTENT, which is -2. An unset height therefore fails the
        // positive check below, and no size parameters are sent.
        int height = ConvertHelper.stringToInt(adUnit.getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT);

        /** Set up the parameters (optional). */
        Hashtable<Object, String> userParams = new Hashtable<Object, String>();
        // The optional parameters, including test mode and fixed keywords, are added only when
        // both dimensions are positive, e.g. width "300" and height "250"; otherwise the map stays
        // empty.
        if (width > 0 && height > 0) {
            // Hashtable rejects null keys, so each looked-up constant is checked before it is used
            // as one.
            if (KEY_OPTIONAL_AD_HEIGHT != null) {
                userParams.put(KEY_OPTIONAL_AD_HEIGHT, height + "");
            }
            if (KEY_OPTIONAL_AD_WIDTH != null) {
                userParams.put(KEY_OPTIONAL_AD_WIDTH, width + "");
            }
            if (KEY_TESTMODE != null) {
                userParams.put(KEY_TESTMODE, "1");
            }
            if (KEY_KEYWORDS != null) {
                userParams.put(KEY_KEYWORDS, "inneractive,test");
            }
        }

        /** Create the view. */
        View adView = null;
        if (AD_SIZE != null) {
            // Width and height reach the SDK only through userParams; the view gets no layout
            // parameters here.
            adView = (View) ReflectionFactory.create("com.inneractive.api.ads.InneractiveAd", activity, adUnit.getProviderId(), AD_SIZE, 60, userParams);
        }

        return adView;
    }

    public static void loadAd(final View placeholder, View adView, final AdEventDelegate eventDelegate) {

        Object defaultAdlistener = ReflectionFactory.implementInterface("com.inneractive.api.ads.InneractiveAdListener", new ReflectionMethodHandler() {
            @Override
            public Object handle(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("onIaDismissScreen".equalsIgnoreCase(name)) {
                    if (eventDelegate != null) {
                        eventDelegate.dismiss();
                    }
                } else if ("onIaDefaultAdReceived".equalsIgnoreCase(name)) {
                    if (ABAnimations.FADE_IN != null) {
                        placeholder.startAnimation(ABAnimations.FADE_IN);
                    }
                    placeholder.setVisibility(View.VISIBLE);
                    if (eventDelegate != null) {
                        eventDelegate.success(false);
                    }
                } else if ("onIaAdReceived".equalsIgnoreCase(name)) {
                    // A received ad is handled exactly like the default ad above: fade in when
                    // available, show the placeholder and report success with false, so the
                    // delegate cannot tell the two apart.
                    if (ABAnimations.FADE_IN != null) {
                        placeholder.startAnimation(ABAnimations.FADE_IN);
                    }
                    placeholder.setVisibility(View.VISIBLE);
                    if (eventDelegate != null) {
                        eventDelegate.success(false);
                    }
                } else if ("onIaAdFailed".equalsIgnoreCase(name)) {
                    // Failure only notifies the delegate and leaves the placeholder's visibility
                    // as it was.
                    if (eventDelegate != null) {
                        eventDelegate.failure();
                    }
                } else if ("onIaAdClicked".equalsIgnoreCase(name)) {
                    if (eventDelegate != null) {
                        eventDelegate.click();
                    }
                }
                // Every listener method returns null, including any the name checks do not match.
                return null;
            }
        });

        // The listener must be attached to the view from getAdView for the callbacks above to
        // reach the delegate.
        ReflectionFactory.call(adView, "setInneractiveListener", defaultAdlistener);
    }
}
