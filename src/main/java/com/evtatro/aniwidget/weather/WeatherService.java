package com.evtatro.aniwidget.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: compile-only signatures; the weather work replaces this file.
public class WeatherService extends Service {
    public static void requestUpdate(int[] appWidgetIds) {
    }

    public static void requestUpdateAll(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
