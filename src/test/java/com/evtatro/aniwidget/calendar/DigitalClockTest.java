package com.evtatro.aniwidget.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockTest {
    /** Saves the settings as the digital clock screen does, then leaves the screen. */
    private static void settings(String uri, boolean is24Hour, boolean second, String dateFormat) {
        Context c = WidgetHost.app();
        c.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(c.getString(R.string.preference_digital_24hour), is24Hour)
                .putBoolean(c.getString(R.string.preference_digital_second), second)
                .putString(c.getString(R.string.preference_digital_date_format), dateFormat).commit();
        Intent intent = new Intent(c, DigitalClockPreference.class).setData(Uri.parse(uri));
        Robolectric.buildActivity(DigitalClockPreference.class, intent).setup().pause();
        WidgetHost.runServices();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void digitalClockFollowsHourSecondAndDateSettings() {
        int id = WidgetHost.place(aniWidgetProvider.class);
        WidgetHost.click(id, R.id.widget_switch);

        settings(id + " 1", true, false, "MM-dd-yyyy");
        assertEquals(now("EEEE"), WidgetHost.text(id, R.id.digital_clock_week));
        assertEquals(now("MM-dd-yyyy"), WidgetHost.text(id, R.id.digital_clock_date));
        assertTrue(WidgetHost.text(id, R.id.digital_clock_time).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, WidgetHost.view(id).findViewById(R.id.digital_clock_ampm).getVisibility());

        settings(id + " 1", false, true, "yyyy/MM/dd");
        assertEquals(now("yyyy/MM/dd"), WidgetHost.text(id, R.id.digital_clock_date));
        assertTrue(WidgetHost.text(id, R.id.digital_clock_time).matches("(0\\d|1[0-2]):\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, WidgetHost.view(id).findViewById(R.id.digital_clock_ampm).getVisibility());
        assertTrue(WidgetHost.text(id, R.id.digital_clock_ampm).matches("AM|PM"));

        WidgetHost.remove(id, true);
    }

    @Test
    public void largeClockKeyOpensAndClosesToolbar() {
        int id = WidgetHost.place(aniWidgetLargeProvider.class);
        WidgetHost.click(id, R.id.widget_switch);
        // The key state is kept for all large clocks, so start from a closed toolbar.
        if (WidgetHost.view(id).findViewById(R.id.toolbar_help).getVisibility() == View.VISIBLE)
            WidgetHost.click(id, R.id.toolbar_key);
        int[] tools = { R.id.toolbar_flashlight, R.id.toolbar_airplane, R.id.toolbar_help, R.id.toolbar_silent, R.id.toolbar_wifi };
        int[] twins = { R.id.toolbar_flashlight_disabled, R.id.toolbar_airplane_disabled, R.id.toolbar_help_disabled,
                R.id.toolbar_silent_disabled, R.id.toolbar_wifi_disabled };

        for (boolean open : new boolean[] { false, true, false }) {
            View v = WidgetHost.view(id);
            for (int i = 0; i < tools.length; i++) {
                assertEquals(open ? View.VISIBLE : View.GONE, v.findViewById(tools[i]).getVisibility());
                assertEquals(open ? View.GONE : View.VISIBLE, v.findViewById(twins[i]).getVisibility());
            }
            ImageView background = (ImageView) v.findViewById(R.id.toolbar_background);
            assertEquals(open ? R.drawable.toolbar_opened : R.drawable.toolbar_closed,
                    shadowOf(background.getDrawable()).getCreatedFromResId());
            WidgetHost.click(id, R.id.toolbar_key);
        }
        WidgetHost.remove(id, true);
    }
}
