/*
 * Filters a feed list adapter by the text of a search box and a selected position, and shows or
 * hides the soft keyboard as that box gains or loses focus. Each text change re-runs the filter
 * with the stored position and the box's full text. Changing the position through
 * setSearchPosition also re-filters, then reattaches the adapter to the activity's
 * generic_feed_list_view, so the activity's layout must contain that view.
 */
package com.evrorex.ui.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchListener implements TextWatcher, View.OnFocusChangeListener {

	/**
	 * Starts at 1, so filtering before any setSearchPosition call uses position 1.
	 */
	private int searchPosition = 1;
	private GenericFeedListAdapter genericFeedAdaptor;
	private EditText searchText;
    private BaseActivity baseActivity;
	
	public BaseActivity getBaseActivity() {
        return baseActivity;
    }
	
	public SearchListener(GenericFeedListAdapter genericFeedAdaptor, EditText searchText, BaseActivity baseActivity) {
		this.genericFeedAdaptor = genericFeedAdaptor;
		this.searchText = searchText;
        this.baseActivity = baseActivity;
	}
	
	public void setSearchPosition(int position) {
		this.searchPosition = position;
        // Re-filters with the text already typed, so a new position applies to the current query.
        genericFeedAdaptor.filter(searchPosition, searchText.getText().toString());
		notifyChange();
	}

	private void notifyChange() {
		// Reattaching the adapter and invalidating the list make it redraw with the filtered rows.
		StickyListHeadersListView lv = (StickyListHeadersListView) baseActivity.findViewById(R.id.generic_feed_list_view);
		lv.setAdapter(genericFeedAdaptor);
		lv.invalidate();
	}
	
	public void onClick(View v) {
		
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Runs on every change, including deletions down to an empty box, reading the whole
        // current text rather than the changed range.
        genericFeedAdaptor.filter(searchPosition, searchText.getText().toString());
	}

	@Override
	public void onFocusChange(View v, boolean gotFocus) {
		InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// If no input method service is returned, focus changes neither move the keyboard nor call
		// stopSearching.
		if (imm != null) {
	      if (gotFocus) {
	    	  imm.showSoftInput(v, 0);
	      }
	      else {
	    	  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    	  stopSearching();
	      }
		}
	}

    public void stopSearching() {
    }


}
