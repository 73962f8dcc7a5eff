package com.evtatro.aniwidget.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.Time;

import java.util.TimeZone;

/**
 * Stand-in for the phone's calendar provider (authority "calendar"), a host program that cannot be
 * had here. It keeps events in an in-memory database: an insert into content://calendar/events
 * stores one and notifies content://calendar/events/<id>, so the widgets' observers fire. The
 * instances query content://calendar/instances/when/<begin>/<end> answers with the events that
 * overlap the window, with the caller's selection and sort order applied. Each event is one
 * instance (rrule is kept but not expanded), and the calendar's own columns (selected, color) are
 * kept on the event. Tests and the start register it with Robolectric.setupContentProvider.
 */
public class CalendarStandIn extends ContentProvider {
    public static final String AUTHORITY = "calendar";
    public static final Uri EVENTS_URI = Uri.parse("content://calendar/events");

    private static final int EVENTS = 1;
    private static final int INSTANCES_WHEN = 2;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "events", EVENTS);
        sMatcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so each registration starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_id INTEGER DEFAULT 1, title TEXT, eventLocation TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule TEXT,"
                        + " hasAlarm INTEGER DEFAULT 0, color INTEGER DEFAULT -13408615,"
                        + " selected INTEGER DEFAULT 1, selfAttendeeStatus INTEGER DEFAULT 0,"
                        + " startDay INTEGER)");
                db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, dtstart AS begin,"
                        + " dtend AS \"end\", startDay, allDay, color, title, rrule, hasAlarm,"
                        + " eventLocation, calendar_id, selected, selfAttendeeStatus FROM events");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != EVENTS)
            throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values);
        long begin = row.getAsLong("dtstart");
        if (!row.containsKey("dtend"))
            row.put("dtend", begin);
        // startDay is the Julian day of the start: in UTC for all-day events, else local time.
        Integer allDay = row.getAsInteger("allDay");
        boolean isAllDay = allDay != null && allDay != 0;
        long gmtoff = isAllDay ? 0 : TimeZone.getDefault().getOffset(begin) / 1000;
        row.put("startDay", Time.getJulianDay(begin, gmtoff));
        long id = mHelper.getWritableDatabase().insert("events", null, row);
        Uri eventUri = ContentUris.withAppendedId(EVENTS_URI, id);
        getContext().getContentResolver().notifyChange(eventUri, null);
        return eventUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the instances window can be queried here; any other URI, events included, throws
        // IllegalArgumentException, though Android's calendar provider also answers queries on
        // events and calendars.
        if (sMatcher.match(uri) != INSTANCES_WHEN)
            throw new IllegalArgumentException("Unknown URI " + uri);
        // An instance overlaps the window when it begins by the window's end and ends after its
        // begin. The window's bounds go first among the arguments.
        String where = "begin <= CAST(? AS INTEGER) AND \"end\" >= CAST(? AS INTEGER)";
        if (selection != null)
            where += " AND (" + selection + ")";
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[2 + extra];
        args[0] = uri.getPathSegments().get(3);
        args[1] = uri.getPathSegments().get(2);
        if (extra > 0)
            System.arraycopy(selectionArgs, 0, args, 2, extra);
        return mHelper.getReadableDatabase().query("instances", projection, where, args,
                null, null, sortOrder);
    }

    /**
     * getType always returns null here, whereas Android's calendar provider reports a MIME type
     * for its event and instance URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes always throw here as well, whereas the real calendar provider removes the matching
     * events.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
