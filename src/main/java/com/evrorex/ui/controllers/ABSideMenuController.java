/*
 * Configures and drives the app's side navigation drawer from the session's configuration
 * settings. prepareMenu is the setup entry point: it picks an initial selection, locks or unlocks
 * the drawer, and styles the title, divider, drawer background, menu button and list. The
 * selection helpers walk a module up to its root before marking it in the list adapter, because
 * only root modules are highlighted in the menu. The open, close, toggle and isOpen helpers look
 * up the DrawerLayout and NavigationView by id on every call and do nothing, or report closed,
 * when either view is missing from the activity's layout.
 */
package com.evrorex.ui.controllers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ABSideMenuListAdapter;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABSideMenuList;

public class ABSideMenuController {
    /**
     * Public callers always overwrite the current highlight, because skipInitCheck is passed as
     * true.
     */
    public static void syncronizeMenuSelection(final BaseActivity baseActivity, final Module module) {
        syncronizeMenuSelection(baseActivity, module, true);
    }

    /**
     * Highlights the root module that owns the given module, so opening a nested screen still
     * marks its top-level entry in the menu.
     */
    private static void syncronizeMenuSelection(final BaseActivity baseActivity, final Module module, final boolean skipInitCheck) {
        Config config = Session.getInstance().getConfig();
        if (config.isRootModule(module)) {
            assignModule(baseActivity, module, skipInitCheck);
        } else {
            Module potentialRoot = module;
            // Climbs parent links until a module without a parent is reached; for a chain A → B →
            // C passed as C, the loop stops at A.
            while (potentialRoot != null && potentialRoot.getParent() != null) {
                potentialRoot = potentialRoot.getParent();
            }
            // When even the topmost ancestor is not a configured root module, the menu selection
            // is left unchanged.
            if (config.isRootModule(potentialRoot)) {
                assignModule(baseActivity, potentialRoot, skipInitCheck);
            }
        }
    }

    /**
     * The adapter is reached through the list view, so this does nothing on activities whose
     * layout has no side menu list or whose list has no adapter yet.
     */
    private static void assignModule(final BaseActivity baseActivity, final Module module, final boolean skipInitCheck) {
        ABSideMenuList menuList = (ABSideMenuList) baseActivity.findViewById(R.id.side_menu_list);
        if (menuList != null && menuList.getAdapter() != null) {
            ABSideMenuListAdapter adapter = (ABSideMenuListAdapter) menuList.getAdapter();
            // With skipInitCheck false, an existing selection is kept and a module is only
            // assigned when nothing has been selected yet.
            if (skipInitCheck || adapter.getSelectedModule() == null) {
                adapter.setSelectedModule(module);
            }
        }
    }

