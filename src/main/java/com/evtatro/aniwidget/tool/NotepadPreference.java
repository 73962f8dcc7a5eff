/*
 * Settings screen for a notepad widget, loaded from a preference resource, where checking the
 * default-color box disables the color-setting screen. onCreate takes the widget id from the
 * intent's data Uri and finishes early if the Uri is missing or the id is negative. Otherwise it
 * wires the checkbox listener and applies the starting enabled state. onPause stores the
 * preference data and refreshes the widgets each time the screen leaves the foreground. The static
 * getNotepadTransparency reads the transparency flag from the app's shared preferences and falls
 * back to true when no value is stored.
 */
package com.evtatro.aniwidget.tool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

public class NotepadPreference extends PreferenceActivity{
    private static final boolean DEFAULT_NOTEPAD_TRANSPARENCY = true;
    /**
     * Static, so it is shared by all instances; it is -1 until getNotepadTransparency runs, then 1
     * or 0.
     */
    private static int mNotepadTransparency = -1;
	private int mAppWidgetId = -1;	
	private Uri mUri = null;
	private Context mContext;
    private CheckBoxPreference mPreferenceDefault;
    private PreferenceScreen mPreferenceColorSetting;
		
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // Check appWidgetId is valid
        Intent intent = getIntent();
		mUri = intent.getData();
        if(mUri == null){
        	// data is missing
        	this.finish();
        	// Returning right after finish() keeps the rest of the setup from running.
        	return;
        }else{
        	mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            if (mAppWidgetId < 0) {
            	// Widget id is incorrect
            	this.finish();
            	return;
            }else {
        		// The preferences must be loaded from the resource before findPreference can find
        		// them by key.
        		addPreferencesFromResource(R.layout.preference_notepad);		
        		mContext = this;
        		
        		// Add listener for preference changes
        		mPreferenceColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_notepad_color_setting));
        		mPreferenceDefault = (CheckBoxPreference)findPreference(mContext.getString(R.string.preference_notepad_color_default));
        		if(mPreferenceDefault != null){
        			mPreferenceDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        				public boolean onPreferenceChange(Preference preference, Object newValue) {
        					if(preference != null){
        						// newValue is the checkbox's pending state; true means default
        						// colors, so the color screen is disabled.
        						boolean val = (Boolean)newValue; 
        						if(mPreferenceColorSetting != null){
        							mPreferenceColorSetting.setEnabled(!val);
        						}
        					}
        					// Returning true accepts the change, so the checkbox stores its new
        					// value.
        					return true;
        				}
        			});        			
        		}
        		
        		// Check enabled setting
        		boolean bDefault = mPreferenceDefault.isChecked();
        		if(mPreferenceColorSetting != null){
        			mPreferenceColorSetting.setEnabled(!bDefault);
        		}
            }
        }			
	}

    @Override
    protected void onPause() {
        super.onPause();
        
        // save result
        AppWidgetShared.updatePreferenceData(mContext);
        
        // update appwidget
        AppWidgetShared.updateAppWidget( this, null);
    }
    
    public static boolean getNotepadTransparency(Context context) {
    	// read user preference
    	SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	// With no stored value this falls back to DEFAULT_NOTEPAD_TRANSPARENCY, so the result is
    	// true.
    	boolean val = sp.getBoolean(context.getString(R.string.preference_notepad_transparency), DEFAULT_NOTEPAD_TRANSPARENCY);
    	// Maps the flag to 1 or 0; for example, true gives 1, which the return turns back into
    	// true.
    	mNotepadTransparency = val ? 1 : 0;
    		

        return mNotepadTransparency != 0;
    }    
}
