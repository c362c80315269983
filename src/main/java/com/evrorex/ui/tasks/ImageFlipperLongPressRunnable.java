/*
 * Offers to set the image currently shown in the activity's image flipper as the device wallpaper.
 * When run, it shows a confirmation dialog if the flipper exists and has a non-blank image URL.
 * Confirming downloads and decodes the image in the background, then sets it through
 * WallpaperManager on the UI thread, with toasts for progress, success and error.
 */
package com.evrorex.ui.tasks;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.views.ImageFlipper;

import java.io.IOException;
import java.io.InputStream;

public class ImageFlipperLongPressRunnable implements Runnable {
	/**
	 * Kept as a strong reference for as long as the runnable and its dialog callbacks live.
	 */
	private BaseActivity baseActivity;

	public ImageFlipperLongPressRunnable(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	public void run() {
		ImageFlipper imageFlipper = (ImageFlipper) baseActivity
				.findViewById(R.id.imageFlipper);
		if (imageFlipper != null) {
			final String imageUrl = imageFlipper.getCurrentImageURL();
			// A missing or blank image URL shows no dialog.
			if (imageUrl != null && imageUrl.trim().length() > 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(baseActivity);
				adb.setCancelable(true);
				adb.setMessage(ConfigHelper.localize("save_wallpaper"));
				adb.setPositiveButton(
						ConfigHelper.localize("button_ok_message"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								NotificationHelper.longToast(ConfigHelper
										.localize("save_wallpaper_progress"));
								// The download and decode run in doInBackground; the result comes
								// back as an Object and is checked to be a Bitmap before use.
								new InlineAsyncTask() {
									@Override
									protected Object doInBackground(
											Void... params) {
										return getBitmapFromURL(imageUrl);
									}

									@Override
									protected void onPostExecute(Object object) {
										if (object != null
												&& object instanceof Bitmap) {
											try {
												// setBitmap can throw IOException, which is logged
												// and reported with the error toast.
												WallpaperManager
														.getInstance(
																ImageFlipperLongPressRunnable.this.baseActivity)
														.setBitmap(
																(Bitmap) object);
												NotificationHelper
														.longToast(ConfigHelper
																.localize("save_wallpaper_success"));
											} catch (IOException e) {
												NotificationHelper
														.longToast(ConfigHelper
																.localize("save_wallpaper_error"));
												Log.e("WallpaperManager",
														e.getMessage(), e);
											}
										} else {
											NotificationHelper
													.longToast(ConfigHelper
															.localize("save_wallpaper_error"));
										}
									}

								}.execute();
							}
						});

				adb.setNegativeButton(
						ConfigHelper.localize("button_cancel_message"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog ad = adb.create();
				ad.show();
			}
		}
	}

	/**
	 * Fetches the URL as a stream, decodes it and then closes the stream, ignoring close failures;
	 * BitmapFactory returns null when the data cannot be decoded.
	 */
	private static Bitmap getBitmapFromURL(String src) {
		InputStream input = HttpClientHelper.getInstance()
				.getDataAsInputStream(src);
		Bitmap myBitmap = BitmapFactory.decodeStream(input);
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
		return myBitmap;
	}

}
