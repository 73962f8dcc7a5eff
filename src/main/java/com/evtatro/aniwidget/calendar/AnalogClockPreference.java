/*
 * Per-widget settings screen for the analog clock, opened with a data Uri that names the widget.
 * If there is no Uri, or no valid widget id can be read from it, the activity finishes without
 * loading preferences. Large widgets load the notepad layout with its color controls, and the rest
 * load the plain clock layout. Choosing a clock type opens GridSelectionActivity for the same Uri.
 * Each pause requests a widget update.
 */
package com.evtatro.aniwidget.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.GridSelectionActivity;
import com.evtatro.aniwidget.R;

public class AnalogClockPreference extends PreferenceActivity {

	private final static boolean LOGD = false;
	private final static String TAG = "AnalogClockPreference";
	
	public final static int PHOTO_APPWIDGET_ID = 1;
	
	private PreferenceScreen mPreferenceAnalogClockType;
	private Context mContext;
	private int mAppWidgetId = -1;
	private Uri mUri = null;
	private boolean mbLargeWidget = false;
	private PreferenceScreen mPreferenceColorSetting;
	private CheckBoxPreference mPreferenceDefault;
	
	/**
	 * Extra key read by the grid screen to tell which kind of grid to show; the two values below
	 * are its choices.
	 */
	public final static String GRID_SELECTION_TYPE = "GridSelectionType";
	public final static int GRID_SELECTION_ANALOG_CLOCK = 0;
	public static final int GRID_SELECTION_PHOTO_FRAME = 1;
	
	private static int mAnalogClockType = -1;
	
	public static final int DEFAULT_ANALOG_CLOCK_TYPE = 1;
	
	/**
	 * Paired by index with mAnalogClockDrawables, six entries each. For example, index 1 pairs
	 * clock_bar with bar_dial, so both arrays must keep the same order.
	 */
	public static final int[] mAnalogClockIds = {
		R.id.clock_default,
		R.id.clock_bar,
		R.id.clock_fluit,
		R.id.clock_sports,
		R.id.clock_flower,
		R.id.clock_earth
	};

	public static final int[] mAnalogClockDrawables = {
		R.drawable.clock_dial,
		R.drawable.bar_dial,
		R.drawable.fluit_dial,
		R.drawable.sports_dial,
		R.drawable.flower_dial,
		R.drawable.earth_dial
	};
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
		Intent intent = getIntent();
		mUri = intent.getData();
		if(mUri == null) {
			// Without a data Uri there is no widget to configure, so the screen closes before any
			// preference is added.
			finish();
		} else {
			mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
			if(mAppWidgetId < 0) {
				// A negative id means the Uri named no usable widget, so the screen closes.
				finish();
			} else {
		        mContext = this;
		        
		        // Chooses the layout below and whether the notepad color controls are wired.
		        mbLargeWidget = AppWidgetShared.isLargeWidget(mUri);
				
				if(mbLargeWidget) {
					addPreferencesFromResource(R.layout.preference_analog_notepad);
				} else {
					addPreferencesFromResource(R.layout.preference_analog_clock);
				}
		        
		        mPreferenceAnalogClockType = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_analog_clock_type));
		        if(mPreferenceAnalogClockType != null) {
		        	mPreferenceAnalogClockType.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
				        	if(preference != null) {
								Intent intent = new Intent(mContext, GridSelectionActivity.class);
								// NEW_TASK is set because the activity is started through mContext
								// rather than from a result flow.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Passes the same Uri on, so the chosen clock type applies to this
								// widget.
								intent.setData(mUri);
								intent.putExtra(GRID_SELECTION_TYPE, GRID_SELECTION_ANALOG_CLOCK);
								mContext.startActivity(intent);
				        	}
							return true;
						}
		        		
		        	});
		        }
		        
		        // Only the notepad layout has the color screen and default checkbox, so they are
		        // looked up only for large widgets.
		        if(mbLargeWidget) {		        	
				    mPreferenceColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_notepad_color_setting));
			        
			        mPreferenceDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_notepad_color_default));
			        if(mPreferenceDefault != null) {
			        	mPreferenceDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				            @Override
				            public boolean onPreferenceChange(Preference preference, Object newValue) {
					        	if(preference != null) {
					        		// The pending checkbox state; the color screen is usable only
					        		// when default colors are off.
					        		boolean defaultColor = (Boolean)newValue;
					    			if(mPreferenceColorSetting != null) {
					    				mPreferenceColorSetting.setEnabled(!defaultColor);
					    			}
					        	}
				                return true;
				            }
				        	
				        });
			        }
			        
			        // Sets the starting state from the stored checkbox, since the listener fires
			        // only on later clicks.
			        boolean defaultColor = mPreferenceDefault.isChecked();
			        if(mPreferenceColorSetting != null) {
			        	mPreferenceColorSetting.setEnabled(!defaultColor);
			        }
		        }
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only the large widget's color settings need preference data pushed; every widget then
		// gets an update request with null ids.
		if(mbLargeWidget) {			
			AppWidgetShared.updatePreferenceData(mContext);
		}
		AppWidgetShared.updateAppWidget(mContext, null);
	}
}
