// Stand-in for com.qozix.tileview.widgets.ZoomPanLayout: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A content of a set size, shown at a scale within limits and scrolled; dragged to pan and
 * pinched to zoom. Its children are laid out over the whole scaled content.
 */
public class ZoomPanLayout extends ViewGroup {

    public enum MinimumScaleMode {
        /** The scale never goes below the one at which the whole content fits the view. */
        FIT,
        /** Only the scale limits apply. */
        NONE
    }

    public interface ZoomPanListener {
        /** What caused the change; null for a change made in code. */
        enum Origination {
            DRAG,
            PINCH
        }

        /** x and y are the scroll position. */
        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);
    }

    private final List<ZoomPanListener> zoomPanListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private int baseWidth;
    private int baseHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.NONE;
    private boolean panning;
    /** A centre asked for before the view had a size, in unscaled coordinates. */
    private double[] pendingCenter;

    public ZoomPanLayout(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!panning) {
                    panning = true;
                    for (ZoomPanListener listener : zoomPanListeners) {
                        listener.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                    }
                }
                scrollBy(Math.round(distanceX), Math.round(distanceY));
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(Math.round(e.getX()), Math.round(e.getY()));
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                applyScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onZoomUpdate(scale, ZoomPanListener.Origination.PINCH);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (ZoomPanListener listener : zoomPanListeners) {
                    listener.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
                }
            }
        });
    }

    /** The unscaled size of the content. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    protected int getBaseWidth() {
        return baseWidth;
    }

    protected int getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    /** Scales about the view's centre, within the limits. */
    public void setScale(float scale) {
        float clamped = clampScale(scale);
        if (clamped == this.scale) {
            return;
        }
        for (ZoomPanListener listener : zoomPanListeners) {
            listener.onZoomBegin(this.scale, null);
        }
        applyScale(clamped, getWidth() / 2f, getHeight() / 2f);
        for (ZoomPanListener listener : zoomPanListeners) {
            listener.onZoomUpdate(this.scale, null);
            listener.onZoomEnd(this.scale, null);
        }
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode minimumScaleMode) {
        this.minimumScaleMode = minimumScaleMode;
        setScale(scale);
    }

    /** Same as setMinimumScaleMode(FIT) or (NONE). */
    public void setShouldScaleToFit(boolean shouldScaleToFit) {
        setMinimumScaleMode(shouldScaleToFit ? MinimumScaleMode.FIT : MinimumScaleMode.NONE);
    }

    public void addZoomPanListener(ZoomPanListener zoomPanListener) {
        zoomPanListeners.add(zoomPanListener);
    }

    public void scrollToAndCenter(int x, int y) {
        scrollToAndCenter((double) x, (double) y);
    }

    /** Centres the view on the unscaled point, as far as the content allows; after layout if the view has no size yet. */
    public void scrollToAndCenter(double x, double y) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingCenter = new double[]{x, y};
            return;
        }
        pendingCenter = null;
        for (ZoomPanListener listener : zoomPanListeners) {
            listener.onPanBegin(getScrollX(), getScrollY(), null);
        }
        scrollTo((int) Math.round(x * scale - getWidth() / 2.0), (int) Math.round(y * scale - getHeight() / 2.0));
        for (ZoomPanListener listener : zoomPanListeners) {
            listener.onPanUpdate(getScrollX(), getScrollY(), null);
            listener.onPanEnd(getScrollX(), getScrollY(), null);
        }
    }

    /** Keeps the content within the view; content smaller than the view is centred. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clampScroll(x, scaled(baseWidth) - getWidth()), clampScroll(y, scaled(baseHeight) - getHeight()));
    }

    private static int clampScroll(int value, int max) {
        return max < 0 ? max / 2 : Math.max(0, Math.min(value, max));
    }

    private float clampScale(float scale) {
        float min = minScale;
        if (minimumScaleMode == MinimumScaleMode.FIT && getWidth() > 0 && getHeight() > 0 && baseWidth > 0 && baseHeight > 0) {
            min = Math.max(min, Math.min(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight));
        }
        return Math.min(maxScale, Math.max(min, scale));
    }

    /** Changes the scale keeping the content point under (focusX, focusY) in place. */
    private void applyScale(float scale, float focusX, float focusY) {
        scale = clampScale(scale);
        float ratio = this.scale > 0 ? scale / this.scale : 1;
        int scrollX = Math.round((getScrollX() + focusX) * ratio - focusX);
        int scrollY = Math.round((getScrollY() + focusY) * ratio - focusY);
        this.scale = scale;
        onScaleChanged(scale);
        scrollTo(scrollX, scrollY);
        requestLayout();
        invalidate();
    }

    /** Called when the scale changes, before the scroll is adjusted. */
    protected void onScaleChanged(float scale) {
    }

    /** Called on a single tap, with the view coordinates of the tap. */
    protected void onTap(int x, int y) {
    }

    private int scaled(int size) {
        return Math.round(size * scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = scaled(baseWidth);
        int height = scaled(baseHeight);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fitting scale depends on the view's size.
        setScale(scale);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, scaled(baseWidth), scaled(baseHeight));
        }
        if (pendingCenter != null) {
            scrollToAndCenter(pendingCenter[0], pendingCenter[1]);
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (panning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            panning = false;
            for (ZoomPanListener listener : zoomPanListeners) {
                listener.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
            }
        }
        return true;
    }
}
