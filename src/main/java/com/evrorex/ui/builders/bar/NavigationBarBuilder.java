/*
 * Builds and styles the app's toolbar from the session's configuration. It sets the toolbar as the
 * support action bar, shows the logo, paints the bar in the configured logo-bar colors, and fills
 * its menu with buttons taken from the visible fragments and the configured button sets. Static
 * fields carry state between calls: configureNavigationBar stores the current module and toolbar,
 * which buildNavBar, buildPdfViewerNavBar, getToolbarHeight and the show and hide methods read
 * later, so updateNavigationBar should run before the menu builders for a screen.
 * buildOverflowMenu picks which button locations to build from the current fragments, hands each
 * to buildNavBar, then tints every toolbar icon after layout; buildPdfViewerMenu does the same for
 * a toolbar inside a PDF viewer view. getIcon loads each button's icon and tints it, choosing
 * toggled images or colors from bookmark state or the module's starting view type.
 */
package com.evrorex.ui.builders.bar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;
import com.evrorex.ui.listeners.ToolbarButtonListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Only static state and methods live here, so the toolbar and module fields are shared by every
 * activity that uses it, and the most recent configuration wins.
 */
public class NavigationBarBuilder implements ImageNames {
   // mode constants for setting the value of the fragment tag
   public static final String NAVIGATION_FRAGMENT = "navigation_fragment";
   /**
    * Companion tag value; in this class the detail fragment is looked up by its container id
    * rather than by this tag.
    */
   public static final String DETAIL_FRAGMENT = "detail_fragment";
   //bg drawable
   private static ColorDrawable bgDrawable = null;
   /**
    * Desired toolbar visibility, set by showActionBar and hideActionBar and reapplied by
    * checkActionBarState after recoloring.
    */
   private static boolean shouldShowActionBar = false;
   /**
    * Toolbar found by the latest configureNavigationBar call; while it is null, getToolbarHeight
    * returns 0 and the show and hide methods change only the flag.
    */
   private static Toolbar toolBar;
   //CONSIDERATION: seems like we should change this to something like getCurrentModule and handle null because
   // that's what we're really intending by say module maybe?
   public static Module module;

   /**
    * Per-screen entry point: it reconfigures the toolbar and refreshes the static module and
    * toolbar references that the menu builders read.
    */
   public static void updateNavigationBar(BaseActivity activity) {
      NavigationBarBuilder.configureNavigationBar(activity);
   }

