package com.evrorex.ui.handlers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.views.ABViewFlipper;

/**
 * Turns horizontal flings into next/previous steps on a view flipper, then tells the listener so
 * it can load the view that is now shown.
 */
public class FlingGestureHandler extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private ABViewFlipper viewFlipper;
	private OnEndProgressCallBackListener endProgressCallBackListener;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	public FlingGestureHandler(BaseActivity baseActivity, ABViewFlipper viewFlipper, OnEndProgressCallBackListener endProgressCallBackListener) {
		this.viewFlipper = viewFlipper;
		this.endProgressCallBackListener = endProgressCallBackListener;
		this.slideLeftIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_in);
		this.slideLeftOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_out);
		this.slideRightIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_in);
		this.slideRightOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_out);
	}

	/**
	 * GestureDetector only reports the rest of a gesture, including onFling, when onDown returns
	 * true.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	/**
	 * A fling to the left shows the next view, to the right the previous one (the flipper wraps
	 * around at either end). The listener runs once the new view is displayed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean ret = false;

		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			// invalid swipe
		} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			viewFlipper.setInAnimation(slideLeftIn);
			viewFlipper.setOutAnimation(slideLeftOut);
			viewFlipper.showNext();
			ret = true;
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			viewFlipper.setInAnimation(slideRightIn);
			viewFlipper.setOutAnimation(slideRightOut);
			viewFlipper.showPrevious();
			ret = true;
		}

		if (ret) {
			endProgressCallBackListener.onProgressEnd();
		}
		return ret;
	}
}
