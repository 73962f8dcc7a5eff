/*
 * Checks the calendar month grid on the standard widget. The tests cover the month title, all 42
 * day cells, the colour of today's cell, stepping forward into January of the next year and back,
 * a Monday week start, and the background chosen by the transparency percentage. The expected
 * cells are computed independently with GregorianCalendar by lead and grid, then compared with the
 * texts of the widget's cells. Settings are written to shared preferences, then the calendar
 * settings screen is opened and paused so that the widget is redrawn.
 */
package com.evtatro.aniwidget.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.WidgetProviderTest;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.aniWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {
    private int mId;

    /** Cells before day 1: the rest of the week before it, a full week if day 1 is a Sunday. */
    private static int lead(int year, int month, boolean monday) {
        // back is the weekday of day 1 counted from Sunday, 0 to 6, and 0 becomes a full week. For
        // example, if day 1 is a Wednesday the lead is 3 cells, or 2 with a Monday start; if day 1
        // is a Sunday it is 7, or 6.
        int back = new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        return (back == 0 ? 7 : back) - (monday ? 1 : 0);
    }

    private static List<String> grid(int year, int month, boolean monday) {
        Calendar c = new GregorianCalendar(year, month, 1);
        c.add(Calendar.DAY_OF_MONTH, -lead(year, month, monday));
        List<String> days = new ArrayList<String>();
        // 42 cells cover six weeks. Day numbers below 10 get two leading spaces, matching the cell
        // texts.
        for (int i = 0; i < 42; i++, c.add(Calendar.DAY_OF_MONTH, 1))
            days.add((c.get(Calendar.DAY_OF_MONTH) < 10 ? "  " : "") + c.get(Calendar.DAY_OF_MONTH));
        return days;
    }

    private List<String> cells() {
        List<String> days = new ArrayList<String>();
        for (int i = 0; i < 42; i++)
            days.add(((TextView) WidgetHost.view(mId).findViewById(R.id.calendar_day_11 + i)).getText().toString());
        return days;
    }

    private void assertMonth(int year, int month, boolean monday) {
        String title = new SimpleDateFormat("MMMM yyyy").format(new GregorianCalendar(year, month, 1).getTime());
        assertEquals(title, WidgetHost.text(mId, R.id.calendar_month_year));
        assertEquals(grid(year, month, monday), cells());
    }

    /** Saves the settings as the calendar screen does, then leaves the screen. */
    private void settings(boolean monday, String percent) {
        Context c = WidgetHost.app();
        c.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(c.getString(R.string.preference_calendar_start_monday), monday)
                .putString(c.getString(R.string.preference_calendar_transparency_percent), percent).commit();
        // The data Uri is the widget id and type 2, which the calendar screen handles.
        Intent intent = new Intent(c, CalendarPreference.class).setData(Uri.parse(mId + " 2"));
        // Pausing the screen applies the stored settings; runServices then runs the work the pause
        // started, so the widget has been redrawn.
        Robolectric.buildActivity(CalendarPreference.class, intent).setup().pause();
        WidgetHost.runServices();
    }

    private int background() {
        return shadowOf(((ImageView) WidgetHost.view(mId).findViewById(R.id.calendar_background)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void monthGridMarksTodayAndStepsAcrossYearEnd() {
        mId = WidgetProviderTest.place(aniWidgetProvider.class);
        WidgetHost.click(mId, R.id.widget_switch);
        WidgetHost.click(mId, R.id.widget_switch);
        settings(false, "100");
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        assertMonth(year, now.get(Calendar.MONTH), false);
        // Today's cell index is the lead plus the day of month minus one; for example, a lead of 3
        // and the 5th give cell 7.
        int today = lead(year, now.get(Calendar.MONTH), false) + now.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals(PreferenceData.DEFAULT_CALENDAR_TODAY_COLOR,
                ((TextView) WidgetHost.view(mId).findViewById(R.id.calendar_day_11 + today)).getCurrentTextColor());
        assertEquals(R.drawable.calendar_background, background());

        // Taps once for each month left in the year. For example, in October (month 9) three taps
        // reach January of the next year.
        for (int month = now.get(Calendar.MONTH); month < 12; month++)
            WidgetHost.click(mId, R.id.calendar_next);
        assertMonth(year + 1, Calendar.JANUARY, false);
        WidgetHost.click(mId, R.id.calendar_prev);
        assertMonth(year, Calendar.DECEMBER, false);

        // "70" with a Monday start picks the Monday alpha background, "0" the transparent one and
        // "100" the plain one.
        settings(true, "70");
        assertMonth(year, Calendar.DECEMBER, true);
        assertEquals(R.drawable.calendar_background_alpha_monday, background());
        settings(false, "0");
        assertEquals(R.drawable.calendar_background_trans, background());
    }
}
