package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.InneractiveHandler;

/**
 * Renders an Inneractive unit through InneractiveHandler. Without the SDK no view is made and
 * build fails.
 */
public class InneractiveRenderer extends AdRenderer {

    private ViewGroup parent;
    private View adView;

    @Override
    public boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        adView = InneractiveHandler.getAdView(activity, zone, unit);
        if (adView == null) {
            return false;
        }
        this.parent = parent;
        // loadAd only attaches the listener; the SDK view requests its ads itself.
        InneractiveHandler.loadAd(parent, adView, dlg);
        parent.addView(adView);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        if (adView != null && parent != null) {
            parent.removeView(adView);
        }
        adView = null;
    }
}
