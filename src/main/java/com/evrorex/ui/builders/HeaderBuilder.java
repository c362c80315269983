/*
 * Styles the sub-heading text view for a module and decides whether it is shown. build hides it
 * outright for some module types and for modal activities. Otherwise it applies the global custom
 * heading from extra settings, then sets the text, background colour and visibility based on nav
 * location, the portrait-only flag, fragment animation and screen width. buildCustomHeading
 * applies the configured background image, height, alignment and insets, and reports whether it
 * did so, so that build knows whether to paint a colour background.
 */
package com.evrorex.ui.builders;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;

public class HeaderBuilder implements ImageNames
{
	/**
	 * Drawables keyed by image name. The map is static, so one decoded bitmap per name is reused
	 * across all calls, and entries are never removed here.
	 */
	private static CompactMap<String, Drawable> backgrounds = new CompactMap<>();

	private static void hide(BaseActivity baseActivity)
	{
    	TextView textView = LabelBuilder.getInstance().getTextViewHeading(baseActivity,
    	        R.id.subHeadingTextView, Session.getInstance().getConfig().getSettings());
        if (textView != null)
        	textView.setVisibility(View.GONE);

	}

	public static void build(final BaseActivity baseActivity, final Module module, final SLNavigationLocation navLocation,
		final String subHeadingString)
	{
		// Generic feed, custom map and notes modules, and any modal activity, never show the
		// sub-heading.
		if ("genericfeed".equals(module.getModuleType()) || baseActivity.isModal() ||
			"custommap".equals(module.getModuleType()) || "notes".equals(module.getModuleType()))
		{
		    hide(baseActivity);
		}
		else
		{
			Settings settings = Session.getInstance().getConfig().getSettings();

	        TextView textView = LabelBuilder.getInstance().getTextViewHeading(baseActivity,
	                R.id.subHeadingTextView, settings);

	        if (textView != null)
	        {
	        	// The custom heading is applied first. Its result decides below whether a plain
	        	// colour background replaces the image.
	        	boolean customHeading = buildCustomHeading(baseActivity);

	        	boolean portraitOnly = Session.getInstance().getABApplicationContext()
	        		.getResources().getBoolean(R.bool.portrait_only);

		        // In the detail location on portrait-only devices the sub-heading is hidden,
		        // except for webpage modules.
		        if (navLocation == SLNavigationLocation.detail && !"webpage".equalsIgnoreCase(module.getModuleType())
		        	&& portraitOnly)
		        {
		        	textView.setVisibility(View.GONE);
		        }
		        else
		        {
		            // The text is set only outside the detail location and while no fragment
		            // animation runs. Otherwise the previous text stays in place.
		            if (navLocation != SLNavigationLocation.detail && !FragmentHelper.isAnimating)
		            {
		                textView.setText(subHeadingString == null ? "" : subHeadingString);
		            }
		            if (!customHeading)
		            {
		                int headingColor;
		                // A module's own headerColor entry overrides the global heading colour
		                // from settings.
		                if (module.getGenericDictionary().containsKey("headerColor"))
		                	headingColor = ConvertHelper.hexToDecimal(
		                		(String) module.getGenericDictionary().get("headerColor"));
		                else
		                	headingColor = ConvertHelper.hexToDecimal(
		                			settings.getHeadingColor());
		                ViewCompat.setBackground(textView, new ColorDrawable(headingColor));
		            }

		            String textFromSubHeadingTextView = textView.getText().toString();
		            // The sub-heading is hidden when its text is empty or when the module enables
		            // categories.
		            boolean dontShowSubHeading = ConvertHelper.isEmpty(textFromSubHeadingTextView) || module
							  .isEnableCategories() ? true : false;

				    if (!FragmentHelper.isAnimating)
				    {
					    // On wide screens, visibility changes only when the navigation fragment
					    // holds this very module instance, compared with ==. Otherwise the current
					    // visibility is left alone.
					    if (FragmentHelper.isWideScreen())
					    {
						    GenericNavigationFragment nav = (GenericNavigationFragment) FragmentHelper
								    .getNavigationFragment(baseActivity);

						    if (nav != null)
						    {
							    if (nav.getModule() == module)
							    {
								    textView.setVisibility(dontShowSubHeading ? View.GONE : View.VISIBLE);
							    }
						    }
					    }
					    else
					    {
						    textView.setVisibility(dontShowSubHeading ? View.GONE : View.VISIBLE);
					    }
				    }

		        }
	        }
		}
	}

