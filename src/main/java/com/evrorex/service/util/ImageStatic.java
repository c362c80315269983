/*
 * Process-wide registry of static images and wave files found on disk, keyed by their relative
 * names, plus a cache of decoded bitmaps keyed by absolute path. Callers fill it through addImages
 * or addWaves with ImageInfo lists; getImage resolves a name, trying slash variants, and asks the
 * ImageInfo to decode, which reads and fills the bitmaps map. The static helpers scale, trim and
 * fit bitmaps independently of that state.
 */
package com.evrorex.service.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;

import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

/**
 * This class provides lookup of static images and wave files loaded from the
 * assets directory, and creates bitmaps for them when passing the respective
 * string names.
 * 
 */

public class ImageStatic {

	/**
	 * Created eagerly once; getInstance always returns this object, and ImageInfo reaches the
	 * shared bitmaps map through it.
	 */
	private static ImageStatic instance = new ImageStatic();

	private CompactMap<String, ImageInfo> staticImages;
	private CompactMap<String, ImageInfo> staticWaves;
	/**
	 * Package-visible so ImageInfo can store and evict decoded bitmaps by absolute path;
	 * ImageInfo.clearCache empties it.
	 */
	CompactMap<String, Bitmap> bitmaps;

	protected ImageStatic() {
		staticImages = new CompactMap<>();
		staticWaves = new CompactMap<>();
		bitmaps = new CompactMap<>();
	}

	public static ImageStatic getInstance() {
		return instance;
	}

	public synchronized Bitmap getImage(String name) {
		Bitmap ref = null;
		if ((name == null)||(name.isEmpty())){
			return null;
		}

		// Exact names win; the variants below are tried only when the name as given is absent.
		if (this.staticImages.containsKey(name)) {
			ImageInfo image = staticImages.get(name);
			ref = image.getBitMap();
		} else {
			//First letter checking
			if (name.startsWith("/") || name.startsWith("\\")){
				// Drops one leading separator and keeps the shorter name for the later steps.
				// Example: "/img/a.png" is tried as "img/a.png", then as "img\a.png".
				name = name.substring(1, name.length());
				if (this.staticImages.containsKey(name)) {
					ImageInfo image = staticImages.get(name);
					return image.getBitMap();
				}
			}
			if (name.contains("\\")){
				String changes = name.replace("\\", "/");
				if (this.staticImages.containsKey(changes)) {
					ImageInfo image = staticImages.get(changes);
					return image.getBitMap();
				}
			}

			// Last resort converts forward slashes to backslashes; null is returned when no
			// variant is registered.
			if (name.contains("/")){
				String changes = name.replace("/", "\\");
				if (this.staticImages.containsKey(changes)) {
					ImageInfo image = staticImages.get(changes);
					ref = image.getBitMap();
				}
			}
		}
		return ref;
	}

	/*
	 * This method gets image with retina support Pass image name w/o "@2x"
	 */
	public Bitmap getOptimizedImage(String imageName) {
		if (imageName == null) {
			return null;
		}

		String nameWith2x = imageName.replace(".png", "@2x.png").replace(
				".jpg", "@2x.jpg");
		Bitmap startupImage = getImage(nameWith2x);

		if (startupImage == null) {
			startupImage = getImage(imageName);
		}

		return startupImage;
	}

	/*
	 * This method resizes image with retina support Pass image name w/o "@2x"
	 */
	public Bitmap getOptimizedIcon(String imageName, Context activity) {
		Bitmap startupImage = this.getOptimizedImage(imageName);

		float normalSize = 60F;

		// 60 dp converted to device pixels; an icon is scaled up, keeping its aspect ratio, only
		// when both sides are below that size, and larger icons are returned unchanged.
		int actualNormalSize = ConvertHelper.pixelsFromDip(normalSize, activity);

		if (startupImage != null
				&& (startupImage.getWidth() < actualNormalSize && startupImage
						.getHeight() < actualNormalSize)) {
			startupImage = scaleBitmap(startupImage, actualNormalSize, true);
		}

		return startupImage;
	}

