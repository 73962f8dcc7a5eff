package com.evtatro.aniwidget;

import com.evtatro.aniwidget.stub.CalendarStandIn;
import com.evtatro.aniwidget.stub.StubWeatherService;
import com.evtatro.aniwidget.stub.StubWebServer;
import com.evtatro.aniwidget.weather.WeatherUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the phone and this class the home screen. It starts the stand-ins
 * on localhost, points the weather settings at them, places one standard and one large widget
 * (their providers' onEnabled and onUpdate run as on a phone) and prints what each widget shows.
 * Run: mvn -B -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void start() throws Exception {
        StubWebServer server = new StubWebServer();
        StubWeatherService.register(server);
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarStandIn.AUTHORITY);
        String weather = server.getBaseUrl() + StubWeatherService.PATH;
        WidgetHost.app().getSharedPreferences(aniWidget.SHARED_PREFERENCES, 0).edit()
                .putString(WeatherUpdate.SERVICE_URL_KEY + "0", weather)
                .putString(WeatherUpdate.SERVICE_URL_KEY + "1", weather)
                .commit();

        int standard = WidgetHost.place(aniWidgetProvider.class);
        int large = WidgetHost.place(aniWidgetLargeProvider.class);
        System.out.println("Standard widget " + standard + " shows: " + WidgetHost.texts(standard));
        System.out.println("Large widget " + large + " shows: " + WidgetHost.texts(large));
        server.stop();
    }
}
