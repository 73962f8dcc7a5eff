/*
 * Edits one widget's weather settings on a preference screen backed by the app's shared
 * preferences, then pushes them to the widget's row in WeatherProvider. onCreate copies the
 * widget's stored city and coordinates from the provider into the preferences, snapshots the
 * current values and wires listeners that keep summaries current. Entering a location starts a
 * ProgressThread with its own Looper, which queries WeatherUpdate for matches and shows the
 * progress, choice and warning dialogs on that thread. Picking one city from several starts
 * another pass, and a single match is saved with its coordinates. onPause compares the values with
 * the snapshot and, on a change, rewrites the row and starts WeatherService.
 */
package com.evtatro.aniwidget.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.weather.WeatherUpdate.ForecastParseException;
import com.evtatro.aniwidget.weather.WeatherUpdate.Location;

import java.util.List;

public class WeatherPreference extends PreferenceActivity {

    final static String TAG = "WeatherPreference";
    final static boolean LOGD = false;

    /**
     * Set to this activity in onCreate; the static preference helpers and the dialogs built on the
     * lookup thread use it.
     */
    private Context mContext = null;

    private CheckBoxPreference mPreferenceDefault = null;
    private PreferenceScreen mPreferenceColorSetting = null;
    private ListPreference mPreferenceService = null;
    private EditTextPreference mPreferenceLocation = null;
    private ListPreference mPreferenceUnit = null;

    /**
     * Snapshot of the settings as onCreate found them; onPause compares service, city and
     * auto-update against these to decide whether to rewrite the widget's row.
     */
    private String mCityEntered = null;
    private int mServiceEntered = 0;
    private int mUnitEntered = 0;
    private boolean mbAutoUpdateEntered = false;
    private boolean mbBackgroundTransparencyEntered = false;

    ///////////////////////////////////////////////////////////////////////////
    // City selections
    private int mPassRound;
    /**
     * Thread of the latest search; each pass through searchCity replaces it with a new one.
     * mPassRound is 0 for a typed search and goes up each time a city is picked from the choice
     * list.
     */
    private ProgressThread mProgressThread;
    private ProgressDialog mProgressDialog;
    /**
     * Set by the progress dialog's cancel listener and checked by getCity once the query returns,
     * so a cancelled search shows no result dialog.
     */
    private boolean mbProgressCancelled = false;

    /**
     * Labels built from mLocations in the same order, so an index into this array picks the
     * matching location.
     */
    private CharSequence[] mCityList;
    private int mSelectedCityIndex;
    /**
     * Label picked from the list; it is the search text of the next pass and, when that pass finds
     * one match, the city name that gets saved.
     */
    private String mSelectedCity;

    /**
     * Results of the latest query; saveSelectedLocation acts only when this holds exactly one
     * entry, and then clears it.
     */
    private List<Location> mLocations;
    private int mNumCity;

    /**
     * Bundle key under which the location summary is sent to mHandler.
     */
    private final String LOCATION_SUMMARY_MESSAGE_KEY = "LocationSummary";
    ///////////////////////////////////////////////////////////////////////////

    // Widget whose weather settings are edited
    private int mAppWidgetId = -1;

    /**
     * Data URI of the launching intent; the widget id is parsed from it.
     */
    private Uri mUri = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mContext = this;

        Intent intent = getIntent();