	/**
	 * Returns true only when a non-blank globalSubHeadingImage is configured and the text view
	 * exists. Height, alignment and insets are applied only in that case.
	 */
	private static boolean buildCustomHeading(BaseActivity baseActivity)
	{
    	boolean customHeading = false;

    	TextView textView = (TextView) baseActivity.findViewById(R.id.subHeadingTextView);
    	if (textView == null)
    		return customHeading;

    	Settings settings = Session.getInstance().getConfig().getSettings();
    	String globalSubHeadingImage = (String) settings.getExtraSettings().get("globalSubHeadingImage");
    	// Defaults to -1 when the height is missing or unparsable, so only a value of 0 or more is
    	// applied.
    	int globalSubHeadingHeight =
    		ConvertHelper.stringToInt((String) settings.getExtraSettings()
    			.get("globalSubHeadingHeight"), -1);
    	String globalSubHeadingTextAlignment = (String) settings.getExtraSettings()
    		.get("globalSubHeadingTextAlignment");
    	String globalSubHeadingInsets = (String) settings.getExtraSettings()
    		.get("globalSubHeadingInsets");
		//subHeadingBackgroundImage
        if (globalSubHeadingImage != null && globalSubHeadingImage.trim().length() > 0)
        {
        	customHeading = true;
			Drawable backgroundDrawable = backgrounds.get(globalSubHeadingImage);
			if (backgroundDrawable == null)
			{
				final Bitmap background = ImageStatic.getInstance().getOptimizedImage(globalSubHeadingImage);
				backgroundDrawable = new BitmapDrawable(baseActivity.getResources(), background);
				backgrounds.put(globalSubHeadingImage, backgroundDrawable);
			}
			ViewCompat.setBackground(textView, backgroundDrawable);

			if (globalSubHeadingHeight > -1)
			{
				textView.setHeight(globalSubHeadingHeight);
			}

			if (globalSubHeadingTextAlignment != null)
			{
				// Values other than center, left or right leave the gravity unchanged.
				switch (globalSubHeadingTextAlignment)
				{
					case "center" :
					{
						textView.setGravity(Gravity.CENTER);
						break;
					}
					case "left" :
					{
						textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						break;
					}
					case "right" :
					{
						textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						break;
					}
				}
			}

			// Expects the form "{top,left,bottom,right}". The braces are stripped and the rest is
			// split on commas, and exactly four parts are required, so "{4,16,4,16}" gives top 4,
			// left 16, bottom 4, right 16.
			if (globalSubHeadingInsets != null && globalSubHeadingInsets.trim().length() > 2)
			{
				globalSubHeadingInsets = globalSubHeadingInsets.replace("{", "");
				globalSubHeadingInsets = globalSubHeadingInsets.replace("}", "");

				String[] insets = globalSubHeadingInsets.split(",");
				if (insets.length == 4)
				{
					// The width falls back from the laid-out width to the measured width, then to
					// the parent's widths, because before layout these can all be 0.
					int vWidth = textView.getWidth();
					if (vWidth == 0)
					{
					    vWidth = textView.getMeasuredWidth();
					}
					if (vWidth == 0 && textView.getParent() != null && textView.getParent() instanceof View)
					{
					    vWidth = ((View) textView.getParent()).getWidth();
					    if (vWidth == 0)
					    {
					        vWidth = ((View) textView.getParent()).getMeasuredWidth();
					    }
					}

					int top = ConvertHelper.stringToInt(insets[0], -1);
					int left = ConvertHelper.stringToInt(insets[1], -1);
					int bottom = ConvertHelper.stringToInt(insets[2], -1);
					int right = ConvertHelper.stringToInt(insets[3], -1);
		          	// Any part that is negative or unparsable skips padding entirely. Top and
		          	// bottom are used unscaled. For example, left 16 at width 640 becomes round(16
		          	// × 640 / 320) = 32, and a width still at 0 makes both horizontal insets 0.
		          	if (top > -1 && left>-1 && right>-1 && bottom>-1)
					{
						// horizontal insets are scaled from a 320-wide reference width
						left = Math.round((float)(left * vWidth) * 1.0f / 320.0f);
						right = Math.round((float)(right * vWidth) * 1.0f / 320.0f);

						textView.setPadding(left, top, right, bottom);
					}
				}
			}

        }

    	return customHeading;
	}
}
