/*
 * Shows a bookmarked story with the detail view that the story's template asks for. The story is
 * first stored as the session's current story; the template's detail type then picks the image
 * flipper, a web page, or HTML content.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedDetailBuilder;
import com.evrorex.ui.builders.ImageFlipperBuilder;
import com.evrorex.ui.framework.Session;

public class BookmarkDetailFragment extends GenericFeedDetailFragment {
    @Override
    public void populate(Bundle savedInstanceState) {
        // Stored before any builder runs, so session-based lookups such as the image flipper's
        // feed info see this story.
        Session.getInstance().setCurrentStory(storyPosition, story);
        SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
        // Without a template or its options, nothing is built and the fragment stays empty.
        if(templateModel != null && templateModel.getOptions() != null) {

            switch (templateModel.getOptions().getDetailType()) {
                case imageviewer:
                    // Image viewing uses the session's feed info at this story's position, not the
                    // story object itself.
                    ImageFlipperBuilder.getInstance()
                            .executeFlipperBuilder((BaseActivity) getActivity(), Session.getInstance().getFeedInfo(), storyPosition);
                    break;
                case webpage:
                    BookmarkFeedDetailBuilder.getInstance()
                            .executeWebPageBuilder((BaseActivity) getActivity(), getModule(), story, new OnEndProgressCallBackListener() {
                                @Override
                                public void onProgressEnd() {
                                    endProgress();
                                }
                            });
                    break;
                // Any other detail type, including unhandled ones, falls back to HTML rendering.
                default:
                    BookmarkFeedDetailBuilder.getInstance()
                            .executeHtmlBuilder((BaseActivity) getActivity(), getView(), module, new OnEndProgressCallBackListener() {
                                @Override
                                public void onProgressEnd() {
                                    endProgress();
                                }
                            });
            }
        }
    }
}
