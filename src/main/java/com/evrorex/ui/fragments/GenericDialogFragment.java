package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ToolbarBuilderForCameraAndEarthMap;
import com.evrorex.ui.fragments.FragmentFactory.OnPopulate;
import com.evrorex.ui.helpers.FragmentHelper;

/**
 * The Class GenericDialogFragment.
 */
public abstract class GenericDialogFragment extends DialogFragment {

	// Fields referencing the content of the fragment
	private Module module;
	private SLNavigationLocation navLocation;
	private int layoutId;
	/**
	 * Starts as an empty map so the getters work without setParams. Passing null to setParams
	 * removes that guarantee.
	 */
	private MultiTypedMap params = new MultiTypedMap();
	private OnPopulate<GenericDialogFragment> onPopulate;
	private View view;

	/**
	 * Initializes the content of the popover
	 * 
	 * @param module the module
	 * @param navLocation the nav location
	 * @param layoutId the layout id
	 */
	public void init(Module module, SLNavigationLocation navLocation, int layoutId) {
		this.module = module;
		this.navLocation = navLocation;
		this.layoutId = layoutId;
	}

	/**
	 * Gets the module.
	 * 
	 * @return the module
	 */
	public Module getModule() {
		return module;
	}

	/**
	 * Sets the module.
	 * 
	 * @param module the new module
	 */
	public void setModule(Module module) {
		this.module = module;
	}

	/**
	 * Gets the nav location.
	 * 
	 * @return the nav location
	 */
	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	/**
	 * Sets the nav location.
	 * 
	 * @param navLocation the new nav location
	 */
	public void setNavLocation(SLNavigationLocation navLocation) {
		this.navLocation = navLocation;
	}

	/**
	 * Gets the layout id.
	 * 
	 * @return the layout id
	 */
	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * Sets the layout id.
	 * 
	 * @param layoutId the new layout id
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Theme
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// getView returns the field, so a view kept from an earlier call is reused instead of
		// inflated again.
		View view = this.getView();

		if (view == null) {
			view = inflater.inflate(getLayoutId(), null);
			setView(view);
			view.setDrawingCacheEnabled(false);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Determine proper height/width for popup
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
		// Example: a 1080x1920 display gives a popover 360 wide and 1728 high.
		int dWidth = Math.round(displayWidth * 1.0F / 3.0F); // popover takes 1/3
																// of total screen width
		int dHeight = Math.round(displayHeight * 0.9F);

		Window window = getDialog().getWindow();

		// Check window
		if (window != null) {

			// Size is applied through both setLayout and the attributes. Bottom-centred gravity
			// anchors the popover to the lower edge.
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = dWidth;
			params.height = dHeight;
			window.setLayout(dWidth, dHeight);

			// Set location
			window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			window.setAttributes(params);

		}

		// Spinner shows until populate's builder calls endProgress.
		beginProgress();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.view != null) {
			// Emptying the parent and clearing the field makes the next onCreateView inflate a
			// fresh view. It does not reuse one still attached.
			ViewGroup vg = (ViewGroup) (this.view.getParent());
			// Remove all Children
			if (vg != null) {
				vg.removeAllViews();
			}
			this.view = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Unlike the detail fragment, populate runs before orientation handling here.
		populate(savedInstanceState);
		boolean isDetailFragment = FragmentHelper.isDetailFragment((BaseActivity) getActivity());
		FragmentHelper.handleOrientation((BaseActivity) getActivity(), isDetailFragment);
	}

	/**
	 * Populate.
	 * 
	 * @param savedInstanceState the saved instance state
	 */
	public abstract void populate(Bundle savedInstanceState);

	/**
	 * Begin progress.
	 */
	public void beginProgress() {
		if (getView() != null) {
			View progress = getView().findViewWithTag("internalProgressContainer");
			View internalDetailContainer = getView().findViewWithTag("internalContainer");

			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}

			if (internalDetailContainer != null) {
				// GONE rather than INVISIBLE, so the content takes no space while loading.
				internalDetailContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * End progress.
	 */
	public void endProgress() {
		if (getView() != null) {
			View progress = getView().findViewWithTag("internalProgressContainer");
			View internalDetailContainer = getView().findViewWithTag("internalContainer");

			if (progress != null) {
				progress.setVisibility(View.GONE);
			}

			if (internalDetailContainer != null) {
				internalDetailContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		// Get LinearLayout with toolbar id
		LinearLayout toolbar = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
		ToolbarBuilderForCameraAndEarthMap.getInstance().hide(toolbar);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#getView()
	 */
	@Override
	public View getView() {
		// Returns the field, not the framework's view. It reflects setView and is null after
		// onDestroyView.
		return view;
	}

	/**
	 * Sets the view.
	 * 
	 * @param view the new view
	 */
	public void setView(View view) {
		this.view = view;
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
		// Returns null when the key is absent. A missing params map throws.
		return this.params.get(String.class, key);
	}

	/**
	 * Gets the param Boolean
	 * 
	 * @param key the key
	 * @return the param Boolean
	 */
	public boolean getParamBoolean(String key) {
		// The key must be present, because a missing value cannot unbox to boolean.
		return this.params.get(Boolean.class, key);
	}

	/**
	 * Gets the param Integer
	 * 
	 * @param key the key
	 * @return the param Integer
	 */
	public int getParamInteger(String key) {
		// The key must be present, because a missing value cannot unbox to int.
		return this.params.get(Integer.class, key);
	}

	/**
	 * Gets the on populate.
	 * 
	 * @return the on populate
	 */
	public OnPopulate<GenericDialogFragment> getOnPopulate() {
		return onPopulate;
	}

	/**
	 * Sets the on populate.
	 * 
	 * @param onPopulate the new on populate
	 */
	public void setOnPopulate(OnPopulate<GenericDialogFragment> onPopulate) {
		this.onPopulate = onPopulate;
	}
}
