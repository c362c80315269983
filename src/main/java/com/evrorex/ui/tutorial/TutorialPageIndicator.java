/*
 * Draws a centered row of dots near the bottom of an image view, one per page, with the current
 * page in white and the others in gray. The host sets the page count, then the current page. Only
 * setCurrentPage triggers a redraw.
 */
package com.evrorex.ui.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class TutorialPageIndicator extends AppCompatImageView {

    private int pageCount;
    private int currentPage;
    /**
     * Shared across draws; its color is switched per dot.
     */
    Paint paint = new Paint();

    public TutorialPageIndicator(Context context) {
        super(context);
    }

    public TutorialPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int width = getWidth();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // Gives the center of the first dot so the row is centered. At width 300 px and density 1,
        // radius 4 and margin 5 with 3 pages: (300 - 16 - 10) / 2 = 137, so the centers are 137,
        // 150 and 163.
        float startAt = (width - (radius * 2 * (pageCount - 1)) - ((pageCount - 1) * margin)) / 2;
        // The dot centers sit 15 dp above the bottom edge.
        float top = getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        canvas.save();
        for (int i = 0; i < pageCount; i++) {
            if (i == currentPage) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(startAt, top, radius, paint);
            } else {
                paint.setColor(Color.GRAY);
                canvas.drawCircle(startAt, top, radius, paint);
            }
            startAt += (radius * 2) + margin;
        }
        canvas.restore();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        this.invalidate();
    }

}
