package com.evrorex.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.Session;

/**
 * This class will allow you to create a switch view that adheres to a configured theme.
 */
public class ABSwitchCompat extends android.support.v7.widget.SwitchCompat {

    /**
     * Constructs a new ABSwitchCompat object with the given context
     *
     * @param context - The context in which the ABSwitchCompat object was constructed in
     */
    public ABSwitchCompat(Context context) {
        super(context);
        styleSwitch();
    }

    /**
     * Constructs a new ABSwitchCompat object with an associated attribute set
     *
     * @param context - The context in which the ABSwitchCompat object was constructed in
     * @param attrs   - An attribute set that references a given ABSwitchCompat instance
     */
    public ABSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        styleSwitch();
    }

    /**
     * See {@link android.view.View#View(Context, AttributeSet, int)}
     */
    public ABSwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        styleSwitch();
    }

    /**
     * Apply style to the switch
     */
    private void styleSwitch() {
        // Called from every constructor, so the session config and its settings must be available
        // before any instance is created, including instances inflated from XML.
        Settings settings = Session.getInstance().getConfig().getSettings();
        // The color arrays below pair with these states by index: entry 0 applies when unchecked
        // and entry 1 when checked.
        final int[][] states = {new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
        final int[] thumbColors = new int[]{-1, ConvertHelper.hexToDecimal(settings.getShellTabColor(), Color.DKGRAY)};
        // Both entries use the tab bar color, so the track looks the same in either state and only
        // the thumb changes.
        final int[] trackColors = new int[]{ConvertHelper.hexToDecimal(settings.getTabBarColor()), ConvertHelper.hexToDecimal(settings.getTabBarColor())};
        // The wrapped drawables are set back on the switch: older platforms wrap into a new one.
        this.setThumbDrawable(DrawableCompat.wrap(this.getThumbDrawable()));
        this.setTrackDrawable(DrawableCompat.wrap(this.getTrackDrawable()));
        DrawableCompat.setTintList(this.getThumbDrawable(), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(this.getTrackDrawable(), new ColorStateList(states, trackColors));
    }
}
