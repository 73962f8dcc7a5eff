package com.evtatro.aniwidget.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.tool.ToolbarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarBroadcastReceiverTest {
    private static long nextMidnight() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static List<ScheduledAlarm> midnightAlarms(ShadowAlarmManager alarms) {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (ToolbarService.ACTION_CALENDAR_MIDNIGHT_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                found.add(alarm);
        return found;
    }

    /** One midnight alarm, set for the next midnight; the widget was redrawn with the face stored meanwhile. */
    private static void assertRearmedAndRedrawn(ShadowAlarmManager alarms, int id, int face) {
        assertEquals(1, midnightAlarms(alarms).size());
        assertEquals(nextMidnight() / 1000, midnightAlarms(alarms).get(0).getTriggerAtMs() / 1000);
        assertEquals(View.VISIBLE, WidgetHost.view(id).findViewById(face).getVisibility());
    }

    @Test
    public void midnightAndTimeChangeRearmAlarmAndRedrawWidgets() {
        Context context = WidgetHost.app();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        int id = WidgetHost.place(aniWidgetProvider.class);

        AppWidgetShared.setAnalogClockType(context, id, 4);
        alarms.fireAlarm(midnightAlarms(alarms).get(0));
        WidgetHost.runServices();
        assertRearmedAndRedrawn(alarms, id, R.id.clock_flower);

        AppWidgetShared.setAnalogClockType(context, id, 5);
        new CalendarBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        WidgetHost.runServices();
        assertRearmedAndRedrawn(alarms, id, R.id.clock_earth);

        AppWidgetShared.setAnalogClockType(context, id, 2);
        new CalendarBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        WidgetHost.runServices();
        assertRearmedAndRedrawn(alarms, id, R.id.clock_fluit);
    }
}
