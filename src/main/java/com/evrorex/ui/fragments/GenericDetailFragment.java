package com.evrorex.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ToolbarBuilderForCameraAndEarthMap;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.fragments.FragmentFactory.OnPopulate;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;

/**
 * Generic Detail Fragment Parent class for all detail fragments in app.
 */
public abstract class GenericDetailFragment extends GenericFragment {
	/**
	 * Boolean value used to determine if Fragment should be shown full screen.
	 */
	private boolean fullScreen;
	/**
	 * Set through the factory. Only subclasses that call it use it.
	 */
	private OnPopulate<GenericDetailFragment> onPopulate;
	protected MultiTypedMap params;

	// Persist instance of onCreateView for upcoming configuration changes
	protected Bundle savedInstanceState;

	// Current Orientation of device
	int orientation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// First store fragment's savedInstanceState and restore any state by
		// module for future use
		this.savedInstanceState = savedInstanceState;

		// State is restored before inflating, so it is in place when populate runs from
		// onActivityCreated.
		restoreState(savedInstanceState);

		// Create view and set to base fragment
		View view = inflater.inflate(getLayoutId(), null);
		setView(view);

		view.setDrawingCacheEnabled(false);

		// Get initial orientation
		orientation = getResources().getConfiguration().orientation;

		// Content stays hidden behind the spinner until a builder calls endProgress.
		beginProgress();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Populating waits for the activity because the builders and helpers cast it to
		// BaseActivity.
		reload(savedInstanceState);
	}

	/**
	 * Reload.
	 */
	public void reload() {
		// Reuses the bundle stored in onCreateView. That bundle is null on a first creation.
		reload(savedInstanceState);
	}

	/**
	 * Reload.
	 * 
	 * @param savedInstanceState the saved instance state
	 */
	public void reload(Bundle savedInstanceState) {
		// Orientation is handled before populate, so content is built for the current layout.
		boolean isDetailFragment = FragmentHelper.isDetailFragment((BaseActivity) getActivity());
		FragmentHelper.handleOrientation((BaseActivity) getActivity(), isDetailFragment);
		populate(savedInstanceState);
	}

	/**
	 * Begin progress.
	 */
	public void beginProgress() {
		if (getView() != null) {
			View progress = getView().findViewWithTag("internalProgressContainer");
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}

			View internalDetailContainer = getView().findViewWithTag("internalContainer");
			if (internalDetailContainer != null) {
				// Set content to Invisible which will preserve spacing vs Gone
				internalDetailContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * End progress.
	 */
	public void endProgress() {
		if (getView() != null) {
			View progress = getView().findViewWithTag("internalProgressContainer");
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}

			View internalDetailContainer = getView().findViewWithTag("internalContainer");
			if (internalDetailContainer != null) {
				internalDetailContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		// Empty detail fragments are excluded, so showing the placeholder leaves the navigation
		// bar and session module unchanged.
		super.onResume();

		// Set current Module
		if (getModule() != null && !(this instanceof EmptyDetailFragment)) {

			// Set currently loaded module in navigationBarBuilder
			NavigationBarBuilder.module = getModule();

			// Set currently loaded module in session
			Session.getInstance().setCurrentModule(getModule());
		}
	}

	/**
	 * Check if Activating the Fragment on Tablet results in a Normal or Full
	 * View. (Used for PDF's)
	 * 
	 * @return the fullScreen
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Set isFullScreen Boolean to True if Fragment should be shown as Full
	 * Screen.
	 * 
	 * @param fullScreen the fullScreen to set
	 */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * Gets the decor view of current detail view
	 * 
	 * @return the decor view
	 */
	public View getDecorView() {
		return this.getView();
	}

	/**
	 * Handles orientation.
	 */
	public void handleOrientation() {

		// Shell navigation fragments never repopulate here. Others repopulate only on a real
		// orientation change.
		if (isAdded() && !(this instanceof GenericShellNavigationFragment)) {

			// An orientation of 0 means onCreateView has not run yet, so there is nothing to
			// rebuild.
			if (orientation != 0 && orientation != getResources().getConfiguration().orientation) {

				orientation = getResources().getConfiguration().orientation;

				// Call Populate again
				populate(savedInstanceState);
			}
		}
	}

	@Override
	public void onDetach() {
		// Hides the camera/earth-map toolbar when this fragment leaves the activity.
		super.onDetach();

		// Get LinearLayout with toolbar_container id
		LinearLayout toolbar = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
		ToolbarBuilderForCameraAndEarthMap.getInstance().hide(toolbar);
	}

	/**
	 * Gets the params.
	 * 
	 * @return the params
	 */
	public MultiTypedMap getParams() {
		return params;
	}

	/**
	 * Sets the params.
	 * 
	 * @param params the new params
	 */
	public void setParams(MultiTypedMap params) {
		this.params = params;
	}

	/**
	 * Gets the param String
	 * 
	 * @param key the key
	 * @return the param String
	 */
	public String getParamString(String key) {
		// Never returns null. A missing map or key gives "".
		String result = "";

		if (params != null) {
			result = params.get(String.class, key);

			if (result == null) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Gets the param Boolean
	 * 
	 * @param key the key
	 * @return the param Boolean
	 */
	public boolean getParamBoolean(String key) {

		// A missing map or key gives false.
		boolean result = false;

		if (params != null) {
			Boolean temp = params.get(Boolean.class, key);

			if (temp != null) {
				result = temp;
			}
		}

		return result;
	}

	/**
	 * Gets the param Integer
	 * 
	 * @param key the key
	 * @return the param Integer
	 */
	public int getParamInteger(String key) {

		// A missing map or key gives 0.
		int result = 0;

		if (params != null) {
			Integer temp = params.get(Integer.class, key);

			if (temp != null) {
				result = temp;
			}
		}

		return result;
	}

	public OnPopulate<GenericDetailFragment> getOnPopulate() {
		return onPopulate;
	}

	public void setOnPopulate(OnPopulate<GenericDetailFragment> onPopulate) {
		this.onPopulate = onPopulate;
	}

	/**
	 * Execute data and build screen
	 * 
	 * @param savedInstanceState the saved instance state
	 */
	public abstract void populate(Bundle savedInstanceState);

	/**
	 * True only while a tablet in portrait shows this detail fragment in the navigation slot.
	 */
	private boolean actingAsNav = false;

	@Override
	public void logView() {
		final Module module = getModule();
		// Logs only a visible view with a module. Empty detail fragments are never logged.
		if (getView() != null && getView().getVisibility() == View.VISIBLE && module != null) {
			if (!(this instanceof EmptyDetailFragment)) {
				if (story != null) {
					AnalyticsHelper.logDetailViewEvent(this.getActivity(), module, story);
				} else {
					AnalyticsHelper.logModuledViewEvent(this.getActivity(), module);
				}
			}
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {

		Animation anim = null;
		final BaseActivity baseActivity = (BaseActivity) getActivity();

		try {

			// A nextAnim of 0 or an unknown id throws NotFoundException. Returning null then means
			// no custom animation.
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Static flag shared by all fragments, true while any transition runs.
					FragmentHelper.isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Orientation handling is deferred until the transition ends.
					FragmentHelper.isAnimating = false;

					boolean isDetailFragment = FragmentHelper.isDetailFragment(baseActivity);

					FragmentHelper.handleOrientation(baseActivity, isDetailFragment);
				}
			});

		} catch (Resources.NotFoundException e) {

			// No animation resource, fall back to none
		}

		return anim;

	}

	/**
	 * Returns True if Detail Fragment is in effect showing in a Navigation
	 * Only(Portrait view of Tablet)
	 * 
	 * @return
	 */
	public boolean isActingAsNav() {
		return actingAsNav;
	}

	/**
	 * Set isActingAsNav Boolean value
	 * 
	 * @param actingAsNav
	 */
	public void setActingAsNav(boolean actingAsNav) {
		this.actingAsNav = actingAsNav;
	}

}
