/*
 * Detail fragment for a user note attached to a story. setStory prepares the story, creating one
 * with a timestamp id if none is given, tags it as a note in the _notes feed, derives the
 * preference key and bookmarks it. The note text lives in shared preferences under noteKey: it is
 * loaded on resume and saved on pause, or deleted along with its bookmark when the text is empty.
 * After saving, the bookmark list fragment is repopulated. The story, ids and content type are
 * kept across recreation in the saved-state bundle.
 */
package com.evrorex.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.helpers.FragmentHelper;

import java.util.Map;

public class NoteDetailFragment extends GenericDetailFragment {
	

	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String STORY_KEY = "story";
	private static final String STORY_ID_KEY = "storyID";
	private static final String NOTE_KEY_KEY = "noteKey";
	
	private String noteKey;
	private String contentType;
	/**
	 * This private field hides the package field of the same name in GenericFragment, so the base
	 * class's save of the story id sees its own field, not this one.
	 */
	private FeedStoryModel story;
	private String storyId;
	private boolean noteDeleted = false;

	public void setStory(FeedStoryModel story) {
		if (story != null && story.getData() != null) {
			// The id is read from the data map and turned into a string; a missing id becomes the
			// string "null".
			storyId = story.getData().get("id") + "";
		} else {
			// A new note gets the current time in milliseconds as its id, for example "12345",
			// stored back into a fresh data map.
			storyId = System.currentTimeMillis() + "";
			Map<String, Object> storyData = new CompactMap<String, Object>();
			storyData.put("id", storyId);
			story = new FeedStoryModel();
			story.setData(storyData);
		}
		
		story.getData().put("feedId", "_notes");
		story.getData().put("contentType", BookmarkType.note);
		
		this.story = story;
		// For example, cacheId "abc" and storyId "42" give "note_abc_42"; module must already be
		// set.
		noteKey = "note_" + module.getCacheId() + "_" + storyId;
		
		// Bookmarked at once so that the bookmark check in onResume passes and the note text
		// loads.
		BookmarkHelper.addBookmark(story, module, BookmarkType.note);
		endProgress();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Read after the base restore; any missing key leaves the field null.
			noteKey = savedInstanceState.getString(NOTE_KEY_KEY);
			contentType = savedInstanceState.getString(CONTENT_TYPE_KEY);
			storyId = savedInstanceState.getString(STORY_ID_KEY);
			// The whole story is stored with Java serialization, so FeedStoryModel must stay
			// Serializable.
			story = (FeedStoryModel) savedInstanceState.getSerializable(STORY_KEY);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putSerializable(STORY_KEY, story);
			outState.putString(NOTE_KEY_KEY, noteKey);
			outState.putString(CONTENT_TYPE_KEY, contentType);
			outState.putString(STORY_ID_KEY, storyId);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A note that is no longer bookmarked, for example after its text was cleared and deleted,
		// closes the screen instead of loading.
		if (!BookmarkHelper.isBookmarked(story, module, BookmarkType.note) && this.getActivity() != null) {
			this.getActivity().getSupportFragmentManager().popBackStack();
		} else {
			loadNoteText();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After deleteNote, the save is skipped so the note is not bookmarked again.
		if (!noteDeleted) {
			saveNote();
		}
		
		//Repopulate the bookmark list fragment so it reflects this note
		if (getActivity() != null && getActivity() instanceof ABActivity) {
			ABActivity mainActivity=(ABActivity)getActivity();
			GenericNavigationBookmarkFragment feedNavFragment = null;
			 // The navigation fragment is checked first, then the activity's current fragment, to
			 // find a bookmark list to refresh.
			 if (FragmentHelper.getNavigationFragment(mainActivity) instanceof GenericNavigationBookmarkFragment) {
				feedNavFragment = (GenericNavigationBookmarkFragment) FragmentHelper.getNavigationFragment(mainActivity);
			 }
			 
			 if (feedNavFragment == null && mainActivity.getCurrentFragment() instanceof GenericNavigationBookmarkFragment) {
					feedNavFragment = (GenericNavigationBookmarkFragment) mainActivity.getCurrentFragment();
			 }
			 
			 if (feedNavFragment != null)
			 	feedNavFragment.populate(null);
		}
	}
	
	public void deleteNote() {
		BookmarkHelper.removeBookmark(story, module, BookmarkType.note);
		// Removes the stored text as well as the bookmark.
		IOHelper.deleteSharedPreferences(noteKey);
		noteDeleted = true;
	}
	
	private void loadNoteText() {
		EditText text = null;
		if (getView() != null)
			text = (EditText) getView().findViewById(R.id.note);
		if (text != null) {
			// Missing text loads as an empty string.
			text.setText(IOHelper.getSharedPreferences(noteKey, ""));
		}
	}
	
	private void saveNote() {
		EditText mText = null;
		if (getView() != null)
			mText = (EditText) getView().findViewById(R.id.note);
		if (mText != null) {
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		    if (imm != null) {
		    	// The keyboard is hidden using the window token of the view set through setView.
		    	imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
		    }
			

			// Clearing all text deletes the note, so the next onResume finds it unbookmarked and
			// leaves the screen.
			if (ConvertHelper.isEmpty(mText.getText().toString())) {
				deleteNote();
			} else {
				BookmarkHelper.addBookmark(story, module, BookmarkType.note);
				IOHelper.writeSharedPreferences(noteKey, mText.getText().toString());
			}
		}
	}

	@Override
	public void populate(Bundle savedInstanceState) {
	}
	
}
