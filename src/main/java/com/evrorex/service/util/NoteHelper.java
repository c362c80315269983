package com.evrorex.service.util;

import android.content.Intent;
import android.net.Uri;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;

import java.io.File;
import java.util.Map;

/**
 * A helper which shares locally stored notes, either as body text or as a file attachment.
 */
public class NoteHelper {

    /**
     * Shares a note.
     * @param activity - the base activity that invoked the method
     * @param module - the current session module
     * @param story - the feed story model
     */
    public static void shareNote(BaseActivity activity, Module module, FeedStoryModel story) {
        // Nothing is shared without an activity. A NotepadActivity saves first so the text read
        // below includes edits not yet stored.
        if (activity != null) {
            // save the note before sharing
            if (activity instanceof NotepadActivity) {
                ((NotepadActivity)activity).saveNote();
            }

            // get the note text
            Map<String, Object> data = story.getData();
            // The key must match the one the note is stored under. For example, cache id 12 and
            // note id 7 give "note_12_7".
            String key = "note_" + module.getCacheId() + "_" + data.get("id");
            // A missing note reads as "", so an empty body is shared.
            String noteText = IOHelper.getSharedPreferences(key, "");

            // open intent and share full note in body text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1());
            sendIntent.putExtra(Intent.EXTRA_TEXT, noteText);
            sendIntent.setType("text/plain");
            activity.startActivity(Intent.createChooser(sendIntent, "Send using"));
        }
    }

    /**
     * Shares a note attachment file.
     * @param activity - the base activity that invoked the method
     * @param module - the current session module
     * @param story - the feed story model
     */
    public static void shareNoteAttachment(BaseActivity activity, Module module, FeedStoryModel story) {
        if (activity != null && story != null) {
            // save the note before sharing
            if (activity instanceof NotepadActivity) {
                ((NotepadActivity)activity).saveNote();
            }

            // get the note key
            Map<String, Object> data = story.getData();
            // This key is built the same way as in shareNote, so both methods read the same stored
            // text.
            String key = "note_" + module.getCacheId() + "_" + data.get("id");

            // create the file in the cache directory
            String fileName = "note_" + key + ".txt";
            String fileDirectory = IOHelper.getCacheStorageDirectory();
            File fileFolder = new File(fileDirectory);
            // This creates the cache directory if needed so the write below has a folder.
            fileFolder.mkdirs();
            File sideFile = new File(fileDirectory, fileName);
            // The variable now holds the full file path. Key "note_12_7" gives a file named
            // "note_note_12_7.txt".
            fileDirectory = sideFile.getAbsolutePath();

            // write the note text to the file
            String noteText = IOHelper.getSharedPreferences(key, "");
            // The file is written before the chooser opens, so the receiving app finds the
            // content.
            IOHelper.writeStorage(fileDirectory, noteText);

            // open intent and share the note file as an attachment
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1());
            // The attachment is referenced by its absolute path under a file scheme.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileDirectory));
            sendIntent.setType("text/plain");
            activity.startActivity(Intent.createChooser(sendIntent, "Send using"));
        }
    }
}
