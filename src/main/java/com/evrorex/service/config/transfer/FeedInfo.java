package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * The stories of one feed, plus an error message to show when fetching it went wrong.
 */
public class FeedInfo implements Serializable {

    private ArrayList<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();
    private String errorMessage;

    public FeedInfo() {
    }

    /**
     * One story per raw feed item, in feed order; each story keeps the item map as its data and
     * the feed id.
     */
    public FeedInfo(String feedId, ArrayList<Map<String, Object>> items) {
        if (items != null) {
            for (Map<String, Object> item : items) {
                FeedStoryModel story = new FeedStoryModel();
                story.setData(item);
                story.setFeedId(feedId);
                stories.add(story);
            }
        }
    }

    public ArrayList<FeedStoryModel> getStories() {
        return stories;
    }

    public FeedStoryModel getStory(int index) {
        return stories.get(index);
    }

    /**
     * A feed is valid when it holds at least one story.
     */
    public boolean isValid() {
        return stories != null && stories.size() > 0;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
