/*
 * Covers the weather widget type: city search in WeatherPreference, per-widget coordinates,
 * fetching and drawing on small and large widgets, paging and units, refresh, the forecasts
 * activity and the error path. setUp serves StubWeatherService on a fresh StubWebServer and writes
 * its URL as service "0" before any widget is placed, so every fetch reaches it. placeWeather and
 * switchToWeather give each test a widget of weather type, and waitFor polls until the background
 * fetch has drawn. The city search runs on threads whose classes are nested in WeatherPreference,
 * each with its own looper. The tests post taps to those loopers, and tearDown and
 * searchThreadsEnded find the threads by their enclosing class.
 */
package com.evtatro.aniwidget.weather;

import static com.evtatro.aniwidget.WidgetHost.app;
import static com.evtatro.aniwidget.WidgetHost.text;
import static com.evtatro.aniwidget.WidgetHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.stub.StubWebServer;
import com.evtatro.aniwidget.stub.StubWeatherService;
import com.evtatro.aniwidget.tool.ToolbarService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Created per test; unreachableServiceShowsError stops it early so fetches fail.
     */
    private StubWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StubWebServer();
        // The weather handlers are registered before the URL is stored, so the first fetch already
        // finds them.
        StubWeatherService.register(mServer);
        // Service "0", the default, answers at the stand-in
        prefs().edit().putString(WeatherUpdate.SERVICE_URL_KEY + "0",
                mServer.getBaseUrl() + StubWeatherService.PATH).commit();
    }

    @After
    public void tearDown() throws InterruptedException {
        mServer.stop();
        // The city search's threads loop while their dialogs show; end those still showing with
        // the test, before Robolectric resets their loopers.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers running on the search's nested thread classes are ended; quit stops
            // their loop and join waits at most five seconds for each thread to exit.
            if (looper.getThread().getClass().getEnclosingClass() == WeatherPreference.class) {
                looper.quit();
                looper.getThread().join(5000);
            }
        }
    }

    /** Whether every thread the city search started has ended. */
    private static boolean searchThreadsEnded() {
        // getAllStackTraces lists the live threads; any thread of a class nested in
        // WeatherPreference means a search is still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == WeatherPreference.class)
                return false;
        }
        return true;
    }

    private static String day(int offset) {
        // The date text the widget is expected to show: today plus offset, two-digit month and day
        // and a short weekday, in US locale so weekday names do not depend on the test machine.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("MM/dd EEE", Locale.US));
    }

    /** Places a widget, makes it a weather widget as the panel does and waits for the fetch. */
    private static int placeWeather(Class<? extends AppWidgetProvider> provider) {
        int id = switchToWeather(provider);
        // Today's date appearing is the sign the first fetch has drawn.
        assertTrue(waitFor(() -> text(id, R.id.weather_date).equals(day(0))));
        return id;
    }

    private static int switchToWeather(Class<? extends AppWidgetProvider> provider) {
        int id = WidgetHost.place(provider);
        AppWidgetShared.changeWidget(app(), id, AppWidgetShared.WIDGET_WEATHER);
        // The home screen's periodic update draws it on its own provider
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        // The update intent is delivered straight to the provider the manager reports for this id,
        // so the right size of widget is drawn.
        WidgetHost.manager().getAppWidgetProviderFor(id).onReceive(app(), update);
        return id;
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(aniWidget.SHARED_PREFERENCES, 0);
    }

    private static ActivityController<WeatherPreference> openPreference(int id) {
        // The data is the widget id followed by " 5", the form WeatherPreference and
        // WeatherForecastsActivity are given.
        return Robolectric.buildActivity(WeatherPreference.class,
                new Intent().setData(Uri.parse(id + " 5"))).setup();
    }

    /** Opens the widget's settings, saves Denver as the city pick does and leaves them. */
    private static void saveDenver(int id) {
        // The three location preferences are written directly while the screen is open. Pausing it
        // is what applies them: right after this returns the widget shows the loading text.
        ActivityController<WeatherPreference> settings = openPreference(id);
        prefs().edit().putString(app().getString(R.string.preference_weather_location_city), "Denver, CO")
                .putString(app().getString(R.string.preference_weather_location_lat), "39.74")
                .putString(app().getString(R.string.preference_weather_location_lon), "-104.99").commit();
        settings.pause();
    }

    /** Types the text into the location dialog and presses OK, as a user does. */
    private static Dialog typeLocation(WeatherPreference activity, String text) {
        String key = app().getString(R.string.preference_weather_location);
        ListView list = activity.getListView();
        // The location preference is found by identity among the list's items and clicked at its
        // position, which opens its edit dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference(key))
                list.performItemClick(null, i, i);
        }
        ((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
        // Straight after the click the latest dialog is the location editor; it is returned so
        // waitForAlert can skip it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The alert dialog the city search shows last (not its progress dialog), once it shows. */
    private static AlertDialog waitForAlert(Dialog typed) {
        // A one-element array lets the polling lambda keep the dialog it last saw.
        Dialog[] alert = new Dialog[1];
        // ProgressDialog extends AlertDialog, so it has to be excluded by name; the edit dialog is
        // excluded by identity, and the alert must be showing.
        assertTrue(waitFor(() -> (alert[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog
                && alert[0] != typed && !(alert[0] instanceof ProgressDialog) && alert[0].isShowing()));
        return (AlertDialog) alert[0];
    }

    @Test
    public void cityWithSeveralMatchesOffersPickListAndPickSavesLocation() {
        WeatherPreference activity = openPreference(WidgetHost.place(aniWidgetProvider.class)).get();
        AlertDialog pick = waitForAlert(typeLocation(activity, "Springfield"));
        ListView list = pick.getListView();
        // The search for "Springfield" yields four cities; the loop finds the position of the
        // Missouri one, and mo stays -1 if it is absent.
        assertEquals(4, list.getAdapter().getCount());
        int mo = -1;
        for (int i = 0; i < 4; i++) {
            if ("Springfield, MO".equals(list.getAdapter().getItem(i).toString()))
                mo = i;
        }
        // The pick list lives on the search thread's looper, so the taps go to that thread
        int picked = mo;
        // The rows must be laid out before an item click can select one.
        assertTrue(waitFor(() -> list.getChildCount() == 4));
        // post returns true once the taps are queued on the search thread's looper; they then run
        // there, not here.
        assertTrue(list.post(() -> {
            list.performItemClick(null, picked, picked);
            pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }));
        String cityKey = app().getString(R.string.preference_weather_location_city);
        // The pick is saved on the search thread, so the stored city is polled for rather than
        // read once.
        assertTrue(waitFor(() -> "Springfield, MO".equals(prefs().getString(cityKey, null))));
        assertEquals(37.21, Double.parseDouble(prefs().getString(app().getString(R.string.preference_weather_location_lat), "")), 1e-9);
        assertEquals(-93.29, Double.parseDouble(prefs().getString(app().getString(R.string.preference_weather_location_lon), "")), 1e-9);
        assertTrue(waitFor(() -> "Springfield, MO".equals(activity.findPreference(
                app().getString(R.string.preference_weather_location)).getSummary())));
        // Choosing a city must also end the search threads, not just close the list.
        assertTrue(waitFor(WeatherTest::searchThreadsEnded));
    }

    @Test
    public void unknownCityShowsFailureAlert() {
        WeatherPreference activity = openPreference(WidgetHost.place(aniWidgetProvider.class)).get();
        // A name the service does not know ends in the failure alert instead of a pick list.
        AlertDialog alert = waitForAlert(typeLocation(activity, "Atlantis"));
        assertEquals(app().getString(R.string.preference_menu_weather_location_failed),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The alert lives on the search thread's looper; OK there closes it and ends the thread
        Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.post(ok::performClick));
        assertTrue(waitFor(WeatherTest::searchThreadsEnded));
    }

    @Test
    public void changingOnlyAutoUpdateKeepsTheWidgetsOwnCoordinates() {
        // Two weather widgets share the app's preferences. Denver is saved through the other
        // widget's settings, so the stored location now differs from this widget's Springfield,
        // IL.
        int other = placeWeather(aniWidgetProvider.class);
        int id = placeWeather(aniWidgetProvider.class);
        saveDenver(other);

        ActivityController<WeatherPreference> settings = openPreference(id);
        String autoUpdate = app().getString(R.string.preference_weather_auto_update);
        ((CheckBoxPreference) settings.get().findPreference(autoUpdate)).setChecked(!prefs().getBoolean(autoUpdate, true));
        settings.pause();
        // The fetch it starts ends before the check
        assertTrue(waitFor(() -> !text(id, R.id.weather_forecast_today).equals(app().getString(R.string.weather_loading))));
        // This widget's own row must still hold Springfield, IL and its coordinates after only
        // auto update changed.
        Cursor row = app().getContentResolver().query(WeatherProvider.getAppWidgetUri(id),
                WeatherProvider.PROJECTION_APPWIDGETS, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Springfield, IL", row.getString(WeatherProvider.COL_CITY));
        assertEquals(39.80, row.getDouble(WeatherProvider.COL_LAT), 1e-9);
        assertEquals(-89.64, row.getDouble(WeatherProvider.COL_LON), 1e-9);
        row.close();
    }

    @Test
    public void leavingSettingsFetchesAndSmallWidgetPagesDaysInEitherUnit() {
        int id = placeWeather(aniWidgetProvider.class);
        saveDenver(id);
        // Leaving the settings shows the loading text at once, before the new fetch draws.
        assertEquals(app().getString(R.string.weather_loading), text(id, R.id.weather_forecast_today));
        assertTrue(waitFor(() -> text(id, R.id.weather_date).equals(day(0))));
        assertEquals("Denver, CO", text(id, R.id.weather_city));
        String temp = text(id, R.id.weather_temp_today);
        // The temperature is a whole number, possibly negative, followed by " F".
        assertTrue(temp.matches("-?\\d+ F"));

        // Next moves one day per tap and stops at day 4: taps 1 to 4 show days 1 to 4, and the
        // fifth still shows day 4.
        for (int i = 1; i <= 5; i++) {
            WidgetHost.click(id, R.id.weather_next);
            assertEquals(day(Math.min(i, 4)), text(id, R.id.weather_date));
        }
        // Five prev taps from day 4 show days 3, 2, 1, 0 and then 0 again, clamped at today.
        for (int i = 3; i >= -1; i--) {
            WidgetHost.click(id, R.id.weather_prev);
            assertEquals(day(Math.max(i, 0)), text(id, R.id.weather_date));
        }

        ActivityController<WeatherPreference> settings = openPreference(id);
        ((ListPreference) settings.get().findPreference(app().getString(R.string.preference_weather_unit))).setValue("1");
        settings.pause();
        // Dropping the two-character " F" suffix leaves the Fahrenheit number.
        int f = Integer.parseInt(temp.substring(0, temp.length() - 2));
        // The Celsius text must be the rounded conversion: 50 F gives 18 * 5 / 9 = 10, so "10 C";
        // 33 F gives 0.56, which rounds to "1 C".
        assertEquals(Math.round((f - 32) * 5 / 9.0f) + " C", text(id, R.id.weather_temp_today));
    }

    @Test
    public void largeWidgetShowsFiveDays() {
        int id = placeWeather(aniWidgetLargeProvider.class);
        // Springfield, IL is the city drawn before any location is saved.
        assertEquals("Springfield, IL", text(id, R.id.weather_city));
        assertTrue(text(id, R.id.weather_temp_today).matches("-?\\d+ F"));
        int[] dates = { R.id.weather_date1, R.id.weather_date2, R.id.weather_date3, R.id.weather_date4 };
        int[] temps = { R.id.weather_temp1, R.id.weather_temp2, R.id.weather_temp3, R.id.weather_temp4 };
        int[] icons = { R.id.weather_icon1, R.id.weather_icon2, R.id.weather_icon3, R.id.weather_icon4 };
        for (int i = 0; i < 4; i++) {
            // The four slots after today show the next four days, each with two numbers joined by
            // " / " before " F" and a bitmap icon.
            assertEquals(day(i + 1), text(id, dates[i]));
            assertTrue(text(id, temps[i]).matches("-?\\d+ / -?\\d+ F"));
            assertTrue(((ImageView) WidgetHost.view(id).findViewById(icons[i])).getDrawable() instanceof BitmapDrawable);
        }
        assertTrue(text(id, R.id.weather_updated_on).startsWith(app().getString(R.string.weather_updated_on)));
    }

    @Test
    public void refreshShowsLoadingThenData() {
        int id = placeWeather(aniWidgetLargeProvider.class);
        // Queued services are run before the click, so the refresh's own service intent is the one
        // read afterwards.
        WidgetHost.runServices();
        WidgetHost.view(id).findViewById(R.id.widget_refresh).performClick();
        // ToolbarService runs the refresh; the widget shows the loading text until the fetch ends
        shadowOf(Looper.getMainLooper()).idle();
        Intent toolbar = shadowOf(app()).getNextStartedService();
        // called directly, so no redraw still pending from the earlier fetch runs before the check
        Robolectric.buildService(ToolbarService.class, toolbar).create().get().onStart(toolbar, 1);
        assertEquals(app().getString(R.string.weather_loading), text(id, R.id.weather_forecast_today));
        assertTrue(waitFor(() -> text(id, R.id.weather_date).equals(day(0))));
        // After the fetch today's forecast shows two temperatures in F, then a second line of
        // text.
        assertTrue(text(id, R.id.weather_forecast_today).matches("-?\\d+ F / -?\\d+ F\n.+"));
    }

    @Test
    public void forecastsActivityListsDaysWithIcons() {
        int id = placeWeather(aniWidgetProvider.class);
        WeatherForecastsActivity activity = Robolectric.buildActivity(WeatherForecastsActivity.class,
                new Intent().setData(Uri.parse(id + " 5"))).setup().get();
        assertEquals("Springfield, IL", ((TextView) activity.findViewById(R.id.weather_city)).getText().toString());
        int[] forecasts = { R.id.weather_forecast_today, R.id.weather_forecast1, R.id.weather_forecast2,
                R.id.weather_forecast3, R.id.weather_forecast4 };
        int[] icons = { R.id.weather_icon_today, R.id.weather_icon1, R.id.weather_icon2,
                R.id.weather_icon3, R.id.weather_icon4 };
        for (int i = 0; i < 5; i++) {
            // The first five characters of day(i) are its month and day.
            String date = day(i).substring(0, 5);
            String forecast = ((TextView) activity.findViewById(forecasts[i])).getText().toString();
            // Each forecast line is a temperature, the date and a weekday word separated by three
            // spaces, then a second line starting with another temperature.
            assertTrue(forecast, forecast.matches("-?\\d+ F   " + date + "   \\w+\n-?\\d+ F   .+"));
            assertNotNull(((ImageView) activity.findViewById(icons[i])).getDrawable());
        }
        // Only five days are drawn, so the sixth slot stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.weather_forecast5)).getText().toString());
    }

    @Test
    public void unreachableServiceShowsError() {
        // Stopping the server before the widget is placed makes its first fetch fail.
        mServer.stop();
        String error = app().getString(R.string.weather_loading_error);
        int id = switchToWeather(aniWidgetProvider.class);
        assertTrue(waitFor(() -> text(id, R.id.weather_forecast_today).equals(error)));
        // On failure no temperature is drawn, only the error text.
        assertEquals("", text(id, R.id.weather_temp_today));
    }
}
