package com.evrorex.ui.ads;

import com.evrorex.service.config.transfer.FeedStoryModel;

/**
 * Marks the row of a feed list that shows the list's ad container instead of a story.
 */
public class AdStory extends FeedStoryModel {
}
