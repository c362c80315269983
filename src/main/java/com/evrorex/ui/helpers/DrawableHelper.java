/*
 * Builds tinted and layered drawables and caches them in the single shared instance for the life
 * of the process. Each getter turns its arguments into a string key and builds the drawable only
 * when that key is missing. It then returns the cached object, so repeated calls with the same
 * arguments get the very same Drawable, and a change one caller makes to it is seen by every other
 * holder. Bitmaps come from ImageStatic.
 */
package com.evrorex.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.evrorex.service.util.ImageStatic;

import java.util.HashMap;

public class DrawableHelper {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static DrawableHelper instance = new DrawableHelper();

    // Used to cache drawables when they have to be built.
    private HashMap<String, Drawable> cachedDrawables = new HashMap<String, Drawable>();

    // Used to cache bitmap drawables when they have to be built.
    private HashMap<String, Drawable> cachedBitmapDrawables = new HashMap<String, Drawable>();

    private DrawableHelper(){
    }

    public static DrawableHelper getInstance(){
        return instance;
    }

    public Drawable getColoredDrawable(int buttonColor, int buttonBgColor, String fileName){
        // Example: color -1, background 0 and "icon.png" give the key "-1_0_icon.png".
        String key = buttonColor + "_" + buttonBgColor + "_" + fileName;

        // Build this cached object if it does not exist.
        if(!cachedDrawables.containsKey(key)){
            Bitmap bm = ImageStatic.getInstance().getOptimizedImage(fileName);

            BitmapDrawable d = new BitmapDrawable(null, bm);
            d.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);

            Drawable[] layers = new Drawable[2];
            // The background color fills the whole bounds, and the tinted bitmap is drawn over it
            // as the second layer.
            layers[0] = new ColorDrawable(buttonBgColor);
            layers[1] = d;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            cachedDrawables.put(key, layerDrawable);
        }

        return cachedDrawables.get(key);
    }

    public Drawable getColorDrawable(int bgColor){
        // The "color_" prefix keeps these keys apart from the getColoredDrawable keys in the same
        // map, which always begin with a digit or a minus sign.
        String key = "color_" + bgColor;

        if(!cachedDrawables.containsKey(key)){
            Drawable colorDrawable = new ColorDrawable(bgColor);
            cachedDrawables.put(key, colorDrawable);
        }

        return cachedDrawables.get(key);
    }

    public Drawable getColorSelectedDrawable(int bgColor){
        String key = "selected_color_" + bgColor;

        if(!cachedDrawables.containsKey(key)){
            Drawable[] drawables = new Drawable[2];
            drawables[0] = new ColorDrawable(0xff33b5e5);
            drawables[1] = new ColorDrawable(bgColor);

            LayerDrawable d = new LayerDrawable(drawables);
            // Insets the second layer 10 pixels from the bottom, so the fixed-color first layer
            // shows as a strip along the bottom edge.
            d.setLayerInset(1, 0, 0, 0, 10);
            cachedDrawables.put(key, d);
        }

        return cachedDrawables.get(key);
    }

    public Drawable getBitmapDrawable(int color, String fileName) {
        // These keys need their own map because they can equal keys from getColoredDrawable: color
        // -1 with "0_icon.png" here and colors -1, 0 with "icon.png" there both give
        // "-1_0_icon.png".
        String key = color + "_" + fileName;

        // Build this cached object if it does not exist.
        if(!cachedBitmapDrawables.containsKey(key)){
            Bitmap bm = ImageStatic.getInstance().getOptimizedImage(fileName);
            BitmapDrawable d = new BitmapDrawable(null, bm);
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            cachedBitmapDrawables.put(key, d);
        }

        return cachedBitmapDrawables.get(key);
    }
}
