package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.AdMobHandler;
import com.evrorex.ui.handlers.ReflectionFactory;

/**
 * Renders an AdMob banner through AdMobHandler. Without the SDK no view is made and build fails.
 */
public class AdMobRenderer extends AdRenderer {

    private ViewGroup parent;
    private View adView;

    @Override
    public boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        adView = AdMobHandler.getAdView(activity, unit);
        if (adView == null) {
            return false;
        }
        this.parent = parent;
        parent.addView(adView);
        // The container is the placeholder the handler reveals once the ad is received.
        AdMobHandler.loadAd(parent, adView, dlg);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        if (adView != null) {
            if (parent != null) {
                parent.removeView(adView);
            }
            ReflectionFactory.call(adView, "destroy");
            adView = null;
        }
    }
}
