// Stand-in for com.barteksc.pdfviewer.DragPinchManager: this variant of the PDF viewer library is
// served by no registry here. Written from the app's callers: it turns a PDFView's touches into
// taps, page swipes and pinch zoom.
package com.barteksc.pdfviewer;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

public class DragPinchManager implements View.OnTouchListener {
    private final PDFView pdfView;
    private final ScaleGestureDetector scaleGestureDetector;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean scaling;

    DragPinchManager(final PDFView pdfView) {
        this.pdfView = pdfView;
        touchSlop = ViewConfiguration.get(pdfView.getContext()).getScaledTouchSlop();
        scaleGestureDetector = new ScaleGestureDetector(pdfView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaling = true;
                pdfView.zoomTo(pdfView.zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Returns true when the event ends a tap that the tap listener handled, or a swipe that turned
     * the page (to the next page for a swipe left or up).
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                scaling = false;
                break;
            case MotionEvent.ACTION_UP:
                if (scaling) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    return pdfView.onTapListener != null && pdfView.onTapListener.onTap(event);
                }
                float distance = pdfView.swipeHorizontal ? dx : dy;
                if (pdfView.pageFling && Math.abs(distance) >= touchSlop) {
                    pdfView.jumpTo(pdfView.currentPage + (distance < 0 ? 1 : -1), true);
                    return true;
                }
                break;
        }
        return false;
    }
}
