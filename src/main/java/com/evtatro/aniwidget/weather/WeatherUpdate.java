/*
 * Fetches location search results and forecasts over HTTP as XML and writes the forecasts into the
 * WeatherProvider rows of one widget. refresh is the UI entry point: it sets the shared loading
 * flags and queues the widget for WeatherService, whose worker later calls updateForecasts. Both
 * requests go through query, which builds the URL from the chosen service's stored address, and
 * get, which rejects any status but 200. queryLocation uses the static sContext, so setContext
 * must have been called first.
 */
package com.evtatro.aniwidget.weather;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Talks to the weather web service chosen in the settings (weather_service "0" or "1"). Each
 * service's address is kept in the app's shared preferences under SERVICE_URL_KEY + service
 * number, e.g. "weather_service_url_0" = "http://127.0.0.1:8080/weather". The service answers:
 *
 *  GET <address>/locations?q=<city, "city, ST" or zip>
 *      <locations><location city="" state="" lat="" lon=""/>...</locations>
 *  GET <address>/forecast?lat=<lat>&lon=<lon>
 *      <forecast>
 *          <current temp="F" condition="" icon="URL"/>
 *          <day date="MM/dd/yyyy" name="Wed" high="F" low="F" condition="" icon="URL"/>...
 *      </forecast>
 *  GET <icon URL>: the condition image.
 */
public class WeatherUpdate {
    /** Today and the four days the large widget shows. */
    public static final int NUM_FORECAST_DAY = 5;

    /** Preference key prefix of the services' addresses; the service number follows it. */
    public static final String SERVICE_URL_KEY = "weather_service_url_";

    /**
     * Element names the parse loops match; every other element is skipped.
     */
    private static final String TAG_LOCATION = "location";
    private static final String TAG_CURRENT = "current";
    private static final String TAG_DAY = "day";

    // Application context, for the location search, which is given none
    private static Context sContext = null;

    /**
     * One search hit; lat and lon are parsed from the answer's attributes.
     */
    public static class Location {
        public String city;
        public String state;
        public double lat;
        public double lon;
    }

