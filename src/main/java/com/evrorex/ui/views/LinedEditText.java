package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * This class will create an EditText view with a lined formatted.  In other words, this an editable view that
 * appears as though it was lined paper.
 */
public class LinedEditText extends AppCompatEditText {

    private Rect mRect;
    private Paint mPaint;
    private Paint vPaint;

    /**
     * Constructs a new LinedEditText object (an EditView styled like lined paper)
     *
     * @param context - The context to instantiate this view in
     * @param attrs   - An attribute set that references a theme in which to style the user's
     *                interaction region.
     */
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTextColor(Color.BLACK);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xffc3c8a6);
        vPaint = new Paint();
        vPaint.setStyle(Paint.Style.STROKE);
        vPaint.setColor(0xffa67759);
        // The 30-pixel left padding keeps text to the right of the margin lines drawn at x 19 and
        // 22.
        this.setPadding(30, 0, 0, 0);
        this.setBackgroundColor(0xfffcfaa6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = this.getHeight();
        int line_height = this.getLineHeight();

        // Draws enough lines to fill the height, or more if the text has more lines. For example,
        // height 600 and line height 40 give 15 lines.
        int count = height / line_height;

        if (this.getLineCount() > count)
            count = this.getLineCount();

        Rect r = mRect;
        Paint paint = mPaint;

        // Lines start at the first line's baseline, step by the line height, and are drawn one
        // pixel below each baseline.
        int baseline = this.getLineBounds(0, r);

        for (int i = 0; i < count; i++) {

            canvas.drawLine(0, baseline + 1, this.getWidth(),
                    baseline + 1, paint);
            baseline += getLineHeight();
        }

        // Double vertical margin line
        canvas.drawLine(19, this.getScrollY(), 19, this.getHeight() + this.getScrollY(), vPaint);
        // Both margin lines span from scrollY down one view height, so they stay in view while
        // scrolling.
        canvas.drawLine(22, this.getScrollY(), 22, this.getHeight() + this.getScrollY(), vPaint);
        // Drawn last so the text paints over the ruled lines.
        super.onDraw(canvas);
    }
}
