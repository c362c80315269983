/*
 * Loads a bitmap for an ImageView off the UI thread and shows it when done. getImage looks up
 * strings that are not valid URLs in ImageStatic while the activity is still alive. Other strings
 * are tried in ABImageCache, then over HTTP, then as the default resource. When a corner radius is
 * set, the result is redrawn with rounded corners at the view's layout size. onPostExecute shows
 * the bitmap, or hides the view if there is none. The view and activity are held only weakly, so
 * every use fetches and null-checks them again.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.evrorex.ui.activities.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * This class is used to load images asynchronously. Some images take a while to load
 * so they can be loaded separate from the UI thread.
 */
public class LoadImagesAsyncTask extends AsyncTask<String, Integer, Bitmap> {

    private final WeakReference<ImageView> imageViewWeakReference;

    /**
     * Only checked for being alive before the relative-path lookup; it is never used otherwise.
     */
    private final WeakReference<BaseActivity> baseActivityWeakReference;

    /**
     * Used only when it is above 0 and the download returned null.
     */
    private int defaultImageResource;

    /**
     * A value of 0 or less leaves the bitmap unrounded.
     */
    private int cornerRadius = 0;

    /**
     * Passed inverted as the last argument of ABImageCache.put.
     */
    private boolean largeImages;

    public LoadImagesAsyncTask(BaseActivity b, ImageView imView, int defaultImgResource, int cornerRadius, boolean largeImages) {
        super();
        this.imageViewWeakReference = new WeakReference<>(imView);
        this.baseActivityWeakReference = new WeakReference<>(b);
        this.defaultImageResource = defaultImgResource;
        this.largeImages = largeImages;
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Loads the image synchronously, so it can also be called directly
     * when the image is wanted in the foreground.
     */
    public Bitmap getImage(String imageURL) {
        Bitmap bm = null;
        if (imageURL != null) {
            // If the activity is gone, the same string falls through to the cache and HTTP lookup
            // below.
            if (!URLUtil.isValidUrl(imageURL)) {
                // This is a relative path uri
                BaseActivity b = this.baseActivityWeakReference.get();
                if (b != null) {
                    bm = ImageStatic.getInstance().getImage(imageURL);
                    if(cornerRadius > 0) {
                        ImageView imView = imageViewWeakReference.get();
                        if(imView != null) {
                            // The rounded copy takes the view's layout width and height, not the
                            // source bitmap's size.
                            bm = createRoundedBitmap(bm, cornerRadius, imView.getLayoutParams().width, imView.getLayoutParams().height);
                        }
                    }
                    // Relative-path images return here, so they never reach ABImageCache.
                    return bm;
                }
            }
            // Check the cache
            bm = ABImageCache.getInstance().get(imageURL);
            if (bm == null) {
                bm = HttpClientHelper.getInstance().getImage(imageURL);

                // It is possible this call returns null
                if (bm == null) {
                    // Set the default image
                    if (defaultImageResource > 0) {
                        ImageView imView = imageViewWeakReference.get();
                        if (imView != null) {
                            // The default image is not cached, so the next call for this URL tries
                            // the network again.
                            bm = BitmapFactory.decodeResource(imView.getResources(), defaultImageResource);
                        }
                    }
                } else {
                    // add to cache
                    ABImageCache.getInstance().put(bm, imageURL, !largeImages);
                }
            }
            if(cornerRadius > 0) {
                ImageView imView = imageViewWeakReference.get();
                if(imView != null) {
                    bm = createRoundedBitmap(bm, cornerRadius, imView.getLayoutParams().width, imView.getLayoutParams().height);
                }
            }
        }
        return bm;
    }

    /**
     * Fills a white rounded rectangle, then draws the source with SRC_IN so only pixels inside it
     * survive; the source is stretched from bmRect to rect, e.g. 200x100 into 100x100 halves its
     * width; null input returns null.
     */
    private Bitmap createRoundedBitmap(Bitmap bitmap, int radius, int neededWidth, int neededHeight) {
        Bitmap output = null;
        if(bitmap != null) {
            Rect rect = new Rect(0, 0, neededWidth, neededHeight);
            Rect bmRect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());

            output = Bitmap.createBitmap(neededWidth, neededHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Transparent fill keeps the area outside the rounded corners see-through.
            canvas.drawARGB(0, 0, 0, 0);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(rect), radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, bmRect, rect, paint);
        }

        return output;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Any count other than one gives null, which makes onPostExecute hide the view.
        if (params.length != 1) {
            Log.e(LogHelper.getLogTag(), "Only ImageURL required");
            return null;
        }

        Bitmap bm = getImage(params[0]);
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        ImageView imView = imageViewWeakReference.get();
        if (imView != null) {
            // Make sure the image is not recycled
            if (image != null && !image.isRecycled()) {
                imView.setImageBitmap(image);
            } else {
                // A null or recycled bitmap hides the view instead of showing a stale image.
                imView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
