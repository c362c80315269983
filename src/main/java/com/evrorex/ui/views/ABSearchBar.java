/*
 * Extends the support SearchView into a search bar that runs searches through the hosting
 * fragment's search callback. On focus it slides the content container up over the toolbar and
 * hides the tab bar, banner ad and maps bar; losing focus reverses all of it. setup must be called
 * after inflation: it wires the query, focus and click listeners and builds a segmented scope
 * toggle from the module template's five search titles. The checked toggle id is the scope sent
 * with each search, and the last query is kept so a scope change reruns it. The adapter's
 * isSearching flag decides list margins and whether the reveal bar hides after collapse.
 */
package com.evrorex.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.evrorex.ABConstants;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.CategorizedAdapter;
import com.evrorex.ui.builders.bar.AdBarBuilder;
import com.evrorex.ui.builders.bar.MapsSegmentedBarBuilder;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.builders.bar.TabBarBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;

import info.hoang8f.android.segmented.SegmentedGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ABSearchBar extends SearchView {
    /**
     * Callback told of every focus change of the query field, before the deferred layout work runs
     * and even while an animation is in progress.
     */
    public interface ABSearchBarListener {
        void focusChanged(boolean hasFocus);
    }

    /**
     * Optional; when null, focus changes are only handled internally.
     */
    private ABSearchBarListener listener;

    /**
     * True from start to end of either padding animation; while set, a focus change still notifies
     * the listener but the posted runnable skips the expand or collapse work.
     */
    private boolean isAnimating = false;
    /**
     * Same adapter passed to setup; its public isSearching flag is shared by the query listener,
     * hideSearchBar and updateListMargin.
     */
    private CategorizedAdapter listAdapter;

    /**
     * Looked up lazily inside parentContainer rather than in setup; stays null until found, and
     * every use checks for that.
     */
    private SearchRevealScrollView searchRevealScrollView;
    private RelativeLayout parentContainer;
    private SegmentedGroup searchBarToggle;
    /**
     * Last query sent to performSearch, set to empty after whitespace-only input; reused when the
     * scope toggle changes.
     */
    private String lastQuery = "";
    /**
     * Scope id sent with each search; starts at 1, the id of the first toggle button, and
     * afterwards follows the checked radio button id.
     */
    private int currentScope = 1;
    /**
     * Set only when the template yields more than one scope button, since a single scope needs no
     * toggle.
     */
    private boolean canShowSearchBarToggle = false;

    /**
     * Only this form sets the rounded background; the other constructors leave the background to
     * the superclass and attributes.
     */
    public ABSearchBar(Context context) {
        super(context);
        setBackgroundResource(R.drawable.rounded_boarder);
    }

    public ABSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public ABSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after inflation, when SearchView's internal children exist, so initBar can find them by
     * id.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initBar();
    }

    /**
     * Adjusts SearchView's own child views by their support-library ids; each lookup is cast
     * without a null check, so the standard SearchView layout must be present.
     */
    private void initBar() {
        // Immediately set the font size to 14.
        ((AutoCompleteTextView) findViewById(R.id.search_src_text)).setTextSize(14);

        // Disable click sounds on the search button.
        AppCompatImageView searchImageView = (AppCompatImageView) findViewById(R.id.search_button);
        searchImageView.setSoundEffectsEnabled(false);

        // Get the close image view. Instead of the 'x', just put a clear colored image.
        AppCompatImageView closeImageView = (AppCompatImageView) findViewById(R.id.search_close_btn);
        // Disabled as well as drawn transparent, so the clear control neither shows nor responds
        // to taps.
        closeImageView.setEnabled(false);
        closeImageView.setImageDrawable(getResources().getDrawable(R.color.transparent));

        // Also silences click sounds on the bar itself, whose click listener from setup expands
        // it.
        setSoundEffectsEnabled(false);
    }

    /**
     * Must run once after inflation and before the bar gets focus: the focus runnable and both
     * animations use parentContainer and searchBarToggle without null checks, and the toggle must
     * be found before setupToggleBar styles it.
     */
    public void setup(final BaseActivity baseActivity, final GenericNavigationFragment fragment, final CategorizedAdapter adapter) {
        parentContainer = (RelativeLayout) baseActivity.findViewById(R.id.content_animator_container);
        searchBarToggle = (SegmentedGroup) baseActivity.findViewById(R.id.search_bar_toggle);
        listAdapter = adapter;
        // Setup the toggle bar
        setupToggleBar(baseActivity, fragment);

        setOnQueryTextListener(new OnQueryTextListener() {
            // Read once when the listener is created, defaulting to false when the module
            // dictionary lacks the flag. With it set, searches run only on submit; otherwise on
            // every text change.
            boolean isFeedSearch = ConvertHelper.stringToBoolean((String) fragment.getModule().getGenericDictionary().get("isFeedSearch"), false);

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Without a search callback the submit does nothing: no query is stored or
                // searched, yet true still marks it handled.
                if (fragment.getOnActionBarSearch() != null) {
                    lastQuery = query;
                    fragment.getOnActionBarSearch().performSearch(query, currentScope);
                    // Hides the soft keyboard using whichever view has focus; skipped when there
                    // is none.
                    InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        View currView = baseActivity.getCurrentFocus();
                        if (currView != null) {
                            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
                        }
                    }
                    // Feed searches move focus to the scroll content, which can make the query
                    // field lose focus and take the collapse path below; isSearching is cleared
                    // first so hideSearchBar may hide the bar after that collapse.
                    if (isFeedSearch) {
                        removeFocusFromSearchView();
                        adapter.isSearching = false;
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Set in both modes from ConvertHelper.isEmpty on the raw text.
                adapter.isSearching = !ConvertHelper.isEmpty(newText);
                if (!isFeedSearch) {
                    if (newText != null && fragment.getOnActionBarSearch() != null) {
                        // Whitespace-only text is treated as empty: for "  " trim gives length 0,
                        // so lastQuery is cleared and an empty search is run.
                        if (newText.trim().length() >= 1) {
                            lastQuery = newText;
                            fragment.getOnActionBarSearch().performSearch(newText, currentScope);
                        } else {
                            lastQuery = "";
                            fragment.getOnActionBarSearch().performSearch("", currentScope);
                        }
                    }
                }
                return true;
            }
        });

        // Fires when the query field itself gains or loses focus.
        setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, final boolean hasFocus) {
                // Notify the observer of the new focus value.
                if (listener != null) {
                    listener.focusChanged(hasFocus);
                }

                // Posting to the main looper defers the layout work until after the current focus
                // dispatch; hasFocus is captured, so the runnable acts on this event's value even
                // if focus changes again before it runs.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check if an animation is already running.
                        if (!isAnimating) {
                            // Retried on each focus event until the reveal view is found.
                            if (searchRevealScrollView == null) {
                                searchRevealScrollView = (SearchRevealScrollView) parentContainer.findViewById(R.id.scroll_search_content);
                            }

                            // Losing focus: hide the scope toggle, bring back the maps bar, move
                            // focus off the field and slide the content back down.
                            if (!hasFocus) {
                                searchBarToggle.setVisibility(View.GONE);
                                MapsSegmentedBarBuilder.show(baseActivity);
                                removeFocusFromSearchView();
                                collapseContent(baseActivity);

                                // Layout the reveal scroll view for enabled search.
                                if (searchRevealScrollView != null) {
                                    searchRevealScrollView.layoutForEnabledSearch();
                                }
                            } else {
                                // Gaining focus: the toggle appears only when at least two scopes
                                // exist.
                                if (canShowSearchBarToggle) {
                                    searchBarToggle.setVisibility(View.VISIBLE);
                                }
                                MapsSegmentedBarBuilder.hide(baseActivity);
                                expandContent(baseActivity);

                                // Reset the reveal scroll view for disabled search.
                                if (searchRevealScrollView != null) {
                                    // Scrolls to the top before switching layout so the reveal
                                    // view starts from position 0.
                                    searchRevealScrollView.scrollTo(0, 0);
                                    searchRevealScrollView.layoutForDisabledSearch();
                                }
                            }
                        }
                    }
                });

                // This block of code will disable the 'isSearching' in the adapter whenever the query
                // is empty.
                if (ConvertHelper.isEmpty(getQuery().toString())) {
                    // Runs synchronously, so the flag is cleared before the posted runnable
                    // reaches updateListMargin and hideSearchBar.
                    adapter.isSearching = false;
                }
            }
        });

        // Expand the search view as soon as a user clicks on it so that the edit text can be reached.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setIconified(false);
            }
        });
    }

    public void setListener(ABSearchBarListener listener) {
        this.listener = listener;
    }

    /**
     * Lets callers avoid acting while the container padding is mid-animation.
     */
    public boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Runs on focus gain: hides the ad and tab bar, recomputes list margins, then animates the
     * container's top padding from its current value to minus the toolbar height, sliding content
     * up under the toolbar; for a 56 px toolbar the padding goes from 0 to -56.
     */
    private void expandContent(BaseActivity activity) {
        // Hide the bottom banner ad.
        AdBarBuilder.getInstance().hideBottomBannerAd(activity);
        // Hide the tab bar.
        TabBarBuilder.hideTabBar(activity);
        // Update the list size if there is one.
        updateListMargin(activity);
        // Starting from the current padding rather than 0 lets an expand begin from wherever an
        // earlier collapse left it.
        ValueAnimator animator = ValueAnimator.ofInt(parentContainer.getPaddingTop(), -NavigationBarBuilder.getToolbarHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the top padding moves; the other three sides are set to 0 on every frame.
                parentContainer.setPadding(0, (Integer) animation.getAnimatedValue(), 0, 0);
            }
        });

        // Cancel leaves isAnimating unchanged here; ValueAnimator calls onAnimationEnd after
        // onAnimationCancel, which clears it.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Expand and collapse share one duration constant.
        animator.setDuration(ABConstants.SEARCH_EXPAND_ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Counterpart of expandContent for focus loss: restores the ad and tab bar, recomputes margins
     * and animates the top padding back to 0.
     */
    private void collapseContent(BaseActivity activity) {
        // Show the bottom banner ad.
        AdBarBuilder.getInstance().showBottomBannerAd(activity);
        // Show the tab bar.
        TabBarBuilder.showTabBar(activity);
        // Update the list size if there is one.
        updateListMargin(activity);
        ValueAnimator animator = ValueAnimator.ofInt(parentContainer.getPaddingTop(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                parentContainer.setPadding(0, (Integer) animation.getAnimatedValue(), 0, 0);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the collapse is done, hide the search bar.
                hideSearchBar();
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(ABConstants.SEARCH_EXPAND_ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Hides the reveal bar only when no query is active, so collapsing with text still in the
     * field keeps the bar visible.
     */
    private void hideSearchBar() {
        if (searchRevealScrollView != null && !listAdapter.isSearching) {
            searchRevealScrollView.hideSearchBar();
        }
    }

    /**
     * Reserves room for the bar below the feed list or grid while a search is active and the tab
     * bar is showing, and removes it otherwise. The margin is the bar's full outer height: height
     * 48 with top and bottom margins of 8 gives 64. Each of the two views is handled only if found
     * in the activity.
     */
    private void updateListMargin(BaseActivity baseActivity) {
        StickyListHeadersListView list = (StickyListHeadersListView) baseActivity.findViewById(R.id.generic_feed_list_view);
        GridView grid = (GridView) baseActivity.findViewById(R.id.genericfeed_GridView);

        // This bar's layout params must be margin params; any other type throws
        // ClassCastException.
        int topMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin;
        int bottomMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        int yDiff = getHeight() + topMargin + bottomMargin;

        if (list != null) {
            if (TabBarBuilder.isShowing(baseActivity) && listAdapter.isSearching) {
                // The list and grid must sit in a LinearLayout, because their params are cast to
                // LinearLayout.LayoutParams.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
                params.bottomMargin = yDiff;
                list.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
                // Set back to 0 in every other case, so the margin does not stay after searching
                // ends.
                params.bottomMargin = 0;
                list.setLayoutParams(params);
            }
        }

        if (grid != null) {
            if (TabBarBuilder.isShowing(baseActivity) && listAdapter.isSearching) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid.getLayoutParams();
                params.bottomMargin = yDiff;
                grid.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid.getLayoutParams();
                params.bottomMargin = 0;
                grid.setLayoutParams(params);
            }
        }
    }

    /**
     * Moves focus to the reveal view's scroll_content child, taking it away from the query field;
     * does nothing when either view is missing.
     */
    private void removeFocusFromSearchView() {
        // Remove focus from the search view
        if (searchRevealScrollView != null) {
            View contentView = searchRevealScrollView.findViewById(R.id.scroll_content);
            if (contentView != null) {
                contentView.requestFocus();
            }
        }
    }

    /**
     * Decides whether a module gets a search bar. Shell modules always do. Any other module needs
     * a template with options, and is refused when its searching is disabled and it has neither a
     * first search title nor a first search field. A module with a null type takes the same
     * template checks, and a null module has no template, so it gets false.
     */
    public boolean showSearch(Module module) {
        boolean showSearch = true;

        // The module type is compared case-insensitively with the string form of
        // SLModuleType.shell.
        if (module == null || module.getModuleType() == null || !(module.getModuleType().equalsIgnoreCase(SLModuleType.shell + ""))) {
            SLTemplateModel template = module != null ? module.getTemplate() : null;
            if (template != null) {
                SLTemplateOptionsModel templateOptions = template.getOptions();
                if (templateOptions == null || (module.isDisableSearching() && (ConvertHelper.isEmpty(templateOptions.getSearchTitle1()) && ConvertHelper.isEmpty(templateOptions.getSearchField1())))) {
                    showSearch = false;
                }
            } else {
                showSearch = false;
            }
        }

        return showSearch;
    }

    /**
     * Each visibility change recomputes the reveal view's content size, finding the view first if
     * possible.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // parentContainer is null until setup, so calls made before it skip the lookup.
        if (searchRevealScrollView == null && parentContainer != null) {
            searchRevealScrollView = (SearchRevealScrollView) parentContainer.findViewById(R.id.scroll_search_content);
        }

        if (searchRevealScrollView != null) {
            searchRevealScrollView.setContentSize();
        }
    }

    /**
     * Sets the hint directly on SearchView's inner text field by its support-library id.
     */
    public void setHint(String hint) {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_src_text);
        autoCompleteTextView.setHint(hint);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Segmented Bar Toggle //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupToggleBar(final Context context, final GenericNavigationFragment navigationFragment) {
        // Colors come from the session config as hex strings, with black and white as the defaults
        // passed to ConvertHelper.
        int tintColor = ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getShellTabColor(), Color.BLACK);
        int checkedTextColor = ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getShellTabTextColor(), Color.WHITE);

        // If the tab color and tab text color are the same value, fall back to white text.
        searchBarToggle.setTintColor(tintColor, tintColor == checkedTextColor ? Color.WHITE : checkedTextColor);

        // Without a template the toggle keeps its existing children and gets no check listener, so
        // the scope stays 1.
        SLTemplateModel template = navigationFragment.getModule().getTemplate();
        if (template != null) {
            SLTemplateOptionsModel templateOptions = navigationFragment.getModule().getTemplate().getOptions();
            // Cleared first so calling setup again does not duplicate buttons.
            searchBarToggle.removeAllViews();
            String temp;
            AppCompatRadioButton appCompatRadioButton;
            // The button id is the scope number (1–5) passed to performSearch. The index is
            // capped at the current child count, so an empty earlier title leaves no gap.
            if ((temp = templateOptions.getSearchTitle1()) != null && !temp.isEmpty()) {
                appCompatRadioButton = addSegmentedRadioButton(context, 1, 0, temp);
                // Only the first scope starts checked, matching currentScope's initial 1; the
                // check listener is attached later, so this does not trigger a search. If title 1
                // is empty, no button starts checked.
                appCompatRadioButton.setChecked(true);
            }

            if ((temp = templateOptions.getSearchTitle2()) != null && !temp.isEmpty()) {
                appCompatRadioButton = addSegmentedRadioButton(context, 2, 1, temp);
            }

            if ((temp = templateOptions.getSearchTitle3()) != null && !temp.isEmpty()) {
                appCompatRadioButton = addSegmentedRadioButton(context, 3, 2, temp);
            }

            if ((temp = templateOptions.getSearchTitle4()) != null && !temp.isEmpty()) {
                appCompatRadioButton = addSegmentedRadioButton(context, 4, 3, temp);
            }

            if ((temp = templateOptions.getSearchTitle5()) != null && !temp.isEmpty()) {
                appCompatRadioButton = addSegmentedRadioButton(context, 5, 4, temp);
            }

            // Counted after all five titles, so the toggle is offered only with two or more
            // scopes.
            if (searchBarToggle.getChildCount() > 1) {
                canShowSearchBarToggle = true;
            }

            // Recomputes the segment backgrounds for the new set of buttons.
            searchBarToggle.updateBackground();
            searchBarToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // The checked view id is the scope because each button's id was set to its
                    // scope number; a title-3 button selects scope 3 even when title 2 is missing.
                    currentScope = checkedId;
                    if (navigationFragment.getOnActionBarSearch() != null) {
                        // Reruns the last query, possibly empty, under the new scope.
                        navigationFragment.getOnActionBarSearch().performSearch(lastQuery, checkedId);
                    }
                }
            });
        }
    }

    /**
     * Builds one scope button themed with R.style.RadioButton, with its id equal to the scope
     * number and layout weight 1 so the segments share the width equally.
     */
    private AppCompatRadioButton addSegmentedRadioButton(Context context, int radioButtonId, int index, String btnTxt) {
        // Populate the radio button for each search scope
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.RadioButton);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1);
        AppCompatRadioButton appCompatRadioButton = new AppCompatRadioButton(contextThemeWrapper, null, 0);
        appCompatRadioButton.setId(radioButtonId);
        appCompatRadioButton.setText(btnTxt);
        appCompatRadioButton.setLayoutParams(layoutParams);
        appCompatRadioButton.setClickable(true);
        // Example: titles 1 and 2 empty, title 3 present: index 2 with 0 children gives position
        // 0.
        searchBarToggle.addView(appCompatRadioButton, Math.min(index, searchBarToggle.getChildCount()), layoutParams);
        return appCompatRadioButton;
    }
}
