package com.evtatro.aniwidget.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

// SKELETON: compile-only signatures; the weather work replaces this file.
public class WeatherProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evtatro.aniwidget.weather";

    public static class AppWidgets {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appwidgets");
    }

    public static final String[] PROJECTION_APPWIDGETS = new String[] { "title", "units", "lastUpdated" };
    public static final String[] PROJECTION_FORECASTS = new String[] { "date" };

    public static Uri getAppWidgetUri(int appWidgetId) {
        return ContentUris.withAppendedId(AppWidgets.CONTENT_URI, appWidgetId);
    }

    public static String getCity(Context context, int appWidgetId) {
        return null;
    }

    public static void buildWidget(Context context, int appWidgetId, RemoteViews views) {
    }

    public static void buildLargeWidget(Context context, int appWidgetId, RemoteViews views) {
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
