/*
 * Picks and shows ads for configured zones. A zone's units are grouped into tiers; getNextAd draws
 * one enabled unit that has not failed from the current tier, with chance proportional to its
 * frequency, and moves to the next tier when the current one has nothing to draw. build renders
 * that unit with a renderer chosen by provider; on failure it marks the unit failed and draws
 * again, and falls back to the legacy renderer once the attempts outnumber the zone's units. Tier,
 * failed flags and last refresh time live on the session's AdZone objects and are reset when the
 * refresh rate has elapsed.
 */
package com.evrorex.ui.helpers;

import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.ads.renderer.AdMobRenderer;
import com.evrorex.ui.ads.renderer.DFPRenderer;
import com.evrorex.ui.ads.renderer.ImageRenderer;
import com.evrorex.ui.ads.renderer.InneractiveRenderer;
import com.evrorex.ui.ads.renderer.LegacyRenderer;
import com.evrorex.ui.ads.renderer.WebPageRenderer;
import com.evrorex.ui.builders.bar.AdBarBuilder;
import com.evrorex.ui.framework.Session;

public class AdHelper {
	
	public static final String NAVBOX = "navBox";
	public static final String BOTTOM_BANNER = "bottomBanner";
	public static final String LAUNCH_INTERSTITIAL = "launchInterstitial";
	final static String DETAIL_INTERSTITIAL = "detailInterstitial";

	/**
	 * One handler holds every scheduled banner refresh; stopAds clears it, and each successful
	 * banner load replaces any refresh still pending. It is bound to the looper of the thread that
	 * loads the class.
	 */
	private static Handler adRunnerHandler = new Handler();
	private static AdHelper instance = new AdHelper();
	
	public static AdHelper getInstance() {
		return instance;
	}
	
	private AdHelper() {}
	
	
	public static void startAds(BaseActivity baseActivity) {

		// build bottom banner
		AdBarBuilder.getInstance().buildBottomBanner(baseActivity, true);
	}
	
	
	public static void stopAds() {
		adRunnerHandler.removeCallbacksAndMessages(null);
	}
	

	/**
	 * Keys match ignoring case; a blank key or a config with no zones gives null.
	 */
	public AdZone findAdZoneByKey(String zoneKey) {
		if(zoneKey != null && zoneKey.trim().length() != 0 && Session.getInstance().getConfig().getAdZones() != null) {
			for(AdZone adZone : Session.getInstance().getConfig().getAdZones()) {
				if(zoneKey.equalsIgnoreCase(adZone.getZoneKey())) {
					return adZone;
				}
			}
		}
		return null;
	}
	
	/**
	 * Example: in tier 0, units A (frequency 1) and B (frequency 3), both enabled, give a total of
	 * 4 and a dice value in [0,4); A is picked when dice is at most 1 and B otherwise, so B wins
	 * about three draws in four.
	 */
	private AdUnit getNextAd(AdZone adZone) {
		
		AdUnit nextAd = null;
		double total = 0.0;
		int unitCount = 0;
		
		
		// add up total frequency of all enabled ad units
		for(AdUnit adUnit : adZone.getUnits()) {
			if(adUnit.getTier() == adZone.getCurrentTier()) {
				unitCount++;
				if(adUnit.isEnabled() && !adUnit.isFailed()) {
					total += adUnit.getFrequency();
				}
			}
		}
		
        // handle computation where no units have a frequency by trying next tier
		if(total == 0.0 && unitCount > 0) {
			// Recursion stops at the first tier that has no units, where unitCount is 0 and the
			// selection loop finds nothing, so null is returned and the zone stays on that tier
			// until the next reset.
			adZone.setCurrentTier(adZone.getCurrentTier() + 1);
			nextAd = getNextAd(adZone);
		} else {
			
			// get random number between 0 and total
			Double dice = Math.random()  * total;
			
			// select using frequency calculator
			Double tally = 0.0;
			for(AdUnit adUnit : adZone.getUnits()) {
				if(adUnit.getTier() == adZone.getCurrentTier() && adUnit.isEnabled() && !adUnit.isFailed()) {
					tally = tally + adUnit.getFrequency();
					if(dice <= tally) {
						nextAd = adUnit;
						break;
					}
				}
			}
		}
		
		return nextAd;
	}
	
	/**
	 * Clears every failed flag and returns to tier 0, so units that failed before the refresh get
	 * another chance.
	 */
	private void resetZone(AdZone adZone) {
		for(AdUnit adUnit : adZone.getUnits()) {
			adUnit.setFailed(false);
		}
		adZone.setCurrentTier(0);
	}

