/*
 * Drives every widget settings screen through Robolectric ActivityControllers. Each screen is
 * opened with a data Uri made of the widget id and type, plus "|1" for the large widget. The tests
 * tap checkboxes, pick list items and colours in the dialogs the rows open, and pause the screen
 * to redraw the widget. They check that each screen opens with rows and closes without a Uri, and
 * that the colour screen follows the "default colours" checkbox. They also cover the digital clock
 * and calendar settings, the notepad and agenda transparency, the RSS feed choice and a picked
 * notepad title colour.
 */
package com.evtatro.aniwidget.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtatro.aniwidget.ColorPreference;
import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.rss.RssPreference;
import com.evtatro.aniwidget.rss.RssProvider;
import com.evtatro.aniwidget.tool.NotepadPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The settings screens as the widget's settings button opens them: each with the widget's data
 * Uri, edited as a user taps, and paused so the widget is redrawn.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Places a widget and waits for the agenda worker it starts: that thread redraws widgets
     * through the shared record, so a type switch made meanwhile could be lost.
     */
    private static int place(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        int id = WidgetHost.place(provider);
        settle();
        return id;
    }

    private static void settle() {
        // Reads the worker's running flag under the same lock the worker holds.
        assertTrue(WidgetHost.waitFor(() -> {
            synchronized (AppWidgetShared.sLock) {
                return !AppWidgetShared.sUpdateRunning;
            }
        }));
    }

    /**
     * A null uri leaves the intent without data. setup takes the activity through creation and
     * resume, so the preference screen is built.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, String uri) {
        Intent intent = new Intent(WidgetHost.app(), cls);
        if (uri != null)
            intent.setData(Uri.parse(uri));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static Preference find(ActivityController<? extends Activity> c, int key) {
        // Looks a row up by the string resource that holds its key; only PreferenceActivity
        // screens are used.
        PreferenceActivity a = (PreferenceActivity) c.get();
        return a.findPreference(a.getString(key));
    }

    /** A tap on a row of the screen: checkboxes toggle, lists and colours open their dialogs. */
    private static void tap(ActivityController<? extends Activity> c, Preference p) {
        p.performClick(((PreferenceActivity) c.get()).getPreferenceScreen());
    }

    private static void chooseListItem(ActivityController<? extends Activity> c, int key, int index) {
        tap(c, find(c, key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the list row at index, passing a null view and the index as both position and id.
        dialog.getListView().performItemClick(null, index, index);
        // The list posts the dismissal to the dialog's window, which no frame draws here; the
        // dismissal saves the choice.
        dialog.dismiss();
        // Runs the main-thread work queued so far, such as the saving and summary update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseColor(ActivityController<? extends Activity> c, int key, int cell) {
        tap(c, find(c, key));
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.color_selection);
        // Clicks the colour grid cell at index cell in the latest dialog; the click itself applies
        // the colour, with no dismissal needed.
        grid.performItemClick(null, cell, cell);
    }

    private static boolean hasRow(Uri uri) {
        try (Cursor cursor = WidgetHost.app().getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor counts as no row; try-with-resources skips closing a null resource.
            return cursor != null && cursor.moveToFirst();
        }
    }

    private static int drawableOf(int appWidgetId, int viewId) {
        ImageView v = (ImageView) WidgetHost.view(appWidgetId).findViewById(viewId);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Per widget type: the "default colours" checkbox and the colour screen it governs (for the
     * analog clock, the large widget's notepad).
     */
    private static final int[][] COLOR_KEYS = {
        { R.string.preference_notepad_color_default, R.string.preference_notepad_color_setting },
        { R.string.preference_digital_color_default, R.string.preference_digital_color_setting },
        { R.string.preference_calendar_color_default, R.string.preference_calendar_color_setting },
        { R.string.preference_agenda_color_default, R.string.preference_agenda_color_setting },
        { R.string.preference_notepad_color_default, R.string.preference_notepad_color_setting },
        { R.string.preference_weather_color_default, R.string.preference_weather_color_setting },
        { R.string.preference_rss_color_default, R.string.preference_rss_color_setting },
    };

    /** The colour screen is enabled exactly while "default colours" is unchecked. */
    private static void assertColorScreenFollowsDefault(ActivityController<? extends Activity> c, int[] keys) {
        CheckBoxPreference useDefault = (CheckBoxPreference) find(c, keys[0]);
        Preference colors = find(c, keys[1]);
        // Checks before and after one toggle, then toggles again, leaving the checkbox as it was
        // found.
        for (int i = 0; i < 2; i++) {
            assertEquals(!useDefault.isChecked(), colors.isEnabled());
            tap(c, useDefault);
        }
    }

    @Test
    public void everyScreenOpensForStandardAndLargeWidgetsAndClosesWithoutUri() {
        int small = place(aniWidgetProvider.class);
        int large = place(aniWidgetLargeProvider.class);
        // Covers each type up to WIDGET_LAST; mPreferenceClass gives the settings screen class for
        // a type.
        for (int type = AppWidgetShared.WIDGET_ANALOGCLOCK; type <= AppWidgetShared.WIDGET_LAST; type++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) AppWidgetShared.mPreferenceClass[type];
            // The same screen is opened for the standard widget and, with "|1", for the large one;
            // only the large one's colour rows are checked.
            for (String uri : new String[] { small + " " + type, large + " " + type + "|1" }) {
                ActivityController<? extends Activity> c = open(cls, uri);
                // The uri is passed as the assertion message, so a failure names the screen and
                // widget.
                assertFalse(uri, c.get().isFinishing());
                assertTrue(uri, ((PreferenceActivity) c.get()).getPreferenceScreen().getPreferenceCount() > 0);
                if (uri.endsWith("|1"))
                    assertColorScreenFollowsDefault(c, COLOR_KEYS[type]);
                c.pause().stop().destroy();
            }
            if (cls != AgendaPreference.class)
                assertTrue(cls.getSimpleName(), Robolectric.buildActivity(cls, new Intent(WidgetHost.app(), cls)).create().get().isFinishing());
        }
        // The large calendar screen adds the agenda settings.
        assertColorScreenFollowsDefault(open(CalendarPreference.class, large + " 2|1"), COLOR_KEYS[AppWidgetShared.WIDGET_AGENDA]);
    }

    @Test
    public void digitalClockSettingsChangeTheClock() {
        int id = place(aniWidgetProvider.class);
        WidgetHost.click(id, R.id.widget_switch);
        assertTrue(WidgetHost.text(id, R.id.digital_clock_time).matches("\\d\\d:\\d\\d"));

        // The freshly placed digital clock uses 24-hour time without seconds, so these taps turn
        // 24-hour off and seconds on, giving hh:mm:ss with AM/PM after the pause.
        ActivityController<DigitalClockPreference> c = open(DigitalClockPreference.class, id + " 1");
        tap(c, find(c, R.string.preference_digital_24hour));
        tap(c, find(c, R.string.preference_digital_second));
        chooseListItem(c, R.string.preference_digital_date_format, 2);
        // The date-format row's summary shows a sample date in the chosen pattern, item 2 being
        // year-month-day.
        assertEquals("2026-12-31", find(c, R.string.preference_digital_date_format).getSummary());
        c.pause();

        assertTrue(WidgetHost.text(id, R.id.digital_clock_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(WidgetHost.text(id, R.id.digital_clock_ampm).matches("[AP]M"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), WidgetHost.text(id, R.id.digital_clock_date));
    }

    @Test
    public void calendarMondayStartAndTransparencyPickTheBackground() {
        int id = place(aniWidgetProvider.class);
        WidgetHost.click(id, R.id.widget_switch);
        WidgetHost.click(id, R.id.widget_switch);
        assertEquals(R.drawable.calendar_background, drawableOf(id, R.id.calendar_background));

        ActivityController<CalendarPreference> c = open(CalendarPreference.class, id + " 2");
        // Item 2 of the transparency list is the one whose summary reads "Transparent" when the
        // screen is opened again.
        chooseListItem(c, R.string.preference_calendar_transparency_percent, 2);
        c.pause();
        assertEquals(R.drawable.calendar_background_trans, drawableOf(id, R.id.calendar_background));

        c = open(CalendarPreference.class, id + " 2");
        assertEquals("Transparent", find(c, R.string.preference_calendar_transparency_percent).getSummary());
        tap(c, find(c, R.string.preference_calendar_start_monday));
        chooseListItem(c, R.string.preference_calendar_transparency_percent, 1);
        c.pause();
        // Monday start together with transparency item 1 picks the Monday alpha background.
        assertEquals(R.drawable.calendar_background_alpha_monday, drawableOf(id, R.id.calendar_background));
    }

    @Test
    public void notepadAndAgendaTransparencyPickTheBackground() {
        int id = place(aniWidgetProvider.class);
        // changeWidget sets the type directly, without switch taps. The notepad starts with the
        // alpha background, and one tap on the transparency checkbox gives the plain one.
        AppWidgetShared.changeWidget(WidgetHost.app(), id, AppWidgetShared.WIDGET_NOTEPAD);
        assertEquals(R.drawable.agenda_background_alpha, drawableOf(id, R.id.notepad_background));
        ActivityController<NotepadPreference> c = open(NotepadPreference.class, id + " 4");
        tap(c, find(c, R.string.preference_notepad_transparency));
        c.pause();
        assertEquals(R.drawable.agenda_background, drawableOf(id, R.id.notepad_background));

        AppWidgetShared.changeWidget(WidgetHost.app(), id, AppWidgetShared.WIDGET_AGENDA);
        // Switching to the agenda starts the worker, so the test waits for its redraw before
        // reading the background.
        settle();
        assertEquals(R.drawable.agenda_background_alpha, drawableOf(id, R.id.agenda_background));
        ActivityController<AgendaPreference> agenda = open(AgendaPreference.class, id + " 3");
        tap(agenda, find(agenda, R.string.preference_agenda_transparency));
        agenda.pause();
        assertEquals(R.drawable.agenda_background, drawableOf(id, R.id.agenda_background));
    }

    @Test
    public void feedPickedFromTheListBecomesTheWidgetsFeed() {
        int id = place(aniWidgetProvider.class);
        // Placing the widget gives it its channel row, on the RSS service's worker.
        assertTrue(WidgetHost.waitFor(() -> hasRow(RssProvider.getAppWidgetUri(id))));
        ActivityController<RssPreference> c = open(RssPreference.class, id + " 6");
        chooseListItem(c, R.string.preference_rss_url_select, 1);
        // Item 1 of the feed list must become both the stored channel URL and the URL row's
        // summary.
        String url = WidgetHost.app().getResources().getStringArray(R.array.rss_url_values)[1];
        assertEquals(url, RssProvider.getChannelUrl(WidgetHost.app(), id));
        assertEquals(url, find(c, R.string.preference_rss_url).getSummary());
    }

    @Test
    public void pickedColourShowsOnTheWidgetWhileDefaultColoursAreOff() {
        int id = place(aniWidgetLargeProvider.class);
        TextView title = (TextView) WidgetHost.view(id).findViewById(R.id.notepad_title);
        // With default colours the large widget's notepad title is 0xFF666666.
        assertEquals(0xFF666666, title.getCurrentTextColor());

        ActivityController<AnalogClockPreference> c = open(AnalogClockPreference.class, id + " 0|1");
        // Unchecking "default colours" enables the colour rows so a title colour can be picked.
        tap(c, find(c, R.string.preference_notepad_color_default));
        // Cell 13 of the grid is red.
        chooseColor(c, R.string.preference_notepad_title_color, 13);
        assertEquals(0xFFFF0000, ((ColorPreference) find(c, R.string.preference_notepad_title_color)).getValue());
        c.pause();
        title = (TextView) WidgetHost.view(id).findViewById(R.id.notepad_title);
        assertEquals(0xFFFF0000, title.getCurrentTextColor());

        // Checking default colours again brings the default back; the picked colour stays stored.
        c = open(AnalogClockPreference.class, id + " 0|1");
        tap(c, find(c, R.string.preference_notepad_color_default));
        // Re-checking defaults keeps the picked value stored while the widget returns to the
        // default colour.
        assertEquals(0xFFFF0000, ((ColorPreference) find(c, R.string.preference_notepad_title_color)).getValue());
        c.pause();
        title = (TextView) WidgetHost.view(id).findViewById(R.id.notepad_title);
        assertEquals(0xFF666666, title.getCurrentTextColor());
    }
}
