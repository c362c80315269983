/*
 * Builds a row of image buttons inside a given LinearLayout from the current configuration's
 * button set. Only buttons whose location is in the requested set are kept, and previous/next
 * navigation buttons are dropped at the ends of the story list. It reads shared state from
 * Session: the current module, the settings and button sets, the story position and the feed's
 * stories. Each button gets a tinted bitmap and a click handler that delegates to
 * ToolbarButtonListener. The toolbar stays invisible unless at least one button was added.
 */
package com.evrorex.ui.builders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ToolbarButtonListener;

import java.util.HashSet;
import java.util.Map;

public class ToolbarBuilderForCameraAndEarthMap {

	/**
	 * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
	 */
	static private ToolbarBuilderForCameraAndEarthMap instance = new ToolbarBuilderForCameraAndEarthMap();

	private ToolbarBuilderForCameraAndEarthMap() {
	}

	static public ToolbarBuilderForCameraAndEarthMap getInstance() {
		return instance;
	}

	/**
	 * Build is used to construct all toolbars.
	 * 
	 * @param toolbarLayout
	 *            LinearLayout
	 * @param buttonSetId
	 *            String
	 * @param story
	 *            FeedStoryModel
	 * @param userData
	 *            Map<String, Object>
	 */
	public void build(final BaseActivity baseActivity, LinearLayout toolbarLayout, final HashSet<String> locations, final String buttonSetId, final FeedStoryModel story, final Map<String, Object> userData) {
		// These two checks return before visibility is touched, so a null layout or location set
		// leaves the toolbar exactly as it was.
		if (toolbarLayout == null) {
			return;
		}
		if (locations == null) {
			return;
		}
		final Module module = Session.getInstance().getCurrentModule();

		// Hidden first, so every early return below leaves it invisible; a null module returns
		// before removeAllViews, so old buttons stay attached but hidden.
		toolbarLayout.setVisibility(ViewGroup.INVISIBLE);

		if (module == null) {
			return;
		}

		Settings settings = Session.getInstance().getConfig().getSettings();

		Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();

		toolbarLayout.removeAllViews();
		int backgroundColor;
		// Colour fallback chain: random colour 2, then the logo bar colour, then a fixed hex
		// string; a blank string counts as missing at each step.
		String rndColor = settings.getRandomColor2();
		if (rndColor == null || rndColor.trim().length() == 0) {
			rndColor = settings.getLogoBarColor();
		}
		if (rndColor == null || rndColor.trim().length() == 0) {
			rndColor = "292525";
		}
		backgroundColor = ConvertHelper.hexToDecimal(rndColor);

		// Any user data makes the background translucent: alpha becomes 50 of 255 (about 20%
		// opacity) while red, green and blue are kept.
		if (!userData.isEmpty()) {
			backgroundColor = Color.argb(50, Color.red(backgroundColor),Color.green(backgroundColor),Color.blue(backgroundColor));
		}

		// The id is trimmed before lookup, so " main " finds key "main"; a blank id or unknown set
		// leaves an emptied, invisible toolbar.
		if (buttonSetId == null || buttonSetId.trim().length() <= 0 || buttonSettings == null || !buttonSettings.containsKey(buttonSetId.trim())) {
			toolbarLayout.setVisibility(ViewGroup.INVISIBLE);
			// Do not show if there is no button set info here
			return;
		}

		ButtonSet buttonSet = buttonSettings.get(buttonSetId.trim());
		toolbarLayout.setBackgroundColor(backgroundColor);

		// One weighted params object (weight 1.0) is shared by every button, so the buttons split
		// the row's width equally.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		for (final ButtonInfo buttonInfo : buttonSet.getButtonConfiguration()) {
			// A button needs a normal image and a location; the location is lowercased before
			// lookup, so the locations set must hold lowercase entries.
			if (buttonInfo == null || buttonInfo.getNormalImageName() == null || buttonInfo.getLocation() == null) {
				continue;
			}
			if (!locations.contains(buttonInfo.getLocation().toLowerCase())) {
				continue;
			}
			// Navigation buttons are skipped at the ends: "previous" at position 0 and "next" at
			// size-1, e.g. with 5 stories, position 4 hides next.
			if ("module://previousNote".equalsIgnoreCase(buttonInfo.getAction())) {
				if (Session.getInstance().getStoryPosition() == 0) {
					continue;
				}
			} else if ("module://nextNote".equalsIgnoreCase(buttonInfo.getAction())) {
				if (Session.getInstance().getStoryPosition() == (Session.getInstance().getFeedInfo().getStories().size() -1)) {
					continue;
				}
			} else if ("module://previousItem".equalsIgnoreCase(buttonInfo.getAction())) {
				if (Session.getInstance().getStoryPosition() == 0) {
					continue;
				}
			} else if ("module://nextItem".equalsIgnoreCase(buttonInfo.getAction())) {
				if (Session.getInstance().getStoryPosition() == (Session.getInstance().getFeedInfo().getStories().size() -1)) {
					continue;
				}
			}
			View buttonLayout = View.inflate(baseActivity, R.layout.toolbar_button, null);
			buttonLayout.setLayoutParams(layoutParams);
			// The action string is stored as the view's tag.
			buttonLayout.setTag(buttonInfo.getAction());

			final ImageButton btn = (ImageButton) buttonLayout.findViewById(R.id.toolbar_button_imagebutton);

			BitmapDrawable drawable = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedImage(buttonInfo.getNormalImageName()));
			 
