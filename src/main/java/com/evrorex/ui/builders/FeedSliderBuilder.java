/*
 * Builds the feed slider screen: it installs a full-screen navigation fragment, then fills the
 * slider container with one heading-plus-row block for each group that has at least one enabled
 * module, and starts a FeedSliderAsyncTask per block. callBack later fills a row with story views,
 * either as a horizontal strip or as a vertical list, and then sets up the side index. The static
 * lists tabs and listRows are cleared and rebuilt together by repopulateStories, so index i in one
 * always matches index i in the other. The index adapter relies on this when it sizes its entries
 * and scrolls to a group.
 */
package com.evrorex.ui.builders;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedSliderAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.FeedSliderPreferences;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFeedSliderFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.listeners.FeedSliderListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FeedSliderBuilder implements ImageNames {
	
	/**
	 * Eagerly created singleton; the instance methods keep no state of their own and use only the
	 * static lists below.
	 */
	private static FeedSliderBuilder instance = new FeedSliderBuilder();
	/**
	 * Groups that are actually shown, in display order; this list is also the data behind the
	 * index adapter.
	 */
	private static ArrayList<FeedSliderModuleGroup> tabs = new ArrayList<FeedSliderModuleGroup>();
	/**
	 * Block views (heading plus row) in the same order as tabs, so an index tap at position i
	 * scrolls to listRows.get(i).
	 */
	private static ArrayList<View> listRows = new ArrayList<View>();
	
	private FeedSliderBuilder(){}
	
	public static FeedSliderBuilder getInstance(){
		return instance;
	}
	
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		final Module module = requestInfo.getModule();
		
		// The dual-pane layout is set only when no navigation fragment exists yet, so a second
		// build does not replace the current content view.
		if (FragmentHelper.getNavigationFragment(baseActivity) == null){
			baseActivity.setContentView(R.layout.dualpane);
		}
		
		// Creating the fragment is posted to the handler, so it runs on a later pass of the
		// message loop, after setContentView has taken effect.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				GenericNavigationFragment fragment = new GenericNavigationFeedSliderFragment();
				fragment.init(module, requestInfo.getNavLocation(),
						R.layout.feedslider_navigation);
				fragment.setFullScreen(true);
				FragmentHelper.addNavigationFragment(baseActivity, fragment);
			}
		});	
	}	
		
	public static void executeFeedSliderBuilder(final BaseActivity baseActivity, final Module module, View parent) {
		
		View v = baseActivity.findViewById(R.id.background);
		if (v != null){ ModuleBuilder.drawBackground(v, baseActivity); }
		
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HeaderBuilder
				.build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());
			}
		});
		
		FeedSliderPreferences preferences = FeedSliderHelper.getPreferences();
		// An empty or missing preference list means the user has not chosen any feeds yet. The
		// module can skip the chooser dialog by setting disableSliderConfiger to a true string,
		// and then defaults are stored instead. In both cases the stories are still repopulated
		// below.
		if (preferences == null || preferences.getList() == null || preferences.getList().size() == 0) {
			if (module.getGenericDictionary().containsKey("disableSliderConfiger")
					&& ConvertHelper.stringToBoolean((String) module.getGenericDictionary().get("disableSliderConfiger"), false)){
				
				FeedSliderHelper.setDefaultPreferences();
			} else {
				FeedSliderHelper.showDialog(baseActivity);
			}
		}
		
		getInstance().repopulateStories(baseActivity, module, parent);
	}

	/**
	 * Rebuilds the whole slider from the current feed configuration. Any earlier blocks and index
	 * entries are dropped first, so calling this again does not add duplicates.
	 */
	public void repopulateStories(BaseActivity baseActivity, Module currentModule, View parent) {
		ArrayList<FeedSliderModuleGroup> groups = FeedSliderHelper.getFeedSliderConfig(currentModule);
		int count = 0;
		if (groups != null) {
			count = groups.size();
		}
		
		StickyListHeadersListView stickyListHeadersListView;
		stickyListHeadersListView = (StickyListHeadersListView) baseActivity.findViewById(R.id.shell_sticky_header_list);
		if (stickyListHeadersListView != null){
	    	stickyListHeadersListView.setVisibility(View.GONE);
	    }

		LinearLayout containerView = (LinearLayout) baseActivity.findViewById(R.id.slider);
		
		listRows.clear();
		tabs.clear();
		if (containerView != null) {
			containerView.removeAllViews();
			// The weight sum is the number of groups returned, counted before disabled groups are
			// filtered out below.
			containerView.setWeightSum(count);
			Settings settings = Session.getInstance().getConfig().getSettings();
		
			if (groups != null){
				for (FeedSliderModuleGroup group : groups) {
					// A group is shown only if at least one of its modules has isValue() true. For
					// example, a group whose modules are all false adds nothing to tabs or
					// listRows.
					boolean includeGroup = false;
					for (FeedSliderModule module : group.getModules()) {
						if (module.isValue()) {
							includeGroup = true;
							break;
						}
					}
					
					if (includeGroup) {
						tabs.add(group);
						LinearLayout viewGroup = new LinearLayout(baseActivity);
						viewGroup.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams vgLayoutParms = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						viewGroup.setLayoutParams(vgLayoutParms);
						
						// The heading row comes first and the inflated feed_slider_row second;
						// callBack receives the second view and reads its first child as the
						// empty-state TextView.
						View row = getCategoryRow(baseActivity, settings, group);
	
						viewGroup.addView(row);
						View listView = View.inflate(baseActivity, R.layout.feed_slider_row, null);
						viewGroup.addView(listView);
						
						listRows.add(viewGroup);
						
						containerView.addView(viewGroup);
	
						// Each shown group gets its own task, which is handed the inflated row
						// view to fill. The activity is passed through a WeakReference.
						new FeedSliderAsyncTask(new WeakReference<>(baseActivity), group, listView, currentModule, parent)
						.execute();
					}
				}
			}
		}
		ListView indexView = (ListView) baseActivity.findViewById(R.id.indexer);
		// The index adapter wraps the static tabs list, so it only needs a change notification
		// after the list has been rebuilt.
		if (indexView != null && indexView.getAdapter() instanceof ArrayAdapter) {
			((ArrayAdapter<?>) indexView.getAdapter()).notifyDataSetChanged();
		}
	}

	
	/**
	 * In slider mode the index list stays hidden but keeps its space (INVISIBLE). Otherwise an
	 * adapter is built over tabs and shows one entry per group. The indexer view is used without a
	 * null check, so the layout must contain it.
	 */
	private void buildIndexer(final BaseActivity baseActivity, final boolean sliderMode){
		StickyListHeadersListView stickyListHeadersListView;
		stickyListHeadersListView = (StickyListHeadersListView) baseActivity.findViewById(R.id.shell_sticky_header_list);
		if (stickyListHeadersListView != null){
	    	stickyListHeadersListView.setVisibility(View.GONE);
	    }
		final ScrollView scrollView;
		scrollView = (ScrollView) baseActivity.findViewById(R.id.shell_ListView);
		if (scrollView != null){
	    	scrollView.setVisibility(View.VISIBLE);
	    }
		
	    final ListView indexView = (ListView) baseActivity.findViewById(R.id.indexer);
	    
	    if (sliderMode) {
			indexView.setVisibility(View.INVISIBLE);
	    } else {
			indexView.setVisibility(View.VISIBLE);
	    
		    ArrayAdapter<FeedSliderModuleGroup> adapter = new ArrayAdapter<FeedSliderModuleGroup>(baseActivity,
		    		android.R.layout.simple_list_item_1, tabs) {
		    		    @NonNull
						@Override
		    		    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		    		        
		    		    	View view =  super.getView(position, convertView, parent);
		    		    	
		    		    	ViewGroup.LayoutParams params = view.getLayoutParams();

		    		    	// Each entry gets an equal share of the index height, and Math.max
		    		    	// keeps an empty list from dividing by zero. For example, a 600 px
		    		    	// index with 4 tabs gives entries 150 px tall.
		    		    	params.height = Math.round(indexView.getHeight() * 1f / Math.max(1, tabs.size()));
		    		    	view.setLayoutParams(params);
		    		    	
		    		    	TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    		    	textView.setTextColor(Color.WHITE);
		    		    	textView.setTextSize(10);
		    		    	textView.setText(tabs.get(position).getJumpIndex());
		    		    	textView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// position is captured when the view is bound. It is valid
									// only while listRows has not been rebuilt since that binding.
									View headerRow = listRows.get(position);
									
									scrollView.scrollTo(0, headerRow.getTop());
								}
		    		    	});
		    		    	
		    		    	return view;
		    		    }
		    		};
		    		    
	    	indexView.setAdapter(adapter);
	    }
	}

	private static View getCategoryRow(BaseActivity baseActivity, Settings settings, FeedSliderModuleGroup group) {
		ViewGroup row = (ViewGroup) View.inflate(baseActivity, R.layout.sub_heading, null);

		row.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));

		TextView textView = (TextView) row.findViewById(R.id.subHeadingTextView);
    	// Clearing the id (-1 is View.NO_ID) stops the many inflated headings from all carrying
    	// subHeadingTextView as their id.
    	textView.setId(-1);
		textView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
		textView.setText(group.getHeading());
		
		// Font
		Typeface typeFace = ABActivity.getTypeFace();
		if (typeFace != null){
			textView.setTypeface(typeFace);   
		} 
		
		return row;
	}
				
	/**
	 * Fills one group's row once its feed has loaded. Slider mode is used when the module's
	 * useScrollerModeForPhone is "true" (any case) or the screen is wide; otherwise stories are
	 * stacked vertically. The index is rebuilt after every callback, whatever the outcome.
	 */
	public void callBack(final BaseActivity baseActivity, FeedInfo feedInfo,
			View view, Module module, View parent) {
		LinearLayout mListView = (LinearLayout) view;	
		
		boolean sliderMode = true;
		if ("true".equalsIgnoreCase((String)module.getGenericDictionary().get("useScrollerModeForPhone"))
				|| FragmentHelper.isWideScreen()){
			sliderMode = true;
		} else {
			sliderMode = false;
		}
		
		if (feedInfo.getStories().size() > 0) {
			// Existing children are removed only when there are stories. With no stories, child 0
			// is left in place and must be a TextView so it can show the no-content message.
			mListView.removeAllViews();
			if (sliderMode){
				// In slider mode, items are placed in a wrap-content horizontal LinearLayout
				// inside a HorizontalScrollView, so a row wider than the screen scrolls sideways.
				HorizontalScrollView scrollView = new HorizontalScrollView(baseActivity);
				scrollView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.setHorizontalScrollBarEnabled(true);
				
				LinearLayout linearLayout = new LinearLayout(baseActivity);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				for (int itemPosition = 0; itemPosition < feedInfo.getStories().size(); itemPosition++) {
					View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, true);
					linearLayout.addView(item);
				}
				
				scrollView.addView(linearLayout);
				mListView.addView(scrollView);
				
			} else{
				for (int itemPosition = 0; itemPosition < feedInfo.getStories().size(); itemPosition++) {
					View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, false);
					mListView.addView(item);	
				}	
			}

		} else {
			((TextView) mListView.getChildAt(0))
					.setText(R.string.no_content_message);
		}
		
		buildIndexer(baseActivity, sliderMode);
	}

	/**
	 * Returns one story view. A template is used only if the story's _template_id key exists and
	 * is a key in the configured templates, and the id is greater than 0. In every other case an
	 * empty LinearLayout is returned as a placeholder, so the item count stays equal to the story
	 * count.
	 */
	private View getFeedItem(final BaseActivity baseActivity, FeedInfo feedInfo,
			final int itemPosition, final Module module, View parent, boolean sliderMode) {
		// Get Story
		FeedStoryModel story = feedInfo.getStory(itemPosition);
		View view = null;
		Integer templateId = -1;
		Map<String, Object> storyData = story.getData();
		if (storyData.containsKey("_template_id")
				&& Session.getInstance().getConfig().getTemplates()
						.containsKey(storyData.get("_template_id"))) {
			templateId = (Integer) storyData.get("_template_id");
		}
		// The template fills in story properties before the row is built. The width factor is 0.3
		// only in slider mode on a wide screen, so several cards fit across; otherwise it is 1.
		if (templateId != null && templateId > 0)
		{
			SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);
			// Fill Story Data with Template Properties
			TemplateBuilder.getInstance().fillStory(story, templateModel);
			// Get View
			view = TemplateBuilder.getInstance().buildListRow(baseActivity, templateModel, story,
					module, parent, (sliderMode && FragmentHelper.isWideScreen()) ? (float) 0.3 : 1);
		
	    	// Taps open detail unless the template disables it or the module's disableDetail is
	    	// true. String.valueOf turns a missing entry into the text "null" instead of passing
	    	// null.
	    	if (!templateModel.getOptions().getDisableDetail() && !ConvertHelper.stringToBoolean(
	    			String.valueOf(module.getGenericDictionary().get("disableDetail")), false)) {
	    		view.setOnClickListener(new FeedSliderListener(baseActivity, story));
			} 
		} else {
			view = new LinearLayout(baseActivity);
		}
		
		return view;
	}
	
}
