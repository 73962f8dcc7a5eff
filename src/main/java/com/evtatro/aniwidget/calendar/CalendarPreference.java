/*
 * Builds the settings screen for one widget, identified by the data URI of the launching intent,
 * and finishes at once when that URI is missing or gives a negative widget id. The URI also
 * selects the layout: the large layout adds a second color-default checkbox. List choices are
 * mirrored into their summaries, and each "default color" checkbox enables its custom-color screen
 * only while it is unchecked. On every pause, onPause hands the saved values to AppWidgetShared
 * and asks it to update the widgets.
 */
package com.evtatro.aniwidget.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;

public class CalendarPreference extends PreferenceActivity {
    private Context mContext;

    private ListPreference mPreferenceCalendarTransparency;
    private PreferenceScreen mPreferenceCalendarColorSetting;
    private CheckBoxPreference mPreferenceDefault;

    private CheckBoxPreference mPreferenceAgendaDefault;
    private PreferenceScreen mPreferenceAgendaColorSetting;

    /**
     * Stays -1 until onCreate reads the id from the intent URI; any negative result makes the
     * activity finish without building the screen.
     */
    private int mAppWidgetId = -1;
    private Uri mUri = null;
    /**
     * Set from the URI in onCreate; true selects the agenda layout and also wires the agenda color
     * checkbox further down.
     */
    private boolean mbLargeWidget = false;

    /**
     * Called on first creation of the activity.
     * @param icicle Instance state
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // getIntent retrieves the intent that started the activity
        Intent intent = getIntent();
        // The widget is known only through the intent data, so a launch without a URI has nothing
        // to configure and closes immediately.
        mUri = intent.getData();
        if (mUri == null) {
            finish();
        } else {
            // Retrieve the Widget Id from the intent data
            mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            if (mAppWidgetId < 0) {
                finish();
            }
            else {
                mContext = this;

                // Single Widget Vs Large Widget
                // - they use different preferences layout
                mbLargeWidget = AppWidgetShared.isLargeWidget(mUri);

                // Inflate the layout from XML and store the views structure in memory
                addPreferencesFromResource(mbLargeWidget ? R.layout.preference_calendar_agenda : R.layout.preference_calendar);

                // findPreference returns null for a key the inflated layout does not contain,
                // which is why each lookup below is checked before use.
                mPreferenceCalendarTransparency = (ListPreference) findPreference(mContext.getString(R.string.preference_calendar_transparency_percent));
                if (mPreferenceCalendarTransparency != null) {
                    mPreferenceCalendarTransparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (preference != null) {
                                ListPreference lp = (ListPreference)preference;
                                int index = lp.findIndexOfValue((String)newValue);
                                preference.setSummary(lp.getEntries()[index]);
                            }
                            return true;
                        }

                    });
                    // Set current value in summary
                    mPreferenceCalendarTransparency.setSummary(mPreferenceCalendarTransparency.getEntry());
                }

                mPreferenceCalendarColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_calendar_color_setting));
                mPreferenceDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_calendar_color_default));
                if (mPreferenceDefault != null) {
                    mPreferenceDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (preference != null) {
                                boolean isDefault = (Boolean)newValue;
                                if (mPreferenceCalendarColorSetting != null) {
                                    mPreferenceCalendarColorSetting.setEnabled(!isDefault);
                                }
                            }
                            return true;
                        }

                    });
                }
                // Here we set initial state, if needed
                boolean isDefault = mPreferenceDefault.isChecked();
                if (mPreferenceCalendarColorSetting != null) {
                    mPreferenceCalendarColorSetting.setEnabled(!isDefault);
                }

                // For largeWidget
                if (mbLargeWidget) {
                    // These keys are looked up only for the large layout, so both agenda fields
                    // stay null for the single widget.
                    mPreferenceAgendaColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_agenda_color_setting));
                    mPreferenceAgendaDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_agenda_color_default));
                    if (mPreferenceAgendaDefault != null) {
                        mPreferenceAgendaDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                if (preference != null) {
                                    boolean isDefault = (Boolean)newValue;
                                    if (mPreferenceAgendaColorSetting != null) {
                                        mPreferenceAgendaColorSetting.setEnabled(!isDefault);
                                    }
                                }
                                return true;
                            }

                        });
                    }
                    // Reuses isDefault for the agenda checkbox so the agenda color screen opens in
                    // the matching enabled state.
                    isDefault = mPreferenceAgendaDefault.isChecked();
                    if (mPreferenceAgendaColorSetting != null) {
                        mPreferenceAgendaColorSetting.setEnabled(!isDefault);
                    }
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
        // Runs on every pause, not just on final exit, so each time the screen leaves the
        // foreground the preference data is refreshed first and the widget update call follows.
        AppWidgetShared.updatePreferenceData(mContext);
        AppWidgetShared.updateAppWidget(mContext, null);
    }

}
