/*
 * Builds the side navigation menu rows from the root modules of the session's current config, one
 * row per module with an icon and a title side by side. Rows are created anew on each getView call
 * rather than recycled. Each row is marked selected when its module equals the stored selected
 * module. Tapping a row records that module as selected, refreshes the list, closes the menu and
 * hands a pushModule action for the module's route id to the action handler. A touch listener can
 * recolor the row while pressed when the module's generic dictionary asks for custom icon styling.
 */
package com.evrorex.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.controllers.ABSideMenuController;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.evrorex.ui.views.SquareImageView;

import java.util.Map;

public class ABSideMenuListAdapter extends BaseAdapter {

    /**
     * Keys come from string hash codes. ID_TAG_KEY is used as a keyed tag on the row container,
     * while the title and icon keys are set as the plain tag object of their views.
     */
    private static final int ID_TAG_KEY = "idtag".hashCode();
    private static final int TITLE_TAG_KEY = "title".hashCode();
    private static final int ICON_TAG_KEY = "icon".hashCode();
    /**
     * The module drawn as selected; null leaves every row unselected. Both setSelectedModule and
     * the row click handler write it.
     */
    private Module selectedModule;

    public void setSelectedModule(Module selectedModule) {
        this.selectedModule = selectedModule;
        // notifyDataSetChanged makes the list call getView again, so each rebuilt row compares its
        // module against the new value.
        notifyDataSetChanged();
    }

    public Module getSelectedModule() {
        return this.selectedModule;
    }

    @Override
    public int getCount() {
        Config config = Session.getInstance().getConfig();
        // With no config loaded the menu is empty. getItem and getView read the config without a
        // null check, so they rely on the list asking only for positions below this count.
        return config != null ? config.getRootModules().size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return Session.getInstance().getConfig().getRootModules().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than module identity.
        return i;
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        final Settings settings = Session.getInstance().getConfig().getSettings();
        final Module module = Session.getInstance().getConfig().getRootModules().get(i);
        TextView textView = getItemTitleTextView(settings, viewGroup.getContext(), module);
        AppCompatImageView appCompatImageView = getIconImageView(settings, viewGroup.getContext(), module);
        LinearLayout l = getContentContainer(settings, viewGroup.getContext(), module, i);
        l.addView(appCompatImageView);
        l.addView(textView);
        l.setSelected(module.equals(selectedModule));

        return l;
    }

    /**
     * Both tint colors come from the shell text color, so only the bitmap can differ between the
     * normal and selected states.
     */
    private AppCompatImageView getIconImageView(Settings settings, Context context, Module module) {
        final String iconName = module.getTabIcon();
        final String iconNameActive = module.getTabIconActive();
        module.getGenericDictionary();

        int iconColorHex = ConvertHelper.hexToDecimal(settings.getShellTextColor());
        int iconSelectedColorHex = iconColorHex;
        int iconNoSelectedColorHex = iconColorHex;

        Drawable drawable;
        // Without an active icon name the same bitmap serves both states.
        if (ConvertHelper.isEmpty(iconNameActive)) {
            final Bitmap bitmapNoSelected = ImageStatic.getInstance().getImage(iconName);
            drawable = new ColorFilterStateDrawable(bitmapNoSelected, bitmapNoSelected, iconNoSelectedColorHex, iconSelectedColorHex);
        } else {
            final Bitmap bitmapNoSelected = ImageStatic.getInstance().getImage(iconName);
            final Bitmap bitmapSelected = ImageStatic.getInstance().getImage(iconNameActive);
            drawable = new ColorFilterStateDrawable(bitmapNoSelected, bitmapSelected, iconNoSelectedColorHex, iconSelectedColorHex);
        }

        final AppCompatImageView appCompatImageView = new SquareImageView(context);
        // 10dip padding
        final int padding = ConvertHelper.pixelsFromDip(10, context);
        appCompatImageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
        appCompatImageView.setPadding(padding, padding, padding, padding);
        appCompatImageView.setImageDrawable(drawable);
        appCompatImageView.setTag(ICON_TAG_KEY);
        return appCompatImageView;
    }

    private TextView getItemTitleTextView(Settings settings, Context context, Module module) {
        final TextView textView = new TextView(context);
        textView.setText(module.getTabTitle());
        textView.setTextColor(ConvertHelper.hexToDecimal(settings.getShellTextColor()));
        // Zero width with weight 1 lets the title take all the horizontal space the icon leaves
        // over.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // setTextSize(float) reads the value in scaled pixels.
        textView.setTextSize(settings.getSideNavigationTitleFontSize());
        // The font is looked up by the family name from the settings, in normal style.
        textView.setTypeface(Typeface.create(settings.getSideNavigationTitleFontName(), Typeface.NORMAL));
        // 10dip padding
        int padding = ConvertHelper.pixelsFromDip(10, context);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTag(TITLE_TAG_KEY);
        return textView;
    }

    private LinearLayout getContentContainer(final Settings settings, Context context, Module m, final int position) {
        final LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setTag(ID_TAG_KEY, position);
        // White is passed as the fallback for the shell background color, the same pair the touch
        // listener restores on cancel.
        l.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor(), Color.WHITE));
        l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));

        final Module module = m;
        // Captured for the touch listener; it may be null, which the listener checks before use.
        final Map<String, String> extraSettings = m.getGenericDictionary();


        l.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        // The pressed color applies only when useCustomIconStyling is present and
                        // equals "true" ignoring case, so "TRUE" qualifies while "yes" does not.
                        if (extraSettings != null && extraSettings.containsKey("useCustomIconStyling")) {
                            if ("true".equalsIgnoreCase(extraSettings.get("useCustomIconStyling"))) {
                                view.setBackgroundColor(ConvertHelper.hexToDecimal(extraSettings.get("customIconSelectedBgColor")));
                            }
                        }
                        break;
                    // Cancel and outside restore the normal background. Release resets nothing
                    // here, but the click handler's notifyDataSetChanged rebuilds the row with its
                    // default background.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        view.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor(), Color.WHITE));
                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The static flag is raised before the navigation action below is handled.
                FragmentHelper.disableNextNavTransitionAnimation = true;
                ABSideMenuListAdapter.this.selectedModule = module;
                ABSideMenuListAdapter.this.notifyDataSetChanged();
                final BaseActivity baseActivity = ABApplication.getMainActivity();
                if (baseActivity != null) {
                    // When the main activity is known, closing is posted 100 ms later on its
                    // handler; otherwise the menu closes at once. Both paths cast the row's
                    // context to BaseActivity, so the list must live inside one.
                    baseActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ABSideMenuController.closeMenu((BaseActivity) view.getContext());
                        }
                    }, 100L);
                } else {
                    ABSideMenuController.closeMenu((BaseActivity) view.getContext());
                }
                // For a route id of 7 the URL ends in "/pushModule/7", and the action handler
                // receives it together with the module.
                final String url = "evrorex://pushModule/" + module.getRouteId();
                ActionHandler.getInstance().handleAction((BaseActivity) view.getContext(), module, url);
            }
        });

        return l;
    }
}
