package com.evrorex.ui.builders;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.handlers.SwipeGestureHandler;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.tasks.ImageFlipperLongPressRunnable;
import com.evrorex.ui.views.ImageFlipper;

/**
 * This Builder creates ImageFlipper types
 * 
 */
public class ImageFlipperBuilder {

	// Members
	private static ImageFlipperBuilder instance = new ImageFlipperBuilder();

	// For long press
	private Handler longPressHandler = new Handler();
	/**
	 * Replaced on every build. Touch listeners read this field when an event arrives, so they post
	 * and cancel the runnable from the latest build.
	 */
	private ImageFlipperLongPressRunnable doLongPress = null;

	// Constructor
	private ImageFlipperBuilder() {
	}

	// Methods
	public static ImageFlipperBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final FeedInfo feedInfo, final int startingStoryPosition) {

		doLongPress = new ImageFlipperLongPressRunnable(baseActivity);

		// Building and adding the fragment is deferred to a runnable posted on the activity's
		// handler instead of running inside this call.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {

				FlipperFragment detailFragment = new FlipperFragment();
				Bundle arguments = new Bundle();
				arguments.putSerializable("feedInfo", feedInfo);
				arguments.putInt("startingStoryPosition", startingStoryPosition);
				detailFragment.setArguments(arguments);
				detailFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.image_flipper);

				// Add the fragment
				FragmentHelper.addDetailFragment(baseActivity, detailFragment, requestInfo);
			}
		});
	}

	/**
	 * The flipper's detail pane. A named public static class, as the fragment manager requires of
	 * every fragment it adds; its stories and starting position are in its arguments, which the
	 * fragment manager hands back to the fragment it recreates.
	 */
	public static class FlipperFragment extends GenericDetailFragment {
		@Override
		public void populate(Bundle savedInstanceState) {
			// Uses the fragment's current activity rather than the one captured by build.
			getInstance().executeFlipperBuilder((BaseActivity) getActivity(), (FeedInfo) getArguments().getSerializable("feedInfo"),
					getArguments().getInt("startingStoryPosition"));
		}
	}

	public void executeFlipperBuilder(BaseActivity baseActivity, FeedInfo feedInfo, int startingStoryPosition) {

		// Draw background
		View v = baseActivity.findViewById(R.id.splash_layout);
		if(v != null && v instanceof View)
		{
			ModuleBuilder.drawBackground(v, baseActivity);
		}

		ImageFlipper imageFlipper = (ImageFlipper) baseActivity.findViewById(R.id.imageFlipper);

		// Draw background
		ModuleBuilder.drawBackground(imageFlipper,baseActivity);

		imageFlipper.setBaseActivity(baseActivity);
		imageFlipper.setFeedInfo(feedInfo);
		imageFlipper.setInAnimation(AnimationUtils.loadAnimation(baseActivity, R.anim.slide_right_in));
		imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_out));

		// Add the first two views
		for (int pos = startingStoryPosition; pos < startingStoryPosition+2 && pos < feedInfo.getStories().size(); pos++) {

			// Adds at most two views, starting at startingStoryPosition. With 5 stories and a
			// start of 4, only position 4 is added; a start at or past the end adds none.
			imageFlipper.addView(baseActivity, pos, false);
		}

		imageFlipper.setImagePosition(startingStoryPosition);

		// Gesture listener for swiping
		final GestureDetector gestureDetector = new GestureDetector(baseActivity, new SwipeGestureHandler(baseActivity, imageFlipper));

		// Start a long press on touch down, cancel it on movement or release, and pass all touch events to the gesture detector
		imageFlipper.setOnTouchListener(new View.OnTouchListener() {
			private float startX = 0;
			private float startY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == android.view.MotionEvent.ACTION_DOWN)
				{
					startX = event.getX();
					startY = event.getY();
					// The long press fires 1000 ms after touch down unless a move, release or
					// cancel removes it first.
					longPressHandler.postDelayed(doLongPress, 1000);
				}

				if(event.getAction() == android.view.MotionEvent.ACTION_MOVE)
				{
					// Only movement of more than 10 pixels on either axis cancels the long press,
					// so small jitter leaves it pending.
					if(Math.abs(event.getX()-startX) > 10 || Math.abs(event.getY()-startY) > 10)
					{
						longPressHandler.removeCallbacks(doLongPress);
					}
				}

				if(event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == android.view.MotionEvent.ACTION_CANCEL)
				{
					longPressHandler.removeCallbacks(doLongPress);
				}

				// Every event goes to the detector, including the down that started a long press,
				// so swipes still work. The listener's result is the detector's.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
}
