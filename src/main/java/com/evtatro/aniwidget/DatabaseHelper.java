/*
 * Keeps one SQLite row per placed widget, keyed by the widget id, with that widget's type and the
 * state of every page it can show. Callers only use the static getRecord, setRecord and
 * deleteRecord. Each call builds its own helper and closes it before returning, so no database
 * handle outlives a call. getRecord fills a Record the caller supplies; when no row exists it
 * builds defaults, including whether the widget belongs to the large provider, and stores them
 * through setRecord so the next read finds the row. setRecord uses replace, so one call covers
 * both the first insert and later updates.
 */
package com.evtatro.aniwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtatro.aniwidget.calendar.AnalogClockPreference;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

/**
 * Keeps one record per placed widget: its size, the type it shows and the state of each type
 * (clock face, displayed month, page indexes, notepad text).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Separate from the weather provider's weather.db.
     */
    private static final String DATABASE_NAME = "aniwidget.db";
    /**
     * A change in this number makes onUpgrade drop every widget's stored state.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_WIDGETS = "widgets";

    /**
     * Order matters: getRecord reads each field by its index in this array, so the array and the
     * getInt indexes must change together.
     */
    private static final String[] COLUMNS = new String[] {
        "_id", "widgetType", "currentWidget", "clockType", "calendarMonth", "calendarYear",
        "agendaPageIndex", "notepadContent", "notepadPageIndex", "weatherPageIndex", "rssPageIndex"
    };

    /** One widget's stored state. */
    public static class Record {
        /**
         * Also the row's _id primary key, so one row per widget.
         */
        public int appWidgetId;
        /** 1 for a widget of aniWidgetLargeProvider, else 0. */
        public int widgetType;
        /**
         * A new record starts at AppWidgetShared.WIDGET_DEFAULT.
         */
        public int currentWidget;
        public int clockType;
        /**
         * A new record stores -1 here and in calendarYear.
         */
        public int calendarMonth;
        public int calendarYear;
        public int agendaPageIndex;
        /**
         * Empty string for a new record; the only text column.
         */
        public String notepadContent;
        public int notepadPageIndex;
        public int weatherPageIndex;
        public int rssPageIndex;
    }

    /**
     * Private, so only the static methods below create helpers, one for each call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "widgetType INTEGER,"
                + "currentWidget INTEGER,"
                + "clockType INTEGER,"
                + "calendarMonth INTEGER,"
                + "calendarYear INTEGER,"
                + "agendaPageIndex INTEGER,"
                + "notepadContent TEXT,"
                + "notepadPageIndex INTEGER,"
                + "weatherPageIndex INTEGER,"
                + "rssPageIndex INTEGER"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every widget's record is lost here; getRecord later recreates defaults for each widget
        // it is asked about.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGETS);
        onCreate(db);
    }

    /**
     * Fills record with the widget's stored state. A widget without a record gets the defaults,
     * which are stored at once.
     */
    public static void getRecord(Context context, Record record, int appWidgetId) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // The id is bound as an argument; because _id is the primary key, at most one row comes
        // back.
        Cursor c = helper.getReadableDatabase().query(TABLE_WIDGETS, COLUMNS, "_id=?",
                new String[] { Integer.toString(appWidgetId) }, null, null, null);
        try {
            if (c.moveToFirst()) {
                record.appWidgetId = c.getInt(0);
                record.widgetType = c.getInt(1);
                record.currentWidget = c.getInt(2);
                record.clockType = c.getInt(3);
                record.calendarMonth = c.getInt(4);
                record.calendarYear = c.getInt(5);
                record.agendaPageIndex = c.getInt(6);
                record.notepadContent = c.getString(7);
                record.notepadPageIndex = c.getInt(8);
                record.weatherPageIndex = c.getInt(9);
                record.rssPageIndex = c.getInt(10);
                // Returning inside try still runs the finally, so the cursor and helper close on
                // this path too.
                return;
            }
        } finally {
            // Runs on both paths; on a miss the helper is closed before the default path below
            // opens a new one through setRecord.
            c.close();
            helper.close();
        }

        // The widget is large only if its id is among the ids of aniWidgetLargeProvider; every
        // other id gets type 0.
        boolean bLarge = false;
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, aniWidgetLargeProvider.class))) {
            if (id == appWidgetId)
                bLarge = true;
        }

        record.appWidgetId = appWidgetId;
        record.widgetType = bLarge ? 1 : 0;
        record.currentWidget = AppWidgetShared.WIDGET_DEFAULT;
        record.clockType = AnalogClockPreference.DEFAULT_ANALOG_CLOCK_TYPE;
        // Month and year both start at -1 in a new record.
        record.calendarMonth = -1;
        record.calendarYear = -1;
        record.agendaPageIndex = 0;
        record.notepadContent = "";
        record.notepadPageIndex = 0;
        record.weatherPageIndex = 0;
        record.rssPageIndex = 0;
        // Storing the defaults now means a second getRecord for the same id takes the cursor path.
        setRecord(context, record);
    }

    public static void setRecord(Context context, Record record) {
        ContentValues values = new ContentValues();
        // appWidgetId becomes _id, so replace overwrites the row that has the same primary key.
        values.put("_id", record.appWidgetId);
        values.put("widgetType", record.widgetType);
        values.put("currentWidget", record.currentWidget);
        values.put("clockType", record.clockType);
        values.put("calendarMonth", record.calendarMonth);
        values.put("calendarYear", record.calendarYear);
        values.put("agendaPageIndex", record.agendaPageIndex);
        values.put("notepadContent", record.notepadContent);
        values.put("notepadPageIndex", record.notepadPageIndex);
        values.put("weatherPageIndex", record.weatherPageIndex);
        values.put("rssPageIndex", record.rssPageIndex);
        DatabaseHelper helper = new DatabaseHelper(context);
        // replace removes any row with the same _id and inserts this one, so every column takes
        // the Record's value.
        helper.getWritableDatabase().replace(TABLE_WIDGETS, null, values);
        helper.close();
    }

    public static void deleteRecord(Context context, int appWidgetId) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // An id with no row deletes nothing and raises no error.
        helper.getWritableDatabase().delete(TABLE_WIDGETS, "_id=?", new String[] { Integer.toString(appWidgetId) });
        helper.close();
    }
}
