package com.evrorex.ui.listeners;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.activities.BaseActivity;

public class SearchRemoteOnKeyListener implements View.OnKeyListener {

	private BaseActivity baseActivity;
	private Module module;

	public SearchRemoteOnKeyListener(BaseActivity baseActivity, Module module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
        // if the event is on the enter key
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Remote modules send the typed text to SearchHelper; otherwise Enter only toggles the
            // activity's search.
            if (event.getAction() != KeyEvent.ACTION_UP) {
            	// Act once per press, on key-up. The key-down is left to the text box, so a prompt
            	// that closes once Enter is handled stays open until the key-up has searched.
            	return false;
            }
            else if (SearchHelper.isRemoteSearch(module)) {
	        	// The listener must be attached to an EditText, or this cast throws.
	        	EditText et = (EditText) v;
	        	String searchTerm = et.getText().toString();
	        	SearchHelper.executeRemoteSearch(baseActivity, module, searchTerm, false);
            }
            else {
            	baseActivity.toggleSearch();
            }
            // Every Enter key-up is consumed; other keys return false so the view handles them.
            handled = true;
        }
        return handled;
	}
 
  }
