// Stand-in for com.qozix.tileview.widgets.ScalingLayout: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out at its own size divided by its scale, and draws them scaled by it, so
 * children work in unscaled map coordinates.
 */
public class ScalingLayout extends ViewGroup {
    private float scale = 1;

    public ScalingLayout(Context context) {
        super(context);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(unscaled(width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(unscaled(height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, unscaled(r - l), unscaled(b - t));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(getScale(), getScale());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private int unscaled(int size) {
        float scale = getScale();
        return scale > 0 ? Math.round(size / scale) : 0;
    }
}
