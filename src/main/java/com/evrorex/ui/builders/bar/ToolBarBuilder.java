/*
 * Builds the toolbar's row of icon buttons for a detail or list fragment. The buttons are the
 * fragment's own buttons followed by its module's configured button set, and the first button's
 * location decides whether this kind of fragment shows the bar. Each button is a 90x90 image in an
 * equal-width cell, and a click runs the button's action through ActionHandler. Bookmark toggle
 * buttons are tinted by the current story's bookmark state, both when built and after each click.
 * destroy hides the toolbar and removes its buttons.
 */
package com.evrorex.ui.builders.bar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.FragmentHelper;

import java.util.ArrayList;
import java.util.Map;

public class ToolBarBuilder {
    public static void build(final BaseActivity baseActivity, final GenericDetailFragment fragment){
        // The fragment's module wins; the session's current module is the fallback and may still
        // be null.
        Module module;
        if(fragment.getModule() != null) {
            module = fragment.getModule();
        } else {
            module = Session.getInstance().getCurrentModule();
        }
        // A final copy so the click listeners can capture it.
        final Module module2 = module;
        ArrayList<ButtonInfo> buttonsForMenu = new ArrayList<>();
        Config config = Session.getInstance().getConfig();
        Settings settings = config.getSettings();
        Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
        LinearLayout toolBar = baseActivity.findViewById(R.id.toolbar);

        // An empty id never adds a button set.
        String buttonSetId = "";
        if(module != null && module.getButtonSetId() != null) {
            buttonSetId = module.getButtonSetId();
        }
        if(FragmentHelper.fragmentHasButtons(fragment)){
            buttonsForMenu.addAll(fragment.getButtons());
        }

        ButtonSet buttonSet = buttonSettings.get(buttonSetId.trim());
        // The set's buttons are appended only when the id is non-empty, is a key in the settings,
        // and maps to a non-null set.
        if(!ConvertHelper.isEmpty(buttonSetId) && buttonSettings.containsKey(buttonSetId) && buttonSet != null) {
            buttonsForMenu.addAll(buttonSet.getButtonConfiguration());
        }

        boolean isICamOrCCTV = false;
        // Any button with the camConfig action suppresses the toolbar completely.
        for (ButtonInfo buttonInfo : buttonsForMenu) {
            if("module://camConfig".equals(buttonInfo.getAction())){
                isICamOrCCTV = true;
                break;
            }
        }

        // Hidden first, so every path that fails the checks below leaves the toolbar hidden.
        toolBar.setVisibility(View.GONE);
        // Only the first button's location is checked, ignoring case: "listtoolbar" shows on
        // navigation fragments, and "detailtoolbar" shows on other fragments except map fragments.
        // A fragment acting as navigation never shows the bar.
        if(!fragment.isActingAsNav() && buttonsForMenu.size() > 0 && !isICamOrCCTV && ((buttonsForMenu.get(0).getLocation().toLowerCase().equals("listtoolbar") && fragment instanceof GenericNavigationFragment) || (buttonsForMenu.get(0).getLocation().toLowerCase().equals("detailtoolbar") && !(fragment instanceof GenericNavigationFragment) && !(fragment instanceof EarthmapFragment)))){
            toolBar.setVisibility(View.VISIBLE);

            // Uses the tab bar color, with black as the default.
            int color = ConvertHelper.hexToDecimal(settings.getTabBarColor(),Color.BLACK);
            toolBar.setBackgroundColor(color);

            int screenPixelWidth = ConvertHelper.getScreenWidth();
            int imageCount = buttonsForMenu.size();
            // Integer division gives equal cells; for example, 1080 px across 4 buttons gives 270
            // px each, and across 7 buttons gives 154 px with 2 px left over.
            int cellWidth = screenPixelWidth/imageCount;
            // Without this, a rebuild would append a second row of buttons.
            toolBar.removeAllViews(); // Remove any existing children
            for(final ButtonInfo button : buttonsForMenu){

                BitmapDrawable drawable = NavigationBarBuilder.getIcon(baseActivity,module2,button);
                final FeedStoryModel currentStory = Session.getInstance().getCurrentStory();

                // Handle coloring for buttons that are "Toggled" versions (/toggleBookmark)
                if(currentStory != null && button.getToggledImageColor() != null && module2 != null && button.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals(button.getAction())){
                    toggleBookmarkDrawable(currentStory, module2, button, drawable);
                } else {
                    int color2 = ConvertHelper.hexToDecimal(button.getNormalImageColor());
                    drawable.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP);
                }

                // Create Single Button in Row
                LinearLayout buttonParentView = new LinearLayout(baseActivity);
                buttonParentView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams buttonParentLayoutParams = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParentView.setLayoutParams(buttonParentLayoutParams);

                ImageView imageView = new ImageView(baseActivity); // Dynamically Add Button To View
                imageView.setImageDrawable(drawable);
                // Each icon is a fixed 90x90 pixels, centred in its cell.
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(90, 90);
                imageView.setLayoutParams(imageLayoutParams);

                imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // The action runs first, and then the same drawable is tinted again so the
                        // icon follows the new bookmark state.
                        ActionHandler.getInstance().handleAction(baseActivity,module2,button.getAction());
                        // Handle coloring for buttons that are "Toggled" versions (/toggleBookmark)
                        if(currentStory != null && button.getToggledImageColor() != null && module2 != null && button.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals(button.getAction())){
                            toggleBookmarkDrawable(currentStory, module2, button, drawable);
                        }
                    }
                });

                buttonParentView.addView(imageView);
                toolBar.addView(buttonParentView);
            }
        }
    }

    private static void toggleBookmarkDrawable(FeedStoryModel currentStory, Module module2, ButtonInfo button, BitmapDrawable drawable) {
        // A bookmarked story gets the toggled color; otherwise the normal color is restored, so
        // repeated calls switch the tint back and forth.
        if(BookmarkHelper.isBookmarked(currentStory, module2, BookmarkType.bookmark)){
            int toggledColor = ConvertHelper.hexToDecimal(button.getToggledImageColor());
            drawable.setColorFilter(toggledColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            int normalColor = ConvertHelper.hexToDecimal(button.getNormalImageColor());
            drawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

	/**
	 * Hides the toolbar and drops its buttons, so the next build starts from an empty bar.
	 */
	public static void destroy(Activity activity){
		LinearLayout toolBar = activity.findViewById(R.id.toolbar);
		toolBar.setVisibility(View.GONE);
		toolBar.removeAllViews();
    }
}
