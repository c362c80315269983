package com.evrorex.ui.ads.renderer;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.framework.Session;

/**
 * The ad bar of apps configured before ad zones: the page at settings.adUrl, adWidth x adHeight dp.
 * Zone and unit are not read, so it also serves when no zone exists or a zone runs out of units.
 * Without an adUrl nothing is shown and build fails.
 */
public class LegacyRenderer extends AdRenderer {

    private ViewGroup parent;
    private WebView webView;

    @Override
    public boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        Settings settings = Session.getInstance().getConfig().getSettings();
        String adUrl = settings.getAdUrl();
        if (ConvertHelper.isEmpty(adUrl)) {
            return false;
        }
        this.parent = parent;

        // A missing or non-positive size takes the container's width and the page's own height.
        float density = activity.getResources().getDisplayMetrics().density;
        Double adWidth = settings.getAdWidth();
        Double adHeight = settings.getAdHeight();
        int width = (adWidth != null && adWidth > 0) ? (int) Math.round(adWidth * density) : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = (adHeight != null && adHeight > 0) ? (int) Math.round(adHeight * density) : ViewGroup.LayoutParams.WRAP_CONTENT;

        webView = WebPageRenderer.buildWebView(activity, parent, new ViewGroup.LayoutParams(width, height), adUrl, dlg);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        WebPageRenderer.destroyWebView(parent, webView);
        webView = null;
    }
}
