/*
 * Builds and keeps in sync the bottom tab bar from the session config. build filters the config's
 * modules through getValidModules, styles the bar, and adds up to five tabs, but only when the bar
 * has no items yet; refresh clears the items first so build can fill them again. Tab clicks are
 * passed to MenuButtonListener for the module at that position, and syncTabBar highlights the tab
 * that holds a module's top-level ancestor. When the config uses side navigation, the bar is
 * hidden and nothing else runs.
 */
package com.evrorex.ui.builders.bar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.DrawableHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.listeners.MenuButtonListener;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;

public class TabBarBuilder {

	/**
	 * The tab bar and side navigation are exclusive: this returns true only when the config does
	 * not use side navigation.
	 */
	private static boolean isEnabled(){
		return !Session.getInstance().getConfig().getSettings().appUsesSideNavigation();
	}
	
	public static void build(final BaseActivity baseActivity){
		final AHBottomNavigation bottomNavigationView = baseActivity.findViewById(R.id.bottom_navigation);
		// With side navigation on, the bar is hidden if the layout has one, and nothing is built.
		if(!isEnabled()) {
			if(bottomNavigationView != null) {
				bottomNavigationView.setVisibility(View.GONE);
			}
			return;
		}
		// Nothing is built if the layout lacks the bar or the image store holds no images, and in
		// that case the bar's visibility is left unchanged.
		if(bottomNavigationView != null && ImageStatic.getInstance().getImageCount() != 0){
			
			Config config = Session.getInstance().getConfig();
			final ArrayList<Module> validModules = getValidModules(config);		
			int foregroundColor = ConvertHelper.hexToDecimal(config.getSettings().getTabBarTextColor()); 
			int backgroundColor = ConvertHelper.hexToDecimal(config.getSettings().getTabBarColor());
			
			// Make Tab Bar Show
	        bottomNavigationView.setVisibility(View.VISIBLE);
	        bottomNavigationView.setDefaultBackgroundColor(backgroundColor);
	        bottomNavigationView.setAccentColor(foregroundColor);
	        // Unselected tabs use the foreground color darkened by the factor .80.
	        bottomNavigationView.setInactiveColor(ConvertHelper.darkerColor(foregroundColor, .80f));
	        bottomNavigationView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
	        bottomNavigationView.setForceTint(true);
	        bottomNavigationView.setUseElevation(false);
	        
			// Defaults to the first valid module, or null when there are none.
			Module initialModule = (validModules.size() != 0)? validModules.get(0) : null;
	        // If there is a current module and top-most parent module of that is in the list of tab bar modules, use that to override the initial tab that is selected.
			Module module = Session.getInstance().getCurrentModule();
	        if(module != null) {
	        	Module parent = module;
	        	// Walks up to the root ancestor, so a nested module still selects its top-level
	        	// tab.
	        	while(parent.getParent() != null) {
	        		parent = parent.getParent();
	        	}
	        	if(validModules.contains(parent)) {
	        		initialModule = parent;
	        	}
	        }
			// Build the selected tab bar item based on custom config text.
			
			CompactMap<String,String> genericDictionary = null;
	        boolean shouldBackgroundBeColored = false;
			if(initialModule != null){
	        	// The selected-item colors below come from this initial module's dictionary and
	        	// are applied to every tab, not to each tab's own module.
	        	genericDictionary = initialModule.getGenericDictionary();
	        }
	        if(genericDictionary != null && genericDictionary.get("useCustomIconStyling") != null){
	        	shouldBackgroundBeColored = ConvertHelper.stringToBoolean(genericDictionary.get("useCustomIconStyling"),false);
	        }
	        
	        bottomNavigationView.setBackgroundColored(shouldBackgroundBeColored);
	       
			// Tabs are added only once; refresh removes them first so a rebuild can fill them
			// again.
			if(bottomNavigationView.getItemsCount() == 0){
				// Setup tab bar items
				int numNavBarTabs = (validModules.size() > 5)? 5 : validModules.size();
				// Capped at five tabs, and no tabs are added when fewer than two modules qualify.
				// For example, seven valid modules give five tabs, and the last two modules get
				// none.
				if(numNavBarTabs >= 2){
					for(int i=0; i<numNavBarTabs; i++){
						module = validModules.get(i);
						
						int buttonColor = foregroundColor;
						
						// A module whose useCustomIconStyling is "true" (any case) gets its own
						// customIconColor, with foregroundColor passed as the default.
						if(isUseCustomActionColors(module))
							buttonColor = ConvertHelper.hexToDecimal(module.getGenericDictionary().get("customIconColor"), foregroundColor);
						
						Drawable ico;
						
						String filename = module.getTabIcon();
						String filenameActive = module.getTabIconActive();
						
						// Without an active icon, one tinted bitmap is used; otherwise a state
						// drawable pairs the normal and active bitmaps, both tinted with
						// buttonColor.
						if(ConvertHelper.isEmpty(filenameActive) ){
							ico = DrawableHelper.getInstance().getBitmapDrawable(buttonColor,module.getTabIcon()); 
						} else {
							Bitmap normalBmp = ImageStatic.getInstance().getOptimizedIcon(filename, baseActivity); 
							Bitmap activeBmp = ImageStatic.getInstance().getOptimizedIcon(filenameActive, baseActivity); 						
							ico = new ColorFilterStateDrawable(normalBmp, activeBmp, buttonColor, buttonColor);
						}
						
						String sFgColor = null;
						if(genericDictionary != null) {
							sFgColor = genericDictionary.get("customIconSelectedColor");
						}
						String sBgColor = null;
						if(genericDictionary != null) {
							sBgColor = genericDictionary.get("customIconSelectedBgColor");
						}
						// Missing selected colors are passed as 0 through the default argument.
						int iFgColor = ConvertHelper.hexToDecimal(sFgColor, 0);
						int iBgColor = ConvertHelper.hexToDecimal(sBgColor, 0);
						AHBottomNavigationItem item = new AHBottomNavigationItem(module.getTabTitle(), ico,iFgColor, iBgColor);
				        
				        bottomNavigationView.addItem(item);
					}
				}
				// Disable Sound effects
				bottomNavigationView.setSoundEffectsEnabled(false);
		         
				// Select on click of tab
				bottomNavigationView.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
					@Override
					public boolean onTabSelected(int position, boolean wasSelected) {
						// Set before dispatching, so the navigation this tap triggers skips its
						// transition animation.
						FragmentHelper.disableNextNavTransitionAnimation = true;

						if (!wasSelected) {
							// The position indexes validModules directly, which matches the order
							// in which the tabs were added.
							MenuButtonListener listener = new MenuButtonListener(baseActivity,validModules.get(position));
							listener.handleClick(validModules.get(position));
						} else {
							// Reselecting a tab navigates only when the current fragment shows a
							// different module, and then returns false; otherwise this returns
							// true.
							ABActivity activity = ((ABActivity)baseActivity); 
							GenericFragment currentFragment = activity.getCurrentFragment();
							if (!currentFragment.getModule().equals(validModules.get(position))) {
								MenuButtonListener listener = new MenuButtonListener(baseActivity, validModules.get(position));
								listener.handleClick(validModules.get(position));
								return false;
							}
						}
						return true;
					}
				});
		        
				
				// With fewer than two valid modules no tabs were added, so the bar is hidden.
				if(validModules.size() < 2){
					bottomNavigationView.setVisibility(View.GONE);
				}
			}
		}
}
	
	public static void refresh(BaseActivity baseActivity){
		if(baseActivity != null) {
			AHBottomNavigation bottomNavigationView = baseActivity.findViewById(R.id.bottom_navigation);
			if(bottomNavigationView != null){
			 	// Emptying the bar lets build's item-count check pass, so the tabs are rebuilt
			 	// from the current config and authorization.
			 	bottomNavigationView.removeAllItems();
			}
			build(baseActivity);
		}
	}
	
	public static void hideTabBar(Activity activity) {
		AHBottomNavigation bottomNavigationView = activity.findViewById(R.id.bottom_navigation);
		bottomNavigationView.setVisibility(View.GONE);
	}
	
	public static void showTabBar(Activity activity) {
		AHBottomNavigation bottomNavigationView = activity.findViewById(R.id.bottom_navigation);
		// Unlike hideTabBar, this still honours the side-navigation setting.
		bottomNavigationView.setVisibility(isEnabled()? View.VISIBLE: View.GONE);
	}

	/**
	 * Keeps config order and keeps only the tab-bar modules that AuthHelper allows to be visible;
	 * build and syncTabBar both rely on this order for tab indices.
	 */
	public static ArrayList<Module> getValidModules(Config config) {
		ArrayList<Module> validModules = new ArrayList<Module>();
		for(Module module: config.getModules()){
			if(module.getIsTabBarModule()){
				if(AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(module)){
					validModules.add(module);
				}
			}
		}
		return validModules;
	}
	
	/**
	 * True only for a non-null module whose dictionary holds useCustomIconStyling equal to "true",
	 * ignoring case.
	 */
	private static boolean isUseCustomActionColors(Module currentModule){
		return  (currentModule != null) 
				&& (currentModule.getGenericDictionary() != null) 
				&& ("true".equalsIgnoreCase(currentModule.getGenericDictionary().get("useCustomIconStyling"))) ;
	}
	
	public static void syncTabBar(Activity baseActivity, Module currentModule){
		
		final AHBottomNavigation bottomNavigationView = baseActivity.findViewById(R.id.bottom_navigation);	
		
		if(!isEnabled()) {
			if(bottomNavigationView != null) {
				bottomNavigationView.setVisibility(View.GONE);
			}
			return;
		}
		if(bottomNavigationView != null){
			Config config = Session.getInstance().getConfig();
			ArrayList<Module> modules = getValidModules(config);
			
			// Uses the same cap of five as build, so index i matches the tab at position i.
			int numNavBarTabs = (modules.size() > 5)? 5 : modules.size();
			if(numNavBarTabs < 2){
				// The bar is hidden here, but the loop below still runs.
				bottomNavigationView.setVisibility(View.GONE);
			}
			Module parent = currentModule;
			// A null module leaves parent null, which equals no module, so no tab is selected.
			if(currentModule != null) {
				while(parent.getParent() != null) {
					parent = parent.getParent();
				}
			}
			for(int i=0; i<numNavBarTabs; i++){
				if(modules.get(i).equals(parent)){
					final int index = i;
					
					// Posting defers the selection until the view's message queue runs it; index
					// is copied into a final local so the Runnable can use it.
					bottomNavigationView.post(new Runnable(){
						 public void run() {
							 bottomNavigationView.setCurrentItem(index, false);
						 }
					});
					break;
				}
			}
		}
	}
	
	/**
	 * Reports only whether the bar's visibility is VISIBLE.
	 */
	public static boolean isShowing(BaseActivity baseActivity){
		AHBottomNavigation tabBar = baseActivity.findViewById(R.id.bottom_navigation);
		return (tabBar.getVisibility() == View.VISIBLE);
	}
}