			btn.setBackgroundColor(Color.TRANSPARENT);
			// The toggled colour is used only for the bookmark action when there is a story, a
			// non-empty toggled colour and the story is bookmarked; every other case uses the
			// normal colour.
			if(story != null && buttonInfo.getToggledImageColor() != null && buttonInfo.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals(buttonInfo.getAction())) {
				if (BookmarkHelper.isBookmarked(story, module, BookmarkType.bookmark)) {
					int toggledColor = ConvertHelper.hexToDecimal(buttonInfo.getToggledImageColor());
					drawable.setColorFilter(toggledColor, PorterDuff.Mode.SRC_ATOP);
				} else {
					int normalColor = ConvertHelper.hexToDecimal(buttonInfo.getNormalImageColor());
					drawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
				}	
			} else {
				int normalColor = ConvertHelper.hexToDecimal(buttonInfo.getNormalImageColor());
				drawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
			}
			
			btn.setImageDrawable(drawable);
			btn.setScaleType(ScaleType.FIT_CENTER);
			// 40 dp square, converted to pixels for the screen density.
			btn.getLayoutParams().height = ConvertHelper.pixelsFromDip(40, baseActivity);
			btn.getLayoutParams().width = ConvertHelper.pixelsFromDip(40, baseActivity);
			btn.setSoundEffectsEnabled(true);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh listener runs the action on each click; the retint after it reflects
					// a bookmark state the action may have just changed.
					new ToolbarButtonListener(baseActivity, module, buttonInfo, story, userData).onClick(v);
					// need to reset color of image if this is a bookmark and the color is not default
					if(story != null && buttonInfo.getToggledImageColor() != null && buttonInfo.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals(buttonInfo.getAction())) {
						if (BookmarkHelper.isBookmarked(story , module, BookmarkType.bookmark)) {
							int toggledColor = ConvertHelper.hexToDecimal(buttonInfo.getToggledImageColor());
							btn.getDrawable().setColorFilter(toggledColor, PorterDuff.Mode.SRC_ATOP);
						} else {
							int normalColor = ConvertHelper.hexToDecimal(buttonInfo.getNormalImageColor());
							btn.getDrawable().setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
						}
					}
				}
			});
			buttonLayout.setBackgroundColor(backgroundColor);
			toolbarLayout.addView(buttonLayout);
		}

		// Shown only when at least one button survived the filters.
		toolbarLayout.setVisibility((toolbarLayout.getChildCount() > 0) ? ViewGroup.VISIBLE : ViewGroup.INVISIBLE);
	}

	/**
	 * Clears the buttons as well as hiding, so a later build starts from an empty layout.
	 */
	public void hide(LinearLayout toolbarLayout) {
		if (toolbarLayout != null) {
			toolbarLayout.removeAllViews();  
			toolbarLayout.setVisibility(View.INVISIBLE);  
		}
	}
}
