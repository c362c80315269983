/*
 * List view for the side menu: each constructor applies the divider drawable and attaches a single
 * menu adapter, and after inflation ABSideMenuController prepares the menu for the hosting
 * activity.
 */
package com.evrorex.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ABSideMenuListAdapter;
import com.evrorex.ui.controllers.ABSideMenuController;

public class ABSideMenuList extends ListView {
    private ABSideMenuListAdapter adapter;

    public ABSideMenuList(Context context) {
        super(context);
        assignAdapter();
    }

    public ABSideMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);
        assignAdapter();
    }

    public ABSideMenuList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        assignAdapter();
    }

    @TargetApi(21)
    public ABSideMenuList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        assignAdapter();
    }

    /**
     * The null check keeps one adapter per view; the divider resource must be a layer drawable, as
     * it is cast to LayerDrawable.
     */
    private void assignAdapter() {
        LayerDrawable divider = (LayerDrawable) getResources().getDrawable(R.drawable.list_divider_line);
        setDivider(divider);

        if (adapter == null) {
            adapter = new ABSideMenuListAdapter();
        }

        setAdapter(adapter);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The view's context must be a BaseActivity; any other context throws ClassCastException
        // here.
        ABSideMenuController.prepareMenu((BaseActivity) getContext());
    }
}
