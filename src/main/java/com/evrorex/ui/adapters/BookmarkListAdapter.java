/*
 * Shows bookmarked stories as list rows, with categories turned off and the row count taken from
 * the filtered stories while searching. Each row's template is chosen in steps: the story's
 * bookmarked template, then the template named by the story's _template_id when that lookup failed
 * or the story came from a feed search, and last the module's template. Rows whose template and
 * module both allow detail get a click listener.
 */
package com.evrorex.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.ads.AdStory;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.GenericFeedListListener;

import java.util.HashMap;
import java.util.Map;

public class BookmarkListAdapter extends GenericFeedListAdapter{
    public BookmarkListAdapter(BaseActivity baseActivity, Module module, FeedInfo feedInfo,GenericDetailFragment caller) {
        super(baseActivity, module, feedInfo, false, SLNavigationLocation.list,caller);
        notifyDataSetChanged();
    }

    /**
     * Without categories there are no header rows between stories.
     */
    @Override
    public boolean isCategoriesEnabled(){
        return false;
    }

    @Override
    public int getCount() {
        // filteredStories holds the search matches; outside a search the inherited listSize is
        // used.
        return (isSearching ? filteredStories.size() : listSize);
    }
    @Override
    public long getItemId (int position){
        return super.getItemId(position);
    }
    @Override
    public Module getItem (int position){
        return super.getItem(position);
    }
    @Override
    public View getView (int position, View convertView, ViewGroup parent){
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getListItemView(View convertView, int itemPosition, int catPosition) {
        View view;
        // A negative position or a missing story yields an empty LinearLayout placeholder rather
        // than null, and ad stories get the ad view.
        if (itemPosition < 0) {
            view = new LinearLayout(getBaseActivity());
        } else {
            FeedStoryModel story = getFeedStory(itemPosition);
            if (story == null) {
                view = new LinearLayout(getBaseActivity());
            } else if (story instanceof AdStory) {
                view = getAdView();
            } else {
                Map<String, Object> hm = story.getData();
                if (hm == null) {
                    hm = new HashMap<String, Object>();
                }
                // Concatenating with "" turns a missing contentType into the text "null", so the
                // comparison below never meets a null.
                String contentType = "" + hm.get("contentType");
                SLTemplateModel temp = BookmarkHelper.getStoryTemplate(story);
                // Example: no bookmarked template and a _template_id of "12" in the data lead to
                // parseInt 12 and the config template looked up by 12. A non-numeric id makes
                // parseInt throw NumberFormatException.
                if ((temp == null || (contentType
                        .equals(SLModuleType.feedsearch.toString()))) && hm.containsKey("_template_id")
                        && hm.get("_template_id") != null
                        && ("" + hm.get("_template_id")).trim().length() > 0) {
                    Integer tempID = Integer.parseInt(("" + hm.get("_template_id")));
                    temp = Session.getInstance().getConfig().getTemplates().get(tempID);
                }
                if (temp == null) {
                    temp = BookmarkHelper.getModuleTemplate(module);
                }
                // The story is filled from the chosen template before the row is built from both.
                TemplateBuilder.getInstance().fillStory(story, temp);

                // create list item view
                view = TemplateBuilder.getInstance().buildListRow(getBaseActivity(), temp, story, module, convertView);

                // A missing disableDetail key becomes the string "null" before conversion, with
                // false as the default. A qualifying row is tagged with its item position, given a
                // GenericFeedListListener, and has click sounds turned off.
                if (view != null && temp != null && !temp.getOptions().getDisableDetail()
                        && !ConvertHelper.stringToBoolean(String.valueOf(module.getGenericDictionary().get("disableDetail")), false)) {
                    view.setSoundEffectsEnabled(false);
                    view.setTag(Integer.valueOf(itemPosition));
                    view.setOnClickListener(new GenericFeedListListener(getBaseActivity(), module, this));
                }
            }
        }
        return view;
    }
}
