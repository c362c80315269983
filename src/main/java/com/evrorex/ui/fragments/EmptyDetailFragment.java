/*
 * Paints the fragment's view with a background image picked by orientation, cropped to the view's
 * aspect ratio and scaled to its measured size. Painting runs from populate, from a one-shot
 * pre-draw listener once the view has been measured, and on configuration changes. Scaled
 * drawables go into a static map shared by all instances and keyed by image name and view size, so
 * each name and size pair is loaded at most once.
 */
package com.evrorex.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.Session;

/**
 * Detail Fragment that only shows a split background image sized to the view.
 */
public class EmptyDetailFragment extends GenericDetailFragment {
	/**
	 * Holds null for a key whose image failed to load, so containsKey stops it being tried again.
	 */
	private static CompactMap<String, BitmapDrawable> backgrounds = new CompactMap<String, BitmapDrawable>();
	private static final String EXTENSION_JPG = ".jpg";
	private static final String EXTENSION_PNG = ".png";

	/**
	 * Instantiates a new empty detail fragment.
	 */
	public EmptyDetailFragment() {
		super.init(Session.getInstance().getCurrentModule(), SLNavigationLocation.unknown, R.layout.empty);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Wait for lifecycle to get view and its dimension to paint properly
		if (view != null) {
			// Before the first draw the measured size may still be zero, so painting waits until
			// layout has run.
			view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (view.getViewTreeObserver().isAlive()) {
						// Removing the listener first keeps repaint to one run, since every later
						// frame would trigger it again.
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						repaint();
					}

					// Returning true lets the current frame draw.
					return true;
				}
			});
		}

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		repaint();
	}

	/**
	 * Redraws Fragment Background.(Used for orientation change)
	 */
	public void repaint() {
		Configuration config = Session.getInstance().getApplicationContext().getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawBackground("split_landscape");
		} else {
			drawBackground("split_portrait");
		}
	}

	private void drawBackground(String fileName) {
		if (getView() != null) {
			// Get height and width of layout
			int layoutHeight = getView().getMeasuredHeight();
			int layoutWidth = getView().getMeasuredWidth();

			// View receiving the background
			View view = getView();

			// Clamping to 1 keeps the aspect ratio below free of division by zero and gives
			// unmeasured views the shared key "_1x1".
			if (layoutHeight <= 0) {
				layoutHeight = 1;
			}
			if (layoutWidth <= 0) {
				layoutWidth = 1;
			}

			// Key for background hashMap
			String key = fileName + "_" + layoutWidth + "x" + layoutHeight;

			if (backgrounds.containsKey(key)) {
				if (backgrounds.get(key) != null) {
					view.setBackground(backgrounds.get(key));
				}
			} else {
				// Load background image, jpg first then png
				Bitmap background = ImageStatic.getInstance().getOptimizedImage(fileName + EXTENSION_JPG);
				if (background == null) {
					background = ImageStatic.getInstance().getOptimizedImage(fileName + EXTENSION_PNG);
				}
				if (background != null) {
					// Calculate scaling factor for background
					float bkg_scale = 1.0f * layoutWidth / layoutHeight;
					float image_scale = 1.0f * background.getWidth() / background.getHeight();

					int width;
					int height;

					// Crops the source from its top-left corner to the view's ratio. For a
					// 1000x500 view (ratio 2.0), a 1200x400 image (3.0) gives an 800x400 crop, and
					// an 800x800 image (1.0) gives 800 by round(800/2) = 400.
					if (image_scale > bkg_scale) {
						width = Math.round(background.getHeight() * bkg_scale);
						height = background.getHeight();
					} else {
						width = background.getWidth();
						height = Math.round(background.getWidth() / bkg_scale);
					}

					// Resize background
					Matrix m = new Matrix();
					RectF drawableRect = new RectF(0, 0, width, height);
					RectF viewRect = new RectF(0, 0, layoutWidth, layoutHeight);
					// The crop already has the view's ratio, so CENTER scales it to fill the view
					// exactly; 800x400 into 1000x500 scales by 1.25.
					m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

					// Create Bitmap and set to background
					Bitmap scaled = Bitmap.createBitmap(background, 0, 0, width, height, m, true);
					BitmapDrawable draw = new BitmapDrawable(getResources(), scaled);
					// createBitmap may hand back the source itself
					if (scaled != background) {
						background.recycle();
					}

					backgrounds.put(key, draw);

					view.setBackground(draw);

				} else {
					backgrounds.put(key, null);
				}
			}
		}
	}

	@Override
	public void populate(Bundle savedInstanceState) {
		// Populating only paints the background; the view holds no other content.
		repaint();
	}
}
