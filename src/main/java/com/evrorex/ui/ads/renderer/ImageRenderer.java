package com.evrorex.ui.ads.renderer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventDelegate;
import com.evrorex.ui.ads.AdRenderer;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.handlers.ActionHandler;

/**
 * Shows an image creative. For the Image provider the unit's providerId is the image URL (or the
 * name of a packaged image); a tap opens the unit's action URL.
 */
public class ImageRenderer extends AdRenderer {

    private ViewGroup parent;
    private ImageView imageView;

    @Override
    public boolean build(final BaseActivity activity, final ViewGroup parent, AdZone zone, final AdUnit unit, final AdEventDelegate dlg) {
        String imageUrl = unit.getProviderId();
        if (ConvertHelper.isEmpty(imageUrl)) {
            return false;
        }
        this.parent = parent;

        imageView = new ImageView(activity);
        imageView.setLayoutParams(getLayoutParams(activity, unit));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dlg != null) {
                    dlg.click();
                }
                openAction(activity, unit.getActionUrl());
            }
        });
        parent.addView(imageView);

        // The app's image loader fetches and caches the image off the UI thread; the outcome is
        // reported once it is set.
        new LoadImagesAsyncTask(activity, imageView, 0, 0, false) {
            @Override
            protected void onPostExecute(Bitmap image) {
                super.onPostExecute(image);
                if (image != null && !image.isRecycled()) {
                    if (ABAnimations.FADE_IN != null) {
                        parent.startAnimation(ABAnimations.FADE_IN);
                    }
                    parent.setVisibility(View.VISIBLE);
                    // The image has no close control of its own, so the app's close button is
                    // asked for.
                    if (dlg != null) {
                        dlg.success(true);
                    }
                } else if (dlg != null) {
                    dlg.failure();
                }
            }
        }.execute(imageUrl);
        return true;
    }

    @Override
    public void destroy(BaseActivity activity) {
        if (imageView != null && parent != null) {
            parent.removeView(imageView);
        }
        imageView = null;
    }

    /**
     * Unit sizes are in dp, as for the provider banners: 320x50 at density 2.0 gives 640x100 px.
     * Without both sizes the creative takes the container's width and its own height.
     */
    static ViewGroup.LayoutParams getLayoutParams(BaseActivity activity, AdUnit unit) {
        float density = activity.getResources().getDisplayMetrics().density;
        int width = ConvertHelper.stringToInt(unit.getWidth(), 0);
        int height = ConvertHelper.stringToInt(unit.getHeight(), 0);
        if (width > 0 && height > 0) {
            return new ViewGroup.LayoutParams(Math.round(width * density), Math.round(height * density));
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * An app action (for example evrorex://switchtomodule/news) goes to the action handler; any
     * other URL opens outside the app, as the provider SDKs do on a click.
     */
    static void openAction(BaseActivity activity, String actionUrl) {
        if (ConvertHelper.isEmpty(actionUrl)) {
            return;
        }
        if (ActionHandler.getInstance().isSupported(actionUrl)) {
            ActionHandler.getInstance().handleAction(activity, null, actionUrl);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
        }
    }
}
