/*
 * Shows, fills or hides an activity's bottom banner ad container through one shared instance.
 * build hides the container on modal activities and otherwise calls buildBottomBanner.
 * buildBottomBanner fills the container from the "bottomBanner" ad zone through AdHelper or, when
 * no such zone exists, with a LegacyRenderer. Setting the container's tag to "Populated" marks it
 * as filled, so later calls skip it unless overridePopulated is true.
 */
package com.evrorex.ui.builders.bar;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.ads.renderer.LegacyRenderer;
import com.evrorex.ui.helpers.AdHelper;

public class AdBarBuilder {
    private static AdBarBuilder instance = new AdBarBuilder();

    private AdBarBuilder() {
    }

    public static AdBarBuilder getInstance() {
        return instance;
    }

    public void build(final BaseActivity baseActivity) {
        build(baseActivity, false);
    }

    /**
     * On a modal activity the container is made invisible and given zero height so it takes no
     * space; otherwise buildBottomBanner is called with overridePopulated set to false.
     */
    public void build(final BaseActivity baseActivity, Boolean orientationChange) {
        if (baseActivity.isModal()) {
            View adbarWrapper = baseActivity.findViewById(R.id.ad_container);
            if (adbarWrapper != null) {
                adbarWrapper.setVisibility(View.INVISIBLE);
                adbarWrapper.getLayoutParams().height = 0;
            }
        } else {
            buildBottomBanner(baseActivity, false, orientationChange);
        }
    }

    public void buildBottomBanner(final BaseActivity baseActivity) {
        buildBottomBanner(baseActivity, false);
    }

    public void buildBottomBanner(final BaseActivity baseActivity,
                                  final Boolean overridePopulated) {

        buildBottomBanner(baseActivity, overridePopulated, false);
    }

    /**
     * With a zone, an ad is requested only when the zone is enabled, the container is unfilled or
     * overridePopulated is true, and the call is not for an orientation change. Without a zone,
     * the legacy renderer runs once, on the first call that finds the tag empty.
     */
    public void buildBottomBanner(final BaseActivity baseActivity,
                                  final Boolean overridePopulated, Boolean orientationChange) {

        final View adContainer = baseActivity.findViewById(R.id.ad_container);
        if (adContainer != null) {

            AdZone adZone = AdHelper.getInstance().findAdZoneByKey("bottomBanner");

            if (adZone == null) {
                if (adContainer.getTag() == null) {
                    // The tag is set before rendering, so a repeat call returns early even if
                    // rendering has not finished.
                    adContainer.setTag("Populated");
                    LegacyRenderer adBarRenderer = new LegacyRenderer();
                    adBarRenderer.build(baseActivity, (ViewGroup)adContainer, null, null, null);
                }
            } else if (adZone.isEnabled() && (adContainer.getTag() == null || overridePopulated) && !orientationChange) {

                final ViewGroup adPlaceholder = (ViewGroup) baseActivity.findViewById(R.id.ad_placeholder);

                AdHelper.getInstance().build(baseActivity, adZone, adPlaceholder, new AdEventListener() {
                    @Override
                    public void onLoad(BaseActivity baseActivity, CompactMap<String, String> extras, boolean showCloseButton) {
                        final ViewGroup.LayoutParams params = adContainer.getLayoutParams();
                        adContainer.setTag("Populated");
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        adContainer.setLayoutParams(params);
                        adContainer.setVisibility(View.VISIBLE);
                        AdHelper.getInstance().logAdImpression(baseActivity, extras);
                    }

                    @Override
                    public void onFailure(BaseActivity baseActivity, CompactMap<String, String> extras) {

                    }

                    @Override
                    public void onClose(BaseActivity baseActivity, CompactMap<String, String> extras) {

                    }

                    @Override
                    public void onAction(BaseActivity baseActivity, CompactMap<String, String> extras) {
                        AdHelper.getInstance().logAdClicked(baseActivity, extras);
                    }
                });
            }
        }
    }

    /**
     * Expects R.id.ad_container to exist in the activity.
     */
    public void hideBottomBannerAd(BaseActivity baseActivity) {
        final View adContainer = baseActivity.findViewById(R.id.ad_container);
        adContainer.setVisibility(View.GONE);
    }

    public void showBottomBannerAd(final BaseActivity baseActivity) {
        final View adContainer = baseActivity.findViewById(R.id.ad_container);
        adContainer.setVisibility(View.VISIBLE);
        // After 200 ms the banner is built with overridePopulated false, so a container already
        // tagged as filled is only shown, not refilled.
        adContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdBarBuilder.getInstance().buildBottomBanner(baseActivity);
            }
        }, 200);
    }
}
