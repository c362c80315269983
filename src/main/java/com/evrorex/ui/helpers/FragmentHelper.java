/*
 * Manages an activity's three fragment containers (navigation, detail and detail popup), plus
 * dialog and popover fragments, all through static methods. The add methods run on the UI thread
 * and replace fragments through transactions. They push back-stack entries named after the
 * fragment tags, and those names are later counted or popped by tag. handleOrientation then
 * decides which pane containers are visible from the current fragments and the screen class. On
 * narrow screens it may hand that change to one of the two-phase slide animations run on the
 * content container. The static flags addingDetail and detailToNav are set by the add methods and
 * consumed by the next narrow-screen handleOrientation call. isAnimating keeps a slide from
 * starting while another is still running.
 */
package com.evrorex.ui.helpers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.evrorex.ABConstants;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.builders.GenericFeedListBuilder;
import com.evrorex.ui.builders.HeaderBuilder;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.builders.bar.TabBarBuilder;
import com.evrorex.ui.builders.bar.ToolBarBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationBookmarkFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.GenericNavigationVideoFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.FragmentHelperListener;

/**
 * Every member is static, so all flags below are process-wide and shared by every activity that
 * calls into this class.
 */
public class FragmentHelper {

    /**
     * One-shot switch: when true, the next addNavigationFragment call that reaches its transaction
     * skips the slide animations, and that call resets it to false.
     */
    public static boolean disableNextNavTransitionAnimation = false;
    /**
     * Set true when any slide method starts and cleared only when its final animation ends. While
     * true, the slide methods return without acting and handleOrientation leaves pane visibility
     * alone.
     */
    public static boolean isAnimating = false;
    /**
     * These tag values double as back-stack entry names. numOfNavsDetailIsShowing counts entries
     * named NAVIGATION_FRAGMENT, and currentVisibleFragmentType returns these strings.
     */
    public static final String NAVIGATION_FRAGMENT = "navigation_fragment";
    public static final String DETAIL_FRAGMENT = "detail_fragment";
    public static final String DETAIL_POPUP_FRAGMENT = "detail_popup_fragment";
    /**
     * Default tag for dialogs shown by addDialogFragment when the request's module has no usable
     * route id.
     */
    public static final String OVERLAY_FRAGMENT = "overlay_fragment";
    /**
     * Set by addDetailFragment when a detail is added without fragment animations. The next
     * narrow-screen handleOrientation clears it and slides the detail in instead.
     */
    private static boolean addingDetail = false;
    /**
     * Set by addNavigationFragment when a navigation replaces a visible real detail. The next
     * narrow-screen handleOrientation clears it and runs slideDetailOutLeft.
     */
    public static boolean detailToNav = false;

