package com.evrorex.service.util;

/**
 * Kinds of entries kept in the bookmark store. The names are written to the stored JSON, so
 * renaming one makes stored entries of that kind unreadable.
 */
public enum BookmarkType {
    bookmark,
    note,
    camera,
    booth_visited
}
