package com.evrorex.service.config.transfer;

import com.evrorex.service.util.BookmarkType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.UUID;

/**
 * One entry of the local bookmark store (bookmarks, notes, cameras, visited booths), kept as JSON
 * by BookmarkHelper. A story snapshot is always present; its data is null unless the full story
 * was stored.
 */
public class Bookmark {

    /**
     * Given once when the entry is made and stored with it, so it stays the same after reloads.
     */
    private String uniqueId = UUID.randomUUID().toString();
    private String storyIdentifier;
    private String feedId;
    private String contentType;
    private int templateId;
    private BookmarkType type;
    private Date date;
    private boolean deleted;
    private FeedStoryModel story = new FeedStoryModel();

    public Bookmark() {
    }

    /**
     * A bookmark from the server's sync list. Only plain bookmarks are synced, so the type is
     * bookmark; the feed id is left for the caller to resolve from the content type.
     */
    public static Bookmark fromBookmarkInfo(BookmarkInfo bookmarkInfo) {
        Bookmark bookmark = new Bookmark();
        bookmark.setStoryIdentifier(bookmarkInfo.getStoryIdentifier());
        bookmark.setContentType(bookmarkInfo.getContentType());
        bookmark.setDate(bookmarkInfo.getDate());
        bookmark.setType(BookmarkType.bookmark);
        bookmark.setDeleted(false);
        return bookmark;
    }

    /**
     * The part of this bookmark that is sent to the server when bookmarks are synced.
     */
    @JsonIgnore
    public BookmarkInfo getBookmarkInfo() {
        BookmarkInfo bookmarkInfo = new BookmarkInfo();
        bookmarkInfo.setStoryIdentifier(storyIdentifier);
        bookmarkInfo.setContentType(contentType);
        bookmarkInfo.setDate(date);
        return bookmarkInfo;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getStoryIdentifier() {
        return storyIdentifier;
    }

    public void setStoryIdentifier(String storyIdentifier) {
        this.storyIdentifier = storyIdentifier;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public BookmarkType getType() {
        return type;
    }

    public void setType(BookmarkType type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public FeedStoryModel getStory() {
        return story;
    }

    public void setStory(FeedStoryModel story) {
        this.story = story;
    }
}