   /**
    * Resizes the company logo wrapper for the new orientation, but only when the layout has both
    * the logo wrapper and the navigation pane container. The resize runs in a pre-draw listener,
    * so it uses the display size that applies once the toolbar is about to draw.
    */
   public static void handleOrientation(final Activity activity, final Configuration orientationConfiguration) {
      final FrameLayout companyLogoWrapper = (FrameLayout) activity.findViewById(R.id.company_logo_wrapper);
      if (companyLogoWrapper != null) {
         LinearLayout navigationPaneContainer = (LinearLayout) activity.findViewById(R.id.navigation_pane_container);
         if (navigationPaneContainer != null) {
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) companyLogoWrapper.getLayoutParams();
            final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.navbar);
            toolbar.getViewTreeObserver()
                   .addOnPreDrawListener(
                           new ViewTreeObserver.OnPreDrawListener() {
                              // this is required to call again for pre draw otherwise it won't be called on orientation change.
                              @Override
                              public boolean onPreDraw() {
                                 if (layoutParams != null) {
                                    Point size = new Point();
                                    // getSize fills the point with the current display width and
                                    // height in pixels; only the width is used.
                                    activity.getWindowManager().getDefaultDisplay().getSize(size);
                                    int newWidth = 0;
                                    if (orientationConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                       newWidth = size.x;
                                    } else {
                                       // Example: a 1920 px wide landscape display with a 16 px
                                       // left content inset gives 1920 / 3 = 640, then 640 - 32 =
                                       // 608 px; a 1080 px wide portrait display gives 1080 - 32 =
                                       // 1048 px.
                                       newWidth = size.x / 3;
                                    }
                                    // The left content inset is subtracted twice, once for each
                                    // side of the wrapper.
                                    layoutParams.width = newWidth - toolbar.getContentInsetLeft() * 2;
                                    companyLogoWrapper.setLayoutParams(layoutParams);
                                 }
                                 // Removing the listener makes it run once per handleOrientation
                                 // call; returning true lets the pending draw go ahead.
                                 toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                                 return true;
                              }
                           });
         }
      }
   }

   // PRIVATE
   private static void configureNavigationBar(BaseActivity activity) {
      // Caches the session's current module for buildNavBar and buildPdfViewerNavBar; if it is
      // null, those builders return false without adding buttons.
      module = Session.getInstance().getCurrentModule();
      toolBar = (Toolbar) activity.findViewById(R.id.navbar);
      if (toolBar != null) {
         toolBar.inflateMenu(R.menu.toolbar_menu);
         activity.setSupportActionBar(toolBar);
         // The order matters: showActionBar sets the visibility flag to true before
         // setToolbarColor calls checkActionBarState, so on this path the toolbar ends up visible.
         NavigationBarBuilder.showActionBar(activity);
         NavigationBarBuilder.buildLogo(activity);
         NavigationBarBuilder.setToolbarColor(activity);
      }
   }

   /**
    * Applies the configured logo bar color and tints the overflow and navigation icons with the
    * logo bar text color. Nothing changes when no support action bar is set or the color setting
    * is missing or blank.
    */
   private static void setToolbarColor(BaseActivity baseActivity) {
      ActionBar actionBar = baseActivity.getSupportActionBar();
      if (actionBar != null) {
         Toolbar toolbar = (Toolbar) baseActivity.findViewById(R.id.navbar);
         Settings settings = Session.getInstance().getConfig().getSettings();
         if (settings != null && settings.getLogoBarColor() != null && settings.getLogoBarColor().trim().length() != 0) {
            // The cached drawable is built from the first color seen and is not rebuilt by this
            // code, since the field is static.
            if (bgDrawable == null) {
               bgDrawable = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor()));
            }

            final int logoBarColor = ConvertHelper.hexToDecimal(settings.getLogoBarColor());
            final int logoBarTextColor = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor());
            if (toolbar != null) {
               // The background is set both as a drawable and as a color; the color call comes
               // last and is the one that takes effect.
               ViewCompat.setBackground(toolbar, new ColorDrawable(logoBarColor));
               toolbar.setBackgroundColor(logoBarColor);

               Drawable overflowIcon;
               // API 21 added the overload that takes a theme; older devices use the one-argument
               // form.
               if (Build.VERSION.SDK_INT >= 21) {
                  overflowIcon = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.overflow_icon, null);
               } else {
                  overflowIcon = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.overflow_icon);
               }

               // The icon is read back from the toolbar and checked for null before filtering;
               // SRC_ATOP recolors the icon's opaque pixels and keeps its shape.
               toolbar.setOverflowIcon(overflowIcon);
               if (toolbar.getOverflowIcon() != null) {
                  toolbar.getOverflowIcon().setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
               }

               // A navigation icon exists only when one has been set, so it is tinted only if
               // present.
               if (toolbar.getNavigationIcon() != null) {
                  toolbar.getNavigationIcon().setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
               }
            }

            // Reapplies the visibility flag. On the path from configureNavigationBar,
            // showActionBar has just set it, so the toolbar is shown.
            NavigationBarBuilder.checkActionBarState(baseActivity);
         }
      }
   }

   // BUTTON CREATION
   public static boolean buildOverflowMenu(final BaseActivity baseActivity) {
      // Rebuilds the toolbar menu from scratch and returns whether it ended up with any items; it
      // returns false when the activity has no toolbar.
      Toolbar toolbar = (Toolbar) baseActivity.findViewById(R.id.navbar);
      if (toolbar != null) {
         Menu menu = toolbar.getMenu();
         menu.clear();
         Settings settings = Session.getInstance().getConfig().getSettings();
         FragmentManager f = baseActivity.getSupportFragmentManager();
         final GenericFragment detailFragment =
                 (GenericFragment) f.findFragmentById(R.id.detail_fragment_container);
         // Module type and location come first from the visible navigation fragment and are then
         // overridden by a real detail fragment, so detail state wins when both exist. With
         // neither, both stay unknown and the list locations are built.
         GenericFragment genericFragment = (GenericFragment) f.findFragmentByTag(NAVIGATION_FRAGMENT);
         SLModuleType slModuleType = SLModuleType.unknown;
         SLNavigationLocation navigationLocation = SLNavigationLocation.unknown;
         if (genericFragment != null && genericFragment.isVisible() && genericFragment.getModule() != null) {
            slModuleType = ConvertHelper.getModuleType(genericFragment.getModule());
            navigationLocation = genericFragment.getNavLocation();
         }
         if (detailFragment instanceof EmptyDetailFragment == false && detailFragment != null
                 && detailFragment.getModule() != null) {
            slModuleType = ConvertHelper.getModuleType(detailFragment.getModule());
            navigationLocation = detailFragment.getNavLocation();
         }
         // Black is passed as the default color here, unlike the one-argument conversions
         // elsewhere in this class.
         final int logoBarTextColor = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), Color.BLACK);

         // Note or Notes Detail
         if (navigationLocation == SLNavigationLocation.detail && slModuleType == SLModuleType.notes) {
            // Note detail screens show only the detail navbar buttons.
            NavigationBarBuilder.buildNavBar(baseActivity, menu, ButtonInfo.ButtonLocation.detailNavBar);
            // for pdf viewer inflate only detail navbar
         } else if (navigationLocation == SLNavigationLocation.detail && slModuleType == SLModuleType.pdfviewer) {
            NavigationBarBuilder.buildNavBar(baseActivity, menu, ButtonInfo.ButtonLocation.detailNavBar);
         } else {
            // Other screens get both list locations in turn. buildNavBar adds a lone button only
            // to an empty menu, so in that case the second call adds nothing once the first has
            // added an item.
            NavigationBarBuilder.buildNavBar(baseActivity, menu, ButtonInfo.ButtonLocation.listNavBar);
            NavigationBarBuilder.buildNavBar(baseActivity, menu, ButtonInfo.ButtonLocation.listToolBar);
         }
         // Tinting is posted so it runs after the toolbar has laid the new menu out into child
         // views; before that, the ActionMenuView and its item views do not yet reflect the menu.
         toolbar.post(new Runnable() {
            @Override
            public void run() {
               for (int i = 0; i < toolbar.getChildCount(); i++) {
                  // Navigate through all the buttons on the activity:
                  final View v = toolbar.getChildAt(i);
                  if (v instanceof ImageButton) {
                     Drawable drawable = ((ImageButton) v).getDrawable();
                     if (drawable != null) {
                        // mutate gives this drawable its own state, so the filter does not spread
                        // to other drawables loaded from the same resource.
                        drawable.mutate();
                        drawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                     }
                  } else if (v instanceof ActionMenuView) {
                     final ActionMenuView actionMenuView = (ActionMenuView) v;
                     for (int j = 0; j < actionMenuView.getChildCount(); j++) {
                        final View actionMenuViewChild = actionMenuView.getChildAt(j);
                        if (actionMenuViewChild instanceof ActionMenuItemView) {
                           final ActionMenuItemView actionMenuItemView = (ActionMenuItemView) actionMenuViewChild;
                           int compoundDrawables = actionMenuItemView.getCompoundDrawables().length;
                           for (int drawableNumber = 0; drawableNumber < compoundDrawables; drawableNumber++) {
                              if (actionMenuItemView.getCompoundDrawables()[drawableNumber] != null) {
                                 final int finalDrawableNumber = drawableNumber;
                                 // Each item drawable is tinted in a further post, by index, and
                                 // the compound drawables are read again when that post runs.
                                 actionMenuView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                       actionMenuItemView.getCompoundDrawables()[finalDrawableNumber].setColorFilter(logoBarTextColor,
                                                                                                                     PorterDuff.Mode.SRC_ATOP);
                                    }
                                 });
                              }
                           }
                        }
                     }
                  }
               }
            }
         });
         // Reports the item count now; the posted tinting runs later and does not change it.
         return menu.size() > 0;
      }
      return false;
   }

   /**
    * Variant for a toolbar inside the given PDF viewer view rather than the activity's own
    * toolbar. It paints the background directly, fills the menu through buildPdfViewerNavBar, then
    * tints icons the same way buildOverflowMenu does.
    */
   public static boolean buildPdfViewerMenu(BaseActivity baseActivity, View view) {
      Toolbar toolbar = (Toolbar) view.findViewById(R.id.navbar);
      if (toolbar != null) {
         Menu menu = toolbar.getMenu();
         menu.clear();
         Settings settings = Session.getInstance().getConfig().getSettings();

         final int logoBarColor = ConvertHelper.hexToDecimal(settings.getLogoBarColor());
         final int logoBarTextColor = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), Color.BLACK);
         // Only the background color is applied here; unlike setToolbarColor, this path sets no
         // overflow icon and changes no visibility.
         toolbar.setBackgroundColor(logoBarColor);
         NavigationBarBuilder.buildPdfViewerNavBar(baseActivity, menu, view);

         toolbar.post(new Runnable() {
            @Override
            public void run() {
               for (int i = 0; i < toolbar.getChildCount(); i++) {
                  // Navigate through all the buttons on the activity:
                  final View v = toolbar.getChildAt(i);
                  if (v instanceof ImageButton) {
                     Drawable drawable = ((ImageButton) v).getDrawable();
                     if (drawable != null) {
                        drawable.mutate();
                        drawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                     }
                  } else if (v instanceof ActionMenuView) {
                     final ActionMenuView actionMenuView = (ActionMenuView) v;
                     for (int j = 0; j < actionMenuView.getChildCount(); j++) {
                        final View actionMenuViewChild = actionMenuView.getChildAt(j);
                        if (actionMenuViewChild instanceof ActionMenuItemView) {
                           final ActionMenuItemView actionMenuItemView = (ActionMenuItemView) actionMenuViewChild;
                           int compoundDrawables = actionMenuItemView.getCompoundDrawables().length;
                           for (int drawableNumber = 0; drawableNumber < compoundDrawables; drawableNumber++) {
                              if (actionMenuItemView.getCompoundDrawables()[drawableNumber] != null) {
                                 final int finalDrawableNumber = drawableNumber;
                                 actionMenuView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                       actionMenuItemView.getCompoundDrawables()[finalDrawableNumber].setColorFilter(logoBarTextColor,
                                                                                                                     PorterDuff.Mode.SRC_ATOP);
                                    }
                                 });
                              }
                           }
                        }
                     }
                  }
               }
            }
         });
         // Once the module is set, buildPdfViewerNavBar always adds its toggle item, so in that
         // case this returns true.
         return menu.size() > 0;
      }
      return false;
   }

   /**
    * Replaces the action bar icon with the app icon scaled to the bar height, clears the title,
    * and swaps in the company logo when that image is available.
    */
   @SuppressLint("RestrictedApi")
   private static void buildLogo(BaseActivity baseActivity) {
      ActionBar actionBar = baseActivity.getSupportActionBar();
      if (actionBar != null) {
         BitmapDrawable iconDrawble = (BitmapDrawable) ResourcesCompat.getDrawable(baseActivity.getResources(), R.drawable.icon, null);
         // The bar height is 0 before layout; the icon then keeps its resource size instead of
         // being scaled to nothing.
         if (iconDrawble != null && actionBar.getHeight() > 0) {
            Bitmap icon = ImageStatic.scaleBitmap(iconDrawble.getBitmap(), actionBar.getHeight(), false);
            iconDrawble = new BitmapDrawable(baseActivity.getResources(), icon);
         }
         actionBar.setIcon(iconDrawble);
         actionBar.setTitle("");
         FrameLayout companyLogoWrapper = (FrameLayout) baseActivity.findViewById(R.id.company_logo_wrapper);
         ImageView companyLogo = (ImageView) baseActivity.findViewById(R.id.company_logo);
         Bitmap bm = ImageStatic.getInstance().getImage("company_logo@2x.png");
         // With a company logo, the wrapper is shown and the home icon is hidden, so the logo
         // takes the icon's place; without one, the icon stays.
         if (companyLogoWrapper != null && companyLogo != null && bm != null) {
            companyLogo.setImageBitmap(bm);
            companyLogoWrapper.setVisibility(View.VISIBLE);
            actionBar.setDisplayShowHomeEnabled(false);
         }
         actionBar.show();
      }
   }

   /**
    * Adds the buttons for one location to the menu and returns whether the menu has items. Buttons
    * come from the detail fragment, the module's detailnavbar entries and the navigation fragment,
    * plus that fragment's listnavbar entries on phones or beside an empty detail pane.
    */
   private static boolean buildNavBar(final BaseActivity baseActivity,
                                      final Menu menu,
                                      final ButtonInfo.ButtonLocation buttonLocation) {

      // Needs the module cached by configureNavigationBar; without it, or without a location,
      // nothing is added.
      if (module == null || buttonLocation == null) {
         return false;
      }
      Settings settings = Session.getInstance().getConfig().getSettings();
      Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
      ArrayList<ButtonInfo> buttonsToAdd = new ArrayList<>();
      //Detail Buttons:
      final GenericDetailFragment detailFragment = (GenericDetailFragment) FragmentHelper.getDetailFragment(baseActivity);
      // The detail button set id comes from the static module, not from the detail fragment.
      String detailButtonSetID = module.getButtonSetId();
      if (FragmentHelper.fragmentHasButtons(detailFragment)) {
         buttonsToAdd.addAll(detailFragment.getButtons());
      }
      ButtonSet detailButtonSet = buttonSettings.get(detailButtonSetID);
      // Only the configured value is lowercased, so a value such as detailNavBar matches the
      // lowercase literal.
      if (detailFragment instanceof EmptyDetailFragment == false && detailButtonSet != null) {
         for (ButtonInfo detailButton : detailButtonSet.getButtonConfiguration()) {
            if (detailButton.getLocation().toLowerCase().equals("detailnavbar")) {
               buttonsToAdd.add(detailButton);
            }
         }
      }

      //Navigation Buttons:
      final GenericNavigationFragment navigationFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment(baseActivity);
      // Without a navigation fragment and its module, nothing is added, even if detail buttons
      // were collected above.
      if (navigationFragment == null || navigationFragment.getModule() == null) {
         return false;
      }
      String navigationButtonSetID = navigationFragment.getModule().getButtonSetId();
      if (FragmentHelper.fragmentHasButtons(navigationFragment)) {
         buttonsToAdd.addAll(navigationFragment.getButtons());
      }
      // The portrait_only resource flag marks phone layouts.
      boolean isPhone = Session.getInstance().getApplicationContext().getResources().getBoolean(R.bool.portrait_only);
      ButtonSet navButtonSet = buttonSettings.get(navigationButtonSetID);
      // Configured listnavbar buttons are added only when the list is the main screen: on phones,
      // or when the detail pane holds the empty placeholder.
      if (isPhone || detailFragment instanceof EmptyDetailFragment) {
         if (navButtonSet != null && navButtonSet.getButtonConfiguration() != null) {
            for (ButtonInfo navButton : navButtonSet.getButtonConfiguration()) {
               if (navButton.getLocation().toLowerCase().equals("listnavbar")) {
                  buttonsToAdd.add(navButton);
               }
            }
         }
      }

      // A scanner detail ignores every collected button. It gets a cancel button that acts as back
      // and, only while the menu is still empty, a single flash toggle; that check stops the
      // second buildNavBar call in buildOverflowMenu from adding a duplicate.
      if (detailFragment instanceof ScannerFragment) {
         ImageView cancelButton = (ImageView) baseActivity.findViewById(R.id.cancelButton);
         if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
            int color = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor());
            cancelButton.setColorFilter(color);
            cancelButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  baseActivity.onBackPressed();
               }
            });
         }
         if (menu.size() == 0) {
            Drawable flashBG;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               flashBG = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.bicon_flash);
            } else {
               flashBG = Session.getInstance().getApplicationContext().getDrawable(R.drawable.bicon_flash);
            }
            MenuItem menuItem = menu.add("Camera Flash");
            menuItem.setIcon(flashBG);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                       @Override
                       public boolean onMenuItemClick(MenuItem item) {
                          ((ScannerFragment) detailFragment).toggleFlash();
                          return true;
                       }
                    }
            );
         }
         return menu.size() > 0;
      }
      // With nothing to add, the result reflects whatever earlier calls already put in the menu.
      if (buttonsToAdd.isEmpty() || menu == null) {
         return menu != null && menu.size() > 0;
      }
      // A single collected button skips the location, null and supported-action filters below and
      // is always shown as an action, but only when the menu is empty.
      if (buttonsToAdd.size() == 1) {
         if (menu.size() == 0) {
            ButtonInfo button = buttonsToAdd.get(0);
            BitmapDrawable icon = getIcon(baseActivity, module, button);
            MenuItem menuItem = menu.add(button.getTitle());
            menuItem.setIcon(icon);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(new ToolbarButtonListener(baseActivity, module, button, new FeedStoryModel(), new CompactMap<>()));
         }
      } else {
         for (ButtonInfo button : buttonsToAdd) {
            // With several buttons, each must be non-null, valid for this location and have a
            // supported action; every added item shares the same show-as-action mode.
            if (button == null || !button.isButtonValidForLocation("" + buttonLocation) || !button.hasSupportedAction()) {
               continue;
            }
            final String action = button.getAction();
            final int storyNum = Session.getInstance().getStoryPosition();
            // storyCount is the last valid story index. Example: with 5 stories it is 4, so next
            // is hidden at position 4 and previous at position 0.
            final int storyCount = Session.getInstance().getFeedInfo().getStories().size() - 1;
            switch (action) {
               case "module://previousNote":
               case "module://previousItem":
                  // A continue inside the switch moves the for loop to the next button, so the
                  // button is never added.
                  if (storyNum == 0) {
                     continue;
                  }
                  break;
               case "module://nextNote":
               case "module://nextItem":
                  if (storyNum == storyCount) {
                     continue;
                  }
                  break;
               // Buttons with these comment-provider actions are always left out.
               case "module://viewComments/tctmdCommentProvider":
               case "evrorex://viewComments/tctmdCommentProvider":
                  continue;
            }

            MenuItem menuItem = menu.add(button.getTitle());
            BitmapDrawable icon = getIcon(baseActivity, module, button);
            menuItem.setIcon(icon);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menuItem.setOnMenuItemClickListener(new ToolbarButtonListener(baseActivity, module, button, new FeedStoryModel(), new CompactMap<>()));
         }
      }

      return menu != null && menu.size() > 0;
   }

   /**
    * Fills the PDF viewer menu with every supported button in the module's button set, whatever
    * its configured location, then appends a toggle between grid and viewer. The cancel button
    * dismisses the shared viewer dialog instead of going back.
    */
   private static boolean buildPdfViewerNavBar(final BaseActivity baseActivity,
                                               final Menu menu,
                                               final View view) {
      if (module == null) {
         return false;
      }
      final Settings settings = Session.getInstance().getConfig().getSettings();
      Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
      final ArrayList<ButtonInfo> buttonsToAdd = new ArrayList<>();
      //Detail Buttons:
      String detailButtonSetID = module.getButtonSetId();

      ButtonSet detailButtonSet = buttonSettings.get(detailButtonSetID);
      if (detailButtonSet != null) {
         buttonsToAdd.addAll(detailButtonSet.getButtonConfiguration());
      }
      ImageView cancelButton = (ImageView) view.findViewById(R.id.cancelButton);
      if (cancelButton != null) {
         cancelButton.setVisibility(View.VISIBLE);
         int color = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor());
         cancelButton.setColorFilter(color);
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               PdfViewerHelper.pdfViewerDialog.dismiss();
            }
         });
      }

      if (!buttonsToAdd.isEmpty()) {
         for (ButtonInfo button : buttonsToAdd) {
            if (button != null && button.hasSupportedAction()) {
               MenuItem menuItem = menu.add(button.getTitle());
               BitmapDrawable icon = getIcon(baseActivity, module, button);
               menuItem.setIcon(icon);
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setOnMenuItemClickListener(new ToolbarButtonListener(baseActivity, module, button, new FeedStoryModel(), new CompactMap<>()));
            }
         }
      }
      final View pdfGridViewContainer = view.findViewById(R.id.pdfGridViewContainer);
      Drawable presenter;
      Drawable dialPad;
      // Before Lollipop the context has no getDrawable, so the Resources form is used.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
         presenter = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.presentation);
         dialPad = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.dial_pad);
      } else {
         presenter = Session.getInstance().getApplicationContext().getDrawable(R.drawable.presentation);
         dialPad = Session.getInstance().getApplicationContext().getDrawable(R.drawable.dial_pad);
      }
      MenuItem menuItem = null;
      // The toggle offers the mode not shown now: with the grid visible it reads Show Viewer with
      // the presentation icon, otherwise Show Grid with the dial pad icon.
      if (pdfGridViewContainer.getVisibility() == View.VISIBLE) {
         menuItem = menu.add("Show Viewer");
         menuItem.setIcon(presenter);
      } else {
         menuItem = menu.add("Show Grid");
         menuItem.setIcon(dialPad);
      }
      menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menuItem.setOnMenuItemClickListener(
              new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                    // Tapping the toggle sends the togglepdfviewmode action for the cached module
                    // through the shared ActionHandler.
                    ActionHandler.getInstance().handleAction(baseActivity, module, "evrorex://togglepdfviewmode");
                    return true;
                 }
              }
      );

      return menu.size() > 0;
   }

   /**
    * Loads a button's icon and tints it. The toggled image is used only for the list-view toggle
    * when the module starts in grid view. The toggled color is used for the bookmark toggle when
    * the current story is bookmarked, or for the list-view toggle in grid view. Everything else
    * gets the normal image and color.
    */
   static BitmapDrawable getIcon(BaseActivity baseActivity, Module module, ButtonInfo button) {
      BitmapDrawable icon;
      // The story matters only for the bookmark case; without a current story, a bookmark button
      // falls through to the later branches and gets its normal color.
      FeedStoryModel story = Session.getInstance().getCurrentStory();
      if (button.getToggledImageName() != null &&
              !ConvertHelper.isEmpty(button.getToggledImageName()) &&
              "module://toggleListViewMode".equals(button.getAction())) {
         if (module.getStartingViewType() == SLStartingViewType.grid) {
            icon = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedIcon(button.getToggledImageName(), baseActivity));
         } else {
            icon = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedIcon(button.getNormalImageName(), baseActivity));
         }
      } else {
         icon = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedIcon(button.getNormalImageName(), baseActivity));
      }
      int color;
      if (story != null &&
              button.getToggledImageColor() != null &&
              !ConvertHelper.isEmpty(button.getToggledImageColor()) &&
              "evrorex://toggleBookmark".equals(button.getAction())) {
         if (BookmarkHelper.isBookmarked(story, module, BookmarkType.bookmark)) {
            color = ConvertHelper.hexToDecimal(button.getToggledImageColor());
         } else {
            color = ConvertHelper.hexToDecimal(button.getNormalImageColor());
         }
      } else if (button.getToggledImageColor() != null && !ConvertHelper.isEmpty(button.getToggledImageColor()) &&
              "module://toggleListViewMode".equals(button.getAction())) {
         if (module.getStartingViewType() == SLStartingViewType.grid) {
            color = ConvertHelper.hexToDecimal(button.getToggledImageColor());
         } else {
            color = ConvertHelper.hexToDecimal(button.getNormalImageColor());
         }
      } else {
         color = ConvertHelper.hexToDecimal(button.getNormalImageColor());
      }
      // SRC_ATOP paints the chosen color over the icon's opaque pixels, so each button shows one
      // flat color.
      icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      return icon;
   }

   /**
    * Returns 0 before any toolbar is configured, and also while the toolbar has not been laid out
    * yet.
    */
   public static int getToolbarHeight() {
      return toolBar != null ? toolBar.getHeight() : 0;
   }

   /**
    * Records that the bar should be hidden and hides the last configured toolbar; GONE also
    * removes its space from the layout.
    */
   public static void hideActionBar(BaseActivity activity) {
      NavigationBarBuilder.shouldShowActionBar = false;
      if (toolBar != null) {
         toolBar.setVisibility(View.GONE);
      }
   }

   /**
    * Brings the toolbar back in line with the stored flag after it has been reconfigured.
    */
   private static void checkActionBarState(BaseActivity activity) {
      if (NavigationBarBuilder.shouldShowActionBar) {
         NavigationBarBuilder.showActionBar(activity);
      } else {
         NavigationBarBuilder.hideActionBar(activity);
      }
   }

   /**
    * Records that the bar should be shown and makes the last configured toolbar visible; with no
    * toolbar yet, only the flag changes.
    */
   public static void showActionBar(BaseActivity activity) {
      NavigationBarBuilder.shouldShowActionBar = true;
      if (toolBar != null) {
         toolBar.setVisibility(View.VISIBLE);
      }
   }
}
