/*
 * Base dialog fragment that carries a module, a navigation location, a layout id and an optional
 * RequestInfo for one screen, and keeps the first three across recreation. init fills the fields
 * before the fragment is shown, onSaveInstanceState writes them to the bundle, and restoreState
 * reads them back. restoreState runs from onCreateView, onActivityCreated and onViewStateRestored,
 * so whichever of these comes first repopulates the fields. The module is not stored as an object:
 * its id is saved and looked up again in Session. Hosts that are a BaseActivity get their
 * navigation bar updated, and onStart stretches any dialog window to full screen.
 */
package com.evrorex.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;

public abstract class GenericFragment extends DialogFragment {
	private static final String SAVEDSTATE_KEY_NAVLOCATION = "navLocation";
	private static final String SAVEDSTATE_KEY_MODULE_ID = "moduleId";
	private static final String SAVEDSTATE_KEY_STORY_ID = "storyId";
	private static final String SAVEDSTATE_KEY_LAYOUT_ID = "layoutId";
	
	private RequestInfo requestInfo;
	private int layoutId;
	
	private ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	
	/**
	 * Package-private so subclasses in this package can set it; only its identifier is saved
	 * below, and restoreState here does not read that key back, so subclasses that need the story
	 * rebuild it themselves.
	 */
	FeedStoryModel story = null;
	
	/**
	 * Starts as unknown so getNavLocation returns a value even before init.
	 */
	private SLNavigationLocation navLocation = SLNavigationLocation.unknown;
	protected Module module = null;
	protected View view;
	
	/**
	 * This overload leaves requestInfo as it was; use the four-argument form to replace it.
	 */
	public void init(Module module, SLNavigationLocation navLocation, int layoutId) {
		this.module = module;
		this.navLocation = navLocation;	
		this.layoutId = layoutId;
	}
	
	public void init(Module module, SLNavigationLocation navLocation, int layoutId, RequestInfo requestInfo) {
		this.module = module;
		this.navLocation = navLocation;	
		this.layoutId = layoutId;
		this.requestInfo = requestInfo;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	public void setNavLocation(SLNavigationLocation navLocation) {
		this.navLocation = navLocation;
	}

	public ArrayList<ButtonInfo> getButtons() {
		return buttons;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// The enum is saved by toString and read back with valueOf, so the pair relies on
			// toString returning the constant's name.
			if (navLocation != null)
				outState.putString(SAVEDSTATE_KEY_NAVLOCATION, navLocation.toString());
			if (module != null)
				outState.putInt(SAVEDSTATE_KEY_MODULE_ID, module.getModuleId());
			if (story != null)
				outState.putString(SAVEDSTATE_KEY_STORY_ID, story.getIdentifier());
			
				// Written even when init was never called, in which case the saved layout id is 0.
				outState.putInt(SAVEDSTATE_KEY_LAYOUT_ID, layoutId);
			
		}
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
	    // restoreState is called again here after onCreateView and onActivityCreated; each call
	    // reads the same bundle, so in this class repeats just write the same values again.
	    restoreState(savedInstanceState);

	    super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		restoreState(savedInstanceState);
       
		// Lets this fragment add menu items; onResume invalidates the menu so they are rebuilt on
		// every resume.
		setHasOptionsMenu(true);
       
       return super.onCreateView(inflater, container, savedInstanceState);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    restoreState(savedInstanceState);

		super.onActivityCreated(savedInstanceState);	
		
		// Only a BaseActivity host gets its navigation bar rebuilt; other hosts are left as they
		// are.
		if (getActivity() instanceof BaseActivity) {
			NavigationBarBuilder.updateNavigationBar((BaseActivity) getActivity());
		}
 
	}
	
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVEDSTATE_KEY_NAVLOCATION))
				navLocation = SLNavigationLocation.valueOf(savedInstanceState.getString(SAVEDSTATE_KEY_NAVLOCATION));
			if (savedInstanceState.containsKey(SAVEDSTATE_KEY_MODULE_ID))
				module = Session.getInstance().getModuleById(savedInstanceState.getInt(SAVEDSTATE_KEY_MODULE_ID));
			
			if (savedInstanceState.containsKey(SAVEDSTATE_KEY_LAYOUT_ID))
				layoutId = savedInstanceState.getInt(SAVEDSTATE_KEY_LAYOUT_ID);
		}
	}
	
	public int getLayoutId() {
		return layoutId;
	}
	
	public abstract void logView();
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On every resume the menu is rebuilt, the navigation bar is adjusted to the current
		// configuration, and the subclass logs the view.
		getActivity().invalidateOptionsMenu();
		NavigationBarBuilder.handleOrientation(getActivity(), getResources().getConfiguration());
		logView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The leak watcher is used only when the application's memLeakDebug flag is on; it watches
		// this fragment after it has been destroyed.
		if (ABApplication.memLeakDebug) {
			RefWatcher refWatcher = ABApplication.getRefWatcher(getActivity());
			refWatcher.watch(this);
		}
	}

	@Override
	public View getView() {
		// Returns the field set by setView, not the framework's view, so it stays null until a
		// subclass or builder calls setView.
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	@Override
    public void onStart() {
        super.onStart();
       // Stretch the dialog window to fill the screen
       Dialog d = getDialog();
       if (d != null) {
            // MATCH_PARENT in both directions makes the dialog fill the screen; the window null
            // check skips dialogs that have no window yet.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            
            if (d.getWindow() != null) {
	            d.getWindow().setLayout(width, height);
            }
        }
    }
	
}
