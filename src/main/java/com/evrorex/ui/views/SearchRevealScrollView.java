package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.adapters.CategorizedAdapter;
import com.evrorex.ui.framework.Session;

import info.hoang8f.android.segmented.SegmentedGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchRevealScrollView extends ScrollView {

    private static final String SHOULD_SUPPORT_LOCATION = "shouldSupportLocation";
    public ViewGroup contentList;
    private int searchHeight = -1;
    private ABSearchBar searchBar;
    private SegmentedGroup searchBarToggle;
    private float lastRawY = -1;
    private float mDownY = 0;
    private boolean startedInScrollView = false;
    private boolean restoreListViewPosition = false;
    private AppCompatImageView accessoryBtn;
    private SearchRevealScrollViewListener listener;

    public interface SearchRevealScrollViewListener {
        void didTapLocationSearch();
    }

    public SearchRevealScrollView(Context context) {
        super(context);
        initialize();
    }

    public SearchRevealScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchRevealScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            boolean searching = isSearching();

            if (searching) {
                //If we are currently in searching mode, we should push the search back up.
                scrollTo(0, 0);
            }

            boolean searchVisible = getChildAt(0).getBottom() > (getHeight() + getScrollY());

            if (searchVisible && !scrollTopped() && contentList != null) {
                // This is posted so the list resets after the layout pass that follows becoming
                // visible.
                contentList.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollListToTop();
                    }
                });
            }
        } else {
            // Gesture flags are cleared while hidden so stale state does not carry into the next
            // touch.
            startedInScrollView = false;
            restoreListViewPosition = false;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setContentSize();
        stylize();
        setupCloseButton();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dragDown;

        // The first event compares against the initial -1, so it always counts as a downward drag.
        // Raw Y growing means the finger is moving down the screen.
        if (lastRawY <= ev.getRawY()) {
            dragDown = true;
        } else {
            dragDown = false;
        }

        lastRawY = ev.getRawY();

        if (searchBar == null) {
            searchBar = (ABSearchBar) findViewById(R.id.searchView);
        }

        boolean scrollTopped = scrollTopped();
        boolean searching = isSearching();

        // True while the first child still reaches below the viewport, meaning the scroll view is
        // not fully scrolled and part of the search bar is still on screen. With a child bottom of
        // 1043, a height of 1000 and scrollY 0 this is true. At scrollY 43 it becomes false.
        boolean searchVisible = getChildAt(0).getBottom() > (getHeight() + getScrollY());

        if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_MOVE) && searchVisible) {
            // This is refreshed on every DOWN or MOVE while the bar is showing, so it holds the
            // last Y seen in scroll-view territory. The synthetic DOWN later built from it relies
            // on that.
            mDownY = ev.getY();

            startedInScrollView = true;
        }

        /**
         sections early return to only handle scrolling events if the search bar is on the screen.
         */
        boolean scrollingEventHandler = !searchVisible && ((!dragDown || !scrollTopped) && !searching);
        if (scrollingEventHandler) {
            restoreListViewPosition = true;

            // The list never saw a DOWN for this gesture, so one is synthesized before it receives
            // moves.
            if (startedInScrollView) {
                //This is in case the user started off actually within the ScrollView territory, and now we are
                //visiting the list.
                sendDownEventToContent(ev);
                startedInScrollView = false;
            } else {
                //Else, it started in the list area, so just dispatch everything down as usual
                dispatchEventToContent(ev);
            }

            return true;
        }

        //This is in the case we want to send this down to our ListView as many things do not work if we are intercepting.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dispatchEventToContent(ev);
        }


        //This is the basic catch. If there is no searching term invoked, we want to do the regular super dispatch scroll
        if (!searching && scrollTopped) {
            super.dispatchTouchEvent(ev);

            //This in case we hit the top of the list view as we were scrolling, and it is now unable to take the touch event.
            //We basically trigger a cancel action to avoid the static location bug on the ListView.
            if (restoreListViewPosition && contentList != null) {
                sendCancelEventToContent(ev);
                restoreListViewPosition = false;
            }
        } else {
            //Else we have a search and we are unable to scroll more Or we are searching.
            //We must be either doing a search or doing an explicit touch on the content view
            //In this case, we do not want to send anything to our scroll view, we will just send it to our listview. Unless it is the search bar
            Rect searchBarHitRect = new Rect();
            Rect searchBarToggleHitRect = new Rect();
            Rect searchBarAccessoryHitRect = new Rect();
            searchBar.getHitRect(searchBarHitRect);
            searchBarToggle.getHitRect(searchBarToggleHitRect);
            accessoryBtn.getHitRect(searchBarAccessoryHitRect);

            //To scroll the scroll view, we need to move the down touches through to our scroll view if the touches originate from our search
            if (searchBarHitRect.contains((int) ev.getX(), (int) ev.getY()) || searchBarToggleHitRect.contains((int) ev.getX(), (int) ev.getY()) ||
                    (searchBarAccessoryHitRect.contains((int) ev.getX(), (int) ev.getY()))) {
                super.dispatchTouchEvent(ev);

                //When not searching, reset the list to its first item after the scroll view has handled the touch.
                if (contentList != null) {
                    contentList.post(new Runnable() {
                        @Override
                        public void run() {
                            // The searching state is checked again when the post runs, because it
                            // may have changed since the touch.
                            if (!isSearching()) {
                                scrollListToTop();
                            }
                        }
                    });
                }
            } else {
                // This moves the touch into the list's frame by removing the bar height. With a 43
                // px bar, a touch at y=300 reaches the list at 257. The event itself is modified,
                // not a copy.
                int yDiff = searchBar.getHeight();
                //Else, the touch is somewhere else, we do not want the scroll view to also visually scroll
                ev.setLocation(ev.getX(), ev.getY() - yDiff);
                dispatchEventToContent(ev);
            }
        }

        return true;
    }

    public void setContentSize() {
        if (searchBar == null) {
            searchBar = (ABSearchBar) findViewById(R.id.searchView);
        }

        if (searchBarToggle == null) {
            searchBarToggle = (SegmentedGroup) findViewById(R.id.search_bar_toggle);
        }

        if (searchBar != null) {
            if (searchBar.getVisibility() == VISIBLE) {
                layoutForEnabledSearch();
            } else {
                layoutForDisabledSearch();
            }
        }
    }

    public void layoutForEnabledSearch() {
        if (contentList != null) {
            contentList.setPadding(0, 0, 0, 0);
        }
    }

    public void layoutForDisabledSearch() {
        if (searchHeight == -1) {
            // This is computed once, with -1 meaning not yet set. 43dp at density 2.0 gives 86 px.
            searchHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getContext().getResources().getDisplayMetrics());
        }

        if (contentList != null) {
            contentList.setPadding(0, 0, 0, searchHeight);
        }
    }

    public void hideSearchBar() {
        // The scroll offset is the bar height plus its vertical margins, so 86 + 8 + 8 gives 102.
        // searchBar must be non-null. The scroll is posted so it runs after pending layout.
        final int topMargin = ((MarginLayoutParams) searchBar.getLayoutParams()).topMargin;
        final int bottomMargin = ((MarginLayoutParams) searchBar.getLayoutParams()).bottomMargin;
        final int yDiff = searchBar.getHeight() + topMargin + bottomMargin;
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, yDiff);

                // Clearing the flag stops the next list touch from receiving a synthetic DOWN for
                // a gesture the scroll view began.
                startedInScrollView = false;
            }
        });
    }

    private void initialize() {
        setClickable(true);
        setVerticalScrollBarEnabled(false);
    }

    private void stylize() {
        LinearLayout searchBarContainer = (LinearLayout) findViewById(R.id.search_bar_container);
        Settings settings = Session.getInstance().getConfig().getSettings();
        int logoBarColor = ConvertHelper.hexToDecimal(settings.getLogoBarColor());

        searchBarContainer.setBackgroundColor(logoBarColor);
    }

    private void setupCloseButton() {
        accessoryBtn = (AppCompatImageView) findViewById(R.id.search_view_accessory_btn);
        accessoryBtn.setSoundEffectsEnabled(false);

        CompactMap<String, String> currModuleConfig = Session.getInstance().getCurrentModule().getGenericDictionary();

        boolean shouldSupportLocation = false;
        // Location stays off unless the key exists and parses as true. A missing or unparsable
        // value gives false.
        if (currModuleConfig.containsKey(SHOULD_SUPPORT_LOCATION) && ConvertHelper.stringToBoolean(currModuleConfig.get(SHOULD_SUPPORT_LOCATION), false)) {
            shouldSupportLocation = true;
        }

        setupGpsButton(shouldSupportLocation);

        // This is a final copy so the listener below can capture it.
        final boolean locationSupported = shouldSupportLocation;
        searchBar.setListener(new ABSearchBar.ABSearchBarListener() {
            @Override
            public void focusChanged(boolean hasFocus) {
                if (hasFocus) {
                    // While the bar has focus, the accessory acts as a close button that drops
                    // focus. Losing focus restores the GPS button, or hides the accessory if
                    // location is off.
                    accessoryBtn.setVisibility(View.VISIBLE);
                    Drawable closeIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.custom_x));
                    DrawableCompat.setTint(closeIcon, ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getShellTabTextColor(), Color.WHITE));
                    accessoryBtn.setImageDrawable(closeIcon);

                    accessoryBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchBar.clearFocus();
                        }
                    });
                } else {
                    setupGpsButton(locationSupported);
                }
            }
        });
    }

    private void setupGpsButton(boolean shouldSupportLocation) {
        if (shouldSupportLocation) {
            Drawable gpsIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.gps_locator_icon));
            DrawableCompat.setTint(gpsIcon, ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getShellTabTextColor(), Color.WHITE));
            accessoryBtn.setImageDrawable(gpsIcon);

            accessoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didTapLocationSearch();
                    }
                }
            });
        } else {
            accessoryBtn.setVisibility(View.GONE);
        }
    }


    /**
     * Views of any other type are left where they are.
     */
    private void scrollListToTop() {
        if (contentList instanceof GridView) {
            ((GridView) contentList).setSelection(0);
        } else if (contentList instanceof StickyListHeadersListView) {
            ((StickyListHeadersListView) contentList).getWrappedList().setSelection(0);
        }
    }

    private boolean isSearching() {
        boolean searching = false;

        if (contentList instanceof AbsListView) {
            AbsListView listView = (AbsListView) contentList;
            // This also counts as searching when the bar is missing or the adapter is not a
            // CategorizedAdapter. If contentList is null or of another type, it returns false.
            searching = searchBar == null || !(listView.getAdapter() instanceof CategorizedAdapter) || ((CategorizedAdapter) listView.getAdapter()).isSearching || searchBar.hasFocus();
            //Or the view is not categorized, or it has a filter, or we are typing in the bar
        } else if (contentList instanceof StickyListHeadersListView) {
            StickyListHeadersListView listView = (StickyListHeadersListView) contentList;
            searching = searchBar == null || !(listView.getAdapter() instanceof CategorizedAdapter) || ((CategorizedAdapter) listView.getAdapter()).isSearching || searchBar.hasFocus();
            //Or the view is not categorized, or it has a filter, or we are typing in the bar
        }

        return searching;
    }


    private boolean scrollTopped() {
        boolean listListTopped = false;

        if (contentList instanceof AbsListView) {
            AbsListView listView = (AbsListView) contentList;
            // An empty list counts as topped. Otherwise the first row must be at position 0 with
            // its top at exactly 0.
            listListTopped = (contentList.getChildCount() == 0 || ((contentList.getChildAt(0).getTop() == 0) && (listView.getFirstVisiblePosition() == 0)));
        } else if (contentList instanceof StickyListHeadersListView) {
            StickyListHeadersListView listView = (StickyListHeadersListView) contentList;
            listListTopped = (listView.getListChildCount() == 0 || ((listView.getListChildAt(0).getTop() == 0) && (listView.getFirstVisiblePosition() == 0)));
        }

        return listListTopped;
    }

    /**
     * Forwards the touch event to the content list, if there is one.
     */
    private void dispatchEventToContent(MotionEvent ev) {
        if (contentList != null) {
            contentList.dispatchTouchEvent(ev);
        }
    }

    /**
     * Sends a synthetic DOWN to the content list, if there is one.
     */
    private void sendDownEventToContent(MotionEvent ev) {
        //Shift the stored down position up by the search bar height
        int yDiff = searchBar.getHeight();
        // The action is overwritten to DOWN. The event comes from obtain, so it is recycled after
        // dispatch.
        MotionEvent downEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), mDownY - yDiff, ev.getMetaState());
        downEvent.setAction(MotionEvent.ACTION_DOWN);

        if (contentList != null) {
            contentList.dispatchTouchEvent(downEvent);
        }

        downEvent.recycle();
    }

    private void sendCancelEventToContent(MotionEvent ev) {
        // Unlike the synthetic DOWN, this reuses the unshifted mDownY.
        MotionEvent cancelEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), mDownY, ev.getMetaState());
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

        if (contentList != null) {
            contentList.dispatchTouchEvent(cancelEvent);
        }

        cancelEvent.recycle();
    }


    public void setListener(SearchRevealScrollViewListener listener) {
        this.listener = listener;
    }
}
