/*
 * Handles gestures passed in by a GestureDetector. onDown claims every touch so that the detector
 * goes on to report flings. onFling turns a mostly horizontal, fast enough swipe into a slide
 * animation and a step to the next or previous child. It then calls flung so that the image
 * flipper can update its own position.
 */
package com.evrorex.ui.handlers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.views.ImageFlipper;

/**
 * Turns horizontal flings into next/previous steps on the image flipper (or, for a subclass, on
 * another view flipper).
 */
public class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {
	
	/**
	 * Distances are raw pixels as reported by MotionEvent and velocity is pixels per second, so
	 * the same gesture needs more finger travel on denser screens.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private ViewFlipper flipper;
	private ImageFlipper imageFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	
	
	/**
	 * The image flipper is also stored as the plain flipper, so both fields point at the same
	 * view; only this constructor sets imageFlipper, which flung uses.
	 */
	public SwipeGestureHandler(BaseActivity baseActivity, ImageFlipper imageFlipper) {
		this(baseActivity, (ViewFlipper) imageFlipper);
		this.imageFlipper = imageFlipper;
	}

	protected SwipeGestureHandler(BaseActivity baseActivity, ViewFlipper flipper) {
		this.flipper = flipper;
	    this.slideLeftIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_in);
	    this.slideLeftOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_out);
	    this.slideRightIn = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_in);
	    this.slideRightOut = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_out);
	}
	
	
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean ret = false;
		
		// Example: a fling from (300,100) to (150,180) with velocityX -800 moves 150 px left,
		// drifts only 80 px vertically and is fast enough, so it shows the next view; a vertical
		// drift of more than 250 px rejects the fling at any speed.
		if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			// invalid swipe
		} else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        flipper.setInAnimation(slideLeftIn);
	        flipper.setOutAnimation(slideLeftOut);
	        flipper.showNext();
	        flung(true);
			ret = true;
		} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        flipper.setInAnimation(slideRightIn);
	        flipper.setOutAnimation(slideRightOut);
	        flipper.showPrevious();
	        flung(false);
			ret = true;
		}
		return ret;
	}

	/**
	 * Runs once a fling has shown the next or the previous view: the image flipper moves its story
	 * position along.
	 */
	protected void flung(boolean next) {
		if (next) {
			imageFlipper.showNextUpdate();
		} else {
			imageFlipper.showPreviousUpdate();
		}
	}
}