	public void build(BaseActivity baseActivity, final AdZone adZone, final ViewGroup container, final AdEventListener adEventListener) {
		
		boolean reset = false;
		// A zone is reset on its first build, when its last refresh time is 0, or once more than
		// refreshRate seconds have passed; with a rate of 30, a build 31 s after the last reset
		// resets the zone, while one after 20 s keeps the failed flags and the tier.
		if((adZone.getRefreshRate() > 0.0 && System.currentTimeMillis() - adZone.getLastRefreshMillis() > adZone.getRefreshRate() * 1000.0) || adZone.getLastRefreshMillis() == 0) {
			reset = true;
			adZone.setLastRefreshMillis(System.currentTimeMillis());
		}
		
		if(reset) {
			resetZone(adZone);
		}
		build(baseActivity, adZone, container, adEventListener, 0);
	}

	private void build(final BaseActivity baseActivity, final AdZone adZone, final ViewGroup container, final AdEventListener adEventListener, final int position) {
		
		
		// get next ad
		final AdUnit adUnit = getNextAd(adZone);
		if(adUnit != null) {
			
			
			final CompactMap<String, String> extras = new CompactMap<String, String>();
			extras.put("zone", adZone.getZoneKey());
			extras.put("provider", adUnit.getProvider());
			extras.put("providerId", adUnit.getProviderId());
			extras.put("title", adUnit.getTitle());
			extras.put("unitId", adUnit.getUnitId());
			
			// position counts the attempts in this chain, with each failure adding one; once the
			// attempts pass the number of units, the listener hears of the failure and the legacy
			// renderer draws this unit instead.
			if(position + 1 > adZone.getUnits().size()) {
				if(adEventListener != null) {
					adEventListener.onFailure(baseActivity, extras);
				}
				final LegacyRenderer legacyRenderer = new LegacyRenderer();
				legacyRenderer.render(baseActivity, container, adZone, adUnit, null);
				return;
			}
				
			
			// find renderer for next ad
			final AdRenderer renderer = getAdRenderer(adUnit);
			if(renderer != null) {

				// The delegate links one render attempt back into the chain; all four callbacks
				// share the same extras map, so the action key that click adds stays in it.
				renderer.render(baseActivity, container, adZone, adUnit, new AdEventDelegate() {

					@Override
					public void failure() {
						// mark ad as failed and try next ad
						adUnit.setFailed(true);
						// The failed renderer is destroyed before the next draw, and the unit's
						// failed flag keeps getNextAd from picking it again until the zone resets.
						renderer.destroy(baseActivity);
						
						getInstance().build(baseActivity, adZone, container, adEventListener, position + 1);
					}

					@Override
					public void success(boolean showCloseButton) {
						// set a runner to show another ad if applicable
						if(adEventListener != null) {
							adEventListener.onLoad(baseActivity, extras, showCloseButton);
						}

						// Only a bottom banner with more than one unit and a positive refresh rate rotates.
						if(BOTTOM_BANNER.equalsIgnoreCase(adZone.getZoneKey()) && adZone.getUnits() != null && adZone.getUnits().size() > 1 && adZone.getRefreshRate() > 0.0) {
							Runnable runable = new Runnable() {
								@Override
								public void run() {
									renderer.destroy(baseActivity);
									// The refresh draws again at the same position, so a rotating
									// banner does not use up its failure budget.
									getInstance().build(baseActivity, adZone, container, adEventListener, position);
								}
							};
							// Cancels any pending refresh, so only the latest successful banner
							// keeps a timer; the rate is cast to whole seconds before scaling, so
							// a rate of 2.5 gives 2000 ms.
							adRunnerHandler.removeCallbacksAndMessages(null);
							adRunnerHandler.postDelayed(runable, (long) adZone.getRefreshRate() * 1000); 
						}
					}

					@Override
					public void dismiss() {
						if(adEventListener != null) {
							adEventListener.onClose(baseActivity, extras);
						}
					}

					@Override
					public void click() {
						if(adEventListener != null) {
							extras.put("action", adUnit.getActionUrl() == null ? "" : adUnit.getActionUrl());
							adEventListener.onAction(baseActivity, extras);
						}
					}
					
				});
				
			} else {
				// renderer not found, try next ad
				adUnit.setFailed(true);
				getInstance().build(baseActivity, adZone, container, adEventListener, position + 1);
			}
		}
	}
	
	
	/**
	 * Providers match by name ignoring case; iAd and unknown providers give null, which build
	 * treats like a render failure.
	 */
	private AdRenderer getAdRenderer(AdUnit adUnit) {

		AdRenderer ret = null;
		
		if(adUnit != null) {
			if("AdMob".equalsIgnoreCase(adUnit.getProvider())) {
				ret = new AdMobRenderer();
			} else if("DFP".equalsIgnoreCase(adUnit.getProvider())) {
				ret = new DFPRenderer();
			} else if("Inneractive".equalsIgnoreCase(adUnit.getProvider())) {
				ret = new InneractiveRenderer();
			} else if("Image".equalsIgnoreCase(adUnit.getProvider())) {
				ret = new ImageRenderer();
			} else if("Webpage".equalsIgnoreCase(adUnit.getProvider())) {
				ret = new WebPageRenderer();
			} else if("iAd".equalsIgnoreCase(adUnit.getProvider())) {
				// no renderer for iAd
			}
		}
		return ret;
	}

