/*
 * Holds one feed story as a Java-serializable bean: the raw item map plus typed fields for title,
 * links, search and template use. FeedInfo's constructor makes one per feed item, setting only
 * data and feedId; the string fields stay null until something calls their setters. Bookmark
 * creates an empty one as its snapshot, which is why data can be null. index stays 0 unless
 * setIndex is called.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.Map;

/**
 * One story of a feed. data holds the raw feed item; the other fields are filled from the
 * template options (TemplateBuilder.fillStory) and the feed. New stories start with null data.
 */
public class FeedStoryModel implements Serializable {

    /**
     * A fixed id lets stored stories still be read after compatible field changes; writing a story
     * also writes data and templateVariables, so their contents must themselves be serializable or
     * writing fails.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a raw Map: callers read it as Map<String, Object> and also copy it into maps of
     * strings for templates.
     */
    @SuppressWarnings("rawtypes")
    private Map data;
    /**
     * Created with the story and never replaced by a setter, so getTemplateVariables never returns
     * null and every caller adds to this one map.
     */
    private CompactMap<String, String> templateVariables = new CompactMap<String, String>();
    private int index;
    /**
     * Set by FeedInfo's constructor to the feed the item came from; a story made with the no-arg
     * constructor keeps it null until setFeedId is called.
     */
    private String feedId;
    private String title;
    private String identifier;
    private String category;
    private String contentType;
    private String listAction;
    private String gridThumbUrl;
    private String detailWebUrl;
    private String detailPicUrl;
    private String detailPicTitle;
    private String detailPicDescription;
    private String searchField1;
    private String searchField2;
    private String searchField3;
    private String searchField4;
    private String searchField5;

    public FeedStoryModel() {
    }

    @SuppressWarnings("rawtypes")
    public Map getData() {
        // Returns the held map itself, or null for a story that never got data, so a null check is
        // needed before reading keys.
        return data;
    }

    /**
     * The map itself is kept, not copied, so later changes through getData() reach the caller's
     * map.
     */
    @SuppressWarnings("rawtypes")
    public void setData(Map data) {
        this.data = data;
    }

    /**
     * Keys that TemplateBuilder.fillStory removes from the data before it parses the template
     * fields.
     */
    public CompactMap<String, String> getTemplateVariables() {
        // Returns the live map, not a copy, so entries a caller adds are seen by any later reader
        // of this story.
        return templateVariables;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setListAction(String listAction) {
        this.listAction = listAction;
    }

    public void setGridThumbUrl(String gridThumbUrl) {
        this.gridThumbUrl = gridThumbUrl;
    }

    public String getDetailWebUrl() {
        return detailWebUrl;
    }

    public void setDetailWebUrl(String detailWebUrl) {
        this.detailWebUrl = detailWebUrl;
    }

    public String getDetailPicUrl() {
        return detailPicUrl;
    }

    public void setDetailPicUrl(String detailPicUrl) {
        this.detailPicUrl = detailPicUrl;
    }

    public void setDetailPicTitle(String detailPicTitle) {
        this.detailPicTitle = detailPicTitle;
    }

    public void setDetailPicDescription(String detailPicDescription) {
        this.detailPicDescription = detailPicDescription;
    }

    public String getSearchField1() {
        return searchField1;
    }

    public void setSearchField1(String searchField1) {
        this.searchField1 = searchField1;
    }

    public String getSearchField2() {
        return searchField2;
    }

    public void setSearchField2(String searchField2) {
        this.searchField2 = searchField2;
    }

    public String getSearchField3() {
        return searchField3;
    }

    public void setSearchField3(String searchField3) {
        this.searchField3 = searchField3;
    }

    public String getSearchField4() {
        return searchField4;
    }

    public void setSearchField4(String searchField4) {
        this.searchField4 = searchField4;
    }

    public String getSearchField5() {
        return searchField5;
    }

    public void setSearchField5(String searchField5) {
        this.searchField5 = searchField5;
    }
}
