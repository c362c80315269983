package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * This class is used to bind bitmap images with their respective paths or
 * asset names
 * 
 */

public class ImageInfo {
	private String bitMapName;
	private String absolutePath;

	String getAbsolutePath() {
		return absolutePath;
	}

	ImageInfo(String fileName, String path) {
		bitMapName = fileName;
		absolutePath = path;

	}

	String getBitMapName() {
		return bitMapName;
	}

	/*
	 * Used to clear cache static bitmaps
	 */
	public static synchronized void clearCache() {
		ImageStatic.getInstance().bitmaps.clear();
	}

	/**
	 * Shares ImageStatic.bitmaps, keyed by absolute path. A recycled entry is evicted and decoded
	 * again at full size in ARGB_8888. Blank paths return null.
	 */
	Bitmap getBitMap() {
		Bitmap ref = null;
		if (absolutePath != null && absolutePath.trim().length() != 0) {

			ref = ImageStatic.getInstance().bitmaps.get(absolutePath);
			if (ref != null && ref.isRecycled()) {
				ref = null;
				ImageStatic.getInstance().bitmaps.remove(absolutePath);
			}
			if (ref == null) {
				// not in cache, so load file in memory
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inTempStorage = new byte[16 * 1000];
				o.inPurgeable = true;
				o.inSampleSize = 1;
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;

				ref = BitmapFactory
						.decodeFile(this.absolutePath, o);
				ImageStatic.getInstance().bitmaps.put(absolutePath, ref);
			}
		}
		return ref;
	}
}