	/*
	 * Trims a bitmap image, considering image has transparent background
	 */
	public Bitmap trimBitmap(Bitmap bmp) {
		int imgHeight = bmp.getHeight();
		int imgWidth = bmp.getWidth();
		int startWidth = 0;
		int endWidth = 0;
		int startHeight = 0;
		int endHeight = 0;

		// Four scans find the first and last column and row holding any pixel whose ARGB value is
		// not zero. If every pixel is zero all bounds stay 0 and the result is the 1x1 top-left
		// pixel.
		outerloop1: for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				if (bmp.getPixel(x, y) != 0) {
					startWidth = x;
					break outerloop1;
				}
			}
		}

		outerloop2: for (int x = imgWidth - 1; x >= 0; x--) {
			for (int y = 0; y < imgHeight; y++) {
				if (bmp.getPixel(x, y) != 0) {
					endWidth = x;
					break outerloop2;
				}
			}
		}

		outerloop3: for (int y = 0; y < imgHeight; y++) {
			for (int x = 0; x < imgWidth; x++) {
				if (bmp.getPixel(x, y) != 0) {
					startHeight = y;
					break outerloop3;
				}
			}
		}

		outerloop4: for (int y = imgHeight - 1; y >= 0; y--) {
			for (int x = 0; x < imgWidth; x++) {
				if (bmp.getPixel(x, y) != 0) {
					endHeight = y;
					break outerloop4;
				}
			}
		}
		// Bounds are inclusive, hence the +1: columns 2 through 5 give a width of 4.
		return Bitmap.createBitmap(bmp, startWidth, startHeight, endWidth
				- startWidth + 1, endHeight - startHeight + 1);

	}

	public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize,
			boolean filter) {
		// The smaller ratio keeps both sides within maxImageSize and preserves aspect; it may
		// enlarge or shrink. Example: 30x20 with 120 gives min(4, 6) = 4, so 120x80. If rounding
		// yields a zero side the original bitmap is returned.
		float ratio = Math.min(maxImageSize / realImage.getWidth(),
				maxImageSize / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());
		return height > 0 && width > 0 ? Bitmap.createScaledBitmap(realImage,
				width, height, filter) : realImage;
	}

	public void addImages(ArrayList<ImageInfo> values, boolean isAssets) {
		if (values != null && values.size() > 0) {

			if (isAssets) {
				Session.getInstance().setAssetsAlreadyLoaded(true);
			}

			for (ImageInfo image : values) {
				// Any name containing .wav, in any case, goes to staticWaves under its lowercased
				// name instead of staticImages; the assets flag is set only for a non-empty list.
				if (image.getBitMapName().toLowerCase().contains(".wav")) {
					staticWaves
							.put(image.getBitMapName().toLowerCase(), image);
					continue;
				}
				this.staticImages.put(image.getBitMapName(), image);
			}
		}
	}

	public void addWaves(ArrayList<ImageInfo> values) {
		for (ImageInfo wave : values) {
			staticWaves.put(wave.getBitMapName().toLowerCase(), wave);
		}
	}

	/**
	 * Lookup lowercases fileName to match addImages and addWaves, so the name must not be null;
	 * returns the file's absolute path or null.
	 */
	public String getStaticWave(String fileName) {
		return (staticWaves.containsKey(fileName.toLowerCase())) ? staticWaves
				.get(fileName.toLowerCase()).getAbsolutePath() : null;
	}

	public int getImageCount() {
		return staticImages.size();
	}

	/*
	 * This method calculates the required matrix for the needy drawables and
	 * apps it to whatever the resolution this image view is.
	 */
	public static void calculateMatrix(Activity pActivity,
			ImageView pImageView, Drawable pDrawable) {
		// Maps the drawable's intrinsic size onto the full screen size, centred with aspect
		// preserved, sets that matrix on the view, and sets the drawable bounds to the screen
		// size. A null drawable leaves everything unchanged.
		if (pDrawable != null) {
			Display currentDisplay = pActivity.getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			currentDisplay.getMetrics(metrics);
			int screenwidth = metrics.widthPixels;
			int screenheight = metrics.heightPixels;
			Matrix m = pImageView.getImageMatrix();

			RectF drawableRect = new RectF(0, 0, pDrawable.getIntrinsicWidth(),
					pDrawable.getIntrinsicHeight());
			RectF viewRect = new RectF(0, 0, screenwidth, screenheight);
			m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			pImageView.setImageMatrix(m);

			pDrawable.setBounds(0, 0, screenwidth, screenheight);
		}
	}
}