    /**
     * Returns whatever fragment currently sits in the navigation container, or null when it is
     * empty; no type is assumed.
     */
    public static Fragment getNavigationFragment(BaseActivity context) {
        Fragment navigationFragment = context.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_fragment_container);
        return navigationFragment;
    }

    /**
     * Same lookup for the detail container; callers that cast the result rely on it holding a
     * generic fragment type.
     */
    public static Fragment getDetailFragment(BaseActivity context) {
        Fragment detailFragment = context.getSupportFragmentManager()
                .findFragmentById(R.id.detail_fragment_container);
        return detailFragment;
    }

    /**
     * Looks up the detail popup container's current fragment; used by dismissPopoverFragment.
     */
    private static Fragment getDetailPopupFragmentContainer(BaseActivity context) {
        Fragment detailPopupFragment = context.getSupportFragmentManager()
                .findFragmentById(R.id.detail_popup_fragment_container);
        return detailPopupFragment;
    }

    /**
     * Decides which of the navigation, detail and popup panes should be visible, then applies that
     * through a slide animation or directly. Afterwards it refreshes the header, action bar,
     * navigation orientation and tool bar. isDetailFragment tells it whether the caller treats the
     * detail as the current pane. Nothing happens unless the activity is an ABActivity.
     */
    public static void handleOrientation(final BaseActivity context,
            boolean isDetailFragment) {
        View navigationPaneContainer = context
                .findViewById(R.id.navigation_pane_container);
        View detailPaneContainer = context
                .findViewById(R.id.detail_fragment_container);
        View detailPopupPaneContainer = context
                .findViewById(R.id.detail_popup_fragment_container);

        if (context instanceof ABActivity) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            // The cast means the detail container must hold a GenericDetailFragment or be empty;
            // any other fragment type there throws ClassCastException.
            GenericDetailFragment detailFragment = (GenericDetailFragment) fragmentManager
                    .findFragmentById(R.id.detail_fragment_container);
            Fragment navigationFragment = fragmentManager
                    .findFragmentById(R.id.navigation_fragment_container);
            Fragment detailPopupFragment = fragmentManager
                    .findFragmentById(R.id.detail_popup_fragment_container);

            boolean isWideScreen = isWideScreen();

            // A placeholder navigation counts as empty, so wide screens hide its pane and narrow
            // screens fall through to showing the detail.
            boolean emptyNavigation = ((navigationFragment != null
                    && navigationFragment instanceof EmptyNavigationFragment));

            // if the detail is full screen
            if (detailFragment != null && detailFragment.isFullScreen()) {
                // treat the navigation as empty
                emptyNavigation = true;
            }

            // if the navigation is a full screen
            boolean emptyDetail = false;
            // emptyDetail only becomes true when the navigation is full screen and the detail
            // container is either empty or holds the placeholder. For example, a full-screen
            // navigation plus EmptyDetailFragment hides the detail pane on wide screens, but a
            // full-screen navigation with a real detail keeps it.
            if (navigationFragment != null
                    && navigationFragment instanceof GenericNavigationFragment) {
                // check if the navigation is a full screen
                GenericNavigationFragment genericNavFragment = (GenericNavigationFragment) navigationFragment;
                if (genericNavFragment.isFullScreen()) {
                    // if it is, the detail counts as empty unless a real detail is present.
                    if (detailFragment != null && !(detailFragment instanceof EmptyDetailFragment)) {
                        emptyDetail = false;
                    } else {
                        emptyDetail = true;
                    }
                }
            }

            // if there is no detail popup fragment
            boolean emptyDetailPopup = (detailPopupFragment == null || detailPopupFragment instanceof EmptyDetailFragment);

            // default to hidden to start with.
            boolean showNavigation = false;
            boolean showDetail = false;
            boolean showDetailPopup = false;

            // On wide screens the panes are chosen independently. For example, a normal generic
            // navigation, a real detail and a placeholder popup give navigation visible, detail
            // visible and popup hidden.
            if (isWideScreen) {

                // if a youtube navigation module with an active player
                if (navigationFragment instanceof GenericNavigationVideoFragment
                        && ((GenericNavigationVideoFragment) navigationFragment)
                        .getYouTubePlayer() != null) {
                    // then only show the navigation because it is being used as a YouTube player.
                    showNavigation = true;
                    showDetail = false;
                    showDetailPopup = false;
                } else {
                    // The detail and popup exclude each other: a non-empty popup replaces the
                    // detail pane, and when emptyDetail is set both stay hidden.
                    showNavigation = (!emptyNavigation);
                    if (emptyDetail) {
                        showDetail = false;
                    } else if (emptyDetailPopup) {
                        showDetail = true;
                        showDetailPopup = false;
                    } else {
                        showDetail = false;
                        showDetailPopup = true;
                    }
                }

            } else {
                // if isWideScreen = false and isDetailFragment = true then show the
                // detail. If I am the current nav I need to show the detail.
                if ((isDetailFragment && !(detailFragment instanceof EmptyDetailFragment) && numOfNavsDetailIsShowing(context) == 0)
                        || emptyNavigation) {
                    // On narrow screens only one pane is shown. The detail is shown when the
                    // caller says the detail is current, it is not the placeholder, and no
                    // navigation entries are stacked above a detail acting as navigation. It is
                    // also shown whenever the navigation counts as empty. A null detail passes the
                    // placeholder test, because instanceof is false for null.
                    showDetail = true;
                    // a detail popup takes the place of the detail
                    if (!emptyDetailPopup) {
                        showDetail = false;
                        showDetailPopup = true;
                    }
                } else {
                    // Any other narrow case shows the navigation alone; the detail and popup stay
                    // hidden.
                    showNavigation = true;
                }
            }

            // Order matters: a pending detail slide-in beats a pending detail-to-navigation slide,
            // and only when neither is pending is visibility set directly. On wide screens neither
            // flag is read or cleared here. When a slide runs, the show values computed above are
            // not used; the animation listeners set visibility themselves.
            if (addingDetail && !isWideScreen) {
                addingDetail = false;
                slideDetailInLeft(context, null);
            } else if (detailToNav && !isWideScreen) {
                FragmentHelper.detailToNav = false;
                slideDetailOutLeft(context, null);
            } else if (!isAnimating) {
                if (navigationPaneContainer != null) {
                    navigationPaneContainer.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
                }
                if (detailPaneContainer != null) {
                    detailPaneContainer.setVisibility(showDetail ? View.VISIBLE : View.GONE);
                }
                if (detailPopupPaneContainer != null) {
                    detailPopupPaneContainer.setVisibility(showDetailPopup ? View.VISIBLE : View.GONE);
                }

            }

            // The header is rebuilt on every call, in detail or list form according to
            // isDetailFragment.
            refreshHeader(context, isDetailFragment, navigationFragment);

            // always show the app bar.
            if (context.getSupportActionBar() != null) {
                context.getSupportActionBar().show();
            }

            // now set the orientation only if it has a module.
            if (navigationFragment != null
                    && navigationFragment instanceof GenericNavigationFragment
                    && ((GenericNavigationFragment) navigationFragment)
                    .getModule() != null) {
                ((GenericNavigationFragment) navigationFragment).handleOrientation();
            }

            // The tool bar is built from the detail when the detail is current. Otherwise it is
            // built from the navigation container, but only when that container happens to hold a
            // GenericDetailFragment.
            if (isDetailFragment && detailFragment != null && detailFragment instanceof GenericDetailFragment) {
                ToolBarBuilder.build(context, detailFragment);
            } else if (navigationFragment != null && navigationFragment instanceof GenericDetailFragment) {
                ToolBarBuilder.build(context, (GenericDetailFragment) navigationFragment);
            }
        }
    }

    /**
     * Picks the module for the header: the navigation fragment's module first, then the module
     * held by NavigationBarBuilder. When both are null, no header is built.
     */
    private static void refreshHeader(BaseActivity context, boolean isDetailFragment, Fragment navigationFragment) {
        Module currentModule = null;

        // get the module from the navigation fragment if it exists
        if (navigationFragment != null && navigationFragment instanceof GenericNavigationFragment
                && ((GenericNavigationFragment) navigationFragment).getModule() != null) {
            currentModule = ((GenericNavigationFragment) navigationFragment).getModule();
        }

        // couldnt get the module from the navigation, fall back to the navigation bar's module.
        if (currentModule == null) {
            currentModule = NavigationBarBuilder.module;
        }

        // if we have a module by now then build it properly.
        if (currentModule != null) {
            // The module's subheading is what goes into HeaderBuilder's last argument, and the
            // location is detail or list according to the flag.
            String headColor = currentModule.getSubHeading();
            HeaderBuilder.build(context, currentModule, isDetailFragment ? SLNavigationLocation.detail : SLNavigationLocation.list, headColor);
        }
    }

    /**
     * Counts the navigation entries on top of the back stack while the detail is acting as a navigation.
     */
    public static int numOfNavsDetailIsShowing(BaseActivity context) {
        int value = 0;

        FragmentManager fmgr = context.getSupportFragmentManager();
        // The cast assumes the detail container holds a GenericDetailFragment. When the container
        // is empty, detailFragment is null and the else branch still counts entries.
        GenericDetailFragment detailFragment = (GenericDetailFragment) fmgr.findFragmentById(R.id.detail_fragment_container);

        // if the detail is not acting as a navigation return 0
        if (detailFragment != null && !detailFragment.isActingAsNav()) {
            value = 0;
        } else {
            // count the navigation entries from the top of the back stack
            for (int i = fmgr.getBackStackEntryCount() - 1; i >= 0; i--) {
                // Counting stops at the first entry not named for navigation. For example, names
                // from bottom to top of detail_fragment, navigation_fragment, navigation_fragment
                // give 2, while a stack whose top entry is detail_fragment gives 0.
                String fragmentName = fmgr.getBackStackEntryAt(i).getName();
                if (NAVIGATION_FRAGMENT.equals(fragmentName)) {
                    value++;
                } else {
                    // stop at the first entry that isn't a navigation.
                    break;
                }
            }
        }

        return value;

    }

    /**
     * Two-phase pop back to the navigation. The whole content container slides off to the right,
     * then the panes are swapped (detail gone, navigation visible) while it is off screen, then it
     * slides back in from the left. The listener, when given, is told once the second half ends.
     */
    public static void slideDetailOutRight(BaseActivity context,
            @Nullable final FragmentHelperListener listener) {
        // this has to be here to stop it from getting called twice!
        if (!isAnimating) {
            isAnimating = true;
            final View contentContainer = context
                    .findViewById(R.id.content_container);
            final View navigationPaneContainer = context
                    .findViewById(R.id.navigation_pane_container);
            final View detailPaneContainer = context
                    .findViewById(R.id.detail_fragment_container);
            // The slide distance is the content container's current width; for example, a width of
            // 1080 moves it from 0 to 1080 and then from -1080 to 0. A width of 0, as before
            // layout, moves nothing, but the listeners still fire in order.
            int width = contentContainer.getWidth();

            // slide detail out right
            TranslateAnimation animationOutRightTemp = new TranslateAnimation(
                    0, width, 0, 0);
            animationOutRightTemp.setInterpolator(new LinearInterpolator());
            animationOutRightTemp.setFillEnabled(true);
            // fillAfter keeps the container at its end offset after the first half, so it stays
            // off screen while the panes swap instead of snapping back visibly.
            animationOutRightTemp.setFillAfter(true);
            // Both halves use the same duration, so the full transition takes twice
            // ABConstants.PUSH_POP_ANIMATION_DURATION.
            animationOutRightTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // slide nav in from left
            TranslateAnimation animationInLeftTemp = new TranslateAnimation(
                    -width, 0, 0, 0);
            animationInLeftTemp.setInterpolator(new DecelerateInterpolator());
            animationInLeftTemp.setFillEnabled(true);
            animationInLeftTemp.setFillAfter(true);
            animationInLeftTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);
            // isAnimating is cleared only at the end of the second half, so the guard stays up for
            // the whole two-step sequence.
            animationInLeftTemp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    if (listener != null) {
                        listener.navigationFinished();
                    }
                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });

            animationOutRightTemp
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Swapping visibility here happens while the container is translated
                            // fully off screen, so the change is not seen before the slide-in
                            // starts.
                            detailPaneContainer.setVisibility(View.GONE);
                            navigationPaneContainer.setVisibility(View.VISIBLE);
                            // now slide in the navigation
                            contentContainer.startAnimation(animationInLeftTemp);
                        }
                    });

            // now slide out the detail
            contentContainer.startAnimation(animationOutRightTemp);
        }
    }

    /**
     * Two-phase push to the detail on narrow screens. The navigation slides out to the left, the
     * panes swap to show the detail, and the detail slides in from the right edge.
     * handleOrientation calls this when addingDetail is set.
     */
    private static void slideDetailInLeft(final BaseActivity context,
            @Nullable final FragmentHelperListener listener) {
        // this has to be here to stop it from getting called twice!
        if (!isAnimating) {
            isAnimating = true;
            final View contentContainer = context
                    .findViewById(R.id.content_container);
            final View navigationPaneContainer = context
                    .findViewById(R.id.navigation_pane_container);
            final View detailPaneContainer = context
                    .findViewById(R.id.detail_fragment_container);

            int width = contentContainer.getWidth();

            // slide detail in left
            TranslateAnimation animationInLeftTemp = new TranslateAnimation(
                    width, 0, 0, 0);
            animationInLeftTemp.setInterpolator(new DecelerateInterpolator());
            animationInLeftTemp.setFillEnabled(true);
            animationInLeftTemp.setFillAfter(true);
            animationInLeftTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // slide nav out left
            final TranslateAnimation animationOutLeftTemp = new TranslateAnimation(
                    0, -width, 0, 0);
            animationOutLeftTemp.setInterpolator(new LinearInterpolator());
            animationOutLeftTemp.setFillEnabled(true);
            animationOutLeftTemp.setFillAfter(true);
            animationOutLeftTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // now when the detail has animated we will fire the postAction
            // methods
            animationInLeftTemp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    if (listener != null) {
                        listener.navigationFinished();
                    }
                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });

            // now when the nav has animated lets show the detail
            animationOutLeftTemp
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The swap has to happen between the halves; doing it before the first
                            // animation would slide the detail out instead of the navigation.
                            navigationPaneContainer.setVisibility(View.GONE);
                            detailPaneContainer.setVisibility(View.VISIBLE);
                            contentContainer
                                    .startAnimation(animationInLeftTemp);
                        }
                    });

            // now slide out the navigation
            contentContainer.startAnimation(animationOutLeftTemp);
        }
    }

    /**
     * Two-phase move from a detail acting as navigation to a new navigation. The detail slides out
     * to the left, the panes swap to show the navigation, and the navigation slides in from the
     * right. handleOrientation calls this when detailToNav is set.
     */
    private static void slideDetailOutLeft(final BaseActivity context,
            @Nullable final FragmentHelperListener listener) {
        // this has to be here to stop it from getting called twice!
        if (!isAnimating) {
            isAnimating = true;
            final View contentContainer = context
                    .findViewById(R.id.content_container);
            final View navigationPaneContainer = context
                    .findViewById(R.id.navigation_pane_container);
            final View detailPaneContainer = context
                    .findViewById(R.id.detail_fragment_container);

            int width = contentContainer.getWidth();

            // slide detail out left
            TranslateAnimation animationOutLeftTemp = new TranslateAnimation(0,
                    -width, 0, 0);
            animationOutLeftTemp.setInterpolator(new LinearInterpolator());
            animationOutLeftTemp.setFillEnabled(true);
            animationOutLeftTemp.setFillAfter(true);
            animationOutLeftTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // slide nav in right
            TranslateAnimation animationInRightTemp = new TranslateAnimation(
                    width, 0, 0, 0);
            animationInRightTemp.setInterpolator(new DecelerateInterpolator());
            animationInRightTemp.setFillEnabled(true);
            animationInRightTemp.setFillAfter(true);
            animationInRightTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // listen for the animation to finish
            animationInRightTemp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    if (listener != null) {
                        listener.navigationFinished();
                    }
                }

                @Override
                public void onAnimationStart(Animation arg0) {

                    // refresh the header
                    Fragment navigationFragment = context
                            .getSupportFragmentManager().findFragmentById(
                                    R.id.navigation_fragment_container);
                    // The header switches to its list form as the navigation begins sliding in,
                    // rather than waiting for the slide to finish.
                    refreshHeader(context, false, navigationFragment);
                    // The flag stays set through the second half.
                    isAnimating = true;

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });

            // now when the detail has animated lets show the nav
            animationOutLeftTemp
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Kept set between the two halves; the second half's end clears it.
                            isAnimating = true;
                            detailPaneContainer.setVisibility(View.GONE);
                            navigationPaneContainer.setVisibility(View.VISIBLE);
                            contentContainer
                                    .startAnimation(animationInRightTemp);
                        }
                    });

            // close the detail first
            contentContainer.startAnimation(animationOutLeftTemp);
        }
    }

    /**
     * Two-phase move that slides the navigation out to the right, swaps to the detail, and brings
     * the detail in from the left. Unlike the other slides, the outgoing half decelerates and the
     * incoming half is linear.
     */
    public static void slideDetailInRight(final BaseActivity context,
            @Nullable final FragmentHelperListener listener) {
        // this has to be here to stop it from getting called twice!
        if (!isAnimating) {
            isAnimating = true;
            final View contentContainer = context
                    .findViewById(R.id.content_container);
            final View navigationPaneContainer = context
                    .findViewById(R.id.navigation_pane_container);
            final View detailPaneContainer = context
                    .findViewById(R.id.detail_fragment_container);

            // Uses the same width-based distances as the other slides; a zero width yields no
            // visible movement but still runs both listeners.
            int width = contentContainer.getWidth();

            // open detail
            TranslateAnimation animationInRightTemp = new TranslateAnimation(
                    -width, 0, 0, 0);
            animationInRightTemp.setInterpolator(new LinearInterpolator());
            animationInRightTemp.setFillEnabled(true);
            animationInRightTemp.setFillAfter(true);
            animationInRightTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // close navigation
            TranslateAnimation animationOutRightTemp = new TranslateAnimation(0,
                    width, 0, 0);
            animationOutRightTemp.setInterpolator(new DecelerateInterpolator());
            animationOutRightTemp.setFillEnabled(true);
            animationOutRightTemp.setFillAfter(true);
            animationOutRightTemp.setDuration(ABConstants.PUSH_POP_ANIMATION_DURATION);

            // listen for the animation to finish
            animationInRightTemp.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;

                    if (listener != null) {
                        listener.navigationFinished();
                    }
                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });

            // now when the nav has animated lets show the detail
            animationOutRightTemp
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailPaneContainer.setVisibility(View.VISIBLE);
                            navigationPaneContainer.setVisibility(View.GONE);

                            // now slide in the detail
                            contentContainer.startAnimation(animationInRightTemp);
                        }
                    });

            // close the nav first
            contentContainer.startAnimation(animationOutRightTemp);
        }
    }

    /**
     * True only when the app reports portrait, the navigation pane is visible, the detail pane is
     * gone, and ABApplication.getScreenSize() is greater than 6. A missing container in the layout
     * makes it false.
     */
    public static boolean isWidePortrait(BaseActivity context) {
        boolean isWidePortrait = false;
        View navigationPaneContainer = context.findViewById(R.id.navigation_pane_container);
        View detailFragmentContainer = context.findViewById(R.id.detail_fragment_container);

        // if showing just navigation on portrait
        boolean showingNavigationOnly = (navigationPaneContainer != null
                && detailFragmentContainer != null
                && navigationPaneContainer
                .getVisibility() == View.VISIBLE && detailFragmentContainer
                .getVisibility() == View.GONE);

        if (ABApplication.isPortrait() && showingNavigationOnly
                && (ABApplication.getScreenSize() > 6)) {
            isWidePortrait = true;
        }

        return isWidePortrait;
    }

    /**
     * Reads the application-wide configuration through Session rather than the activity's own
     * resources.
     */
    public static boolean isWideScreen() {
        boolean wideScreen = false;

        Resources res = Session.getInstance().getApplicationContext().getResources();
        Configuration config = res.getConfiguration();

        // Masking keeps only the size-class bits of screenLayout and drops the other layout flags
        // packed into the same int.
        int screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // high density screens in landscape also count as wide.
        if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE || (config.orientation == Configuration.ORIENTATION_LANDSCAPE && res.getDisplayMetrics().densityDpi > 300)) {
            // Three cases count as wide: an xlarge screen in any orientation, a large screen in
            // landscape, or any landscape screen whose densityDpi is above 300. For example, a
            // normal-size screen at densityDpi 420 is wide in landscape but not in portrait.
            wideScreen = true;
        }

        return wideScreen;
    }

    /**
     * True when the detail container holds a visible fragment that is not the placeholder. A
     * fragment whose module type matches formviewer, ignoring case, always yields false, and so
     * does a null context.
     */
    public static boolean isDetailFragment(BaseActivity context) {
        boolean isDetailFragment = false;

        if (context != null) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.detail_fragment_container);
            isDetailFragment = fragment != null && fragment.isVisible() && !(fragment instanceof EmptyDetailFragment);

            if (fragment != null && fragment instanceof GenericFragment &&
                    ((GenericFragment) fragment).getModule() != null &&
                    SLModuleType.formviewer.toString().equalsIgnoreCase(((GenericFragment) fragment).getModule().getModuleType())) {
                isDetailFragment = false;
            }
        }

        return isDetailFragment;
    }

    /**
     * This method returns the current visible fragment, if there is a detail
     * and nav fragment it will only return the nav one.
     */
    public static String currentVisibleFragmentType(BaseActivity context) {
        // Navigation wins whenever its pane is visible, even if the detail pane is also visible.
        // When neither pane is visible, the empty string is returned, which matches neither tag
        // constant.
        String fragment = "";

        View navigationPaneContainer = context.findViewById(R.id.navigation_pane_container);
        View detailFragmentContainer = context.findViewById(R.id.detail_fragment_container);

        boolean showingNavigationOnly = (navigationPaneContainer != null
                && navigationPaneContainer.getVisibility() == View.VISIBLE);

        if (showingNavigationOnly) {
            fragment = NAVIGATION_FRAGMENT;
        } else if (detailFragmentContainer != null && detailFragmentContainer.getVisibility() == View.VISIBLE) {
            fragment = DETAIL_FRAGMENT;
        }

        return fragment;
    }

    /**
     * Copies a fragment's module into the Session as the current module. On wide screens the cast
     * to GenericFragment is applied to whichever fragment is chosen, and a null module is still
     * stored.
     */
    public static void restoreSessionCurrentModule(BaseActivity context) {
        // on a wide screen prefer the detail's module.
        if (FragmentHelper.isWideScreen()) {
            // On wide screens a real detail supplies the module; an empty container or the
            // placeholder falls back to the navigation fragment's module.
            Fragment detailFragment = FragmentHelper.getDetailFragment(context);

            if (detailFragment != null && !(detailFragment instanceof EmptyDetailFragment)) {
                Session.getInstance().setCurrentModule(
                        ((GenericFragment) detailFragment).getModule());
            } else {
                // the detail on the tablet is an empty detail fragment so we need to reset
                // activity session back to the navigation fragments value.
                Session.getInstance().setCurrentModule(
                        ((GenericFragment) FragmentHelper
                                .getNavigationFragment(context))
                                .getModule());
            }
        } else if (FragmentHelper.currentVisibleFragmentType(context).equals(
                FragmentHelper.NAVIGATION_FRAGMENT)) {
            // On narrow screens the visible pane decides. If neither pane is visible, the empty
            // type string sends control to the detail branch below.
            GenericFragment navFrag = (GenericFragment) FragmentHelper
                    .getNavigationFragment(context);
            if (navFrag != null && navFrag.getModule() != null) {
                // if the current fragment is the navigation
                // update the session's current module with the active module.
                Session.getInstance().setCurrentModule(
                        ((GenericFragment) FragmentHelper
                                .getNavigationFragment(context))
                                .getModule());
            }
        } else {
            // if the detail fragment was showing
            // update the session's current module with the active module.
            GenericFragment detailFrag = (GenericFragment) FragmentHelper
                    .getDetailFragment(context);
            // The narrow-screen branches leave the Session unchanged when the fragment or its
            // module is null.
            if (detailFrag != null && detailFrag.getModule() != null) {
                Session.getInstance().setCurrentModule(detailFrag.getModule());
            }
        }
    }

    // TODO: There are multiple places where we are showing and or hiding
    // containers, this shouldn't be scaterring
    public static void triggerDetail(BaseActivity context) {
        // Narrow screens only: hides the navigation pane, shows the detail pane directly, and
        // commits a transaction that has no fragment operations but pushes a back-stack entry
        // named detailview. On wide screens nothing happens.
        View navigationPaneContainer = context
                .findViewById(R.id.navigation_pane_container);
        View detailPaneContainer = context
                .findViewById(R.id.detail_fragment_container);

        boolean isWideScreen = FragmentHelper.isWideScreen();

        // do not perform transition if on a tablet
        if (!isWideScreen) {
            FragmentManager fragmentManager = context
                    .getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();

            // hide the navigation and show the detail.
            if (navigationPaneContainer != null) {
                navigationPaneContainer.setVisibility(View.GONE);
            }
            if (detailPaneContainer != null) {
                detailPaneContainer.setVisibility(View.VISIBLE);
            }

            fragmentTransaction.addToBackStack("detailview");
            fragmentTransaction.commit();
        }
    }

    /**
     * The overloads fill in defaults in turn: a placeholder detail, no callback and no request
     * info. So this form replaces the detail with EmptyDetailFragment wherever the detail gets
     * replaced.
     */
    public static void addNavigationFragment(BaseActivity context,
            GenericNavigationFragment navigationFragment) {
        addNavigationFragment(context, navigationFragment,
                new EmptyDetailFragment());
    }

    public static void addNavigationFragment(BaseActivity context,
            GenericNavigationFragment navigationFragment,
            GenericDetailFragment detailFragment) {
        addNavigationFragment(context, navigationFragment, detailFragment, null);
    }

    public static void addNavigationFragment(BaseActivity context,
            GenericNavigationFragment navigationFragment,
            GenericDetailFragment detailFragment, GenericFeedListBuilder.OnCallback onCallback) {
        addNavigationFragment(context, navigationFragment, detailFragment, onCallback, null);
    }

    /**
     * A REPLACE transition option in the request info keeps the navigation from being added to the back stack.
     */
    public static void addNavigationFragment(final BaseActivity context,
            final GenericNavigationFragment navigationFragment,
            final GenericDetailFragment detailFragment,
            final GenericFeedListBuilder.OnCallback onCallback, final RequestInfo requestInfo) {
        // All work is routed through runOnUiThread, which runs the block right away when already
        // on the UI thread and otherwise queues it there.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // check whether a navigation fragment is already showing
                Fragment navigationFragmentFromBaseActivity = getNavigationFragment(context);
                // Whether a navigation already exists decides whether this add is pushed onto the
                // back stack. The first navigation is never stacked, so back does not return to an
                // empty container.
                boolean navigationFragmentShowing = (navigationFragmentFromBaseActivity != null);

                ActionBar actionBar = context.getSupportActionBar();

                GenericDetailFragment currDetailFrag = null;

                Fragment detailPopupFragment = null;

                // Set up tags for fragments
                String fragmentTagNavigation = "navigation_fragment";
                // These literals equal NAVIGATION_FRAGMENT and DETAIL_FRAGMENT, so lookups by
                // those constants find the fragments added here.
                String fragmentTagDetail = "detail_fragment";

                // True when the incoming navigation is the placeholder EmptyNavigationFragment; it
                // suppresses detailToNav below.
                boolean isEmptyDetail = navigationFragment instanceof EmptyNavigationFragment;

                // Without a navigation container, or with a layout id of 0 or less, no transaction
                // is made. The action bar step, the callback and the stack counter below still
                // run.
                if (context.findViewById(R.id.navigation_fragment_container) != null) {

                    if (navigationFragment.getLayoutId() > 0) {

                        // detailToNav becomes true only when a real detail is present, the detail
                        // pane is the visible one, and the incoming navigation is not the
                        // placeholder. The cast of the detail container's fragment requires it to
                        // be a GenericDetailFragment or absent.
                        FragmentManager fragmentManager = context.getSupportFragmentManager();

                        // get the current detail fragment if it exists.
                        currDetailFrag = (GenericDetailFragment) fragmentManager.findFragmentById(R.id.detail_fragment_container);

                        // if we are adding a detail then navigation stays sticky to the top
                        // !isEmptyDetail = we are going to a detail view
                        detailToNav = (currDetailFrag != null && !(currDetailFrag instanceof EmptyDetailFragment) &&
                                currentVisibleFragmentType(context).equals(DETAIL_FRAGMENT) && !isEmptyDetail);

                        // if the previous detail is not set as acting as a nav
                        // set its detailToNav flag
                        if (currDetailFrag != null &&
                                !currDetailFrag.isActingAsNav()) {
                            // The acting-as-navigation mark is written only while it is still
                            // false, so once a detail has been marked true this path never resets
                            // it.
                            currDetailFrag.setActingAsNav(detailToNav);
                        }

                        // start transaction
                        FragmentTransaction fragmentTransaction = fragmentManager
                                .beginTransaction();

                        // When detailToNav is set, the fragment animations are left off; on narrow
                        // screens the change is animated by handleOrientation running
                        // slideDetailOutLeft instead.
                        if (!detailToNav && !disableNextNavTransitionAnimation) {
                            fragmentTransaction.setCustomAnimations(
                                    R.anim.slide_right_in, R.anim.slide_left_out,
                                    R.anim.slide_left_in, R.anim.slide_right_out);
                        }

                        // Reset unconditionally once the transaction is built, so the suppression
                        // applies to one navigation add only.
                        disableNextNavTransitionAnimation = false;

                        // add the navigation view to the layout
                        fragmentTransaction.replace(R.id.navigation_fragment_container,
                                navigationFragment, fragmentTagNavigation);

                        // The tab bar is synced to the new navigation's module as part of the add,
                        // before the transaction commits.
                        TabBarBuilder.syncTabBar(context, navigationFragment.getModule());

                        // if we are on a tablet disable animations
                        if (isWideScreen()) {
                            // setCustomAnimations applies to the operations added after it, so
                            // this zeroing covers the detail and popup replacements that follow.
                            fragmentTransaction.setCustomAnimations(0, 0);
                        }

                        //If detail should be set to empty for next nav
                        boolean detailIsEmpty = false;
                        // A detail acting as navigation, combined with an incoming placeholder
                        // detail, means the detail container is left untouched on narrow screens.
                        // For example, after a detail has become a navigation, the default
                        // EmptyDetailFragment does not replace it.
                        if (currDetailFrag != null && currDetailFrag.isActingAsNav() &&
                                detailFragment instanceof EmptyDetailFragment) {
                            detailIsEmpty = true;
                        }

                        // replace the detail on a wide screen, or when there is a detail with a layout to show
                        if (isWideScreen() || (!detailIsEmpty && detailFragment != null && detailFragment.getLayoutId() > 0)) {

                            // if we are adding an empty detail then disable animation for detail
                            if (detailFragment instanceof EmptyDetailFragment && !isWideScreen()) {
                                // On narrow screens a placeholder detail swaps in with do_nothing
                                // enter and exit animations and no pop animations, so no slide
                                // plays for it.
                                fragmentTransaction.setCustomAnimations(R.anim.do_nothing, R.anim.do_nothing, 0, 0);
                            }

                            fragmentTransaction.replace(R.id.detail_fragment_container,
                                    detailFragment, fragmentTagDetail);
                        }

                        // Each navigation add resets the popup container to a new placeholder and
                        // hides it, so a popup from the previous screen does not carry over.
                        detailPopupFragment = new EmptyDetailFragment();

                        // add the detail popup view to the layout
                        fragmentTransaction.replace(R.id.detail_popup_fragment_container,
                                detailPopupFragment, "detail_popup_fragment");

                        fragmentTransaction.hide(detailPopupFragment);

                        // bookmark is set only when a navigation was already showing and the
                        // request did not ask for REPLACE. For example, the first navigation gets
                        // no entry, and a second plain add pushes an entry named
                        // navigation_fragment that numOfNavsDetailIsShowing can count.
                        boolean bookmark = false;

                        // skip the back stack when the request asks to replace
                        if (navigationFragmentShowing &&
                                !(requestInfo != null &&
                                        requestInfo.getTransitionOptions() != null &&
                                        requestInfo.getTransitionOptions().contains(SLViewTransitionOption.REPLACE))) {
                            bookmark = true;
                        }

                        // commitAllowingStateLoss lets the commit go through even after the
                        // activity has saved its state, instead of throwing as a plain commit
                        // would.
                        if (bookmark) {
                            fragmentTransaction.addToBackStack(fragmentTagNavigation);
                        }

                        // commit the transaction
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                // Either branch leaves the home-as-up button disabled.
                if (actionBar != null) {
                    // handle the back buttons and icons of the top bars for nested navigation items
                    if (navigationFragment.getModule() != null && navigationFragment.getModule().getParent() != null) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }

                }

                // The callback runs right after the commit is scheduled; a transaction commits
                // asynchronously, so the new fragments may not be attached yet.
                if (onCallback != null) {
                    onCallback.callback();
                }

                // after the add is complete
                ABActivity.stackCount++;
            }
        });
    }

    /**
     * Shows a dialog with a new RequestInfo, so the tag comes from that request's module route id
     * when present, or OVERLAY_FRAGMENT otherwise.
     */
    public static void addDialogFragment(final BaseActivity context, Fragment dialogFragment) {
        RequestInfo requestInfo = new RequestInfo();
        addDialogFragment(context, dialogFragment, requestInfo);
    }

    private static void addDialogFragment(final BaseActivity context, final Fragment dialogFragment, final RequestInfo requestInfo) {
        try {
            // While the context is a finishing SplashActivity, the calling thread sleeps in 100 ms
            // steps for at most 10 tries, about one second in total. The loop stops early once the
            // activity is no longer finishing, and an interrupt ends the wait without blocking the
            // post below.
            int tries = 10;

            while (context.isFinishing() && context instanceof SplashActivity && tries > 0) {
                Thread.sleep(100);
                tries--;
            }

        } catch (InterruptedException e) {

        }

        // Posting to the main looper always queues the show for later, even when called on the UI
        // thread; unlike runOnUiThread, it never runs inline.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                String fragmentTag = OVERLAY_FRAGMENT;
                if (requestInfo.getModule() != null && requestInfo.getModule().getRouteId() != null &&
                        requestInfo.getModule().getRouteId().trim().length() > 0) {
                    // A usable route id becomes the dialog tag after trimming; for example, " news
                    // " becomes the tag news.
                    fragmentTag = requestInfo.getModule().getRouteId().trim();
                }
                FragmentManager fm = context.getSupportFragmentManager();
                // A failed show because state was already saved, or because the window token is
                // gone, is swallowed, so the dialog simply does not appear. The cast requires a
                // DialogFragment, and a ClassCastException is not caught here.
                try {
                    ((DialogFragment) dialogFragment).show(fm, fragmentTag);
                } catch (IllegalStateException e) {
                    //if there is crash while showing dialog fragment just return
                    return;
                } catch (WindowManager.BadTokenException e) {
                    return;
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public static void dismissDialogFragment(BaseActivity context,
            Fragment dialogFragment) {
        // Dismissal is skipped while the activity is finishing.
        if (!context.isFinishing()) {
            ((DialogFragment) dialogFragment).dismiss();
        }
    }

    /**
     * Dismisses with no check on the hosting activity's state.
     */
    public static void dismissDialogFragment(Fragment dialogFragment) {
        ((DialogFragment) dialogFragment).dismiss();
    }

    public static void addDetailFragment(BaseActivity context,
            final Fragment detailFragment) {
        // Adds a detail with a new RequestInfo, so the container choice, tag, POP and REPLACE
        // behaviour all follow that request's defaults.
        addDetailFragment(context, detailFragment, new RequestInfo());
    }

    /**
     * isFinishing is checked before posting and again inside the runnable, because the activity
     * can start finishing before the queued block runs.
     */
    public static void addDetailFragment(final BaseActivity context,
            final Fragment fragment, final RequestInfo requestInfo) {
        if (!context.isFinishing()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!context.isFinishing()) {

                        String fragmentTag = DETAIL_FRAGMENT;
                        int fragmentContainer = R.id.detail_fragment_container;

                        // A detailpopup location sends the fragment to the popup container with
                        // the popup tag; any other location uses the detail container.
                        if (requestInfo.getNavLocation() == SLNavigationLocation.detailpopup) {
                            fragmentContainer = R.id.detail_popup_fragment_container;
                            fragmentTag = DETAIL_POPUP_FRAGMENT;
                        }

                        // use the module's route id as the tag when it has one
                        if (requestInfo.getModule() != null && requestInfo.getModule().getRouteId() != null &&
                                requestInfo.getModule().getRouteId().trim().length() > 0) {
                            // A usable route id overrides both default tags, including the popup
                            // tag, and the same string later names the back-stack entry.
                            fragmentTag = requestInfo.getModule().getRouteId().trim();
                        }

                        // If the layout lacks the chosen container, nothing is committed, but the
                        // interstitial request and stack counter below still run.
                        if (context.findViewById(fragmentContainer) != null) {
                            // create a fragment manager
                            FragmentManager fragmentManager = context
                                    .getSupportFragmentManager();

                            // start transaction
                            FragmentTransaction fragmentTransaction = fragmentManager
                                    .beginTransaction();

                            // check if we are going to an already open detail, if we are then pop the back stack.
                            if (requestInfo.containsTransitionOption(SLViewTransitionOption.POP) &&
                                    fragmentManager.findFragmentByTag(fragmentTag) != null) {
                                // With POP and an existing fragment under the tag, every entry
                                // down to and including the one named by the tag is popped before
                                // the replace. For example, entries a, b and c with tag b pop b
                                // and c. The pop is queued ahead of this transaction's commit.
                                fragmentManager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentTransaction.replace(fragmentContainer, fragment, fragmentTag);
                            } else {
                                // if not a wide screen set the custom animations so it moves from right to left.
                                if (currentVisibleFragmentType(context).equals(
                                        DETAIL_FRAGMENT) && !isWideScreen()) {
                                    // When a detail is already the visible pane on a narrow
                                    // screen, fragment animations slide the new one in. Otherwise
                                    // addingDetail is set, and the next narrow-screen
                                    // handleOrientation animates the panes with slideDetailInLeft.
                                    fragmentTransaction.setCustomAnimations(
                                            R.anim.slide_right_in, R.anim.slide_left_out,
                                            R.anim.slide_left_in,
                                            R.anim.slide_right_out);
                                } else {
                                    // slide the detail in on the next orientation pass
                                    addingDetail = true;
                                }

                                // add the detail view to the layout
                                fragmentTransaction.replace(fragmentContainer, fragment, fragmentTag);

                            }

                            // Every non-placeholder detail goes on the back stack unless REPLACE
                            // was requested. Naming the entry by the tag is what lets a later POP
                            // request find and pop it.
                            if (!requestInfo.containsTransitionOption(SLViewTransitionOption.REPLACE) &&
                                    !(fragment instanceof EmptyDetailFragment)) {
                                fragmentTransaction.addToBackStack(fragmentTag);
                            }
                            // A commit rejected with IllegalStateException is logged and not
                            // rethrown, so the interstitial and counter steps still run.
                            try {
                                // commit the transaction
                                fragmentTransaction.commit();
                            } catch (IllegalStateException ex) {
                                Log.e("addDetailFragment", ex.getMessage(), ex);
                            }
                        }

                        if (fragment != null && !(fragment instanceof EmptyDetailFragment)) {
                            // An interstitial is requested for each non-placeholder fragment,
                            // whether or not the commit above succeeded.
                            AdHelper.getInstance().buildInterstitial(context, "detailInterstitial");
                        }

                        // after the add is complete
                        ABActivity.stackCount++;
                    }
                }
            });
        }
    }

    /**
     * Looks up the navigation by tag and reloads it only when it is a GenericDetailFragment; other
     * navigation types are left alone.
     */
    public static void reloadNavFragment(BaseActivity context) {
        Fragment navigationFragment = context.getSupportFragmentManager().findFragmentByTag(NAVIGATION_FRAGMENT);

        if (navigationFragment != null && navigationFragment instanceof GenericDetailFragment) {
            ((GenericDetailFragment) navigationFragment).reload();
        }
    }

    /**
     * Same tag-based lookup for the detail; only a GenericDetailFragment is reloaded.
     */
    public static void reloadDetailFragment(BaseActivity context) {
        Fragment detailFragment = context.getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT);

        if (detailFragment != null && detailFragment instanceof GenericDetailFragment) {
            ((GenericDetailFragment) detailFragment).reload();
        }
    }

    /**
     * Clears the popup container, then removes its current fragment again in this transaction and
     * adds popupFragment without a container view. Everything is recorded under one unnamed
     * back-stack entry.
     */
    public static void addPopoverFragment(BaseActivity context, Fragment popupFragment) {
        // only one fragment is allowed to be shown in a popover at a time.
        dismissPopoverFragment(context);

        // create a fragment manager
        FragmentManager fragmentManager = context
                .getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        Fragment prev = fragmentManager.findFragmentById(R.id.detail_popup_fragment_container);

        if (prev != null) {
            fragmentTransaction.remove(prev);
        }

        // Popping this unnamed entry reverses the whole transaction: the popover is removed and
        // the previously removed container fragment comes back.
        fragmentTransaction.addToBackStack(null);

        // now show the popover fragment
        fragmentTransaction.add(popupFragment, null);

        // A plain commit throws IllegalStateException if the activity has already saved its state.
        fragmentTransaction.commit();
    }

    /**
     * Removes whatever fragment is in the popup container without a back-stack entry, so back
     * cannot restore it; an empty container makes this a no-op.
     */
    public static void dismissPopoverFragment(BaseActivity context) {
        Fragment framgent = getDetailPopupFragmentContainer(context);
        if (framgent != null) {
            // create a fragment manager
            FragmentManager fragmentManager = context
                    .getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();

            transaction.remove(framgent);
            transaction.commit();
        }
    }

    public static void refreshBookmarkFragments(BaseActivity baseActivity) {
        // The cast requires the navigation container to hold a GenericNavigationFragment or
        // nothing; only bookmark navigations are repopulated, with a null argument.
        GenericNavigationFragment navigationFragment = (GenericNavigationFragment) baseActivity
                .getSupportFragmentManager().findFragmentById(
                        R.id.navigation_fragment_container);

        if (navigationFragment != null &&
                navigationFragment instanceof GenericNavigationBookmarkFragment) {
            navigationFragment.populate(null);
        }
    }

    /**
     * True only for a non-null fragment whose button list exists and has at least one entry.
     */
    public static boolean fragmentHasButtons(GenericDetailFragment fragment) {
        return (fragment != null &&
                fragment.getButtons() != null && fragment.getButtons().size() > 0);
    }
}
