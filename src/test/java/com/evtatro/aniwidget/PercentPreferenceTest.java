/*
 * Drives PercentPreference inside a real CalendarPreference screen. The row's text is read through
 * a fresh getView, and setInDialog works the dialog through its seek bar and OK button. The stored
 * value is read back from the default shared preferences after each change, including one refused
 * by a listener.
 */
package com.evtatro.aniwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtatro.aniwidget.calendar.CalendarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The percent control on a settings screen: its row shows "N%", and its dialog's seek bar sets
 * the value unless a change listener refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PercentPreferenceTest {

    /**
     * The row and the dialog content both hold a view with the id percent_text, so one helper
     * reads either.
     */
    private static String percentText(View view) {
        return ((TextView) view.findViewById(R.id.percent_text)).getText().toString();
    }

    /** Opens the dialog from the row, drags the seek bar to the value and taps OK. */
    private static void setInDialog(PreferenceActivity a, PercentPreference p, int value) {
        p.performClick(a.getPreferenceScreen());
        // Gets the dialog that the click above has just shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.percent_seekbar)).setProgress(value);
        // The dialog's label follows the seek bar before OK is pressed.
        assertEquals(value + "%", percentText(dialog.getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click finish before the caller reads the
        // row or the stored value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowShowsPercentAndDialogSetsIt() {
        // A placed widget gives the id that goes into the settings screen's data, "<id> 2".
        int id = WidgetHost.place(aniWidgetProvider.class);
        Intent intent = new Intent(WidgetHost.app(), CalendarPreference.class).setData(Uri.parse(id + " 2"));
        PreferenceActivity a = Robolectric.buildActivity(CalendarPreference.class, intent).setup().get();

        PercentPreference p = new PercentPreference(a);
        p.setKey("percent");
        p.setDefaultValue(75);
        a.getPreferenceScreen().addPreference(p);
        // getView with no view to reuse builds a new row, so the text shows the default of 75
        // before any dialog.
        assertEquals("75%", percentText(p.getView(null, a.getListView())));

        setInDialog(a, p, 40);
        assertEquals("40%", percentText(p.getView(null, a.getListView())));
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(a).getInt("percent", -1));

        // A listener that refuses the value leaves the row and the stored value as they were.
        p.setOnPreferenceChangeListener((preference, value) -> false);
        setInDialog(a, p, 10);
        assertEquals("40%", percentText(p.getView(null, a.getListView())));
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(a).getInt("percent", -1));
    }
}