    /**
     * One checked type for every failure of the location search: network, HTTP status, XML or
     * number parsing.
     */
    public static class ForecastParseException extends Exception {
        public ForecastParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * If queryLocation runs with no context set, query dereferences the null context, and the
     * exception comes back as ForecastParseException.
     */
    static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Moves the widget back to page 0 and marks a forced refresh as loading. It then queues this
     * widget id for WeatherService, starts the service, and redraws the widget at once.
     */
    public static void refresh(Context context, int appWidgetId, boolean bLargeWidget) {
        int[] appWidgetIds = { appWidgetId };
        AppWidgetShared.setWeatherPageIndex(context, appWidgetId, 0);
        // The flags are set before queuing, so the redraw below already shows loading, and
        // updateWeather fetches even with auto update off. WeatherService's main-thread post
        // clears both once no worker remains.
        AppWidgetShared.setWeatherForceRefreshing(true);
        AppWidgetShared.setWeatherLoading(true);

        WeatherService.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, WeatherService.class));
        AppWidgetShared.updateAppWidget(context, appWidgetIds, bLargeWidget);
    }

    /** The icon's file name in the app's files: the last part of its URL. */
    public static String getBaseFilename(String url) {
        // Keeps everything after the last '/', e.g. ".../icons/rain.png" gives "rain.png". A URL
        // with no '/' is returned whole because lastIndexOf gives -1. Icons with the same name
        // under different paths share one file.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Every location the service knows for the city name, "city, ST" or zip code. An unknown
     * name gives an empty list.
     */
    public static List<Location> queryLocation(String cityzip) throws ForecastParseException {
        // An exception partway through throws away the partial list; the caller gets only the
        // exception.
        List<Location> locations = new ArrayList<Location>();
        try {
            XmlPullParser xpp = query(sContext,
                    "/locations?q=" + URLEncoder.encode(cityzip.trim(), "UTF-8"));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && TAG_LOCATION.equals(xpp.getName())) {
                    Location location = new Location();
                    location.city = xpp.getAttributeValue(null, "city");
                    location.state = xpp.getAttributeValue(null, "state");
                    // A missing lat or lon attribute makes parseDouble throw, which fails the
                    // whole search.
                    location.lat = Double.parseDouble(xpp.getAttributeValue(null, "lat"));
                    location.lon = Double.parseDouble(xpp.getAttributeValue(null, "lon"));
                    locations.add(location);
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            throw new ForecastParseException("Problem searching location", e);
        }
        return locations;
    }

    /**
     * Fetches the forecasts for the widget's location and stores the current conditions and the
     * days in both units; each icon is saved to the app's files. Old forecasts are deleted first,
     * so a failure leaves the widget with none.
     */
    public static void updateForecasts(Context context, int appWidgetId) {
        ContentResolver resolver = context.getContentResolver();
        Uri widgetUri = WeatherProvider.getAppWidgetUri(appWidgetId);
        Uri uri = Uri.withAppendedPath(widgetUri, "forecasts");
        // Deleting first means a widget whose row is gone, or whose fetch fails, ends up with no
        // forecasts rather than stale ones.
        resolver.delete(uri, null, null);

        double lat, lon;
        Cursor c = resolver.query(widgetUri, WeatherProvider.PROJECTION_APPWIDGETS, null, null,
                null);
        try {
            // No widget row: there is nothing to fetch, and the forecasts are already cleared.
            if (c == null || !c.moveToFirst()) {
                return;
            }
            lat = c.getDouble(WeatherProvider.COL_LAT);
            lon = c.getDouble(WeatherProvider.COL_LON);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        try {
            List<ContentValues> forecasts = new ArrayList<ContentValues>();
            // lat and lon are joined in as Double.toString gives them, e.g. 40.7 and -74.0 give
            // "lat=40.7&lon=-74.0".
            XmlPullParser xpp = query(context, "/forecast?lat=" + lat + "&lon=" + lon);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    // A fresh ContentValues for each start tag; tags other than current and day
                    // leave it empty, and the size check below drops it.
                    ContentValues values = new ContentValues();
                    if (TAG_CURRENT.equals(tag)) {
                        // The temperature now is kept as both high and low of its row.
                        int temp = Integer.parseInt(xpp.getAttributeValue(null, "temp"));
                        putTemperatures(values, temp, temp);
                        values.put("current", 1);
                    } else if (TAG_DAY.equals(tag)) {
                        putTemperatures(values,
                                Integer.parseInt(xpp.getAttributeValue(null, "high")),
                                Integer.parseInt(xpp.getAttributeValue(null, "low")));
                        values.put("date", xpp.getAttributeValue(null, "date"));
                        values.put("dayOfWeek", xpp.getAttributeValue(null, "name"));
                        values.put("current", 0);
                    }
                    // Only current and day rows get the condition text and icon URL. A missing
                    // attribute is stored as null.
                    if (values.size() > 0) {
                        values.put("conditions", xpp.getAttributeValue(null, "condition"));
                        values.put("iconUrl", xpp.getAttributeValue(null, "icon"));
                        forecasts.add(values);
                    }
                }
                eventType = xpp.next();
            }

            // Rows are inserted only after the whole document has parsed, so a parse error stores
            // nothing. If an icon download or an insert fails partway, the catch deletes the rows
            // already inserted.
            for (ContentValues values : forecasts) {
                saveIcon(context, values.getAsString("iconUrl"));
                resolver.insert(uri, values);
            }

            ContentValues values = new ContentValues();
            // Written only after every icon and row succeeded, in milliseconds since the epoch, so
            // a failed fetch leaves the old time.
            values.put("lastUpdated", System.currentTimeMillis());
            resolver.update(widgetUri, values, null, null);
        } catch (Exception e) {
            // leave the forecasts empty
            resolver.delete(uri, null, null);
        }
    }

    /**
     * Celsius comes from Fahrenheit: (F - 32) * 5 in int, then divided by 9.0f and rounded. E.g.
     * 70 gives 190 / 9 = 21.1, which rounds to 21; 31 gives -5 / 9 = -0.56, which rounds to -1.
     */
    private static void putTemperatures(ContentValues values, int highF, int lowF) {
        values.put("highF", highF);
        values.put("lowF", lowF);
        values.put("highC", Math.round((highF - 32) * 5 / 9.0f));
        values.put("lowC", Math.round((lowF - 32) * 5 / 9.0f));
    }

    /**
     * Writes the icon to private app storage under getBaseFilename, replacing any file with that
     * name; the copy ends when read returns 0 or -1.
     */
    private static void saveIcon(Context context, String url) throws Exception {
        InputStream in = get(url).getContent();
        OutputStream out = context.openFileOutput(getBaseFilename(url), Context.MODE_PRIVATE);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /** Sends the request to the chosen service's address and readies a parser on the answer. */
    private static XmlPullParser query(Context context, String request) throws Exception {
        // The chosen service's number completes the key, e.g. service "1" reads
        // "weather_service_url_1". If the key is unset, the address is empty and only the path is
        // left as the URL.
        String key = SERVICE_URL_KEY + WeatherPreference.getServiceFromPreference(context);
        String address = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES,
                Activity.MODE_PRIVATE).getString(key, "");
        // The body is decoded as UTF-8, whatever charset the response declares.
        Reader reader = new InputStreamReader(get(address + request).getContent(), "UTF-8");
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(reader);
        return xpp;
    }

    /**
     * A new client for each request. Any status but 200 throws with the status line and the URL,
     * and the callers turn that into an empty result.
     */
    private static HttpEntity get(String url) throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            throw new Exception("HTTP " + httpResponse.getStatusLine() + " for " + url);
        }
        return httpResponse.getEntity();
    }
}
