package com.evtatro.aniwidget.weather;

import static com.evtatro.aniwidget.WidgetHost.app;
import static com.evtatro.aniwidget.WidgetHost.text;
import static com.evtatro.aniwidget.WidgetHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private StubWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StubWebServer();
        StubWeatherService.register(mServer);
        setServiceUrl(mServer.getBaseUrl() + StubWeatherService.PATH);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void setServiceUrl(String url) {
        app().getSharedPreferences(aniWidget.SHARED_PREFERENCES, 0).edit()
                .putString(WeatherUpdate.SERVICE_URL_KEY + "0", url).commit();
    }

    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("MM/dd EEE", Locale.US));
    }

    /** Places a widget, makes it a weather widget as the panel does and waits for the fetch. */
    private static int placeWeather(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        int id = switchToWeather(provider);
        assertTrue(waitFor(() -> text(id, R.id.weather_date).equals(day(0))));
        return id;
    }

    private static int switchToWeather(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        int id = WidgetHost.place(provider);
        AppWidgetShared.changeWidget(app(), id, AppWidgetShared.WIDGET_WEATHER);
        // The home screen's periodic update draws it on its own provider
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        WidgetHost.manager().getAppWidgetProviderFor(id).onReceive(app(), update);
        return id;
    }

    @Test
    public void largeWidgetShowsFiveDays() {
        int id = placeWeather(aniWidgetLargeProvider.class);
        assertEquals("Springfield, IL", text(id, R.id.weather_city));
        assertTrue(text(id, R.id.weather_temp_today).matches("-?\\d+ F"));
        int[] dates = { R.id.weather_date1, R.id.weather_date2, R.id.weather_date3, R.id.weather_date4 };
        int[] temps = { R.id.weather_temp1, R.id.weather_temp2, R.id.weather_temp3, R.id.weather_temp4 };
        int[] icons = { R.id.weather_icon1, R.id.weather_icon2, R.id.weather_icon3, R.id.weather_icon4 };
        for (int i = 0; i < 4; i++) {
            assertEquals(day(i + 1), text(id, dates[i]));
            assertTrue(text(id, temps[i]).matches("-?\\d+ / -?\\d+ F"));
            assertTrue(((ImageView) WidgetHost.view(id).findViewById(icons[i])).getDrawable() instanceof BitmapDrawable);
        }
        assertTrue(text(id, R.id.weather_updated_on).startsWith(app().getString(R.string.weather_updated_on)));
    }

    @Test
    public void refreshShowsLoadingThenData() {
        int id = placeWeather(aniWidgetLargeProvider.class);
        WidgetHost.view(id).findViewById(R.id.widget_refresh).performClick();
        // ToolbarService runs the refresh; the widget shows the loading text until the fetch ends
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent toolbar = org.robolectric.Shadows.shadowOf(app()).getNextStartedService();
        Robolectric.buildService(com.evtatro.aniwidget.tool.ToolbarService.class, toolbar).create().startCommand(0, 1);
        assertEquals(app().getString(R.string.weather_loading), text(id, R.id.weather_forecast_today));
        assertTrue(waitFor(() -> text(id, R.id.weather_date).equals(day(0))));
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
            String date = day(i).substring(0, 5);
            String forecast = ((TextView) activity.findViewById(forecasts[i])).getText().toString();
            assertTrue(forecast, forecast.matches("-?\\d+ F   " + date + "   \\w+\n-?\\d+ F   .+"));
            assertNotNull(((ImageView) activity.findViewById(icons[i])).getDrawable());
        }
        assertEquals("", ((TextView) activity.findViewById(R.id.weather_forecast5)).getText().toString());
    }

    @Test
    public void unreachableServiceShowsError() {
        mServer.stop();
        String error = app().getString(R.string.weather_loading_error);
        int id = switchToWeather(aniWidgetProvider.class);
        assertTrue(waitFor(() -> text(id, R.id.weather_forecast_today).equals(error)));
        assertEquals("", text(id, R.id.weather_temp_today));
    }
}
