/*
 * Content provider over weather.db with two tables. appwidgets has one row per widget, with the
 * widget id as _id, holding its location, units, last fetch time and configured flag. forecasts
 * has rows tagged with a widget id. URL_MATCHER maps the paths appwidgets, appwidgets/<id> and
 * appwidgets/<id>/forecasts to table operations, and every write notifies observers on its Uri.
 * The static builders read both tables back through the content resolver into RemoteViews: the
 * city and last update time first, then, unless a load is running, the current conditions row and
 * the day rows by cursor position. The COL_ constants must stay in step with the two projections.
 */
package com.evtatro.aniwidget.weather;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.io.InputStream;

/**
 * Keeps each widget's weather location (one row per widget id, as WeatherPreference fills it) and
 * the forecasts WeatherUpdate fetched for it, and draws the weather widgets from them.
 */
public class WeatherProvider extends ContentProvider {

    /**
     * CONTENT_URI and every matcher pattern are built on this authority, so all three paths use
     * it.
     */
    public static final String AUTHORITY = "com.evtatro.aniwidget.weather";

    /**
     * Any older stored version is dropped and rebuilt in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * A separate file from aniwidget.db, with its own version.
     */
    private static final String DATABASE_NAME = "weather.db";

    private static final String TABLE_APPWIDGETS = "appwidgets";
    private static final String TABLE_FORECASTS = "forecasts";

    /**
     * Codes returned by URL_MATCHER; each switch below accepts only the codes valid for its
     * operation and throws on the rest.
     */
    private static final int APPWIDGETS = 1;
    private static final int APPWIDGET_ID = 2;
    private static final int APPWIDGET_FORECASTS = 3;

    /**
     * Widget 42 maps to appwidgets/42 under CONTENT_URI, the row the APPWIDGET_ID case serves.
     */
    public static Uri getAppWidgetUri(int appWidgetId) {
        return ContentUris.withAppendedId(AppWidgets.CONTENT_URI, appWidgetId);
    }

    public static interface AppWidgetsColumns {
        public static final String TITLE = "title";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String UNITS = "units";
        public static final String LAST_UPDATED = "lastUpdated";
        public static final String CONFIGURED = "configured";
    }

