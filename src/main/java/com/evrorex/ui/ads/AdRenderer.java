/*
 * Template for ad renderers: subclasses create an ad in build and release it in destroy. render
 * calls build, and on false marks the unit failed and reports failure to the delegate when one is
 * given.
 */
package com.evrorex.ui.ads;

import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.activities.BaseActivity;

public abstract class AdRenderer {

    public abstract boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg);

    public abstract void destroy(BaseActivity activity);

    public void render(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        boolean success = build(activity, parent, zone, unit, dlg);
        if (success == false) {
            unit.setFailed(true);
            if (dlg != null) {
                dlg.failure();
            }
        }
    }
}
