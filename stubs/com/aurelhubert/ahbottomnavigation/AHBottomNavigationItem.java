// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem: no served version of
// ahbottomnavigation has the constructor (String, Drawable, int, int) the app calls. Written from
// the app's callers.
package com.aurelhubert.ahbottomnavigation;

import android.graphics.drawable.Drawable;

/**
 * A tab: its title, its icon, and the colours it takes when selected (0 for the bar's own).
 */
public class AHBottomNavigationItem {
    final String title;
    final Drawable drawable;
    final int selectedColor;
    final int selectedBackgroundColor;

    public AHBottomNavigationItem(String title, Drawable drawable, int selectedColor, int selectedBackgroundColor) {
        this.title = title;
        this.drawable = drawable;
        this.selectedColor = selectedColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
    }
}
