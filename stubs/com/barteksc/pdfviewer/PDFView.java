// Stand-in for com.barteksc.pdfviewer.PDFView: this variant of the PDF viewer library is served by
// no registry here (and its renderer, PDFium, only runs on Android). Written from the app's
// callers: it reads the page count, keeps the current page and zoom, tells the listeners, and
// draws the current page as a plain white page.
package com.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.barteksc.pdfviewer.listener.OnTapListener;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 3f;
    /** Width over height of the drawn pages (A4). */
    private static final float PAGE_RATIO = 595f / 842f;

    private final DragPinchManager dragPinchManager;
    private final Paint pagePaint = new Paint();

    int pageCount;
    int currentPage;
    float zoom = MIN_ZOOM;
    boolean swipeHorizontal;
    boolean pageFling;
    OnPageChangeListener onPageChangeListener;
    OnTapListener onTapListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pagePaint.setColor(Color.WHITE);
        dragPinchManager = new DragPinchManager(this);
        setOnTouchListener(dragPinchManager);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public DragPinchManager getDragPinchManager() {
        return dragPinchManager;
    }

    /** Shows the given zero-based page, kept within the document. There is no animation. */
    public void jumpTo(int page, boolean withAnimation) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    public void resetZoom() {
        zoomTo(MIN_ZOOM);
    }

    void zoomTo(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
        invalidate();
    }

    /** The current page fitted into the view, times the zoom, centred. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float width = getWidth();
        float height = width / PAGE_RATIO;
        if (height > getHeight()) {
            height = getHeight();
            width = height * PAGE_RATIO;
        }
        width *= zoom;
        height *= zoom;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawRect(left, top, left + width, top + height, pagePaint);
    }

    private void loaded(int count, OnLoadCompleteListener onLoadCompleteListener) {
        pageCount = count;
        currentPage = 0;
        zoom = MIN_ZOOM;
        invalidate();
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(count);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    public class Configurator {
        private final File file;
        private boolean swipeHorizontal;
        // Kept as set; one page is drawn at a time, so it is always snapped and spaced.
        private boolean pageSnap;
        private boolean autoSpacing;
        private boolean pageFling = true;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnTapListener onTapListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            this.pageFling = pageFling;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        /**
         * Reads the page count on a background thread; the listeners are then called on the
         * view's thread, with the first page shown. A file that cannot be read is only logged.
         */
        public void load() {
            PDFView.this.swipeHorizontal = swipeHorizontal;
            PDFView.this.pageFling = pageFling;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            PDFView.this.onTapListener = onTapListener;
            final Context context = getContext();
            new Thread() {
                @Override
                public void run() {
                    try {
                        PdfiumCore pdfiumCore = new PdfiumCore(context);
                        PdfDocument pdfDocument = pdfiumCore.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                        final int count = pdfiumCore.getPageCount(pdfDocument);
                        pdfiumCore.closeDocument(pdfDocument);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loaded(count, onLoadCompleteListener);
                            }
                        });
                    } catch (IOException e) {
                        Log.e(TAG, "cannot load " + file, e);
                    }
                }
            }.start();
        }
    }
}
