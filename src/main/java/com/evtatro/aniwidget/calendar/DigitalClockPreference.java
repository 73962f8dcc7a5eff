/*
 * Builds the settings screen for a digital clock widget, identified by the launching intent's data
 * URI, and finishes at once when the URI is missing or its widget id is negative. A "default
 * color" checkbox enables the custom color screen only while it is unchecked. The date format list
 * shows its chosen label as the summary. onPause reloads the shared preference data and refreshes
 * the clock only if the seconds setting changed, then updates the widgets. Two static methods read
 * and write a toolbar key state, limited to 0 or 1, through a process-wide cache backed by shared
 * preferences.
 */
package com.evtatro.aniwidget.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;

public class DigitalClockPreference extends PreferenceActivity {

    /**
     * Fallback used whenever a stored or requested toolbar key state falls outside 0..1.
     */
    private static final int DEFAULT_TOOLBAR_KEY_STATE = 0;
    /**
     * Static cache shared by all callers in the process; -1 means it has not yet been loaded from
     * shared preferences.
     */
    private static int mToolbarKeyState = -1;
    private Context mContext;

    private PreferenceScreen mPreferenceDigitalColorSetting;
    private CheckBoxPreference mPreferenceDefault;
    private ListPreference mPreferenceDigitalDateFormat;

    private int mAppWidgetId = -1;
    private Uri mUri = null;

    /**
     * Called on first creation of the activity.
     * @param icicle Instance state
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // getIntent retrieves the intent that started the activity
        Intent intent = getIntent();
        mUri = intent.getData();
        if (mUri == null) {
            finish();
        } else {
            // Retrieve the Widget Id from the intent data
            mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            // A negative id from the URI leaves nothing to configure, so the activity closes
            // before inflating any layout.
            if (mAppWidgetId < 0) {
                finish();
            }
            else {
                mContext = this;

                // Inflate the layout from XML and store the views structure in memory
                addPreferencesFromResource(R.layout.preference_digital_clock);

                mPreferenceDigitalColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_digital_color_setting));
                mPreferenceDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_digital_color_default));
                if (mPreferenceDefault != null) {
                    mPreferenceDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (preference != null) {
                                boolean isDefault = (Boolean)newValue;
                                if (mPreferenceDigitalColorSetting != null) {
                                    mPreferenceDigitalColorSetting.setEnabled(!isDefault);
                                }
                            }
                            return true;
                        }

                    });
                }
                // Here we set initial state, if needed
                boolean isDefault = mPreferenceDefault.isChecked();
                if (mPreferenceDigitalColorSetting != null) {
                    mPreferenceDigitalColorSetting.setEnabled(!isDefault);
                }

                mPreferenceDigitalDateFormat = (ListPreference) findPreference(mContext.getString(R.string.preference_digital_date_format));
                if (mPreferenceDigitalDateFormat != null) {
                    mPreferenceDigitalDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (preference != null) {
                                ListPreference lp = (ListPreference)preference;
                                // Maps the new stored value back to its display label, so the
                                // summary shows text like the list entry instead of the raw value.
                                // Returning true lets the value be saved.
                                int index = lp.findIndexOfValue((String)newValue);
                                preference.setSummary(lp.getEntries()[index]);
                            }
                            return true;
                        }

                    });
                    // Set current value in summary
                    mPreferenceDigitalDateFormat.setSummary(mPreferenceDigitalDateFormat.getEntry());
                }
            }
        }
    }

    /**
     * Override pause to update the local preferences data and the widgets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Read before updatePreferenceData so the old setting can be compared with the freshly
        // loaded one; false before and true after triggers refreshDigitalClock, while an unchanged
        // value skips it.
        boolean bDisplaySecond = AppWidgetShared.getDigitalDisplaySecond();
        AppWidgetShared.updatePreferenceData(mContext);

        // Refresh the clock when the seconds display setting changed
        if (bDisplaySecond != AppWidgetShared.getDigitalDisplaySecond()) {
            AppWidgetShared.refreshDigitalClock(mContext);
        }
        AppWidgetShared.updateAppWidget(mContext, null);
    }


    /**
     * Loads the state from shared preferences only on the first call and serves the cache
     * afterwards. An out-of-range stored value such as 5 is cached as 0, but the stored value
     * itself is not rewritten.
     */
    public static int getToolbarKeyState(Context context) {
        // Initialize static variable in the first call
        if (mToolbarKeyState < 0) {
            SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            mToolbarKeyState = sp.getInt(context.getString(R.string.preference_toolbar_key_state), DEFAULT_TOOLBAR_KEY_STATE);
        }
        // Runs on every call, so even a cache that was set directly is forced back into 0..1.
        mToolbarKeyState = (mToolbarKeyState < 0 || mToolbarKeyState > 1 ? DEFAULT_TOOLBAR_KEY_STATE : mToolbarKeyState);

        return mToolbarKeyState;
    }

    /**
     * Clamps the state before caching and saving it, so setToolbarKeyState(context, 3) caches and
     * stores 0. The cache changes first, so getToolbarKeyState sees the new value without reading
     * preferences again.
     */
    public static void setToolbarKeyState(Context context, int state) {
    	mToolbarKeyState = state;
        mToolbarKeyState = (mToolbarKeyState < 0 || mToolbarKeyState > 1 ? DEFAULT_TOOLBAR_KEY_STATE : mToolbarKeyState);

        SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(context.getString(R.string.preference_toolbar_key_state), mToolbarKeyState);
        // commit writes synchronously before returning, so a later read of the stored key sees
        // this value.
        editor.commit();
    }

}
