/*
 * Shows one widget's weather in a full-screen view. onCreate takes the widget id from the
 * launching intent's data URI, closes at once when there is no URI or the id is negative, and
 * otherwise fills the layout through updateForecasts. updateForecasts reads the widget's row from
 * WeatherProvider for the city and the last-update time. It then either shows a loading message
 * while AppWidgetShared reports a load in progress, or reads the forecast rows into up to
 * NUM_FORECAST_DAY text and icon slots. Icons are decoded from files in the app's private storage,
 * and tapping the forecasts view closes the activity.
 */
package com.evtatro.aniwidget.weather;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.io.InputStream;

public class WeatherForecastsActivity extends Activity implements
        View.OnClickListener {

    // Widget whose forecasts are shown
    private int mAppWidgetId = -1;

    /**
     * Data URI of the launching intent, from which AppWidgetShared derives the widget id.
     */
    private Uri mUri = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();

        mUri = intent.getData();
        if (mUri == null) {
            finish();
        } else {
            // A negative result means the URI carries no usable widget id, so the activity closes
            // without setting a layout.
            mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            if (mAppWidgetId < 0) {
                finish();
            } else {
                // The layout must be set before updateForecasts, which looks up its views by id on
                // this activity.
                setContentView(R.layout.weather_forecasts);
                updateForecasts(this, mAppWidgetId);

                // The whole forecasts view acts as a close button; onClick finishes on this id.
                findViewById(R.id.weather_forecasts).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.weather_forecasts: {
            finish();
            break;
        }
        }
    }

    /**
     * The context supplies the resolver, the strings and the file storage, while views are always
     * looked up on this activity. The widget row and then its forecasts sub-URI are queried in
     * turn, and each cursor is closed in its own finally block.
     */
    public void updateForecasts(Context context, int appWidgetId) {

        // Base row URI: widget 7 gives CONTENT_URI/7, and the forecasts query later appends
        // "forecasts" to it.
        Uri uri = ContentUris.withAppendedId(
                WeatherProvider.AppWidgets.CONTENT_URI, appWidgetId);
        ContentResolver resolver = context.getContentResolver();
        context.getResources();

        Cursor c = null;
        // Stays 0 when the widget row is missing, because the unit is only read inside the
        // found-row branch.
        int unit = 0;
        // Current weather
        try {
            c = resolver.query(uri, WeatherProvider.PROJECTION_APPWIDGETS,
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                String city = c.getString(WeatherProvider.COL_CITY);

                TextView tv = (TextView) findViewById(R.id.weather_city);
                tv.setText(city);

                Time t = new Time();
                // The last update is in epoch milliseconds. The format below appends text such as
                // " 03/07 14:05" to the label.
                t.set(c.getLong(WeatherProvider.COL_LAST_UPDATED));
                String weather_updated_on = context
                        .getString(R.string.weather_updated_on);
                weather_updated_on += t.format(" %m/%d %H:%M");
                tv = (TextView) findViewById(R.id.weather_updated_on);
                tv.setText(weather_updated_on);

                // The unit comes from the shared preferences, not from the widget row.
                unit = WeatherPreference.getUnitFromPreference(context);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // While a load is running, the content is hidden and only the loading message shows; the
        // forecasts are not queried at all.
        if (AppWidgetShared.isWeatherLoading()) {
            findViewById(R.id.weather_content).setVisibility(View.GONE);
            findViewById(R.id.weather_message)
                    .setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.weather_message)).setText(context
                    .getString(R.string.weather_loading));
        } else {
            findViewById(R.id.weather_content).setVisibility(View.VISIBLE);
            findViewById(R.id.weather_message)
                    .setVisibility(View.GONE);

            // Set when the forecasts query gives no cursor or no rows, so that the error message
            // shows instead of empty slots.
            boolean bLoadingError = false;
            try {
                // For widget 7 this gives CONTENT_URI/7/forecasts.
                uri = Uri.withAppendedPath(uri, "forecasts");
                c = resolver.query(uri, WeatherProvider.PROJECTION_FORECASTS,
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    // Slot 0 is today. Each array holds six view ids and index is bounded by
                    // WeatherUpdate.NUM_FORECAST_DAY, so that constant can be at most six here.
                    int[] iconId = { R.id.weather_icon_today,
                            R.id.weather_icon1, R.id.weather_icon2,
                            R.id.weather_icon3, R.id.weather_icon4,
                            R.id.weather_icon5 };
                    int[] forecastId = { R.id.weather_forecast_today,
                            R.id.weather_forecast1, R.id.weather_forecast2,
                            R.id.weather_forecast3, R.id.weather_forecast4,
                            R.id.weather_forecast5 };
                    // Update Icon
                    int index = 0;
                    // The loop ends when the cursor runs out or the slots up to NUM_FORECAST_DAY
                    // are filled; slots with no row keep what the layout shows.
                    do {
                        int instant = c.getInt(WeatherProvider.COL_CURRENT);
                        // Rows with the current flag equal to 1 do not use up a slot, so later
                        // rows move up.
                        if (instant != 1) {
                            // rows flagged as instant are skipped

                            String day = c.getString(WeatherProvider.COL_DATE);
                            // Drops the text after the last slash, so "a/b/c" becomes "a/b"; a
                            // value with no slash, or with one only at position 0, is kept whole.
                            int pos = day.lastIndexOf("/");
                            if (pos > 0) {
                                day = day.substring(0, pos);
                            }
                            String forecast;
                            // Unit 0 reads the Fahrenheit columns, any other unit the Celsius ones.
                            // The text is two lines: "high unit   date   day of week" and
                            // "low unit   conditions".
                            if (unit == 0) {
                                int high = c.getInt(WeatherProvider.COL_HIGH_F);
                                int low = c.getInt(WeatherProvider.COL_LOW_F);
                                forecast = Integer.toString(high) + " F   "
                                        + day + "   " + c.getString(WeatherProvider.COL_DAY_OF_WEEK) + "\n"
                                        + Integer.toString(low) + " F   ";
                            } else {
                                int high = c.getInt(WeatherProvider.COL_HIGH_C);
                                int low = c.getInt(WeatherProvider.COL_LOW_C);
                                forecast = Integer.toString(high) + " C   "
                                        + day + "   " + c.getString(WeatherProvider.COL_DAY_OF_WEEK) + "\n"
                                        + Integer.toString(low) + " C   ";
                            }
                            forecast += c.getString(WeatherProvider.COL_CONDITIONS);

                            ((TextView) findViewById(forecastId[index]))
                                    .setText(forecast);

                            // The icon file name is the base name of the row's icon URL; a missing
                            // or undecodable file leaves that slot's image as it was.
                            String filename = WeatherUpdate.getBaseFilename(c
                                    .getString(WeatherProvider.COL_ICON_URL));
                            InputStream inputStream = null;
                            try {
                                // openFileInput throws when the file does not exist, and the empty
                                // catch below swallows that so one missing icon does not stop the
                                // other rows.
                                inputStream = context.openFileInput(filename);
                                if (inputStream != null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(
                                            inputStream, null, null);
                                    if (bitmap != null) {
                                        ((ImageView) findViewById(iconId[index]))
                                                .setImageBitmap(bitmap);
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // Advanced only for displayed rows, so the loop bound counts shown
                            // forecasts, not cursor rows.
                            index++;
                        }
                    } while (c.moveToNext()
                            && index < WeatherUpdate.NUM_FORECAST_DAY);
                } else {
                    bLoadingError = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // The error message replaces the content only after the forecasts cursor has been
            // closed.
            if (bLoadingError) {
                findViewById(R.id.weather_content).setVisibility(View.GONE);
                findViewById(R.id.weather_message)
                        .setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.weather_message)).setText(context
                        .getString(R.string.weather_loading_error));
            }
        }
    }
}
