package com.evtatro.aniwidget.rss;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: compile-only signatures; the RSS work replaces this file.
public class RssService extends Service {
    public static void requestUpdate(int[] appWidgetIds) {
    }

    public static void requestUpdateAll(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
