package com.evtatro.aniwidget.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

/**
 * Edits the note of the widget whose id is in the intent's data URI. The note is stored only when
 * OK is pressed.
 */
public class NotepadEditActivity extends Activity {
	private EditText mNoteEditText;
	private String mSaveStateKey = "NotepadEditText";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Get the configuration from the calling intent
        Intent intent = getIntent();
        
        // Check appWidgetId is valid
        Uri uri = intent.getData();

        if(uri == null){
        	// data is missing
        	this.finish();
        	// finish() does not stop onCreate, so the return is needed to skip the setup.
        	return;
        }else{
            final int appWidgetId = AppWidgetShared.getWidgetIdFromUri(uri);
            if (appWidgetId < 0) {
            	// Widget id is incorrect
            	this.finish();
            	return;
            }
		
	        // launch widget
	        setContentView(R.layout.notepad_edit);
	        mNoteEditText = (EditText) findViewById(R.id.notepad_edit_text);
	        // Saved state takes priority over the stored note, so unsaved edits survive a
	        // configuration change such as rotation.
	        if(savedInstanceState != null){
	        	// reload access from last close
	        	mNoteEditText.setText(savedInstanceState.getString(mSaveStateKey));
	        }else{
	        	// reload data from preference
	        	mNoteEditText.setText(AppWidgetShared.getNotepadContent(this, appWidgetId));
	        }

	        // Add action listeners
	        Button okButton = (Button) findViewById(R.id.notepad_edit_ok);
	        final Context context = this;
            okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		            // update notepad content to preference once exit
		            AppWidgetShared.setNotepadContent(context, appWidgetId, mNoteEditText.getText().toString());
                	
	                // Let the calling component know that everything went ok
	            	setResult(RESULT_OK);
	            	
	            	// Exit edit activity
	            	NotepadEditActivity.this.finish();      
		            
		            // update appwidget
		            AppWidgetShared.updateAppWidget(context, appWidgetId);
				}
            });  		
            
	        Button cancelButton = (Button) findViewById(R.id.notepad_edit_cancel);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Let the calling component know that editing is done
					setResult(RESULT_OK);
					
					// Exit edit activity without save
					NotepadEditActivity.this.finish();
				}
    		});      
        }

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the text being edited so that onCreate can restore it in place of the stored note.
		outState.putString(mSaveStateKey, mNoteEditText.getText().toString());				
    }	
}
