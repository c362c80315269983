package com.evrorex.ui.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.handler.DfpHandler;

/**
 * Renders a DFP unit through DfpHandler: a banner view goes into the container, an interstitial
 * shows itself once loaded. Build fails when the handler makes nothing for the zone.
 */
public class DFPRenderer extends AdRenderer {

    private ViewGroup parent;
    private Object adObject;

    @Override
    public boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        adObject = DfpHandler.getAdView(activity, parent, zone, unit);
        if (adObject == null) {
            return false;
        }
        this.parent = parent;
        if (adObject instanceof View) {
            parent.addView((View) adObject);
        }
        DfpHandler.loadAd(activity, parent, adObject, dlg, zone);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        // An interstitial is not in the container and has nothing to remove.
        if (adObject instanceof View && parent != null) {
            parent.removeView((View) adObject);
        }
        adObject = null;
    }
}
