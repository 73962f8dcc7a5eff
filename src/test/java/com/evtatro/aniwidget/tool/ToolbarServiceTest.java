/*
 * Exercises the widget's switch button and the large widget's toolbar. assertCycle taps switch,
 * lets pending work settle and looks for a view only the expected layout has, so each marker array
 * encodes the order the types cycle in. The toolbar test brings the toolbar up, then checks that
 * the silent and wifi toggles both follow and change the AudioManager and WifiManager the context
 * returns. It also checks that airplane opens the system settings screen, and that flashlight and
 * help start their activities.
 */
package com.evtatro.aniwidget.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.WidgetProviderTest;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarServiceTest {
    /** A view only the layout of each type has, in switching order. */
    private static void assertCycle(int id, int[] markers) {
        for (int marker : markers) {
            WidgetHost.click(id, R.id.widget_switch);
            WidgetProviderTest.settle();
            // On failure the message lists the widget's texts, showing which layout was drawn
            // instead.
            assertNotNull(WidgetHost.texts(id).toString(), WidgetHost.view(id).findViewById(marker));
        }
    }

    @Test
    public void switchCyclesThroughEveryTypeAndLargeSkipsAgendaAndNotepad() {
        int small = WidgetProviderTest.place(aniWidgetProvider.class);
        int large = WidgetProviderTest.place(aniWidgetLargeProvider.class);

        // The small widget passes through seven layouts, one per tap, in this order.
        assertCycle(small, new int[] { R.id.digital_clock_time, R.id.calendar_day_11, R.id.agenda_what,
                R.id.notepad_content, R.id.weather_city, R.id.rss_title, R.id.clock_default });
        assertCycle(large, new int[] { R.id.toolbar_key, R.id.calendar_day_11, R.id.weather_date1, R.id.rss_title,
                R.id.notepad_content });
        assertNotNull(WidgetHost.view(large).findViewById(R.id.clock_default));
    }

    @Test
    public void largeToolbarTogglesSilentWifiAirplaneAndStartsTools() {
        Context context = WidgetHost.app();
        int id = WidgetProviderTest.place(aniWidgetLargeProvider.class);
        // One switch from the start brings up the toolbar layout, the first marker in the large
        // cycle.
        WidgetHost.click(id, R.id.widget_switch);
        // toolbar_key is tapped only when toolbar_help is hidden, so the help button can be tapped
        // later whichever state the toolbar opened in.
        if (WidgetHost.view(id).findViewById(R.id.toolbar_help).getVisibility() != View.VISIBLE)
            WidgetHost.click(id, R.id.toolbar_key);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The toggle states follow changes made outside the widget.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // getSilentMode reports 0 for the normal ringer and 1 for silent, whatever set the ringer.
        assertEquals(0, ToolbarService.getSilentMode(context));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(1, ToolbarService.getSilentMode(context));
        // From silent one tap gives normal, and a second tap from normal gives vibrate.
        WidgetHost.click(id, R.id.toolbar_silent);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        WidgetHost.click(id, R.id.toolbar_silent);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // The check is relative to the current state: one tap must invert it. Restoring it by hand
        // then shows getWifiMode reporting 1 for on and 0 for off.
        boolean wifiOn = wifi.isWifiEnabled();
        WidgetHost.click(id, R.id.toolbar_wifi);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        wifi.setWifiEnabled(wifiOn);
        assertEquals(wifiOn ? 1 : 0, ToolbarService.getWifiMode(context));

        // Only the system writes airplane mode: the toggle opens its settings screen.
        shadowOf(WidgetHost.app()).clearNextStartedActivities();
        WidgetHost.click(id, R.id.toolbar_airplane);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(WidgetHost.app()).getNextStartedActivity().getAction());

        WidgetHost.click(id, R.id.toolbar_flashlight);
        assertEquals(FlashlightActivity.class.getName(), shadowOf(WidgetHost.app()).getNextStartedActivity().getComponent().getClassName());
        WidgetHost.click(id, R.id.toolbar_help);
        Intent help = shadowOf(WidgetHost.app()).getNextStartedActivity();
        assertEquals(aniWidget.class.getName(), help.getComponent().getClassName());
        // The help intent carries the widget id followed by " 1|1" as its data.
        assertEquals(id + " 1|1", help.getData().toString());
        // Null shows the taps above started no further activity.
        assertNull(shadowOf(WidgetHost.app()).getNextStartedActivity());
        WidgetHost.remove(id, true);
    }
}
