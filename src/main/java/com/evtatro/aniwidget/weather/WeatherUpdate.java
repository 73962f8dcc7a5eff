package com.evtatro.aniwidget.weather;

import android.content.Context;

import java.util.List;

// SKELETON: compile-only signatures; the weather work replaces this file.
public class WeatherUpdate {
    public static final int NUM_FORECAST_DAY = 5;

    public static class Location {
        public String city;
        public String state;
        public double lat;
        public double lon;
    }

    public static class ForecastParseException extends Exception {
    }

    public static void refresh(Context context, int appWidgetId, boolean bLargeWidget) {
    }

    public static String getBaseFilename(String url) {
        return null;
    }

    public static List<Location> queryLocation(String cityzip) throws ForecastParseException {
        throw new ForecastParseException();
    }
}
