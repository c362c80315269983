package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LruCache;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders thumbnails of PDF pages off the main thread, one at a time, and keeps recent ones in
 * memory, so scrolling back through a page grid or dragging the page seek bar does not render a
 * page twice.
 */
public class PdfThumbnailHelper {

    /**
     * Decoration drawn around the page: none, a drop shadow to the lower right, or a soft light
     * halo on all sides.
     */
    public enum ThumbnailEffect {
        None, Shadow, Glow
    }

    public interface PdfThumbnailListener {
        /**
         * Called on the main thread with the rendered thumbnail.
         */
        void thumbnailRetrieved(Bitmap bitmap);
    }

    private static final int SHADOW_COLOR = Color.argb(128, 0, 0, 0);
    private static final int GLOW_COLOR = Color.argb(200, 255, 255, 255);

    private static PdfThumbnailHelper instance;

    private final PdfiumCore pdfiumCore;
    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PdfThumbnailHelper(Context context) {
        pdfiumCore = new PdfiumCore(context);
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized PdfThumbnailHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PdfThumbnailHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Delivers the thumbnail of a zero-based page, with the effect included in the given height
     * and the width following the page's aspect ratio. A cached thumbnail is delivered at once;
     * otherwise it is rendered in the background. A null listener only fills the cache. Nothing
     * is delivered for a height of 0 (a view not laid out yet) or a page that cannot be rendered.
     */
    public void getImage(final File file, final int page, final int height, final ThumbnailEffect effect,
                         final PdfThumbnailListener listener) {
        if (file == null || height <= 0) {
            return;
        }
        final String key = file.getAbsolutePath() + "#" + page + "#" + height + "#" + effect;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            if (listener != null) {
                listener.thumbnailRetrieved(cached);
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = render(file, page, height, effect);
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.thumbnailRetrieved(bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap render(File file, int page, int height, ThumbnailEffect effect) {
        ParcelFileDescriptor fd = null;
        PdfDocument document = null;
        try {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            document = pdfiumCore.newDocument(fd);
            if (page < 0 || page >= pdfiumCore.getPageCount(document)) {
                return null;
            }
            pdfiumCore.openPage(document, page);

            int margin = effect == null || effect == ThumbnailEffect.None ? 0 : Math.max(2, height / 16);
            if (height - 2 * margin <= 0) {
                margin = 0;
            }
            int pageHeight = height - 2 * margin;
            int pageWidth = Math.max(1, Math.round(pageHeight * pdfiumCore.getPageWidthPoint(document, page)
                    / (float) pdfiumCore.getPageHeightPoint(document, page)));

            Bitmap pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(document, pageBitmap, page, 0, 0, pageWidth, pageHeight);
            return margin == 0 ? pageBitmap : decorate(pageBitmap, margin, effect);
        } catch (IOException e) {
            Log.e(LogHelper.getLogTag(), "PDF thumbnail failed: " + e.getMessage());
            return null;
        } finally {
            if (document != null) {
                pdfiumCore.closeDocument(document);
            } else if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
    }

    /**
     * Draws the page on a canvas larger by the margin on each side, over a blurred copy of its
     * outline: dark and shifted for Shadow, light and centred for Glow.
     */
    private static Bitmap decorate(Bitmap pageBitmap, int margin, ThumbnailEffect effect) {
        Bitmap result = Bitmap.createBitmap(pageBitmap.getWidth() + 2 * margin,
                pageBitmap.getHeight() + 2 * margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(margin, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap outline = pageBitmap.extractAlpha(blurPaint, offset);

        Paint outlinePaint = new Paint();
        int shift = 0;
        if (effect == ThumbnailEffect.Shadow) {
            outlinePaint.setColor(SHADOW_COLOR);
            shift = margin / 2;
        } else {
            outlinePaint.setColor(GLOW_COLOR);
        }
        canvas.drawBitmap(outline, margin + offset[0] + shift, margin + offset[1] + shift, outlinePaint);
        canvas.drawBitmap(pageBitmap, margin, margin, null);

        outline.recycle();
        pageBitmap.recycle();
        return result;
    }
}
