/*
 * Touch listener that detects horizontal flings. Touch events go to a GestureDetector whose
 * listener checks each fling against off-path, distance and speed limits and calls onSwipeLeft or
 * onSwipeRight. Those methods and onClick are public and show toasts. onTouch returns whatever the
 * detector reports; for the up event ending a fling, that is the onFling result.
 */
package com.evrorex.ui.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrorex.ui.framework.Session;

public class OnSwipeTouchListener implements View.OnTouchListener {
	
	private boolean flinged;
	private final GestureDetector gestureDetector;
	/**
	 * Pixel limits: a swipe needs over 120 px horizontally, at most 250 px vertical drift and over
	 * 200 px/s horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    public OnSwipeTouchListener () {
    	flinged = false;
        gestureDetector = new GestureDetector(new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onDown(MotionEvent e) {
            return false; //false = let the event pass, true = event absorbed
        }

		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			boolean result = false;
			boolean result2 = false;
			
            float diffAbsY = Math.abs(e1.getY() - e2.getY());
            // Too much vertical drift rejects the fling before direction is checked.
            if(diffAbsY > SWIPE_MAX_OFF_PATH) {
            	return result;
            }
        	
            // Example: x from 400 to 200 gives 200 > 120 at speed 900 and fires left; x from 200
            // to 400 gives -200, so the else branch recomputes 200 and fires right.
            float diffX = e1.getX() - e2.getX();
        	
            if(diffX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                result2 = true;
                onSwipeLeft();
            } else {
                diffX = e2.getX() - e1.getX();
            	
                if(diffX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    result2 = true;
                    onSwipeRight();
                }
            }
			
			// The result is true only when one of the two swipes fired.
			if(result2 == true) {
				result = true;
			}
			
			return result;
		}
    }

    public void onClick(View v) {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Click", Toast.LENGTH_SHORT).show();
	}
    
    
    public void onSwipeRight() {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Right Swipe", Toast.LENGTH_SHORT).show();
	}

	public void onSwipeLeft() {
		Toast.makeText(Session.getInstance().getApplicationContext(), "Left Swipe", Toast.LENGTH_SHORT).show();
	}
	
	public GestureDetector getGestureDetector() {
		return this.gestureDetector;
		
	}
}
