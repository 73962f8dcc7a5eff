/*
 * Settings screen for the agenda's colors, loaded from a preference layout. The color-setting
 * screen is enabled only while the "default color" checkbox is off, both when the screen opens and
 * on each change. Each pause pushes preference data and a widget update through AppWidgetShared.
 * getAgendaTransparency reads a stored boolean that defaults to true.
 */
package com.evtatro.aniwidget.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;

public class AgendaPreference extends PreferenceActivity {
	
	private Context mContext;
	private PreferenceScreen mPreferenceColorSetting;
	private CheckBoxPreference mPreferenceDefault;
	
	private static int mAgendaTransparency = -1;
	private static final boolean DEFAULT_AGENDA_TRANSPARENCY = true;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.layout.preference_agenda);
        
        // Kept as a field because onPause passes it to AppWidgetShared.
        mContext = this;
        
        mPreferenceColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_agenda_color_setting));
        
        mPreferenceDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_agenda_color_default));
        if(mPreferenceDefault != null) {
        	mPreferenceDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	if(preference != null) {
		        		// newValue is the checkbox state about to be stored, so the color screen
		        		// follows the click before the preference is saved.
		        		boolean defaultColor = (Boolean)newValue;
		    			if(mPreferenceColorSetting != null) {
		    				mPreferenceColorSetting.setEnabled(!defaultColor);
		    			}
		        	}
	                // Returning true accepts the change, so the checkbox stores the new value.
	                return true;
	            }
	        	
	        });
        }
        
        // Sets the starting enabled state from the stored checkbox, since the listener only fires
        // on later changes.
        boolean defaultColor = mPreferenceDefault.isChecked();
        if(mPreferenceColorSetting != null) {
        	mPreferenceColorSetting.setEnabled(!defaultColor);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
		// Runs on every pause: preference data is pushed first, then a widget update is requested
		// with null ids.
		AppWidgetShared.updatePreferenceData(mContext);
		AppWidgetShared.updateAppWidget(this, null);
    }
    
	public static boolean getAgendaTransparency(Context context) {
		SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		boolean onOff = sp.getBoolean(context.getString(R.string.preference_agenda_transparency), DEFAULT_AGENDA_TRANSPARENCY);
		// Also caches the result as 1 or 0 in a static field. For example, a missing key gives
		// true, so 1, so it returns true.
		mAgendaTransparency = onOff ? 1 : 0;
		return (mAgendaTransparency != 0);
	}
    
}
