/*
 * Robolectric tests that place and remove the standard and large widgets through WidgetHost. A
 * placed widget should show the bar-faced analog clock, own one row in the widgets table, and get
 * a weather row and an RSS row. Removing one widget must drop only that widget's data. The shared
 * calendar-events content observer and the alarms must go only once the last widget is removed,
 * even when the host delivers that removal to a different provider instance. The static place and
 * settle helpers are also used by the other widget test classes, so that each test waits out the
 * agenda worker before tapping.
 */
package com.evtatro.aniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.rss.RssProvider;
import com.evtatro.aniwidget.weather.WeatherProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    /**
     * The six analog clock face view ids; assertFace expects exactly one of them to be visible at
     * a time.
     */
    private static final int[] CLOCKS = { R.id.clock_default, R.id.clock_bar, R.id.clock_fluit,
            R.id.clock_sports, R.id.clock_flower, R.id.clock_earth };

    /** Only the given face of the six clocks shows. */
    static void assertFace(int appWidgetId, int face) {
        // For example, with face clock_bar that view must be VISIBLE and the other five must be
        // GONE.
        for (int clock : CLOCKS)
            assertEquals(clock == face ? View.VISIBLE : View.GONE,
                    WidgetHost.view(appWidgetId).findViewById(clock).getVisibility());
    }

    /**
     * Waits until the agenda worker thread is done (it holds its wake lock until then): it reads and
     * writes the same scratch record as taps on the main thread.
     */
    public static void settle() {
        // Polls through WidgetHost.waitFor and fails the test if waitFor returns false while the
        // most recent wake lock is still held.
        assertTrue(WidgetHost.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
    }

    /** Places a widget and lets the work placing starts settle. */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        int id = WidgetHost.place(provider);
        settle();
        return id;
    }

    static long records(int appWidgetId) {
        // Opens the database file read-only so the count cannot change what it checks. It counts
        // the widgets-table rows whose _id is the widget id: 1 while placed, 0 once removed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(WidgetHost.app().getDatabasePath("aniwidget.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "widgets", "_id=?", new String[] { Integer.toString(appWidgetId) });
        } finally {
            db.close();
        }
    }

    static int rows(int appWidgetId) {
        int n = 0;
        // The weather and RSS providers each keep one row per widget, so a placed widget gives 2
        // and a removed one gives 0.
        for (Uri uri : new Uri[] { WeatherProvider.getAppWidgetUri(appWidgetId), RssProvider.getAppWidgetUri(appWidgetId) }) {
            Cursor c = WidgetHost.app().getContentResolver().query(uri, null, null, null, null);
            n += c.getCount();
            c.close();
        }
        return n;
    }

    @Test
    public void standardWidgetShowsAnalogClock() {
        // place settles, so the assertions below see the drawing that placing started.
        int id = place(aniWidgetProvider.class);

        assertFace(id, R.id.clock_bar);
        assertEquals(1, records(id));
        assertFalse(AppWidgetShared.isLargeWidget(WidgetHost.app(), id));
        // The "Switch" text must appear on the standard widget's view.
        assertTrue(WidgetHost.texts(id).contains("Switch"));
    }

    @Test
    public void largeWidgetShowsAnalogClockAndNotepad() {
        int id = place(aniWidgetLargeProvider.class);

        assertFace(id, R.id.clock_bar);
        assertTrue(AppWidgetShared.isLargeWidget(WidgetHost.app(), id));
        assertEquals("Notepad", WidgetHost.text(id, R.id.notepad_title));
        assertEquals("", WidgetHost.text(id, R.id.notepad_content));
    }

    @Test
    public void removingWidgetsDropsRecordsThenObserverAndAlarms() {
        // The calendar events Uri on which the widgets register their content observer; the count
        // stays 1 with two widgets placed, so they share one observer.
        Uri events = Uri.parse("content://calendar/events");
        AlarmManager am = (AlarmManager) WidgetHost.app().getSystemService(Context.ALARM_SERVICE);
        int first = WidgetHost.place(aniWidgetProvider.class);
        int second = WidgetHost.place(aniWidgetProvider.class);
        // Placing gives each widget its weather and RSS rows.
        assertTrue(WidgetHost.waitFor(() -> rows(first) == 2 && rows(second) == 2));
        settle();
        assertEquals(1, shadowOf(WidgetHost.app().getContentResolver()).getContentObservers(events).size());
        // Records the alarm count so that removing the first widget can be shown to leave every
        // alarm in place.
        int alarms = shadowOf(am).getScheduledAlarms().size();
        assertTrue(alarms > 0);

        // With a second widget still placed, only the first widget's record and rows go; the
        // observer and the alarms stay.
        WidgetHost.remove(first, false);
        assertEquals(0, records(first));
        assertEquals(0, rows(first));
        assertEquals(1, records(second));
        assertEquals(alarms, shadowOf(am).getScheduledAlarms().size());

        // The host delivers the last removal to another provider instance than the first placing.
        WidgetHost.remove(second, true);
        // The last removal clears the second record, unregisters the observer and leaves no
        // scheduled alarm.
        assertEquals(0, records(second));
        assertTrue(shadowOf(WidgetHost.app().getContentResolver()).getContentObservers(events).isEmpty());
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        // Likewise for the large widgets' own observer: Android enables each provider on its first
        // widget (Robolectric only the first provider), on yet another instance.
        int large = WidgetHost.place(aniWidgetLargeProvider.class);
        // Sends the enabled broadcast by hand on a fresh provider instance, after which exactly
        // one observer is registered again.
        new aniWidgetLargeProvider().onReceive(WidgetHost.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(1, shadowOf(WidgetHost.app().getContentResolver()).getContentObservers(events).size());
        // The second large widget is placed with place, so the agenda worker has stopped before
        // the removals.
        int later = place(aniWidgetLargeProvider.class);
        WidgetHost.remove(large, false);
        WidgetHost.remove(later, true);
        // Removing both large widgets, the last one on another instance, unregisters the observer.
        assertTrue(shadowOf(WidgetHost.app().getContentResolver()).getContentObservers(events).isEmpty());
    }
}
