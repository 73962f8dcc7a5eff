/*
 * Tests of the agenda view, fed from the CalendarStandIn content provider, which is registered
 * again before every test. Each test inserts events, places a widget, taps its switch button until
 * the agenda shows, then reads the texts. The tests cover skipping a declined event, the next-run
 * alarm, paging between events and stopping at both ends, the untitled and empty cases, refresh
 * after an insert, the calendar-app button and the large widget's month-plus-agenda view. settle
 * reads AppWidgetShared.sUpdateRunning under sLock, the lock the agenda worker uses, so every
 * assertion runs after the worker's redraw.
 */
package com.evtatro.aniwidget.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.stub.CalendarStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;
    private Context mApp;

    @Before
    public void setUp() {
        mApp = WidgetHost.app();
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarStandIn.AUTHORITY);
    }

    /**
     * Every event lasts exactly one hour from begin. The caller gets begin back to compute
     * expected texts and alarm times. The values in extra are filled in and sent as they are, so a
     * caller can add columns such as selfAttendeeStatus.
     */
    private long insert(String title, String where, long begin, ContentValues extra) {
        ContentValues values = extra == null ? new ContentValues() : extra;
        values.put("title", title);
        values.put("eventLocation", where);
        values.put("dtstart", begin);
        values.put("dtend", begin + HOUR);
        mApp.getContentResolver().insert(CalendarStandIn.EVENTS_URI, values);
        return begin;
    }

    /** Waits until the agenda worker thread has redrawn the widgets and stopped. */
    private static void settle() {
        // The flag is read inside the same lock the worker holds, so this sees the worker's latest
        // write.
        assertTrue(WidgetHost.waitFor(() -> {
            synchronized (AppWidgetShared.sLock) {
                return !AppWidgetShared.sUpdateRunning;
            }
        }));
    }

    /** Places a widget and taps its switch button until it shows the agenda (or calendar). */
    private static int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int switches) {
        // Settles before the first tap because taps and the worker both write the widget's shared
        // record. The number of taps depends on the widget: three reach the agenda on the standard
        // widget, two reach the calendar on the large one.
        int id = WidgetHost.place(provider);
        settle();
        for (int i = 0; i < switches; i++)
            WidgetHost.click(id, R.id.widget_switch);
        settle();
        return id;
    }

    private static String what(int id) {
        return WidgetHost.text(id, R.id.agenda_what);
    }

    /** The header shows today's weekday, in capitals as in every state, and day of month. */
    private static void assertHeaderIsToday(int id) {
        Calendar today = Calendar.getInstance();
        // The weekday is upper-cased because the header shows it in capitals.
        assertEquals(DateUtils.getDayOfWeekString(today.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG).toUpperCase(),
                WidgetHost.text(id, R.id.agenda_day_of_week));
        assertEquals(Integer.toString(today.get(Calendar.DAY_OF_MONTH)), WidgetHost.text(id, R.id.agenda_day_of_month));
    }

    @Test
    public void showsNextEventAndSetsAlarmAtItsFlip() {
        long now = System.currentTimeMillis();
        ContentValues declined = new ContentValues();
        // A selfAttendeeStatus of 2 marks Declined as refused. It begins an hour from now, before
        // Dentist, so seeing Dentist proves that declined events are skipped.
        declined.put("selfAttendeeStatus", 2);
        insert("Declined", "Nowhere", now + HOUR, declined);
        long begin = insert("Dentist", "Main St", now + 26 * HOUR, null);
        insert("Gym", "Club", now + 50 * HOUR, null);

        int id = place(aniWidgetProvider.class, 3);

        assertHeaderIsToday(id);
        assertEquals("Dentist", what(id));
        assertEquals("Main St", WidgetHost.text(id, R.id.agenda_where));
        // formatDateRange with the same start and end gives one abbreviated date and time, so the
        // when text shows only the start.
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        assertEquals(DateUtils.formatDateRange(mApp, begin, begin, flags), WidgetHost.text(id, R.id.agenda_when));

        // The next run is due when the event flips, half way through it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm update = null;
        // Picks the scheduled alarm whose PendingIntent equals the agenda update intent; if
        // several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (aniWidgetProvider.getAgendaUpdateIntent(mApp).equals(alarm.operation))
                update = alarm;
        assertNotNull(update);
        // Dentist runs from begin to begin + HOUR, so its flip and the next run fall at begin + 30
        // minutes.
        assertEquals(begin + HOUR / 2, update.triggerAtTime);
    }

    @Test
    public void pagesBetweenEventsAndStopsAtTheEnds() {
        long now = System.currentTimeMillis();
        insert("First", "A", now + 26 * HOUR, null);
        insert("Second", "B", now + 50 * HOUR, null);
        int id = place(aniWidgetProvider.class, 3);

        // Paging clamps: next on the last event and prev on the first leave the shown event
        // unchanged.
        assertEquals("First", what(id));
        WidgetHost.click(id, R.id.agenda_next);
        assertEquals("Second", what(id));
        WidgetHost.click(id, R.id.agenda_next);
        assertEquals("Second", what(id));
        WidgetHost.click(id, R.id.agenda_prev);
        assertEquals("First", what(id));
        WidgetHost.click(id, R.id.agenda_prev);
        assertEquals("First", what(id));

        // The phone's calendar is emptied without a change notice: the next page shows no event.
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarStandIn.AUTHORITY);
        // Only this tap makes the widget read the calendar again, so it now shows the no-event
        // text.
        WidgetHost.click(id, R.id.agenda_next);
        assertEquals(mApp.getString(R.string.agenda_no_event), what(id));
    }

    @Test
    public void untitledEventShowsPlaceholderLabel() {
        // A null title must show the placeholder label, while the location still shows.
        insert(null, "Room 4", System.currentTimeMillis() + 26 * HOUR, null);
        int id = place(aniWidgetProvider.class, 3);

        assertEquals(mApp.getString(R.string.agenda_no_what_label), what(id));
        assertEquals("Room 4", WidgetHost.text(id, R.id.agenda_where));
    }

    @Test
    public void noEventsShowsNoEventText() {
        int id = place(aniWidgetProvider.class, 3);

        assertEquals(mApp.getString(R.string.agenda_no_event), what(id));
        // With no event, the when field is empty rather than showing a time.
        assertEquals("", WidgetHost.text(id, R.id.agenda_when));
    }

    @Test
    public void insertingEventsAfterPlacingRefreshesTheWidget() {
        int id = place(aniWidgetProvider.class, 3);
        assertEquals(mApp.getString(R.string.agenda_no_event), what(id));

        long now = System.currentTimeMillis();
        insert("Lunch", "Cafe", now + 26 * HOUR, null);
        insert("Dinner", "Home", now + 50 * HOUR, null);
        // The inserts lead to a redraw by the agenda worker, which settle waits for.
        settle();

        assertEquals("Lunch", what(id));
        // Paging starts from the first event, as for a widget placed after the events.
        WidgetHost.click(id, R.id.agenda_next);
        assertEquals("Dinner", what(id));
    }

    @Test
    public void calendarButtonLaunchesTheCalendarApp() {
        int id = place(aniWidgetProvider.class, 3);
        WidgetHost.click(id, R.id.calendar_google_calendar);

        // The button must start the calendar app's launcher activity as a MAIN/LAUNCHER intent.
        Intent launch = shadowOf(WidgetHost.app()).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals("com.android.calendar", launch.getComponent().getPackageName());
        assertEquals("com.android.calendar.LaunchActivity", launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void largeCalendarShowsTheAgendaBesideTheMonth() {
        insert("Review", "Office", System.currentTimeMillis() + 26 * HOUR, null);
        // Two taps bring the large widget to its calendar, which also shows the agenda.
        int id = place(aniWidgetLargeProvider.class, 2);

        // The month title is formatted as a full month name and year, in the default locale.
        String month = new SimpleDateFormat("MMMM yyyy").format(new Date(System.currentTimeMillis()));
        assertEquals(month, WidgetHost.text(id, R.id.calendar_month_year));
        assertHeaderIsToday(id);
        assertEquals("Review", what(id));
        assertEquals("Office", WidgetHost.text(id, R.id.agenda_where));
    }
}
