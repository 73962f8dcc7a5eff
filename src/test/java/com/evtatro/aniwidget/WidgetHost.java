/*
 * Drives Robolectric's widget manager, the application shadow and the main looper so that tests
 * can place, remove and tap widgets and then read what they show. Every action that can start
 * services ends with runServices. It idles the looper, builds each started service in turn and
 * finally waits for the agenda worker, so a test asserts on a settled widget. All methods are
 * static and act on the one Robolectric application.
 */
package com.evtatro.aniwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtatro.aniwidget.calendar.AppWidgetShared;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the home screen and Android for the tests and the start: places widgets through
 * Robolectric's AppWidgetManager (so onEnabled and onUpdate run), runs the services the app
 * starts, taps widget views and reads what a widget shows.
 */
public class WidgetHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Places one widget of the provider, as a user does from the widget picker, with the phone's
     * clock at the real date and time. The host's phone has RSS auto update off unless a test
     * turned it on, so no widget fetches the default feed from outside this machine.
     */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        // A phone's framework clock is the real one; Robolectric's starts at the epoch.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SharedPreferences settings = app().getSharedPreferences(aniWidget.SHARED_PREFERENCES, 0);
        String autoUpdate = app().getString(R.string.preference_rss_auto_update);
        if (!settings.contains(autoUpdate))
            settings.edit().putBoolean(autoUpdate, false).commit();
        // The large provider gets the appwidget_analog_clock layout and every other provider gets
        // ani_analog_clock.
        int layout = provider == aniWidgetLargeProvider.class
                ? R.layout.appwidget_analog_clock : R.layout.ani_analog_clock;
        int appWidgetId = manager().createWidget(provider, layout);
        // Runs the services that the provider's update started before the id is returned.
        runServices();
        return appWidgetId;
    }

    /** Removes a widget as the launcher does: APPWIDGET_DELETED, then DISABLED for the last one. */
    public static void remove(int appWidgetId, boolean last) {
        // The provider instance Robolectric created for this id gets the broadcasts directly
        // through onReceive.
        AppWidgetProvider provider = manager().getAppWidgetProviderFor(appWidgetId);
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        provider.onReceive(app(), deleted);
        if (last)
            provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        runServices();
    }

    /** Starts every service the app asked for, as Android does, until none is pending. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        // Limited to 200 rounds so that services which keep starting services cannot hang a test;
        // reaching the limit returns without waiting for the agenda worker.
        for (int i = 0; i < 200; i++) {
            // Idling first runs main-thread work posted by earlier services, and that work may
            // start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                waitForAgendaWorker();
                return;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each start gets a new service instance, onCreate and one onStartCommand, with i
                // + 1 as its start id.
                Robolectric.buildService(cls, intent).create().startCommand(0, i + 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The agenda's worker thread reads and writes the scratch record AppWidgetShared shares with the
     * main thread, so the host lets it finish before the next tap (or the next test).
     */
    private static void waitForAgendaWorker() {
        try {
            // The private static flag is read through reflection.
            Field running = AppWidgetShared.class.getDeclaredField("sUpdateRunning");
            running.setAccessible(true);
            // Waits at most ten seconds; a worker still running after that is left running, with
            // no error.
            long end = System.currentTimeMillis() + 10000;
            while (running.getBoolean(null) && System.currentTimeMillis() < end)
                Thread.sleep(5);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs services and the main looper until the condition holds, at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round runs services again, so work queued by background threads in the meantime
            // is started too.
            runServices();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports that the condition was not met.
                return false;
            }
        }
        return false;
    }

    public static View view(int appWidgetId) {
        return manager().getViewFor(appWidgetId);
    }

    /** Taps a view of the widget; the services its PendingIntent starts are run. */
    public static void click(int appWidgetId, int viewId) {
        view(appWidgetId).findViewById(viewId).performClick();
        runServices();
    }

    /** The visible texts of a widget, in layout order. */
    public static List<String> texts(int appWidgetId) {
        List<String> texts = new ArrayList<String>();
        collect(view(appWidgetId), texts);
        return texts;
    }

    public static String text(int appWidgetId, int viewId) {
        return ((TextView) view(appWidgetId).findViewById(viewId)).getText().toString();
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not visible hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Null and empty texts are skipped.
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