    /**
     * Applies every side menu setting to the given activity; each view is looked up by id and
     * skipped when absent, so layouts without a drawer are tolerated.
     */
    public static void prepareMenu(BaseActivity currentActivity){
        Settings settings = Session.getInstance().getConfig().getSettings();
        boolean showSideMenu = settings.appUsesSideNavigation();
        if(showSideMenu) {
            // The first configured module becomes the default highlight, so the module list must
            // not be empty; passing false keeps any selection already made.
            syncronizeMenuSelection(currentActivity, Session.getInstance().getConfig().getModules().get(0), false);
        }

        // Locks the drawer closed when side navigation is turned off, so the user cannot swipe it
        // open.
        setMenuEnabled(currentActivity, showSideMenu);
        TextView titleView = (TextView) currentActivity.findViewById(R.id.side_menu_title);
        if (titleView != null) {
            // Each hexToDecimal call gets a fallback colour that is used when the configured value
            // cannot be used, here green text on a grey heading.
            titleView.setTextColor(ConvertHelper.hexToDecimal(settings.getSideNavigationTitleFontColor(), Color.GREEN));
            titleView.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor(), Color.GRAY));
            // The layout's existing title text is passed along so the settings can fall back to
            // it.
            titleView.setText(settings.getSideNavigationTitleText(titleView.getText().toString()));
            titleView.setHeight(settings.getLogoBarHeight());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getSideNavigationTitleFontSize());

            String fontFamily = settings.getSideNavigationTitleFontName();
            // Without a configured font name, the layout's default typeface is kept.
            if (!ConvertHelper.isEmpty(fontFamily)) {
                titleView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
            }
        }

        View dividerView = currentActivity.findViewById(R.id.side_menu_divider);
        if (dividerView != null) {
            if (settings.getGenericDictionary().containsKey("headerAccentColor")) {
                // The generic dictionary stores untyped values, so the accent colour is cast to
                // String before conversion, with black as the fallback.
                dividerView.setBackgroundColor(ConvertHelper.hexToDecimal((String) settings.getGenericDictionary().get("headerAccentColor"), Color.BLACK));
            } else {
                dividerView.setBackgroundColor(Color.BLACK);
            }
        }
        NavigationView drawerContent = (NavigationView)currentActivity.findViewById(R.id.nav_view);
        if(drawerContent != null) {
            // Unlike the other lookups, no fallback colour is passed to hexToDecimal here.
            drawerContent.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeaderAccentColor(settings.getTabBarColor())));
        }

        ImageButton menuButton = (ImageButton) currentActivity.findViewById(R.id.side_menu_button);
        if(menuButton != null) {
            // The button is removed from the layout with GONE rather than hidden, so it takes no
            // space when side navigation is off.
            menuButton.setVisibility(showSideMenu ? View.VISIBLE : View.GONE);
            int color = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), Color.BLACK);
            // SRC_IN keeps the icon's shape but paints it entirely in the logo bar text colour.
            menuButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ABSideMenuList sideMenuList = (ABSideMenuList) currentActivity.findViewById(R.id.side_menu_list);
        if (sideMenuList != null) {
            sideMenuList.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor(), Color.WHITE));
        }
    }

    private static void setMenuEnabled(BaseActivity currentActivity, boolean enabled){
        if(enabled){
            activateMenu(currentActivity);
        }
        else{
            deactivateMenu(currentActivity);
        }
    }

    /**
     * Deactivates the navigation menu.
     * @param currentActivity A reference to the calling activity, used to obtain the drawer layout view.
     */
    private static void deactivateMenu(BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        if(drawerController != null){
            // A drawer locked closed cannot be opened by the user's swipe gesture.
            drawerController.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Activates the navigation menu.
     * @param currentActivity A reference to the calling activity, used to obtain the drawer layout view.
     */
    private static void activateMenu(BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        if(drawerController != null){
            drawerController.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open, so a single menu button
     * can handle both actions.
     */
    public static void toggleMenu(final BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        NavigationView drawerContent = (NavigationView)currentActivity.findViewById(R.id.nav_view);
        if(drawerController != null && drawerContent != null){
            if(drawerController.isDrawerOpen(drawerContent)){
                closeMenu(drawerController, drawerContent);
            }
            else {
                openMenu(drawerController, drawerContent);
            }
        }
    }

    public static boolean isOpen(final BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        NavigationView drawerContent = (NavigationView)currentActivity.findViewById(R.id.nav_view);
        if(drawerController != null && drawerContent != null){
            // Reports the drawer's state only when both views exist; otherwise the method falls
            // through and returns false.
            return drawerController.isDrawerOpen(drawerContent);
        }
        return false;
    }

    public static void openMenu(final BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        NavigationView drawerContent = (NavigationView)currentActivity.findViewById(R.id.nav_view);
        if(drawerController != null && drawerContent != null){
            openMenu(drawerController, drawerContent);
        }

    }

    private static void openMenu(final DrawerLayout drawerController, final NavigationView drawerContent){
            drawerController.openDrawer(drawerContent);
    }

    public static void closeMenu(final BaseActivity currentActivity){
        DrawerLayout drawerController = (DrawerLayout) currentActivity.findViewById(R.id.drawer_layout);
        NavigationView drawerContent = (NavigationView)currentActivity.findViewById(R.id.nav_view);
        if(drawerController != null && drawerContent != null){
            closeMenu(drawerController, drawerContent);
        }
    }

    private static void closeMenu(final DrawerLayout drawerController, final NavigationView drawerContent){
            drawerController.closeDrawer(drawerContent);
    }

}
