package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a bookmark sync: a success flag and the user's bookmarks.
 */
public class SyncBookmarkList {

    private boolean success;
    private List<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();

    public SyncBookmarkList() {
    }

    public boolean isSuccess() {
        return success;
    }

    public List<BookmarkInfo> getBookmarks() {
        return bookmarks;
    }
}
