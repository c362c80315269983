/*
 * Navigation fragment that lists the module's bookmarked items of one BookmarkType. populate
 * delegates to BookmarkFeedListBuilder with this fragment, the navigation location, the type and
 * the decor view, and ends progress when the builder's callback fires. The type must be set
 * through setType before populate, otherwise null is passed on.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedListBuilder;

public class GenericNavigationBookmarkFragment extends GenericNavigationFragment {
	private BookmarkType type;
	
	public GenericNavigationBookmarkFragment() {
		super();
	}

	@Override
	public void populate(Bundle savedInstanceState) {
		// Also called with a null bundle by NoteDetailFragment to refresh the list after a note is
		// saved.
		BookmarkFeedListBuilder.executeBookmarkFeedListBuilder((BaseActivity) getActivity(), this, getModule(), getNavLocation(), type, new OnEndProgressCallBackListener(){
			@Override
			public void onProgressEnd() {
				endProgress();
			}
		}, getDecorView());
	}

	public BookmarkType getType() {
		return type;
	}

	public void setType(BookmarkType type) {
		this.type = type;
	}
}
