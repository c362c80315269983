/*
 * Makes an image view square: the normal ImageView measuring picks a height, and the width is then
 * set to that same value, so the view's width follows the height its row gives it.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Forces width equal to measured height, so the icon square follows the row height.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure runs first so that getMeasuredHeight holds the height it chose; the
        // width it chose is thrown away.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int ideal = getMeasuredHeight();
        setMeasuredDimension(ideal, ideal);
    }
}