        mUri = intent.getData();
        if (mUri == null) {
            finish();
        } else {
            // A negative id means no widget could be taken from the URI, so the screen closes
            // before any preference is loaded.
            mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            if (mAppWidgetId < 0) {
                finish();
            } else {
                String city = WeatherProvider.getCity(mContext, mAppWidgetId);
                // The provider's city, latitude and longitude must be in the preferences before the
                // snapshot below is taken. Otherwise the snapshot, the location summary and the
                // coordinates written in onPause would be those of whatever city was edited last.
                setCityToPreference(mContext, city);
                // Coordinates come from the first row of the widget's query; if there is no row,
                // only the city has been copied and latitude and longitude keep their previous
                // values.
                Cursor cursor = getContentResolver().query(WeatherProvider.getAppWidgetUri(mAppWidgetId),
                        WeatherProvider.PROJECTION_APPWIDGETS, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        saveExtraLocationToPreference(mContext, city,
                                cursor.getDouble(WeatherProvider.COL_LAT), cursor.getDouble(WeatherProvider.COL_LON));
                    }
                    cursor.close();
                }

                // Save Initial values
                mServiceEntered = getServiceFromPreference(mContext);

                // Read back after setCityToPreference, so this equals the provider's city.
                mCityEntered = getCityFromPreference(mContext);
                mUnitEntered = getUnitFromPreference(mContext);
                mbAutoUpdateEntered = getAutoUpdateFromPreference(mContext);
                mbBackgroundTransparencyEntered = getBackgroundTransparency(mContext);

                // Preferences are attached only after the snapshot, so the snapshot holds the
                // values as they were on entry.
                addPreferencesFromResource(R.layout.preference_weather);

                mPreferenceService = (ListPreference) findPreference(mContext
                        .getString(R.string.preference_weather_service));
                if (mPreferenceService != null) {
                    mPreferenceService
                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    if (preference != null) {
                                        ListPreference lp = (ListPreference) preference;
                                        String newString = (String) newValue;
                                        int index = lp
                                                .findIndexOfValue(newString);
                                        // The chosen value's position among the entry values picks
                                        // its label; with entry values "0" and "1", the value "1"
                                        // gives index 1 and that entry becomes the summary.
                                        preference.setSummary(lp.getEntries()[index]);
                                    }
                                    return true;
                                }
                            });
                    // To set the summary to the initial selection whatever it is
                    mPreferenceService.setSummary(mPreferenceService
                            .getEntry());
                }

                mPreferenceLocation = (EditTextPreference) findPreference(mContext
                        .getString(R.string.preference_weather_location));
                if (mPreferenceLocation != null) {
                    mPreferenceLocation
                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    // preference is a reference to EditTextPreference
                                    if (preference != null) {
                                        String cityzip = (String) newValue;
                                        // A typed search always starts over at pass 0 with no
                                        // chosen city, so a lone match on the first pass is still
                                        // shown for confirmation.
                                        mPassRound = 0;
                                        mSelectedCity = null;
                                        searchCity(cityzip);
                                    }
                                    // Returning true stores the typed text under this preference's
                                    // own key; the city and coordinates are written under separate
                                    // keys once a location is chosen.
                                    return true;
                                }
                            });
                    // To set the summary to the initial Text whatever it is
                    mPreferenceLocation
                            .setSummary(getCityFromPreference(mContext));
                }

                mPreferenceUnit = (ListPreference) findPreference(mContext
                        .getString(R.string.preference_weather_unit));
                if (mPreferenceUnit != null) {
                    mPreferenceUnit
                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    if (preference != null) {
                                        ListPreference lp = (ListPreference) preference;
                                        String newString = (String) newValue;
                                        int index = lp
                                                .findIndexOfValue(newString);
                                        // Same lookup as for the service list: the chosen value's
                                        // label becomes the summary.
                                        preference.setSummary(lp.getEntries()[index]);
                                    }
                                    return true;
                                }
                            });
                    // To set the summary to the initial selection whatever it is
                    mPreferenceUnit
                            .setSummary(mPreferenceUnit.getEntry());
                }

                mPreferenceColorSetting = (PreferenceScreen) findPreference(mContext
                        .getString(R.string.preference_weather_color_setting));
                mPreferenceDefault = (CheckBoxPreference) findPreference(mContext
                        .getString(R.string.preference_weather_color_default));
                if (mPreferenceDefault != null) {
                    mPreferenceDefault
                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(
                                        Preference preference, Object newValue) {
                                    // preference is a reference to CheckBoxPreference
                                    if (preference != null) {
                                        // A checked default-color box disables the custom color
                                        // screen, and unchecking it enables the screen again.
                                        Boolean bBoolean = (Boolean) newValue;
                                        if (mPreferenceColorSetting != null) {
                                            mPreferenceColorSetting
                                                    .setEnabled(!bBoolean);
                                        }
                                    }
                                    return true;
                                }
                            });
                }

                // Applies the same rule to the stored checkbox state when the screen opens.
                boolean bUseDefaultColor = mPreferenceDefault.isChecked();
                if (mPreferenceColorSetting != null) {
                    mPreferenceColorSetting.setEnabled(!bUseDefaultColor);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the new APP WIDGET value from Preference
        AppWidgetShared.updatePreferenceData(mContext);

        int service = getServiceFromPreference(mContext);

        String city = getCityFromPreference(mContext);
        getUnitFromPreference(mContext);

        boolean bAutoUpdate = getAutoUpdateFromPreference(mContext);
        getBackgroundTransparency(mContext);

        // Only service, city and auto-update count here, so a change of just the unit or the
        // transparency only redraws the widget and does not rewrite the row or start an update.
        if (service == mServiceEntered
                && city.equals(mCityEntered)
                && bAutoUpdate == mbAutoUpdateEntered) {
            // No settings were changed.
            AppWidgetShared.updateAppWidget(this, null);
        } else {
            Context context = this;

            // Update AppWidget-specific weather data in database
            ContentValues values = new ContentValues();
            // Builds the whole row from preferences, including lastUpdated -1 and configured 1,
            // and the update below writes it over this widget's row.
            WeatherPreference.fillValuesFromPreference(context, mAppWidgetId,
                    values);
            ContentResolver resolver = this.getContentResolver();
            Uri uri = WeatherProvider.getAppWidgetUri(mAppWidgetId);
            resolver.update(uri, values, null, null);
            // Loading flag should be set before requests.
            AppWidgetShared.setWeatherLoading(true);

            Intent updateIntent = new Intent(context, WeatherService.class);
            WeatherService.requestUpdateAll(this);
            startService(updateIntent);

            AppWidgetShared.updateAppWidget(context, null);
        }
    }

    /**
     * Shows a cancelable, indeterminate progress dialog on the calling thread, then starts a
     * ProgressThread for the query. The message reads "searching" on pass 0 and "loading" on later
     * passes.
     */
    private void searchCity(String cityzip) {
        mProgressDialog = ProgressDialog
                .show(mContext,
                        "",
                        mPassRound == 0 ? mContext
                                .getString(R.string.preference_menu_weather_location_searching)
                                : mContext
                                        .getString(R.string.preference_menu_weather_location_loading),
                        true, true, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mbProgressCancelled = true;
                            }
                        });
        // On a later pass this dialog lives on the previous lookup thread, which ends with it.
        mProgressDialog.setOnDismissListener(mEndLookupThread);

        // Reset after the dialog is shown; a cancel sets it again, and getCity reads it once the
        // query returns.
        mbProgressCancelled = false;
        mProgressThread = new ProgressThread(mHandler, cityzip);
        mProgressThread.start();
    }

    /**
     * Runs on the ProgressThread after Looper.prepare. It closes the progress dialog and then
     * warns of no match, saves a lone match on a later pass, or offers a choice list. Each path
     * either ends this thread's looper directly or leaves a dialog whose dismissal ends it.
     */
    private void getCity(String cityzip) {

        // Stays null when the query throws ForecastParseException, which then shows the same
        // warning as an empty result.
        List<Location> locations = null;
        try {
            //Get All the Locations for specified city which could be the name of the city or zip code
            locations = WeatherUpdate.queryLocation(cityzip);
        } catch (ForecastParseException e) {
        }
        // Closed on every path, including a cancel, before any result dialog is shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (!mbProgressCancelled) {
            if (locations == null || locations.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(mContext.getResources().getDrawable(
                        R.drawable.ic_dialog_alert));
                builder.setTitle(mContext.getString(R.string.warning));
                builder.setMessage(mContext
                        .getString(R.string.preference_menu_weather_location_failed));
                builder.setPositiveButton(mContext.getString(R.string.ok_action),
                        null);
                AlertDialog alert = builder.create();
                // Dismissing the warning ends this thread's looper.
                alert.setOnDismissListener(mEndLookupThread);
                alert.show();
                return;
            }

            mSelectedCityIndex = 0;
            mLocations = locations;
            mNumCity = locations.size();

            // On a later pass one match means the picked label resolved to a single location, so
            // it is saved under that label with no dialog, and the looper ends here because
            // nothing else keeps the thread alive.
            if (mPassRound > 0 && mNumCity == 1) {
                saveSelectedLocation(mSelectedCity);
                Looper.myLooper().quit();
                return;
            }

            mCityList = new CharSequence[mNumCity];
            for (int i = 0; i < mNumCity; i++) {
                Location loc = locations.get(i);
                String s = loc.city;
                // The label is the city alone or "city, state" when a state is given; city
                // "Springfield" and state "IL" give "Springfield, IL".
                if (loc.state.length() > 0) {
                    s += ", " + loc.state;
                }
                mCityList[i] = s;
            }

            mSelectedCityIndex = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext
                    .getString(R.string.preference_menu_weather_location_select));
            // Item 0 is preselected to match mSelectedCityIndex, so OK without a tap picks the
            // first entry.
            builder.setSingleChoiceItems(mCityList, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            mSelectedCityIndex = item;
                        }
                    });
            builder.setPositiveButton(mContext.getString(R.string.ok_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mCityList != null && mSelectedCityIndex >= 0
                                    && mSelectedCityIndex < mCityList.length) {
                                // Counts the pick, so the next getCity pass treats a single match
                                // as final.
                                mPassRound++;
                                mSelectedCity = mCityList[mSelectedCityIndex]
                                        .toString();

                                // With one entry the choice is already final and is saved with its
                                // coordinates; with several, the label is searched again to narrow
                                // it down.
                                if (mNumCity == 1) {
                                    saveSelectedLocation(mSelectedCity);
                                } else {
                                    // This thread now serves the new search's progress dialog.
                                    ((AlertDialog) dialog).setOnDismissListener(null);
                                    searchCity(mSelectedCity);
                                }
                            }
                        }
                    });
            builder.setNegativeButton(mContext.getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Let user search again with another name
                        }
                    });
            AlertDialog alert = builder.create();
            // Dismissal by OK on a single entry, by Cancel or by Back ends this thread's looper.
            alert.setOnDismissListener(mEndLookupThread);

            alert.show();
        } else {
            // Nothing is shown on this thread, so its looper ends at once.
            Looper.myLooper().quit();
        }
    }

    /**
     * Ends the lookup thread whose looper serves the dismissed dialog. The first pass's progress
     * dialog belongs to the main thread, which keeps running.
     */
    private final DialogInterface.OnDismissListener mEndLookupThread = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            // Dismiss listeners run on the thread whose looper created the dialog, so this test
            // tells a lookup thread from the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Looper.myLooper().quit();
            }
        }
    };

    /**
     * Saves only when the latest query returned exactly one location, and returns whether it did.
     * A null label falls back to "city" or "city, state" from that location. mLocations is cleared
     * afterwards so the same result is not saved twice.
     */
    private boolean saveSelectedLocation(String cityString) {
        boolean bSaved = false;
        if (mLocations != null && mLocations.size() == 1) {
            Location location = mLocations.get(0);

            String city = cityString;
            if (city == null) {
                city = location.city;
                if (location.state.length() > 0) {
                    city += ", " + location.state;
                }
            }

            // The summary goes through mHandler because this runs on the lookup thread, while the
            // preference views belong to the main thread.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString(LOCATION_SUMMARY_MESSAGE_KEY, city);
            msg.setData(b);
            mHandler.sendMessage(msg);

            WeatherPreference.saveExtraLocationToPreference(mContext, city,
                    location.lat, location.lon);

            mLocations = null;
            bSaved = true;
        }
        return bSaved;
    }

    /**
     * Writes the city and both coordinates in one commit. Coordinates are stored as strings, so
     * 40.5 becomes "40.5", which fillValuesFromPreference parses back.
     */
    private static void saveExtraLocationToPreference(Context context,
            String city, double dLat, double dLon) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(
                context.getString(R.string.preference_weather_location_city),
                city);
        editor.putString(
                context.getString(R.string.preference_weather_location_lat),
                Double.toString(dLat));
        editor.putString(
                context.getString(R.string.preference_weather_location_lon),
                Double.toString(dLon));
        editor.commit();
    }

    /**
     * Maps the stored list value to a service index: "0" or a missing key gives 0, and any other
     * string gives 1.
     */
    public static int getServiceFromPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        int value = 0;
        String s = sp.getString(context
                .getString(R.string.preference_weather_service), "0");

        if (s.equals("0")) {
            value = 0;
        } else {
            value = 1;
        }
        return value;
    }

    /**
     * Falls back to the default city string from resources when none is stored.
     */
    private static String getCityFromPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);

        return sp.getString(
                context.getString(R.string.preference_weather_location_city),
                context.getString(R.string.preference_menu_weather_location_city));
    }

    /**
     * Writes only the city name; callers that also have coordinates use
     * saveExtraLocationToPreference.
     */
    private static void setCityToPreference(Context context, String city) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(
                context.getString(R.string.preference_weather_location_city),
                city);
        editor.commit();
    }

    /**
     * Same mapping as the service: "0" or a missing key gives 0, which the forecasts view shows in
     * Fahrenheit, and any other value gives 1.
     */
    public static int getUnitFromPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        int value = 0;
        String s = sp.getString(context
                .getString(R.string.preference_weather_unit), "0");

        if (s.equals("0")) {
            value = 0;
        } else {
            value = 1;
        }
        return value;
    }

    /**
     * Defaults to true when the key has never been stored; the transparency getter below does the
     * same.
     */
    public static boolean getAutoUpdateFromPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        return sp
                .getBoolean(
                        context.getString(R.string.preference_weather_auto_update),
                        true);
    }

    public static boolean getBackgroundTransparency(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE);
        return sp
                .getBoolean(
                        context.getString(R.string.preference_weather_transparency),
                        true);
    }

    /**
     * Fills a widget row from preferences and does nothing when values is null. Latitude and
     * longitude fall back to resource defaults and go through Double.parseDouble, which throws
     * NumberFormatException on text that is not a number.
     */
    public static void fillValuesFromPreference(Context context,
            int appWidgetId, ContentValues values) {
        if (values != null) {
            values.put("_id", appWidgetId);
            values.put("lastUpdated", -1);
            values.put("configured", 1);

            SharedPreferences sp = context.getSharedPreferences(
                    aniWidget.SHARED_PREFERENCES,
                    Activity.MODE_PRIVATE);
            String s = sp
                    .getString(
                            context.getString(R.string.preference_weather_location_city),
                            context.getString(R.string.preference_menu_weather_location_city));
            values.put("title", s);

            s = sp.getString(context
                    .getString(R.string.preference_weather_location_lat),
                    context.getString(R.string.preference_menu_weather_location_lat));
            Double value = Double.parseDouble(s);
            values.put("lat", value);

            s = sp.getString(context
                    .getString(R.string.preference_weather_location_lon),
                    context.getString(R.string.preference_menu_weather_location_lon));
            value = Double.parseDouble(s);
            values.put("lon", value);

            int unit = getUnitFromPreference(context);
            values.put("units", unit);
        }
    }

    /**
     * Parses an hour count, using 6 when the text is not an integer or is zero or negative, and
     * writes the cleaned value back to the preference. It returns text such as "6" plus the plural
     * string, or "1" plus the singular one.
     */
    private String getIntervalSummary(EditTextPreference pref, String interval) {
        int iValue = 6;
        try {
            iValue = Integer.parseInt(interval);
        } catch (Exception e) {
        }

        if (iValue <= 0) {
            iValue = 6;
        }

        pref.setText(Integer.toString(iValue));
        String summary = Integer.toString(iValue) + " "
                + mContext
                        .getString(iValue == 1 ? R.string.hour : R.string.hours);
        return summary;
    }

    /**
     * Runs one location search on a thread with its own Looper, so the dialogs that getCity builds
     * can live on it.
     */
    private class ProgressThread extends Thread {
        Handler mHandler;
        String mSearchString;

        ProgressThread(Handler h, String searchString) {
            mHandler = h;
            mSearchString = searchString;
        }

        /**
         * prepare() must come before getCity, which creates dialogs on this thread. loop() then
         * keeps the thread serving those dialogs until the last of them is dismissed.
         */
        public void run() {
            Looper.prepare();
            getCity(mSearchString);
            Looper.loop();
        }

        public void setState(int state) {
        }
    }

    // Create Handler to communicate with UI Thread
    final Handler mHandler = new Handler() {
        // Receives the label from saveSelectedLocation and shows it as the location summary; the
        // handler is built on the main thread with the activity.
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            b = msg.getData();
            String locationSummary = b.getString(LOCATION_SUMMARY_MESSAGE_KEY);

            mPreferenceLocation.setSummary(locationSummary);
        }
    };
}
