package com.evrorex.service.config.transfer;

import java.util.Date;

/**
 * A bookmark as exchanged with the server when bookmarks are synced: the story id, its content
 * type and when it was bookmarked.
 */
public class BookmarkInfo {

    private String storyIdentifier;
    private String contentType;
    private Date date;

    public BookmarkInfo() {
    }

    public String getStoryIdentifier() {
        return storyIdentifier;
    }

    public void setStoryIdentifier(String storyIdentifier) {
        this.storyIdentifier = storyIdentifier;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
