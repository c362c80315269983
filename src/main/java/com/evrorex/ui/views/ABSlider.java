/*
 * Labeled seek bar: a FrameLayout holding a vertical LinearLayout with a seek bar that draws
 * evenly spaced tick marks and, below it, a view that draws one text label under each tick. Both
 * inner classes read the outer labels array and the seek bar's max, so there are max + 1 ticks and
 * setLabels must supply exactly that many labels. No child but the internal container can be
 * added.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrorex.R;

public class ABSlider extends FrameLayout {
    private CustomSeekbar seekbar;
    private ABSeekbarTextView abSeekbarTextView;
    private LinearLayout containerView;
    private String[] labels;

    public ABSlider(Context context) {
        super(context);
        initializeViews(context);
    }

    public ABSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ABSlider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        containerView = new LinearLayout(context);
        seekbar = new CustomSeekbar(context);
        abSeekbarTextView = new ABSeekbarTextView(context);

        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.addView(seekbar);
        containerView.addView(abSeekbarTextView);
        addView(containerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Children from layout XML or callers are dropped without error, and until initializeViews
     * assigns containerView every add is ignored.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the internal container view may be added.
        if (containerView != null && child == containerView) {
            super.addView(child, index, params);
        }
    }

    /**
     * Callers set max, progress and listeners here; max decides the tick and label count.
     */
    public AppCompatSeekBar getSeekbar() {
        return seekbar;
    }

    /**
     * requestLayout lets the label view re-measure from 0 to its text height when labels arrive,
     * or back to 0 when cleared with null.
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
        abSeekbarTextView.requestLayout();
        invalidate();
    }

    private class CustomSeekbar extends AppCompatSeekBar {
        private Drawable mTickMark;

        public CustomSeekbar(Context context) {
            super(context);

            mTickMark = context.getResources().getDrawable(R.drawable.tickmark);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Ticks are drawn before the superclass so the track and thumb paint over them.
            drawOwnTickMarks(canvas);
            super.onDraw(canvas);
        }

        private void drawOwnTickMarks(Canvas canvas) {
            if (mTickMark != null) {
                // Ticks mark each integer step, so max 4 gives 5 ticks; with max 0 or 1 none are
                // drawn.
                final int count = getMax();
                if (count > 1) {
                    final int w = mTickMark.getIntrinsicWidth();
                    final int h = mTickMark.getIntrinsicHeight();
                    // A drawable without intrinsic size reports -1, so a 2 by 2 fallback box is
                    // used.
                    final int halfW = w >= 0 ? w / 2 : 1;
                    final int halfH = h >= 0 ? h / 2 : 1;
                    mTickMark.setBounds(-halfW, -halfH, halfW, halfH);
                    // Example: width 300, padding 16 on each side, max 4: (300 - 32) / 4 = 67 px
                    // between ticks, so ticks sit at 16, 83, 150, 217 and 284.
                    final float spacing = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
                    final int saveCount = canvas.save();
                    // The origin moves to the left padding at vertical center; bounds centered on
                    // the origin center each tick on its position.
                    canvas.translate(getPaddingLeft(), getHeight() / 2);
                    for (int i = 0; i <= count; i++) {
                        mTickMark.draw(canvas);
                        canvas.translate(spacing, 0);
                    }
                    canvas.restoreToCount(saveCount);
                }
            }
        }
    }

    private class ABSeekbarTextView extends View {
        private Paint paint = new Paint();
        private int textAreaHeight;

        public ABSeekbarTextView(Context context) {
            super(context);

            paint.setColor(Color.BLACK);
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            textAreaHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width follows the parent's measure spec; height is at least 30 dp when labels are
            // set and 0 otherwise, which hides the label row.
            int minw = super.getMeasuredWidth();
            int minh = labels != null ? Math.max(textAreaHeight, super.getMeasuredHeight()) : 0;

            int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
            int h = resolveSizeAndState(minh, heightMeasureSpec, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (labels != null) {
                // labels.length must equal max + 1, one per tick; max 4 needs 5 labels.
                if (labels.length - 1 != seekbar.getMax()) {
                    throw new IllegalStateException("Number of labels doesn't match number ticks.");
                }
                drawTickLabels(canvas);
            }
        }

        private void drawTickLabels(Canvas canvas) {
            final int count = seekbar.getMax();
            if (count > 1) {
                // Uses this view's width with the seek bar's padding so labels line up under the
                // ticks, since both children fill the same container width.
                final float spacing = (getWidth() - seekbar.getPaddingLeft() - seekbar.getPaddingRight()) / (float) count;
                final int save = canvas.save();
                Rect newRect = canvas.getClipBounds();
                // The clip is widened by the view width on every side and replaces the current
                // clip, so centered labels at the first and last ticks are not cut off at the
                // edges.
                newRect.inset(-getWidth(), -getWidth());
                canvas.clipRect(newRect, Region.Op.REPLACE);
                // Labels are centered horizontally on each tick position, with the text baseline
                // at the view's vertical middle.
                canvas.translate(seekbar.getPaddingLeft(), getHeight() / 2);
                for (int i = 0; i <= count; i++) {
                    canvas.drawText(labels[i], 0, 0, paint);
                    canvas.translate(spacing, 0);
                }
                canvas.restoreToCount(save);
            }
        }
   }
}
