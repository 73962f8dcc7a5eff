package com.evtatro.aniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.evtatro.aniwidget.tool.FlashlightActivity;
import com.evtatro.aniwidget.tool.NotepadEditActivity;
import com.evtatro.aniwidget.tool.NotepadPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private static final int[] ACTIONS = { R.id.action_google_calendar, R.id.action_notepad_edit,
            R.id.action_weather_multidays, R.id.action_rss_view, R.id.action_refresh, R.id.action_preference, R.id.action_help };

    /** Opens the panel the widget's More button starts, with the widget shown as the given type. */
    private static aniWidgetPanel open(int id, int type) {
        Intent intent = new Intent(WidgetHost.app(), aniWidgetPanel.class).setData(android.net.Uri.parse(id + " " + type));
        return Robolectric.buildActivity(aniWidgetPanel.class, intent).setup().get();
    }

    /** Taps a panel button; every tap closes the panel. Returns the activity it started, if any. */
    private static Intent tap(aniWidgetPanel panel, int button) {
        shadowOf(WidgetHost.app()).clearNextStartedActivities();
        panel.findViewById(button).performClick();
        assertTrue(panel.isFinishing());
        WidgetHost.runServices();
        Intent started = shadowOf(panel).getNextStartedActivity();
        return started != null ? started : shadowOf(WidgetHost.app()).getNextStartedActivity();
    }

    @Test
    public void panelShowsActionsOfTheTypeAndEachTapActsAndCloses() {
        int id = WidgetHost.place(aniWidgetProvider.class);
        WidgetHost.click(id, R.id.panel);
        Intent intent = shadowOf(WidgetHost.app()).getNextStartedActivity();
        assertEquals(aniWidgetPanel.class.getName(), intent.getComponent().getClassName());
        assertEquals(id + " 0", intent.getData().toString());

        // Visible actions per type, in ACTIONS order.
        String[] shown = { "0000011", "0000011", "0000011", "1000011", "0100011", "0010111", "0001111" };
        for (int type = 0; type < shown.length; type++) {
            aniWidgetPanel panel = open(id, type);
            for (int i = 0; i < ACTIONS.length; i++)
                assertEquals("type " + type + " action " + i, shown[type].charAt(i) == '1' ? View.VISIBLE : View.GONE,
                        panel.findViewById(ACTIONS[i]).getVisibility());
        }

        Intent started = tap(open(id, 4), R.id.action_notepad_edit);
        assertEquals(NotepadEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id + " 4", started.getData().toString());
        assertEquals(NotepadPreference.class.getName(), tap(open(id, 4), R.id.action_preference).getComponent().getClassName());
        assertEquals(aniWidget.class.getName(), tap(open(id, 4), R.id.action_help).getComponent().getClassName());
        assertEquals(id + " 3", tap(open(id, 3), R.id.action_google_calendar).getData().toString());
        assertEquals(FlashlightActivity.class.getName(), tap(open(id, 0), R.id.tool_flashlight).getComponent().getClassName());

        AudioManager audio = (AudioManager) WidgetHost.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tap(open(id, 0), R.id.tool_silent);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        tap(open(id, 0), R.id.widget_calendar);
        assertNotNull(WidgetHost.view(id).findViewById(R.id.calendar_day_11));
        tap(open(id, 2), R.id.widget_notepad);
        assertNotNull(WidgetHost.view(id).findViewById(R.id.notepad_content));
        tap(open(id, 4), R.id.ani_panel);
        assertNotNull(WidgetHost.view(id).findViewById(R.id.notepad_content));
    }
}
