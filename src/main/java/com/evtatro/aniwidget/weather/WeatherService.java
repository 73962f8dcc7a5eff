/*
 * Keeps a queue of widget ids shared by all callers and works through it on one background worker
 * per burst of requests. requestUpdate and requestUpdateAll only add ids to the queue. onStart
 * spawns the worker if none is running, and run takes ids under sLock, calls updateWeather for
 * each, then posts the redraw and stopSelf to the main looper. Ids queued with no later
 * startService wait until the next start, so callers queue first and start the service after.
 */
package com.evtatro.aniwidget.weather;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.util.ArrayList;
import java.util.List;

/**
 * Works off the queued widgets on its own thread: gives each its weather row when it has none
 * and fetches its forecasts when auto update is on, the row was reconfigured or a refresh forced
 * it. Then the widgets are redrawn on the main thread and the service stops.
 */
public class WeatherService extends Service implements Runnable {

    /**
     * Guards both sAppWidgetIds and sUpdateRunning, which are touched by callers, by the worker
     * thread and by the main-thread post.
     */
    private static final Object sLock = new Object();
    /**
     * Pending ids in request order; an id already waiting is not added again, so queuing it twice
     * before the worker reaches it gives one update.
     */
    private static final List<Integer> sAppWidgetIds = new ArrayList<Integer>();
    /**
     * Set when onStart spawns a worker and cleared by that worker, under sLock, once it finds the
     * queue empty.
     */
    private static boolean sUpdateRunning = false;

    /**
     * Only queues the ids; nothing runs until the service is started.
     */
    public static void requestUpdate(int[] appWidgetIds) {
        synchronized (sLock) {
            for (int appWidgetId : appWidgetIds) {
                if (!sAppWidgetIds.contains(appWidgetId)) {
                    sAppWidgetIds.add(appWidgetId);
                }
            }
        }
    }

    /** Queues every widget of both providers. */
    public static void requestUpdateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        requestUpdate(appWidgetManager.getAppWidgetIds(
                new ComponentName(context, aniWidgetProvider.class)));
        requestUpdate(appWidgetManager.getAppWidgetIds(
                new ComponentName(context, aniWidgetLargeProvider.class)));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Only one worker runs at a time; it keeps going while ids are queued.
        synchronized (sLock) {
            if (!sUpdateRunning) {
                sUpdateRunning = true;
                // The service itself is the Runnable, so the new thread runs run() below.
                new Thread(this).start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        // Ids this worker has handled, kept so every redraw can wait until all the network work is
        // done.
        final List<Integer> done = new ArrayList<Integer>();
        while (true) {
            int appWidgetId;
            synchronized (sLock) {
                // The emptiness check and the flag are handled under one lock, so a concurrent
                // request either finds the flag set and its id is taken by this loop, or finds it
                // clear and onStart starts a fresh worker.
                if (sAppWidgetIds.isEmpty()) {
                    sUpdateRunning = false;
                    break;
                }
                appWidgetId = sAppWidgetIds.remove(0);
            }
            // Runs outside the lock, so a slow fetch does not block requestUpdate callers.
            updateWeather(this, appWidgetId);
            done.add(appWidgetId);
        }

        // The widget redraws and stopSelf are posted to the main looper instead of running on this
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A worker started since then clears them when it ends.
                synchronized (sLock) {
                    if (!sUpdateRunning) {
                        AppWidgetShared.setWeatherLoading(false);
                        AppWidgetShared.setWeatherForceRefreshing(false);
                    }
                }
                for (int appWidgetId : done) {
                    AppWidgetShared.updateAppWidget(WeatherService.this, appWidgetId);
                }
                stopSelf();
            }
        });
    }

    /**
     * lastUpdated stays -1 when no row is found; a row is then created from the widget's
     * preferences, and the check below always fetches.
     */
    private static void updateWeather(Context context, int appWidgetId) {
        ContentResolver resolver = context.getContentResolver();
        long lastUpdated = -1;
        Cursor c = resolver.query(WeatherProvider.getAppWidgetUri(appWidgetId),
                WeatherProvider.PROJECTION_APPWIDGETS, null, null, null);
        try {
            // A null cursor is handled the same as a missing row.
            if (c != null && c.moveToFirst()) {
                lastUpdated = c.getLong(WeatherProvider.COL_LAST_UPDATED);
            } else {
                ContentValues values = new ContentValues();
                WeatherPreference.fillValuesFromPreference(context, appWidgetId, values);
                resolver.insert(WeatherProvider.AppWidgets.CONTENT_URI, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Fetches when auto update is on, when lastUpdated is -1 (no row was found, or the row
        // stores -1) or when a forced refresh is running; otherwise the stored forecasts are kept.
        if (WeatherPreference.getAutoUpdateFromPreference(context) || lastUpdated == -1
                || AppWidgetShared.isWeatherForceRefreshing()) {
            WeatherUpdate.updateForecasts(context, appWidgetId);
        }
    }
}
