/*
 * Base for sticky-header list adapters that flatten categories into one row list: each category
 * takes a header row followed by as many items as itemsInSection reports. catForRowPos and
 * isAnItem walk the sections to map a row to its category or to a header. getView turns header
 * rows into empty views, because the visible header comes from getHeaderView. Item views are
 * cached per category, or by position in weak references when categories are off, and every
 * returned view fades in, except during about half a second after row 0 is drawn.
 */
package com.evrorex.ui.adapters;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABSearchBar;
import com.samskivert.mustache.encode.LocalizeOperator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class CategorizedAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
    /**
     * Tag key under which each cached item view stores its row position.
     */
    private static final int POSITION_KEY = "position".hashCode();
    ArrayList<FeedStoryModel> stories;
    /**
     * Fade duration in milliseconds; 0 until the task posted by enableAnimation sets it to 250.
     */
    private int ANIMATION_DURATION = 0;
    /**
     * Category of the last row given to getView; -1 before the first call.
     */
    private int currentCat = -1;
    /**
     * While searching outside a feed search, all rows share header id -5 and an empty header view,
     * and getView skips the category path.
     */
    public Boolean isSearching = false;
    protected boolean isFeedSearch = false;
    ArrayList<FeedStoryModel> filteredStories = new ArrayList<>();
    ArrayList<String> categories = new ArrayList<>();
    List<List<FeedStoryModel>> groupedStories = new ArrayList<>();
    /**
     * One cache list per category index, grown on demand in getView.
     */
    private ArrayList<ArrayList<View>> itemViews = new ArrayList<>();
    /**
     * Toggle per category; unset entries read as false.
     */
    private SparseBooleanArray catVisibility = new SparseBooleanArray();
    /**
     * Row views by position for the uncategorized path, held weakly so they can be collected and
     * reused only while the search bar is animating.
     */
    private SparseArray<WeakReference<View>> cachedViews = new SparseArray<>();
    protected Module module;
    protected BaseActivity baseActivity;
    private ABSearchBar searchBar;

    public abstract boolean isCategoriesEnabled();
    public abstract View getCategoryView(View v, int catPosition);
    public abstract int itemsInSection(int section);
    public abstract View getListItemView(View v, int itemPosition, int catPosition);


    /**
     * When the activity has a search bar, it gets a "Search " plus tab title hint. It is wired to
     * the caller only if that is a GenericNavigationFragment, and shown only when showSearch
     * allows it for this module. isFeedSearch comes from the module's isFeedSearch flag, false by
     * default.
     */
    public CategorizedAdapter(BaseActivity baseActivity, Module module, GenericDetailFragment caller){
        super();
        this.module = module;
        this.baseActivity = baseActivity;
        this.searchBar = (ABSearchBar) baseActivity.findViewById(R.id.searchView);
        this.isFeedSearch = ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("isFeedSearch"),false);
        final ABSearchBar searchView = (ABSearchBar) baseActivity.findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setHint("Search " + module.getTabTitle());
            if(caller != null && caller instanceof GenericNavigationFragment){
                searchView.setup(baseActivity, (GenericNavigationFragment) caller,this);
            }

            searchView.setVisibility((searchView.showSearch(module) ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Returns the index, within the row's category cache, of the view tagged with this row
     * position, or -1. getView grows itemViews before calling, so the category list exists.
     */
    private int getItemViewsCacheIndex (int position){
        int catPosition = catForRowPos(position);
        if (itemViews != null && catPosition >= 0) {
            int counter = 0;
            for (View view : itemViews.get(catPosition)) {
                int pos = view.getTag(POSITION_KEY) != null ? (Integer) view.getTag(POSITION_KEY) : -1;
                if (pos == position) {
                    return counter;
                }
                ++counter;
            }
        }
        return -1;
    }
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (isSearching && !isFeedSearch) {
            return new View(parent.getContext());
        } else if (isCategoriesEnabled()) {
            return getCategoryView(convertView, catForRowPos(position));
        } else {
            return getHeaderView(parent);
        }
    }
    /**
     * When no current module is set, the inflated heading is replaced by an empty view. Otherwise
     * the background comes from the module's headerColor if present, else the settings heading
     * color, and the title is the tab title passed through LocalizeOperator.
     */
    private View getHeaderView(ViewGroup parent) {

        final Settings settings = Session.getInstance().getConfig().getSettings();
        View viewCategory = View.inflate(parent.getContext(), R.layout.feed_cat_heading, null);
        Module currentModule = Session.getInstance().getCurrentModule();
        if (currentModule == null) {
            viewCategory = new View(parent.getContext());
        } else {
            CompactMap<String, String> genericDictionary = currentModule.getGenericDictionary();
            if (genericDictionary.containsKey("headerColor")) {
                int textBGColor = ConvertHelper.hexToDecimal(genericDictionary.get("headerColor"));
                viewCategory.setBackgroundColor(textBGColor);
            } else {
                viewCategory.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));
            }
            TextView subHeadingTextView = (TextView) viewCategory.findViewById(R.id.listSubHeadingTextView);
            subHeadingTextView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
            String txt = currentModule.getTabTitle();
            LocalizeOperator op = new LocalizeOperator(null);
            txt = op.operate(txt);
            subHeadingTextView.setText(txt);
            Typeface font = ABActivity.getTypeFace();
            if (font != null) {
                subHeadingTextView.setTypeface(font);
            }
        }

        return viewCategory;
    }

    @Override
    public long getHeaderId(int position) {
        // Without categories catForRowPos returns 0 for every row, so all rows share one header.
        return (isSearching && !isFeedSearch ? -5 : catForRowPos(position));
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Subclasses can return false to keep item views out of the per-category cache, so each one is
     * built anew.
     */
    protected boolean shouldCacheViews(){
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drawing row 0 again zeroes the fade duration, so rows drawn before the delayed task runs
        // appear at once.
        if (position == 0) {
            ANIMATION_DURATION = 0;
        }
        enableAnimation();
        View view;
        // During a search bar animation, rows other than 0 whose weakly held view still exists are
        // reused.
        if (searchBar != null && searchBar.isAnimating() && position != 0 && cachedViews.get(position) != null && cachedViews.get(position).get() != null) {
            view = animate(cachedViews.get(position).get());
        } else {
            parent.setDrawingCacheEnabled(false);
            if (isCategoriesEnabled() && (!isSearching || isFeedSearch)) {
                int potentialCat = catForRowPos(position);
                // Header rows become empty views, as does the row of the very first call while
                // currentCat is still -1. currentCat is updated in both branches, which
                // itemForRowPos relies on.
                if (currentCat == -1 || !isAnItem(position)) {
                    currentCat = potentialCat;
                    view = new View(parent.getContext());
                } else {
                    currentCat = potentialCat;
                    // Must run before getItemViewsCacheIndex, which reads this category's list.
                    while (itemViews.size() <= currentCat) {
                        itemViews.add(new ArrayList<View>());
                    }
                    int itemViewsCacheIndex = getItemViewsCacheIndex(position);
                    // check if there is already a cached view
                    if (itemViewsCacheIndex >= 0) {
                        view = animate(itemViews.get(currentCat).get(itemViewsCacheIndex));
                    } else {
                        int item = itemForRowPos(position);
                        View itemView = getListItemView(parent, item, currentCat);
                        if (shouldCacheViews() ){
                            itemView.setTag(POSITION_KEY, position);
                            itemViews.get(currentCat).add(itemView);
                        }
                        view = animate(itemView);
                    }
                }
            } else {
                View listView = getListItemView(parent, position, 0);
                cachedViews.put(position, new WeakReference<>(listView));
                view = animate(listView);
            }
        }
        return view;
    }


    /**
     * Flips the stored flag and refreshes the list.
     */
    void triggerCatVisibility (int catPosition){
        boolean value = getCatVisibility(catPosition);
        catVisibility.put(catPosition, !value);
        notifyDataSetChanged();
    }

    boolean getCatVisibility(int catPosition)
    {
        return catVisibility.get(catPosition);
    }

    /**
     * Same walk as catForRowPos: each step removes one category's items and its header. With 2
     * items in category 0, row 1 gives 1-2-1 = -2, an item, and row 3 gives 3-2-1 = 0, a header.
     * Row 0 skips the loop and counts as a header.
     */
    private boolean isAnItem (int pos) {
        if (!isCategoriesEnabled()){
            return true;
        } else {
            int catIndex = 0;
            int temp   = pos;
            while (temp > 0) {
                temp -= itemsInSection(catIndex);
                --temp;
                if (temp < 0) return true;
                if (temp == 0) return false;
                ++catIndex;
            }
            return false;
        }
    }

    private int itemForRowPos (int pos) {
        // Subtracts the header rows up to and including the current category. With 2 items in
        // category 0, headers sit at rows 0 and 3, so row 4 in category 1 gives 4-2 = 2, the index
        // across all categories' items.
        return (isCategoriesEnabled() ? pos - (currentCat + 1) : pos);
    }

    private int catForRowPos (int pos){
        // Example with 2 items in category 0 and 3 in category 1: row 1 gives -2, so category 0;
        // row 3 gives 0, so category 1's header; row 7 reaches 4 after category 0 and 0 after
        // category 1, so category 2.
        if (!isCategoriesEnabled() || pos == 0) {
            return 0;
        }
        int catIndex = 0;
        int temp   = pos;
        while (temp > 0) {
            temp -= itemsInSection(catIndex);
            --temp;
            if (temp < 0) return catIndex;
            if (temp == 0) return catIndex + 1;
            ++catIndex;
        }
        return catIndex;
    }

    /**
     * Exposes the per-category cache to the package.
     */
    ArrayList<ArrayList<View>> getItemViews (){
        return itemViews;
    }

    private void enableAnimation() {
        // Each call made while the duration is still 0 posts another task on the calling thread's
        // looper that sets it to 250 after 500 ms.
        if (ANIMATION_DURATION == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CategorizedAdapter.this.ANIMATION_DURATION = 250;
                }
            }, 500);
        }
    }

    private View animate (View view) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        // With a duration of 0 the alpha jumps straight to 1; otherwise the view fades in over 250
        // ms.
        anim.setDuration(ANIMATION_DURATION);
        anim.start();
        return view;
    }
}
