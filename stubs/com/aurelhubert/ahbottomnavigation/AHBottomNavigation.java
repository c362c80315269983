// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation: no served version of
// ahbottomnavigation has setBackgroundColored(boolean) nor the item constructor the app calls.
// Written from the app's callers: a row of tabs, each a clickable icon and title.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each tab is a weighted child of this LinearLayout, so updateItems finds tab i by child index i;
 * the library's view extends FrameLayout instead.
 */
public class AHBottomNavigation extends LinearLayout {

    /**
     * This stub has only two title states, while the library also has others, such as ALWAYS_HIDE.
     */
    public enum TitleState {
        /** Only the selected tab shows its title. */
        SHOW_WHEN_ACTIVE,
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        /** Returns whether the tab becomes the selected one. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int ELEVATION_DP = 8;

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private OnTabSelectedListener onTabSelectedListener;
    private int currentItem = -1;
    private int defaultBackgroundColor = Color.WHITE;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private boolean forceTint;
    private boolean backgroundColored;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setUseElevation(true);
        setBackgroundColor(defaultBackgroundColor);
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        updateItems();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateItems();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        updateItems();
    }

    /** Whether icons are tinted with the selected or inactive colour. */
    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        updateItems();
    }

    public void setUseElevation(boolean useElevation) {
        setElevation(useElevation ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ELEVATION_DP, getResources().getDisplayMetrics()) : 0);
    }

    /** Whether the bar takes the selected item's background colour. */
    public void setBackgroundColored(boolean backgroundColored) {
        this.backgroundColored = backgroundColored;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public int getItemsCount() {
        return items.size();
    }

    /** The first item added becomes the selected one. */
    public void addItem(AHBottomNavigationItem item) {
        final int position = items.size();
        items.add(item);

        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        tab.setPadding(padding, padding, padding, padding);
        tab.setClickable(true);
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(item.drawable);
        tab.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setSingleLine(true);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position, true);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        if (currentItem < 0) {
            currentItem = 0;
        }
        updateItems();
    }

    public void removeAllItems() {
        items.clear();
        removeAllViews();
        currentItem = -1;
        updateItems();
    }

    /**
     * Selects the tab. With useCallback the listener is told first (also when the tab was already
     * selected) and decides whether the selection moves.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (useCallback && onTabSelectedListener != null
                && !onTabSelectedListener.onTabSelected(position, position == currentItem)) {
            return;
        }
        currentItem = position;
        updateItems();
    }

    private void updateItems() {
        int barColor = defaultBackgroundColor;
        for (int i = 0; i < items.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            LinearLayout tab = (LinearLayout) getChildAt(i);
            ImageView icon = (ImageView) tab.getChildAt(0);
            TextView title = (TextView) tab.getChildAt(1);
            boolean selected = i == currentItem;
            int color = selected ? (item.selectedColor != 0 ? item.selectedColor : accentColor) : inactiveColor;

            tab.setSelected(selected);
            title.setTextColor(color);
            title.setVisibility(selected || titleState == TitleState.ALWAYS_SHOW ? VISIBLE : GONE);
            if (forceTint) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                icon.clearColorFilter();
            }
            if (selected && backgroundColored && item.selectedBackgroundColor != 0) {
                barColor = item.selectedBackgroundColor;
            }
        }
        setBackgroundColor(barColor);
    }
}
