package com.evrorex.ui.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * This will create a layered Drawable that changes its tint and image when pressed or selected
 */
public class ColorFilterStateDrawable extends LayerDrawable {

    /**
     * Both colors stay 0 with the two-bitmap-only constructor, so the filter then uses color 0 in
     * every state.
     */
    private int normalColor = 0;
    private int selectedColor = 0;
    private boolean hasImageForPressed = false;

    /**
     * Creates a Drawable from a single bitmap
     *
     * @param bmp           this is the picture for the Image
     * @param newNormal     this will set the default color
     * @param newSelectedColor this will set the color that will change when pressed
     */
    public ColorFilterStateDrawable(Bitmap bmp, int newNormal, int newSelectedColor) {
        super(new Drawable[]{new BitmapDrawable(null, bmp)});
        normalColor = newNormal;
        selectedColor = newSelectedColor;
    }

    /**
     * Creates a Drawable with a separate bitmap for the pressed state
     *
     * @param bmp           this is the picture for the Image
     * @param selectedBmp this is the picture for the Image when it presses
     */
    public ColorFilterStateDrawable(Bitmap bmp, Bitmap selectedBmp) {
        super(new Drawable[]{new BitmapDrawable(null, bmp), new BitmapDrawable(null, selectedBmp)});
        hasImageForPressed = true;
        // The pressed image starts fully transparent, so only the normal image shows until the
        // state changes.
        getDrawable(1).setAlpha(0);
    }

    /**
     * Creates a Drawable with a separate bitmap for the pressed state and state colors
     *
     * @param bmp           this is the picture for the Image
     * @param selectedBmp   this is the picture for the Image when it presses
     * @param newNormal     this will set the default color
     * @param newSelectedColor this will set the color that will change when pressed
     */
    public ColorFilterStateDrawable(Bitmap bmp, Bitmap selectedBmp, int newNormal, int newSelectedColor) {
        super(new Drawable[]{new BitmapDrawable(null, bmp), new BitmapDrawable(null, selectedBmp)});
        normalColor = newNormal;
        selectedColor = newSelectedColor;
        hasImageForPressed = true;
        getDrawable(1).setAlpha(0);
    }

    /**
     * Switches to the pressed image, if any, and the selected color while pressed or selected;
     * otherwise to the normal image and color.
     */
    @Override
    protected boolean onStateChange(int[] states) {
        for (int state : states) {
            // Either pressed or selected anywhere in the state set picks the selected look.
            if (state == (android.R.attr.state_pressed) || state == (android.R.attr.state_selected)) {
                if (hasImageForPressed) {
                    // The alpha swap makes exactly one of the two layers visible.
                    getDrawable(0).setAlpha(0);
                    getDrawable(1).setAlpha(255);
                }
                // SRC_ATOP tints only the non-transparent pixels of the layers.
                super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                return super.onStateChange(states);
            }
        }
        if (hasImageForPressed) {
            getDrawable(0).setAlpha(255);
            getDrawable(1).setAlpha(0);
        }
        super.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so state changes reach onStateChange even when no layer is stateful
        // itself.
        return true;
    }

}
