/*
 * Backs a feed list screen: it turns a FeedInfo's stories into rows, optionally grouped under
 * category headers, with one ad row and a search hook. The constructor copies the stories, appends
 * an AdStory, groups them through categorizeStories, and fixes listSize as story rows plus header
 * rows; startSearchQuery repeats the copy, grouping and count after loading a new feed in the
 * background. The inherited stories, categories and groupedStories lists are shared state that
 * categorizeStories rewrites and that getListItemView, getCategoryView and itemsInSection read.
 * Local search fills filteredStories instead, and getCount and getFeedStory switch to it while
 * isSearching is set and isFeedSearch is not.
 */
package com.evrorex.ui.adapters;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.ads.AdStory;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DataHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.listeners.GenericFeedListListener;
import com.evrorex.ui.listeners.OnActionSearchListener;
import com.samskivert.mustache.encode.LocalizeOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GenericFeedListAdapter extends CategorizedAdapter {

    /**
     * Dictionary key whose value, when present, replaces the module's feed element path for search
     * fetches.
     */
    private static final String ELEMENT_PATH = "elementPath";

    public BaseActivity getBaseActivity(){
        return baseActivity;
    }

    private FeedInfo feedInfo;
    private SLNavigationLocation navLocation;

    public FeedInfo getFeedInfo() {
        return feedInfo;
    }

    /**
     * Row count outside local search: one per story plus one per category header; recomputed after
     * every categorization so getCount stays in step with the lists.
     */
    int listSize = 0;
    private boolean gridView = false;

    public GenericFeedListAdapter(BaseActivity baseActivity, Module module, FeedInfo data, boolean gridView, SLNavigationLocation location, GenericDetailFragment gdf) {
        super(baseActivity, module, gdf);
        this.feedInfo = data;
        // A new list, so appending the ad row and regrouping leave the FeedInfo's own story list
        // as it was; filter still searches that original list.
        this.stories = new ArrayList<>(data.getStories());
        // One ad row at the end; getListItemView recognizes it by type and renders the shared
        // adView for it.
        stories.add(new AdStory());
        this.navLocation = location;
        this.gridView = gridView;

        // Grouping can drop and reorder stories and fills categories, so it has to run before
        // listSize is taken from both sizes.
        if (isCategoriesEnabled()) {
            categorizeStories();
        }
        listSize = stories.size() + categories.size();

        // The container starts GONE and only becomes visible when the ad reports a load; a failed
        // load hides it again, so an empty ad never takes space.
        final LinearLayout adContainer = new LinearLayout(baseActivity);
        adView = adContainer;
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        ((LinearLayout)adView).setLayoutParams(layoutParams);
        ((LinearLayout)adView).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((LinearLayout)adView).setVisibility(View.GONE);

        // Looked up in the activity rather than in this adapter's rows, so the activity layout has
        // to contain noResultsTextview for the alignment and text calls below to work.
        noResultsTextview = (TextView) baseActivity.findViewById(R.id.noResultsTextview);

        int alignment;
        if(module.getGenericDictionary().containsKey("noResultsAlignment")){
            String value = module.getGenericDictionary().get("noResultsAlignment");
            // Unknown values fall through to start alignment. "right" maps to TEXT_END, which
            // follows the text direction rather than a fixed side.
            switch(value){
                case "center":
                    alignment = View.TEXT_ALIGNMENT_CENTER;
                    break;
                case "right":
                    alignment = View.TEXT_ALIGNMENT_TEXT_END;
                    break;
                case "left":
                default:
                    alignment = View.TEXT_ALIGNMENT_VIEW_START;
                    break;
            }
            noResultsTextview.setTextAlignment(alignment);
        }

        // A list that holds nothing, or only the appended ad row, counts as having no results, and
        // the configured first-time message is shown.
        if((stories.size() == 0 ||
                (stories.size() == 1 && stories.get(0) instanceof AdStory)
                ) && module.getGenericDictionary().containsKey("firstNoResultsText")){

            String firstNoResultsText = module.getGenericDictionary().get("firstNoResultsText");
            noResultsTextview.setText(firstNoResultsText);
            noResultsTextview.setVisibility(View.VISIBLE);
        }

        // Populate the column view with ads
        AdZone navZone = AdHelper.getInstance().findAdZoneByKey("navBox");
        // The ad is built only when the "navBox" zone exists and is enabled and the container has
        // no tag yet.
        if (navZone != null && ((LinearLayout)adView).getTag() == null && navZone.isEnabled()) {
            AdHelper.getInstance().build(baseActivity, navZone, (ViewGroup)adView, new AdEventListener() {
                @Override
                public void onLoad(BaseActivity activity, CompactMap<String, String> data, boolean showCloseButton) {
                    adContainer.setVisibility(View.VISIBLE);
                    AdHelper.getInstance().logAdImpression(activity, data);
                }

                @Override
                public void onFailure(BaseActivity a, CompactMap<String, String> data) {
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onClose(BaseActivity activity, CompactMap<String, String> data) {
                }

                @Override
                public void onAction(BaseActivity activity, CompactMap<String, String> data) {
                    AdHelper.getInstance().logAdClicked(activity, data);
                }
            });
        }

        // Search input comes from the navigation fragment's action bar; without that fragment this
        // adapter registers no search listener.
        final GenericNavigationFragment genericNavigationFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment(baseActivity);

        if(genericNavigationFragment != null)
            genericNavigationFragment.setOnActionBarSearch((new OnActionSearchListener() {
                @Override
                public void performSearch(String query, int searchFieldNum) {
                    // With "isFeedSearch" on, the query goes to the server with no coordinates
                    // (0,0 means none); otherwise the stories already loaded are filtered in
                    // memory.
                    if(ConvertHelper.stringToBoolean(module.getGenericDictionary().get("isFeedSearch"), false)){
                        startSearchQuery(query, 0, 0);
                    } else {
                        filter(searchFieldNum, query);
                        // The refresh and the empty-text toggle happen only while the fragment
                        // still has a view.
                        if(genericNavigationFragment.getView() != null){
                            notifyDataSetChanged();
                            View view = (View) genericNavigationFragment.getView().findViewById(R.id.text_view_empty);
                            if (view != null) {
                                //If list size is zero display message
                                view.setVisibility(filteredStories.size() == 0 ? View.VISIBLE : View.GONE);
                            }
                        }
                    }
                }
            }));
    }

    /**
     * Fetches a fresh feed for a query and replaces this adapter's contents with it. Nothing
     * happens when the module has no "feedSearchUrl"; lat and lon both 0 leave the coordinates out
     * of the URL.
     */
    public void startSearchQuery(String query, double lat, double lon) {

        final GenericNavigationFragment genericNavigationFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment(baseActivity);

        String searchUrl = module.getGenericDictionary().get("feedSearchUrl");
        String boundedQuery = null;

        if(searchUrl != null){
            // Example: lat 51.5, lon -0.12 gives "(51.50000000,-0.12000000)"; Locale.US keeps a
            // dot as the decimal separator whatever the device locale.
            if(!(lat == 0 && lon == 0))
                boundedQuery = String.format(Locale.US, "(%1.8f,%1.8f)", lat, lon);

            CompactMap<String, Object> context = new CompactMap<>();

            // Null inputs become empty strings before the URL template is filled from the "query"
            // and "coords" keys.
            context.add("query", query==null?"":query);
            context.add("coords", boundedQuery==null?"":boundedQuery);

            final String url = TemplateParser.getInstance().quickParse(searchUrl, context);

            InlineAsyncTask task = new InlineAsyncTask() {

                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The dialog is not cancelable, so the user waits on the spinner until
                    // onPostExecute dismisses it.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getBaseActivity());
                        progressDialog.setMessage(ConfigHelper.localize("downloading_message"));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.getWindow().setGravity(Gravity.CENTER);
                    }

                    progressDialog.show();
                }

                @Override
                protected Object doInBackground(Void... voids) {

                    // Retrieve cache settings and feed element path
                    final CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
                    // Runs off the main thread; the module's cache id, cache time and feed format
                    // go to ConfigService along with the parsed URL.
                    String feedElementPath = module.getFeedElementPath();

                    // The "elementPath" dictionary entry takes precedence over the module's own
                    // feed element path.
                    if (module.getGenericDictionary().containsKey(ELEMENT_PATH)) {

                        feedElementPath = module.getGenericDictionary().get(ELEMENT_PATH);
                    }

                    return ConfigService.getInstance().getFeed(url,
                            module.getCacheId(),
                            module.getFeedFormat(),
                            cacheSettings,
                            false,
                            feedElementPath);

                }

                @Override
                protected void onPostExecute(Object feedInfo) {

                    // Back on the main thread: the fetched result is cast to FeedInfo and its
                    // stories replace the current list, then categories and listSize are rebuilt
                    // in the same order the constructor uses.
                    GenericFeedListAdapter.this.feedInfo = (FeedInfo)feedInfo;
                    GenericFeedListAdapter.this.stories = new ArrayList<>(GenericFeedListAdapter.this.feedInfo.getStories());

                    // Zero stories shows a fixed message; any result hides the text with
                    // INVISIBLE, which still keeps its layout space.
                    if(stories.size() == 0){
                        noResultsTextview.setText("No results to display. \n\nPlease try again later.");
                        noResultsTextview.setVisibility(View.VISIBLE);
                    } else {
                        noResultsTextview.setVisibility(View.INVISIBLE);
                    }

                    if (isCategoriesEnabled()) {
                        categorizeStories();
                    }

                    listSize = stories.size() + categories.size();

                    // The adapter is refreshed only while the fragment still has a view; the
                    // dialog is dismissed after that either way.
                    if(genericNavigationFragment.getView() != null){
                        notifyDataSetChanged();
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            };
            task.execute();
        }

    }

    /**
     * A single ad container shared by the ad row; created once in the constructor.
     */
    private View adView;
    private TextView noResultsTextview;

    /**
     * Iterates through each story and adds it to a category based on the feedCategory value
     */
    private void categorizeStories() {
        // Stories that receive a category collect here; they replace stories only if at least one
        // was found.
        ArrayList<FeedStoryModel> categorizedStories = new ArrayList<>();
        // Both lists are cleared first so a second call, after a search fetch, starts from nothing
        // instead of adding to old headers.
        categories.clear();
        groupedStories.clear();

        if (!gridView) { // We do categories for list view
            // Slider modules keep the category already set on each story and keep every story. A
            // null category still enters categories, but gets no group below and is drawn by
            // getCategoryView as an empty View.
            if ("feedSlider".equalsIgnoreCase(this.module.getModuleType())) {
                // Work with the category that is in the sliders

                for (FeedStoryModel story : this.stories) {
                    if (!categories.contains(story.getCategory())) {
                        categories.add(story.getCategory());
                    }
                    categorizedStories.add(story);
                }
            } else {

                // Strips "data." so the path can be looked up inside the story's data map, e.g.
                // "data.section" becomes "section".
                final String category = this.module.getFeedCategory().replace("data.", "");

                // Build the categories.
                for (FeedStoryModel story : this.stories) {

                    Map data = story.getData();

                    String cat = DataHelper.getNestedValue(data, category);

                    // Stories with no value at that path are left out of categorizedStories and so
                    // drop out of the grouped list.
                    if (ConvertHelper.isEmpty(cat)) {
                        continue;
                    }
                    // A "cat_<value>" entry renames the category: a value "news" looks up
                    // "cat_news" and uses its localized text. The final name is stored on the
                    // story so the grouping loop below matches it.
                    String str = module.getGenericDictionary().get("cat_" + cat);
                    if (!ConvertHelper.isEmpty(str))
                        cat = ConfigHelper.localizeViaMustache(str);

                    story.setCategory(cat);

                    if (!categories.contains(cat)) {
                        categories.add(cat);
                    }
                    categorizedStories.add(story);
                }
            }
        } else { // We do the index for grid view
            // Need to make sure we want to index
            if (this.module.isEnableIndexing()) {
                if ("feedSlider".equalsIgnoreCase(this.module.getModuleType())) {
                    // Work with the category that is in the sliders
                    for (FeedStoryModel story : this.stories) {
                        if (!categories.contains(story.getCategory())) {
                            categories.add(story.getCategory());
                        }
                        categorizedStories.add(story);
                    }
                } else {

                    final String index = this.module.getFeedIndex().replace("data.", "");

                    // Before we process the index we should to alpha/numeric sort by the index value first.
                    Collections.sort(stories, new Comparator<FeedStoryModel>() {

                        @Override
                        public int compare(FeedStoryModel lhs, FeedStoryModel rhs) {

                            Map data = lhs.getData();
                            String lIndexValue = DataHelper.getNestedValue(data, index);

                            data = rhs.getData();
                            String rIndexValue = DataHelper.getNestedValue(data, index);

                            // Orders by index value ignoring case, so the letter headers come out
                            // sorted; stories without a value sort first.
                            if (lIndexValue == null || rIndexValue == null) {
                                return lIndexValue == null ? (rIndexValue == null ? 0 : -1) : 1;
                            }
                            return lIndexValue.compareToIgnoreCase(rIndexValue);
                        }
                    });

                    // Build the categories
                    for (FeedStoryModel story : this.stories) {

                        Map data = story.getData();

                        String indexValue = DataHelper.getNestedValue(data, index);

                        // We do not process the index of null or zero length string
                        if (indexValue == null || indexValue.length() == 0) {
                            continue;
                        }

                        // Get the first letter for the index
                        indexValue = indexValue.substring(0, 1).toUpperCase();

                        story.setCategory(indexValue);

                        if (!categories.contains(indexValue)) {
                            categories.add(indexValue);
                        }
                        categorizedStories.add(story);
                    }
                }
            }
        }

        // When no story got a category, the list stays as it was, ad row included.
        if (categorizedStories.size() > 0) {
            stories = categorizedStories;
        }

        ArrayList<FeedStoryModel> allStories = new ArrayList<FeedStoryModel>();

        // Grouping each category
        for (String catName : categories) {

            List<FeedStoryModel> catStories = new ArrayList<>();
            for (FeedStoryModel story : stories) {

                if (story.getCategory() != null && story.getCategory().equals(catName)) {
                    catStories.add(story);
                    allStories.add(story);
                }
            }
            if (catStories.size() > 0) {
                groupedStories.add(catStories);
            }
        }

        if(allStories.size() > 0){
            stories = allStories;
        }


        // This changes the shared module itself, so later isCategoriesEnabled calls depend on the
        // indexing flag alone.
        if (categories.size() == 0) {
            // There should be at least one category or no header.
            module.setEnableCategories(false);
        }
    }

    @Override
    public boolean isCategoriesEnabled() {
        // True only in list mode, when the feed index path is not nested and categories or
        // indexing are on. Example: "data.title" becomes "title" and passes; "data.meta.title"
        // becomes "meta.title" and fails on its dot. A null index counts as not nested.
        String feedIndex = "";

        if (module.getFeedIndex() != null) {
            feedIndex = module.getFeedIndex().replace("data.", "");
        }
        boolean enableCategories = module.isEnableCategories();
        boolean enableIndexing = module.isEnableIndexing();

        return !gridView && !feedIndex.contains(".") && (enableCategories || enableIndexing);
    }


    /**
     * Returns the number of items in a given section
     *
     * @param section The index of the section
     * @return number of items
     */
    @Override
    public int itemsInSection(int section) {

        // An out-of-range section, or a missing group list, gives 0 instead of throwing.
        return (groupedStories != null && groupedStories.size() > section && groupedStories.get(section) != null ? groupedStories.get(section).size() : 0);
    }

    /**
     * Creates a new category header view for a list view or a category header view
     * if using a grid view
     */
    @Override
    public View getCategoryView(View convertView, int position) {

        Settings settings = Session.getInstance().getConfig().getSettings();
        View v;

        // A header needs a non-blank name; any other position gets a bare View so the section
        // still has a row.
        if (categories.size() > position &&
                categories.get(position) != null && categories.get(position).trim().length() > 0) {

            v = View.inflate(baseActivity, R.layout.feed_cat_heading, null);

            // Only list headers get a background; a "headerColor" in the module dictionary
            // overrides the global heading color.
            if (!gridView) {
                CompactMap<String, String> dict = module.getGenericDictionary();

                if (dict.containsKey("headerColor")) {
                    int BGColor = ConvertHelper.hexToDecimal(dict.get("headerColor"));
                    v.setBackgroundColor(BGColor);
                } else
                    v.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));
            }

            TextView textView = (TextView) v.findViewById(R.id.listSubHeadingTextView);
            // put the category name in the label
            textView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
            if (position < categories.size()) {

                String catName = categories.get(position);

                // The displayed name goes through LocalizeOperator; the stored category value
                // itself is not changed.
                catName = (new LocalizeOperator(null)).operate(catName);

                textView.setText(catName);
            } else {
                textView.setText("");
            }

            Typeface font = ABActivity.getTypeFace();
            if (font != null)
                textView.setTypeface(font);

            // With expanding on, the icon shows the section's current state, and a tap hands the
            // toggle to AuthHelper's authBeforeAction to run rather than toggling directly.
            if (module.isEnableExpanding()) {

                ImageView expandButton = (ImageView) v.findViewById(R.id.expand_button);
                if (expandButton != null) {
                    expandButton.setVisibility(View.VISIBLE);

                    if (getCatVisibility(position)) {
                        expandButton.setImageResource(R.drawable.navigation_collapse);
                    } else {
                        expandButton.setImageResource(R.drawable.navigation_expand);
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AuthHelper.SharedInstance().authBeforeAction(new Runnable() {
                                @Override
                                public void run() {
                                    triggerCatVisibility(position);
                                }
                            });
                        }
                    });

                }
            }

        } else {
            v = new View(baseActivity);
        }

        return v;
    }


    @Override
    public int getCount() {
        // Local search shows only filtered stories, with no header rows; otherwise story rows plus
        // headers.
        return isSearching && !isFeedSearch?filteredStories.size():listSize;
    }

    /**
     * Builds filteredStories from the feed's original stories, not the grouped list, by
     * case-insensitive substring match on one of five search fields. A blank query leaves
     * isSearching unchanged but still filters; an empty query matches every story; a field number
     * outside 1–5 yields an empty list. Example: "Par" with field 2 keeps stories whose second
     * field contains "par" in any case.
     */
    public void filter(int searchFieldNum, String query) {
        if (query.trim().length() > 0) {
            isSearching = true;
        }

        query = query.toLowerCase();

        filteredStories = new ArrayList<>();

        for (FeedStoryModel fsm: feedInfo.getStories()) {
            switch (searchFieldNum) {
                case 1:
                    if (fsm.getSearchField1().toLowerCase().contains(query)) {
                        filteredStories.add(fsm);
                    }
                    break;
                case 2:
                    if (fsm.getSearchField2().toLowerCase().contains(query)) {
                        filteredStories.add(fsm);
                    }
                    break;
                case 3:
                    if (fsm.getSearchField3().toLowerCase().contains(query)) {
                        filteredStories.add(fsm);
                    }
                    break;
                case 4:
                    if (fsm.getSearchField4().toLowerCase().contains(query)) {
                        filteredStories.add(fsm);
                    }
                    break;
                case 5:
                    if (fsm.getSearchField5().toLowerCase().contains(query)) {
                        filteredStories.add(fsm);
                    }
                    break;
            }
        }
    }

    /**
     * Reads from the same list getCount measures, and returns null instead of throwing when the
     * index is past its end.
     */
    public FeedStoryModel getFeedStory(int i) {
        FeedStoryModel story = null;
        
        if (isSearching && !isFeedSearch) {
            if (filteredStories.size() > i) {
                story = filteredStories.get(i);
            }
        } else {
            if (stories.size() > i) {
                story = stories.get(i);
            }
        }

        return story;
    }

    @Override
    public View getListItemView(View convertView, int index, int catIndex) {
        View v;
        FeedStoryModel story = getFeedStory(index);

        // Missing stories and stories in a collapsed section render as empty Views, so their rows
        // take no visible space.
        if (story == null || (module.isEnableExpanding() && !getCatVisibility(catIndex))) {
            v = new View(baseActivity);
        } else if (story instanceof AdStory) {
            v = adView;
        } else {
            Map data = story.getData();

            CompactMap<Integer, SLTemplateModel> templates = Session.getInstance().getConfig().getTemplates();

            // Template choice: a known "_template_id" in the story data first, then the module's
            // template, else -1, which draws an empty View. The data value is cast to Integer.
            Integer templateId = -1;

            if (data.containsKey("_template_id") && templates.containsKey(data.get("_template_id"))) {
                templateId = (Integer) data.get("_template_id");
            } else if (templates.containsKey(module.getTemplateId())) {
                templateId = module.getTemplateId();
            }

            if (templateId != null && templateId > 0 && index >= 0) {
                SLTemplateModel template = templates.get(templateId);

                TemplateBuilder.getInstance().fillStory(story, template);

                if (gridView) {
                    v = TemplateBuilder.getInstance().buildGridItem(baseActivity, template, story);
                } else {
                    v = TemplateBuilder.getInstance().buildListRow(baseActivity, template, story, module, convertView);
                }

                // For linking to detail
                if (!template.getOptions().getDisableDetail() && !ConvertHelper.stringToBoolean(String.valueOf(module.getGenericDictionary().get("disableDetail")), false)) {


                    // The tag carries the story index for GenericFeedListListener; the click opens
                    // detail unless the template options or the "disableDetail" dictionary entry
                    // turn it off.
                    v.setTag(index);
                    v.setOnClickListener(new GenericFeedListListener(baseActivity, module, this));
                }
                v.setSoundEffectsEnabled(false);
            } else {
                v = new View(baseActivity);
            }
        }

        return v;
    }

    @Override
    public Module getItem(int i) {
        // Returns a sub-module by position, not a feed story; stories are reached through
        // getFeedStory.
        return this.module.getSubModules().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public ArrayList<FeedStoryModel> getStories() {
        return stories;
    }

    View getAdView() {
        return adView;
    }

    public SLNavigationLocation getNavLocation() {
        return navLocation;
    }

}