	private static PopupWindow adWindow;
	/**
	 * The popup is created once and kept in a static field until the ad closes or fails, so a
	 * second call while it exists reuses the same container and close button.
	 */
	public void buildInterstitial(BaseActivity baseActivity, String zone) {
		AdZone adZone = findAdZoneByKey(zone);
		if(adZone != null) {
			

			if(adWindow == null) {

				int sizeDP = 50;
				// 50 dp becomes 50 pixels at density 1.0 and 150 on a density-3.0 screen.
				int sizePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDP, 
						baseActivity.getResources().getDisplayMetrics());
				
				ImageView closeView = new ImageView(Session.getInstance().getApplicationContext());
				closeView.setImageDrawable(baseActivity.getResources().getDrawable(R.drawable.x_icon));
				// onLoad finds the close button again by this tag, so the two strings must match.
				closeView.setTag("back_button_");
				closeView.setVisibility(ImageView.GONE);
		        closeView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	adWindow.dismiss();
		            }
		        });
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sizePixels, sizePixels);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeView.setLayoutParams(lp);

				// full-screen popup holding the ad and its close button
				RelativeLayout popupContainer = new RelativeLayout(Session.getInstance().getApplicationContext());
				popupContainer.addView(closeView);
				// The last argument makes the popup focusable, so it takes key events while it is
				// shown.
				adWindow = new PopupWindow(popupContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				
			}
			
			RelativeLayout adView = (RelativeLayout) adWindow.getContentView();
			build(baseActivity, adZone, adView, new AdEventListener() {
				
				public void onLoad(final BaseActivity baseActivity, final CompactMap<String, String> extras, final boolean showCloseButton) {
					logAdImpression(baseActivity, extras);

					if(adWindow != null) {
						adWindow.showAtLocation(baseActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						final View buttonBack = adWindow.getContentView().findViewWithTag("back_button_");
						// The close button appears two seconds after the ad loads, and only if the
						// renderer asked for it.
						adWindow.getContentView().postDelayed(new Runnable() {
							public void run() {
								buttonBack.setVisibility(showCloseButton ? ImageView.VISIBLE : ImageView.GONE);
							}
						}, 2000);
					}
				}
				
				public void onClose(BaseActivity baseActivity, CompactMap<String, String> extras) {
					if(adWindow != null) {
						adWindow.dismiss();
					}
					// Clearing the field makes the next buildInterstitial create a new popup.
					adWindow = null;
				}
				
				public void onFailure(BaseActivity baseActivity, CompactMap<String, String> extras) {
					if(adWindow != null) {
						adWindow.dismiss();
					}
					adWindow = null;
				}
				
				public void onAction(BaseActivity baseActivity, CompactMap<String, String> extras) {
					logAdClicked(baseActivity, extras);
				}
			});
		}
	}


	public void logAdClicked(BaseActivity baseActivity, CompactMap<String, String> extras) {
		String label = getAnalyticsId(extras);
		AnalyticsHelper.logEvent(baseActivity, "Ad", "Click", label);
	}


	public void logAdImpression(BaseActivity baseActivity, CompactMap<String, String> extras) {
		String label = getAnalyticsId(extras);
		AnalyticsHelper.logEvent(baseActivity, "Ad", "Impression", label);
	}


	/**
	 * The label is the unit id, followed by "|" and the title when the title is set too, e.g.
	 * "123|Spring sale"; with no unit id the label is empty.
	 */
	private String getAnalyticsId(CompactMap<String, String> extras) {
		String label = "";
		if((extras.containsKey("unitId") && !ConvertHelper.isEmpty(extras.get("unitId")))) {	
			label = extras.get("unitId");
			if((extras.containsKey("title") && !ConvertHelper.isEmpty(extras.get("title")))) {
				label += "|" + extras.get("title"); 
			}
		}
		return label;
	}
	
}