    public static class AppWidgets implements BaseColumns, AppWidgetsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appwidgets");
    }

    public static interface ForecastsColumns {
        /**
         * Stored as widgetId so it does not clash with the forecast row's own _id.
         */
        public static final String APPWIDGET_ID = "widgetId";
        public static final String DATE = "date";
        public static final String DAY_OF_WEEK = "dayOfWeek";
        public static final String HIGH_F = "highF";
        public static final String LOW_F = "lowF";
        public static final String HIGH_C = "highC";
        public static final String LOW_C = "lowC";
        public static final String CONDITIONS = "conditions";
        public static final String ICON_URL = "iconUrl";
        // 1 for the current conditions row, whose high and low both hold the temperature now
        public static final String CURRENT = "current";

        // The current conditions row is stored first, then the days in order.
        public static final String DEFAULT_SORT_ORDER = "_id ASC";
    }

    /**
     * Column 0 is the city, column 2 the time of the last fetch in ms (-1 until the first).
     */
    public static final String[] PROJECTION_APPWIDGETS = new String[] {
        AppWidgetsColumns.TITLE, AppWidgetsColumns.UNITS, AppWidgetsColumns.LAST_UPDATED,
        AppWidgetsColumns.LAT, AppWidgetsColumns.LON
    };

    /**
     * Indexes into PROJECTION_APPWIDGETS; position 1, units, has no constant.
     */
    public static final int COL_CITY = 0;
    public static final int COL_LAST_UPDATED = 2;
    public static final int COL_LAT = 3;
    public static final int COL_LON = 4;

    /**
     * Read by position in WeatherForecastsActivity and buildWidget: date ("MM/dd/yyyy"), day name,
     * high and low in F, high and low in C, conditions, icon URL, row id, current flag.
     */
    public static final String[] PROJECTION_FORECASTS = new String[] {
        ForecastsColumns.DATE, ForecastsColumns.DAY_OF_WEEK,
        ForecastsColumns.HIGH_F, ForecastsColumns.LOW_F,
        ForecastsColumns.HIGH_C, ForecastsColumns.LOW_C,
        ForecastsColumns.CONDITIONS, ForecastsColumns.ICON_URL,
        BaseColumns._ID, ForecastsColumns.CURRENT
    };

    /**
     * Indexes into PROJECTION_FORECASTS; position 8, _id, has no constant.
     */
    public static final int COL_DATE = 0;
    public static final int COL_DAY_OF_WEEK = 1;
    public static final int COL_HIGH_F = 2;
    public static final int COL_LOW_F = 3;
    public static final int COL_HIGH_C = 4;
    public static final int COL_LOW_C = 5;
    public static final int COL_CONDITIONS = 6;
    public static final int COL_ICON_URL = 7;
    public static final int COL_CURRENT = 9;

    private static final UriMatcher URL_MATCHER;

    static {
        // Unmatched Uris return NO_MATCH, which every switch sends to its throwing default.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(AUTHORITY, "appwidgets", APPWIDGETS);
        URL_MATCHER.addURI(AUTHORITY, "appwidgets/#", APPWIDGET_ID);
        // # matches only digits, so path segment 1 always parses in insert's Long.parseLong.
        URL_MATCHER.addURI(AUTHORITY, "appwidgets/#/forecasts", APPWIDGET_FORECASTS);
    }

    /**
     * Created in onCreate; every query and write takes its database from it.
     */
    private DatabaseHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the widget id, given explicitly on insert.
            db.execSQL("CREATE TABLE " + TABLE_APPWIDGETS + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + AppWidgetsColumns.TITLE + " TEXT,"
                    + AppWidgetsColumns.LAT + " REAL,"
                    + AppWidgetsColumns.LON + " REAL,"
                    + AppWidgetsColumns.UNITS + " INTEGER,"
                    + AppWidgetsColumns.LAST_UPDATED + " INTEGER,"
                    + AppWidgetsColumns.CONFIGURED + " INTEGER"
                    + ");");

            // AUTOINCREMENT keeps ids rising, so sorting by _id ASC gives insertion order.
            db.execSQL("CREATE TABLE " + TABLE_FORECASTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ForecastsColumns.APPWIDGET_ID + " INTEGER,"
                    + ForecastsColumns.DATE + " TEXT,"
                    + ForecastsColumns.DAY_OF_WEEK + " TEXT,"
                    + ForecastsColumns.HIGH_F + " INTEGER,"
                    + ForecastsColumns.LOW_F + " INTEGER,"
                    + ForecastsColumns.HIGH_C + " INTEGER,"
                    + ForecastsColumns.LOW_C + " INTEGER,"
                    + ForecastsColumns.CONDITIONS + " TEXT,"
                    + ForecastsColumns.ICON_URL + " TEXT,"
                    + ForecastsColumns.CURRENT + " INTEGER(1) DEFAULT '0'"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change loses both locations and forecasts.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPWIDGETS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORECASTS);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        // The location search has no context of its own; it reads the service address through
        // this one.
        WeatherUpdate.setContext(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
            String sort) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;
        String widgetId;

        switch (URL_MATCHER.match(url)) {
          case APPWIDGETS:
              // Only the whole-table path passes the caller's selection and sort through.
              c = db.query(TABLE_APPWIDGETS, projection, selection, selectionArgs, null, null, sort);
              break;
          case APPWIDGET_ID:
              // Segment 0 is appwidgets and segment 1 the id; the caller's selection and sort are
              // ignored here.
              widgetId = url.getPathSegments().get(1);
              c = db.query(TABLE_APPWIDGETS, projection, "_id=?", new String[] { widgetId },
                      null, null, null);
              break;
          case APPWIDGET_FORECASTS:
              widgetId = url.getPathSegments().get(1);
              // The sort is fixed to insertion order whatever the caller passes, which keeps the
              // current row first.
              c = db.query(TABLE_FORECASTS, projection, ForecastsColumns.APPWIDGET_ID + "=?",
                      new String[] { widgetId }, null, null, ForecastsColumns.DEFAULT_SORT_ORDER);
              break;
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }
        // Ties the cursor to this Uri so notifyChange calls from the write methods reach it.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public String getType(Uri url) {
        switch (URL_MATCHER.match(url)) {
          case APPWIDGETS:
              return "vnd.android.cursor.dir/vnd.weather.appwidget";
          case APPWIDGET_ID:
              return "vnd.android.cursor.item/vnd.weather.appwidget";
          case APPWIDGET_FORECASTS:
              return "vnd.android.cursor.dir/vnd.weather.forecast";
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    /**
     * appwidgets takes a row whose _id is the widget id; appwidgets/#/forecasts takes a forecast
     * of that widget.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Copied, so adding the widget id below leaves the caller's values untouched.
        ContentValues values = new ContentValues(initialValues);
        long rowId;
        Uri result;

        switch (URL_MATCHER.match(url)) {
          case APPWIDGETS:
              // TITLE is the null-column hack, so empty values still insert a row. _id must be in
              // the values to tie the row to a widget, and the returned Uri uses the id actually
              // stored.
              rowId = db.insert(TABLE_APPWIDGETS, AppWidgetsColumns.TITLE, values);
              result = ContentUris.withAppendedId(AppWidgets.CONTENT_URI, rowId);
              break;
          case APPWIDGET_FORECASTS:
              // The id from the path replaces any widget id given in the values.
              values.put(ForecastsColumns.APPWIDGET_ID,
                      Long.parseLong(url.getPathSegments().get(1)));
              rowId = db.insert(TABLE_FORECASTS, ForecastsColumns.DATE, values);
              result = ContentUris.withAppendedId(url, rowId);
              break;
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }

        // db.insert returns -1 on failure; it becomes an exception, so no caller receives a Uri
        // ending in -1.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Notifies the new row's Uri, not the path that was inserted into.
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * Deleting a widget's row also deletes its forecasts.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        String[] widgetId;

        switch (URL_MATCHER.match(url)) {
          case APPWIDGET_ID:
              widgetId = new String[] { url.getPathSegments().get(1) };
              count = db.delete(TABLE_APPWIDGETS, "_id=?", widgetId);
              // The count covers both tables; one widget row with six forecasts returns 7.
              count += db.delete(TABLE_FORECASTS, ForecastsColumns.APPWIDGET_ID + "=?", widgetId);
              break;
          case APPWIDGET_FORECASTS:
              widgetId = new String[] { url.getPathSegments().get(1) };
              // Clears one widget's forecasts but keeps its location row.
              count = db.delete(TABLE_FORECASTS, ForecastsColumns.APPWIDGET_ID + "=?", widgetId);
              break;
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }
        // Notifies the Uri that was deleted from, even when nothing matched.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;

        switch (URL_MATCHER.match(url)) {
          case APPWIDGET_ID:
              // Only single widget rows can be updated; the where and whereArgs parameters are
              // ignored.
              count = db.update(TABLE_APPWIDGETS, values, "_id=?",
                      new String[] { url.getPathSegments().get(1) });
              break;
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * Returns the default city when the widget has no row yet.
     */
    public static String getCity(Context context, int appWidgetId) {
        // The default also stands when the query returns null or no row.
        String city = context.getString(R.string.preference_menu_weather_location_city);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(getAppWidgetUri(appWidgetId), PROJECTION_APPWIDGETS,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                city = cursor.getString(COL_CITY);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return city;
    }

    /**
     * Standard widget: the day picked by the weather page index (0 is today) with the current
     * temperature.
     */
    public static void buildWidget(Context context, int appWidgetId, RemoteViews views) {
        // The standard widget passes null as largeViews, so only the single-day views are filled.
        AppWidgetShared.setWeatherColor(views, false);
        buildViews(context, appWidgetId, views,
                AppWidgetShared.getWeatherPageIndex(context, appWidgetId), null);
    }

    /**
     * The four day slots of the large widget, filled in order from cursor rows 2 to 5.
     */
    private static final int[] LARGE_DATE_IDS = { R.id.weather_date1, R.id.weather_date2,
            R.id.weather_date3, R.id.weather_date4 };
    private static final int[] LARGE_ICON_IDS = { R.id.weather_icon1, R.id.weather_icon2,
            R.id.weather_icon3, R.id.weather_icon4 };
    private static final int[] LARGE_TEMP_IDS = { R.id.weather_temp1, R.id.weather_temp2,
            R.id.weather_temp3, R.id.weather_temp4 };
    private static final int[] LARGE_FORECAST_IDS = { R.id.weather_forecast1,
            R.id.weather_forecast2, R.id.weather_forecast3, R.id.weather_forecast4 };

    /**
     * Large widget: today as the standard widget shows it, and the next four days beside it.
     */
    public static void buildLargeWidget(Context context, int appWidgetId, RemoteViews views) {
        AppWidgetShared.setWeatherColor(views, true);
        // The same RemoteViews is passed as both targets, so one view tree gets today and the
        // four-day strip; the page index is fixed at 0.
        buildViews(context, appWidgetId, views, 0, views);
    }

    private static void buildViews(Context context, int appWidgetId, RemoteViews views,
            int pageIndex, RemoteViews largeViews) {
        // The alpha background is used when the transparency preference is on.
        views.setImageViewResource(R.id.weather_background,
                (WeatherPreference.getBackgroundTransparency(context)
                        ? R.drawable.agenda_background_alpha : R.drawable.agenda_background));

        Cursor c = null;
        String updatedOn = "";
        try {
            c = context.getContentResolver().query(getAppWidgetUri(appWidgetId),
                    PROJECTION_APPWIDGETS, null, null, null);
            String city = context.getString(R.string.preference_menu_weather_location_city);
            if (c != null && c.moveToFirst()) {
                city = c.getString(COL_CITY);
                // Only a positive time is shown, so the -1 stored before the first fetch leaves
                // updatedOn empty.
                if (c.getLong(COL_LAST_UPDATED) > 0) {
                    Time t = new Time();
                    // The time is taken as epoch ms; the format adds month/day and 24-hour time,
                    // such as " 03/07 14:05", after the label.
                    t.set(c.getLong(COL_LAST_UPDATED));
                    updatedOn = context.getString(R.string.weather_updated_on)
                            + t.format(" %m/%d %H:%M");
                }
            }
            // Set outside the if, so the default city shows when the widget has no row.
            views.setTextViewText(R.id.weather_city, city);
        } finally {
            if (c != null) {
                c.close();
                // Reset to null so the second finally does not close this cursor again if the
                // forecast query throws.
                c = null;
            }
        }

        String message = null;
        // While a load runs, the forecasts table is not read and the loading message is shown.
        if (AppWidgetShared.isWeatherLoading()) {
            message = context.getString(R.string.weather_loading);
        } else {
            // Unit 0 selects the F columns, anything else the C columns; high and low are
            // projection indexes, not values.
            boolean bF = WeatherPreference.getUnitFromPreference(context) == 0;
            String unit = bF ? " F" : " C";
            int high = bF ? COL_HIGH_F : COL_HIGH_C;
            int low = bF ? COL_LOW_F : COL_LOW_C;
            try {
                c = context.getContentResolver().query(
                        Uri.withAppendedPath(getAppWidgetUri(appWidgetId), "forecasts"),
                        PROJECTION_FORECASTS, null, null, null);
                // The current conditions row comes first and the days follow it.
                if (c != null && c.getCount() > WeatherUpdate.NUM_FORECAST_DAY
                        && c.moveToFirst() && c.getInt(COL_CURRENT) == 1) {
                    // On the current row, high and low both hold the temperature now, so only high
                    // is shown.
                    views.setTextViewText(R.id.weather_temp_today, c.getInt(high) + unit);

                    // Row 0 is current conditions, so page 0 reads row 1 (today) and page 2 reads
                    // row 3.
                    c.moveToPosition(1 + pageIndex);
                    views.setTextViewText(R.id.weather_date, getDate(c));
                    views.setTextViewText(R.id.weather_forecast_today, c.getInt(high) + unit
                            + " / " + c.getInt(low) + unit + "\n" + c.getString(COL_CONDITIONS));
                    setIcon(context, views, R.id.weather_icon_today, c.getString(COL_ICON_URL));

                    // The largeViews check is in the loop condition, so the standard widget runs
                    // no iterations; day i reads row 2 + i, the four days after today.
                    for (int i = 0; largeViews != null && i < LARGE_DATE_IDS.length; i++) {
                        c.moveToPosition(2 + i);
                        largeViews.setTextViewText(LARGE_DATE_IDS[i], getDate(c));
                        largeViews.setTextViewText(LARGE_TEMP_IDS[i],
                                c.getInt(high) + " / " + c.getInt(low) + unit);
                        largeViews.setTextViewText(LARGE_FORECAST_IDS[i],
                                c.getString(COL_CONDITIONS));
                        setIcon(context, largeViews, LARGE_ICON_IDS[i], c.getString(COL_ICON_URL));
                    }
                } else {
                    message = context.getString(R.string.weather_loading_error);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // Always set, so an empty string replaces a stale time when nothing has been fetched yet.
        views.setTextViewText(R.id.weather_updated_on, updatedOn);
        // A message takes the place of the forecasts.
        if (message != null) {
            // Date and temperature are blanked so old values do not sit beside the message.
            views.setTextViewText(R.id.weather_date, "");
            views.setTextViewText(R.id.weather_temp_today, "");
            views.setTextViewText(R.id.weather_forecast_today, message);
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout while a message shows.
        views.setViewVisibility(R.id.weather_icon_today,
                message == null ? View.VISIBLE : View.INVISIBLE);
        // The four-day strip hides together with today's icon whenever there is a message.
        if (largeViews != null) {
            largeViews.setViewVisibility(R.id.weather_otherdays,
                    message == null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** "12/16 Wed" from the stored "12/16/2026" and "Wed". */
    private static String getDate(Cursor c) {
        String date = c.getString(COL_DATE);
        // The last slash comes before the year, so "MM/dd/yyyy" keeps "MM/dd". With no slash (-1)
        // or a slash only at index 0 the whole string is kept.
        int pos = date.lastIndexOf("/");
        if (pos > 0) {
            date = date.substring(0, pos);
        }
        return date + " " + c.getString(COL_DAY_OF_WEEK);
    }

    /** The icon WeatherUpdate saved in the app's files; a missing file leaves the view as is. */
    private static void setIcon(Context context, RemoteViews views, int viewId, String url) {
        InputStream inputStream = null;
        try {
            // The file name comes from getBaseFilename of the stored URL; a null bitmap from
            // undecodable data also leaves the view unchanged.
            inputStream = context.openFileInput(WeatherUpdate.getBaseFilename(url));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                views.setImageViewBitmap(viewId, bitmap);
            }
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    // A failure to close is ignored, since the bitmap has already been decoded or
                    // skipped.
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
