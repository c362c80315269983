package com.evrorex.ui.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Shared view animations. Each is one instance used by every caller, so a change made by one
 * caller (such as a new duration) applies to all.
 */
public class ABAnimations {

    public static Animation FADE_IN = new AlphaAnimation(0f, 1f);
    public static Animation FADE_OUT = new AlphaAnimation(1f, 0f);
    /**
     * Keeps the view fully transparent while it runs, so the view only shows once it ends.
     */
    public static Animation DELAYED_VISIBILITY = new AlphaAnimation(0f, 0f);

    static {
        FADE_IN.setDuration(300);
        FADE_OUT.setDuration(300);
        DELAYED_VISIBILITY.setDuration(100);
    }

    private ABAnimations() {
    }
}
