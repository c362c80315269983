/*
 * Finds or creates a TextView and styles it from string settings: text size from resource defaults
 * times a ratio, a bold or normal typeface, and background and text colors given as hex strings,
 * with the typeface from ABActivity applied last when one is set. Three overloads delegate to the
 * nine-argument getTextView, supplying a ratio of 1.0, a template component's fields, or a
 * settings object's heading colors. One shared instance is reached through getInstance.
 */
package com.evrorex.ui.builders;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.ImageNames;

/**
 * This Builder creates and styles TextView labels
 */
public class LabelBuilder implements ImageNames {

	// Members
	private static LabelBuilder instance = new LabelBuilder();

	// Constructor
	protected LabelBuilder() {
	}

	// Methods
	public static LabelBuilder getInstance() {
		return instance;
	}

	public TextView getTextView(BaseActivity baseActivity, View baseView, int resourceId, String fontSize, String fontName, String backgroundColor, String fontColor,
			String selectedFontColor) {

		// Passes a ratio of 1.0, so the size is just the default or requested size times the
		// resource scaling.
		return getTextView(baseActivity, baseView, resourceId, fontSize, fontName, backgroundColor, fontColor, selectedFontColor, 1.0f);
	}
	
	public TextView getTextView(BaseActivity baseActivity, View baseView, int resourceId, String fontSize, String fontName, String backgroundColor, String fontColor,
			String selectedFontColor, float scaleFontRatio) {

		Resources resources = baseActivity.getResources();
		TextView textView;
		
		// Called from fragment
		if(resourceId > 0 && baseView != null)
		{
			// A positive id with a view searches that view's hierarchy, so a fragment's own layout
			// is used instead of the activity's.
			textView = (TextView) baseView.findViewById(resourceId);
		}
		// Called from activity
		else if(resourceId > 0)
		{
			textView = (TextView) baseActivity.findViewById(resourceId);
		}
		// Called manually
		else
		{
			textView = new TextView(baseActivity);
		}
		
		if (textView == null) {

			// A failed lookup still yields a styled TextView, but a new one that sits in no layout
			// until the caller adds it.
			textView = new TextView(baseActivity);
		}

		// Get default font size
		float ui_font_size = ConvertHelper.stringToFloat(resources.getString(R.string.ui_default_font_size));
		float ui_font_size_scaling = ConvertHelper.stringToFloat(resources.getString(R.string.ui_default_font_size_scaling));
		
		// Get either the default font or the requested font size
		if (fontSize.length() > 0) {

			// The resource default is passed as the second argument, used by ConvertHelper as the
			// fallback value.
			ui_font_size = ConvertHelper.stringToFloat(fontSize, ui_font_size);
		}
		
		// The size is read in scaled pixels; for example a size of "14", a resource scaling of 1.5
		// and a ratio of 1.0 give 21.
		textView.setTextSize(ui_font_size * ui_font_size_scaling * scaleFontRatio);

		// Set font name
		if (fontName.length() > 0) {

			// If name contains any decoration indications, set the decorations, otherwise do not
			textView.setTypeface(Typeface.DEFAULT, (fontName.toLowerCase().endsWith("bold")) ? Typeface.BOLD : Typeface.NORMAL);
		}

		// Set background color
		if (backgroundColor != null && backgroundColor.length() > 0) {

			// Convert Hex to decimal and set color
			textView.setBackgroundColor(ConvertHelper.hexToDecimal(backgroundColor));
		}

		if (selectedFontColor != null && selectedFontColor.length() > 0 && fontColor != null && fontColor.length() > 0) {

			// Both colors must be present: the first entry (not pressed) gets fontColor and the
			// second (pressed) gets selectedFontColor, and Android uses the first entry whose
			// states match.
			ColorStateList colorStates = new ColorStateList(new int[][] { new int[] { -android.R.attr.state_pressed }, new int[] { android.R.attr.state_pressed } }, new int[] { ConvertHelper.hexToDecimal(fontColor), ConvertHelper.hexToDecimal(selectedFontColor) });

			textView.setTextColor(colorStates);
		}

		// Set font color
		else if (fontColor != null && fontColor.length() > 0) {

			// Convert Hex to decimal and set color
			textView.setTextColor(ConvertHelper.hexToDecimal(fontColor));
		}

		// Set a custom font for the TextView if one is set
		Typeface specialFonts = ABActivity.getTypeFace();
		if (specialFonts != null) {
			// This replaces the bold or normal typeface set above, so the bold style is not
			// carried over.
			textView.setTypeface(specialFonts);
		}

		return textView;
	}

	public TextView getTextView(BaseActivity baseActivity, SLTemplateComponentModel tc, float scaleFontRatio) {

		// An id of 0 always creates a new TextView, never a lookup.
		return getTextView(baseActivity, null, 0, tc.getFontSize(), tc.getFontName(), tc.getBackgroundColor(), tc.getFontColor(),tc.getSelectedFontColor(), scaleFontRatio);
	}
	
	public TextView getTextViewHeading(BaseActivity baseActivity, int resourceId, Settings settings) {

		// Empty size and font name keep the default size and leave the typeface unchanged, and an
		// empty selected color gives a single heading text color.
		return getTextView(baseActivity, null, resourceId, "", "", settings.getHeadingColor(), settings.getHeadingTextColor(),"");
	}

	public TextView getTextViewFromXML(View v, int resourceId) {

		TextView textView = (TextView) v.findViewById(resourceId);

		return textView;
	}
}
