package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The app's ViewFlipper, declared in layouts (e.g. the camera viewer's R.id.camera_flipper). Its
 * children are added and flipped by the builders through the plain ViewFlipper API.
 */
public class ABViewFlipper extends ViewFlipper {

    public ABViewFlipper(Context context) {
        super(context);
    }

    public ABViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
