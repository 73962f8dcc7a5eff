package com.evtatro.aniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.GridView;

import com.evtatro.aniwidget.calendar.AnalogClockPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridSelectionActivityTest {
    @Test
    public void chosenFaceShowsOnTheWidget() {
        int id = WidgetHost.place(aniWidgetLargeProvider.class);
        Intent settings = new Intent(WidgetHost.app(), AnalogClockPreference.class).setData(Uri.parse(id + " 0|1"));
        AnalogClockPreference screen = Robolectric.buildActivity(AnalogClockPreference.class, settings).setup().get();
        Preference type = screen.findPreference(WidgetHost.app().getString(R.string.preference_analog_clock_type));
        type.getOnPreferenceClickListener().onPreferenceClick(type);

        Intent intent = shadowOf(WidgetHost.app()).getNextStartedActivity();
        assertEquals(GridSelectionActivity.class.getName(), intent.getComponent().getClassName());
        GridSelectionActivity grid = Robolectric.buildActivity(GridSelectionActivity.class, intent).setup().get();
        GridView faces = (GridView) grid.findViewById(R.id.grid_selection);
        assertEquals(AnalogClockPreference.mAnalogClockDrawables.length, faces.getAdapter().getCount());

        faces.performItemClick(null, 4, 4);
        WidgetHost.runServices();
        assertTrue(grid.isFinishing());
        WidgetProviderTest.assertFace(id, R.id.clock_flower);
    }
}
