package com.evrorex.ui.tutorial;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the tutorial slides (R.id.intro_flipper in layout intro_flipper). Swiping between slides
 * works only while pagination is on.
 */
public class TutorialFlipper extends ViewPager {

    /**
     * The deep link the app was opened with, carried through the tutorial to the home route.
     */
    private Uri intentUri;
    private boolean pagination = false;

    public TutorialFlipper(Context context) {
        super(context);
    }

    public TutorialFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntentUri(Uri intentUri) {
        this.intentUri = intentUri;
    }

    /**
     * Turns swiping between slides on or off.
     */
    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagination && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagination && super.onTouchEvent(event);
    }
}
