/*
 * Lets the user edit a single text note and saves it in shared preferences under a key made from
 * the request. onCreate reads the key and starting text from the request, prefers any saved value,
 * records a note bookmark for the current story or a synthetic notes story, and fills the text
 * field. saveNote writes the field back and refreshes bookmark fragments on the main activity; it
 * runs from onBackPressed and onPause, and onResume reloads the stored text into the field.
 */
package com.evrorex.ui.activities;

import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.HeaderBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;

import java.util.Map;

public class NotepadActivity extends BaseActivity 
{
	/**
	 * Stays empty when no request is passed, so the note is then saved under the empty key.
	 */
	private String noteKey = "";
	private String noteText = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notepad);
        
        final Module module = Session.getInstance().getCurrentModule();
        
        // Get the Intent that started this activity
        RequestInfo requestInfo = null;
        
        if(getIntent().getExtras() != null)
        {
        	requestInfo = (RequestInfo)getIntent().getExtras().get("requestInfo");
        }
        
		if(requestInfo != null)
		{
			// A "notekey" of "42" gives the stored key "note_42".
			noteKey = "note_" + (String)requestInfo.getExtras().get("notekey");
			noteText = (String)requestInfo.getExtras().get("notetext");
		}
		
		// A stored note under this key takes precedence; the text from the request is passed as
		// the default.
		noteText = IOHelper.getSharedPreferences(noteKey, noteText);
		
		
		FeedStoryModel story;
		// Outside the notes module the bookmark is tied to the current story; the notes module
		// gets a synthetic story whose id is the note key, under feed "_notes".
		if(!module.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString()))
		{
			story = Session.getInstance().getCurrentStory();
		}
		else
		{
			story = new FeedStoryModel();
			story.setData(new CompactMap<String, Object>());
			Map<String, Object> data = story.getData();
			data.put("feedId", "_notes");
			data.put("contentType", "notes");
			data.put("id", noteKey);
		}
		
		// Runs on every create, so the note bookmark is added each time the screen opens.
		BookmarkHelper.addBookmark(story, module, BookmarkType.note);
		
		EditText mText = (EditText)findViewById(R.id.note);
		mText.setText(this.noteText);
		final NotepadActivity activity = this;
		// Build the nav bar
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				HeaderBuilder.build(activity, module, SLNavigationLocation.detail, module.getTabTitle());
			}
		});

    }
    
    @Override
    public void onBackPressed() 
    {
    	// On back, onPause also calls saveNote afterwards, so the same text is written twice.
    	saveNote();
    	super.onBackPressed();
    }
    
    @Override
    protected void onPause()
    {
    	saveNote();
    	super.onPause();
    }
    
	public void saveNote()
	{
		EditText mText = (EditText)findViewById(R.id.note);
		// Blank text is written as well, so clearing a note replaces the previously stored text.
		if(mText != null && mText.getText() != null)
		{
			this.noteText = mText.getText().toString();
			IOHelper.writeSharedPreferences(this.noteKey, this.noteText);
			
			FragmentHelper.refreshBookmarkFragments(ABApplication.getMainActivity());
		}
	}
	
	public String getNote()
	{
		EditText mText = (EditText)findViewById(R.id.note);
		// Returns the empty string when the layout has no note field.
		return mText == null ? "" : mText.getText().toString(); 
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Reloads the note and writes the same value back under its key, so the key holds the text
		// in effect, then shows that text unless it is null.
		noteText = IOHelper.getSharedPreferences(noteKey, noteText);
		IOHelper.writeSharedPreferences(noteKey, noteText);
		EditText mText = (EditText)findViewById(R.id.note);
		if(mText != null && noteText != null)
		{
			mText.setText(noteText);
		}
	}
}
