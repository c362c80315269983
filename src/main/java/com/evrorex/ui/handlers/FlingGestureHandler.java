package com.evrorex.ui.handlers;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.views.ABViewFlipper;

/**
 * Turns horizontal flings into next/previous steps on a view flipper, with SwipeGestureHandler's
 * rules (the flipper wraps around at either end), then tells the listener so it can load the view
 * that is now shown.
 */
public class FlingGestureHandler extends SwipeGestureHandler {

	private OnEndProgressCallBackListener endProgressCallBackListener;

	public FlingGestureHandler(BaseActivity baseActivity, ABViewFlipper viewFlipper, OnEndProgressCallBackListener endProgressCallBackListener) {
		super(baseActivity, viewFlipper);
		this.endProgressCallBackListener = endProgressCallBackListener;
	}

	@Override
	protected void flung(boolean next) {
		endProgressCallBackListener.onProgressEnd();
	}
}
