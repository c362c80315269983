package com.evrorex.ui.ads.renderer;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.animations.ABAnimations;

/**
 * Shows a web page creative. For the Webpage provider the unit's providerId is the page URL.
 */
public class WebPageRenderer extends AdRenderer {

    private ViewGroup parent;
    private WebView webView;

    @Override
    public boolean build(BaseActivity activity, ViewGroup parent, AdZone zone, AdUnit unit, AdEventDelegate dlg) {
        String pageUrl = unit.getProviderId();
        if (ConvertHelper.isEmpty(pageUrl)) {
            return false;
        }
        this.parent = parent;
        webView = buildWebView(activity, parent, ImageRenderer.getLayoutParams(activity, unit), pageUrl, dlg);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        destroyWebView(parent, webView);
        webView = null;
    }

    /**
     * Adds a WebView loading url to parent. The first finished load reveals parent and reports
     * success, a load error reports failure, and a link followed after that counts as a click and
     * opens outside the ad.
     */
    static WebView buildWebView(final BaseActivity activity, final ViewGroup parent, ViewGroup.LayoutParams layoutParams, String url, final AdEventDelegate dlg) {
        WebView webView = new WebView(activity);
        webView.setLayoutParams(layoutParams);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            private boolean loaded = false;
            private boolean failed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loaded && !failed) {
                    loaded = true;
                    if (ABAnimations.FADE_IN != null) {
                        parent.startAnimation(ABAnimations.FADE_IN);
                    }
                    parent.setVisibility(View.VISIBLE);
                    // A page has no close control of its own, so the app's close button is asked
                    // for.
                    if (dlg != null) {
                        dlg.success(true);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!loaded && !failed) {
                    failed = true;
                    if (dlg != null) {
                        dlg.failure();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Redirects while the creative loads stay in the view.
                if (!loaded) {
                    return false;
                }
                if (dlg != null) {
                    dlg.click();
                }
                ImageRenderer.openAction(activity, url);
                return true;
            }
        });
        parent.addView(webView);
        webView.loadUrl(url);
        return webView;
    }

    static void destroyWebView(ViewGroup parent, WebView webView) {
        if (webView != null) {
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
    }
}
