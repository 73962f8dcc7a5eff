/*
 * Renders each home-screen widget instance according to its currently selected type: analog or
 * digital clock, calendar, agenda, notepad, weather or RSS. Every button is wired to a
 * ToolbarService intent or an activity, and each intent carries a "<id> <type>" data URI.
 * onEnabled starts the weather and RSS services, turns on calendar midnight updates and registers
 * a static observer on calendar events. That observer broadcasts a private agenda-update action,
 * which onReceive handles. onUpdate queues weather and RSS work, refreshes the agenda and rebuilds
 * the views. onDeleted removes per-widget data, and onDisabled cancels the agenda alarm and
 * unregisters the observer. The static mContext links onEnabled to the observer.
 */
package com.evtatro.aniwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.evtatro.aniwidget.calendar.AgendaPreference;
import com.evtatro.aniwidget.calendar.AgendaService;
import com.evtatro.aniwidget.calendar.AnalogClockPreference;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.rss.RssProvider;
import com.evtatro.aniwidget.rss.RssService;
import com.evtatro.aniwidget.tool.NotepadEditActivity;
import com.evtatro.aniwidget.tool.ToolbarService;
import com.evtatro.aniwidget.weather.WeatherForecastsActivity;
import com.evtatro.aniwidget.weather.WeatherProvider;
import com.evtatro.aniwidget.weather.WeatherService;

public class aniWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "aniWidgetsProvider";
    private static final boolean LOGD = false;
    /**
     * Set in onEnabled; until then the observer sends no broadcast.
     */
    public static Context mContext = null;
    /**
     * Created lazily by getInstance; broadcasts delivered by Android use their own instances, not
     * this one.
     */
    private static aniWidgetProvider sInstance = null;

    // Static: Android makes a new provider instance per broadcast, so onDisabled must reach the
    // observer that onEnabled registered.
    private static ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    
        @Override
        public void onChange(boolean selfChange) {
            // Update any changing Calendar
            Intent intent = new Intent("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE");
            if (mContext != null) {
                // Manifest receivers get no implicit broadcasts (target 26+): name our package.
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
    };

    /**
     * Synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized aniWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new aniWidgetProvider();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE".equals(action)) {
            // Handles both the observer's broadcast and the alarm built by getAgendaUpdateIntent;
            // it does not call super, so the default widget update dispatch does not run for this
            // action.
            AppWidgetShared.updateAgenda(context, null, null, false);
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                      AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    this.onDeleted(context, new int[] { appWidgetId });
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null array means all widgets of this provider class; widgets of aniWidgetLargeProvider
        // are not included.
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetProvider.class));
        }

        // Update all
        WeatherService.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, WeatherService.class));

        RssService.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, RssService.class));

        // Force update Agenda
        AppWidgetShared.updateAgenda(context, null, null, false);
        // After the data refreshes, the views for the same ids are rebuilt right away.
        updateAppWidget(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final ContentResolver cr = context.getContentResolver();
        // For each deleted id: drop its database record, stop its digital clock, and delete its
        // weather and RSS rows through their providers' per-widget URIs.
        for (final int appWidgetId : appWidgetIds) {
            DatabaseHelper.deleteRecord(context, appWidgetId);
            AppWidgetShared.deactivateDigitalClock(context, appWidgetId);

            Uri uri = WeatherProvider.getAppWidgetUri(appWidgetId);
            cr.delete(uri, null, null);

            uri = RssProvider.getAppWidgetUri(appWidgetId);
            cr.delete(uri, null, null);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Turned off again in onDisabled, but only when no large widgets remain.
        AppWidgetShared.enableCalendarMidnightUpdate(context, true);

        context.startService(new Intent(context, WeatherService.class));
        context.startService(new Intent(context, RssService.class));

        // Watch for calendar data modifications
        mContext = context;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://calendar/events");
        // notifyForDescendants is true, so changes to any URI under the events path also trigger
        // onChange.
        cr.registerContentObserver(uri, true, mContentObserver);
    }

    @Override
    public void onDisabled(Context context) {
        // Stop agenda updater
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingUpdate = getAgendaUpdateIntent(context);
        am.cancel(pendingUpdate);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The digital clock and midnight updates are shared with the large provider, so they stay
        // on while any large widget exists.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetLargeProvider.class));
        if (appWidgetIds.length == 0) {
            AppWidgetShared.deactivateDigitalClock(context);
            AppWidgetShared.enableCalendarMidnightUpdate(context, false);
        }

        ContentResolver cr = context.getContentResolver();
        // Unregisters the same static observer instance that onEnabled registered; a per-instance
        // observer would not match here.
        cr.unregisterContentObserver(mContentObserver);
    }

    /**
     * Wraps a single id in an array and reuses the bulk update.
     */
    public static void updateAppWidget(Context context, int appWidgetId) {
        updateAppWidget(context, new int[] { appWidgetId });
    }

    /**
     * For each id, picks the layout for the widget's current type and does the type-specific
     * setup. It then adds the panel and next-widget buttons that every type has, and pushes the
     * views. A null array again means all ids of this provider class.
     */
    public static void updateAppWidget(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetProvider.class));
        }
        RemoteViews views = null;
        int currentWidget;

        // Create an explicit intent for an Activity in your app
        PendingIntent pendingIntent;
        Intent startActivity;

        // Create an intent to send to the toolbar service
        PendingIntent pendingSend;
        Intent send;

        ComponentName serviceName = new ComponentName(context, ToolbarService.class);

        for (int appWidgetId : appWidgetIds) {
            currentWidget = AppWidgetShared.getCurrentWidget(context, appWidgetId);
            // The data URI is "<id> <type>"; for example, widget 42 showing type 3 gives "42 3".
            // PendingIntents created with request code 0 are matched partly by their data, so this
            // URI keeps each widget's buttons separate and tells receivers which widget and type
            // sent them.
            Uri uri = Uri.parse(Integer.toString(appWidgetId) + " " + Integer.toString(currentWidget));
            switch (currentWidget) {
            case AppWidgetShared.WIDGET_ANALOGCLOCK:
                int analogClockId;
                views = new RemoteViews(context.getPackageName(), R.layout.ani_analog_clock);
                // Hide all clocks
                views.setViewVisibility(R.id.clock_default, View.GONE);
                views.setViewVisibility(R.id.clock_bar, View.GONE);
                views.setViewVisibility(R.id.clock_fluit, View.GONE);
                views.setViewVisibility(R.id.clock_sports, View.GONE);
                views.setViewVisibility(R.id.clock_flower, View.GONE);
                views.setViewVisibility(R.id.clock_earth, View.GONE);
                // Turn on just one clock
                int analogClockType = AppWidgetShared.getAnalogClockType(context, appWidgetId);
                // The stored clock type is used directly as an index into mAnalogClockIds, so it
                // has to lie within that array.
                analogClockId = AnalogClockPreference.mAnalogClockIds[analogClockType];
                views.setViewVisibility(analogClockId, View.VISIBLE);
                break;
            case AppWidgetShared.WIDGET_DIGITALCLOCK:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_digital_clock);
                // The tick is forced before the digital clock views are filled in.
                AppWidgetShared.forceDigitalClockTick(context);
                AppWidgetShared.updateDigitalClock(context, views, false);
                break;
            case AppWidgetShared.WIDGET_CALENDAR:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_calendar);
                // Create an intent to launch to the previous
                send = new Intent("com.evtatro.aniwidget.toolbar.action.calendarprev");
                send.setComponent(serviceName);
                send.setData(uri);
                // Request code 0 and no flags mean a matching existing PendingIntent is reused;
                // the action and data make prev and next distinct from each other and from other
                // widgets.
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.calendar_prev, pendingSend);
                // Create an intent to launch to the next
                send = new Intent("com.evtatro.aniwidget.toolbar.action.calendarnext");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.calendar_next, pendingSend);
                // Do the real business
                AppWidgetShared.updateCalendar(context, appWidgetId, views);
                break;
            case AppWidgetShared.WIDGET_AGENDA:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_agenda);
                // The transparency setting is read without a widget id, so it applies to every
                // agenda widget.
                boolean bAlpha = AgendaPreference.getAgendaTransparency(context);
                views.setImageViewResource(R.id.agenda_background,
                               bAlpha ? R.drawable.agenda_background_alpha : R.drawable.agenda_background);
                // The Google Calendar launch carries no widget URI; it comes prebuilt from
                // AgendaService.
                pendingIntent = AgendaService.getLaunchPendingIntent(context);
                views.setOnClickPendingIntent(R.id.calendar_google_calendar, pendingIntent);
                // Create an intent to launch to the previous
                send = new Intent("com.evtatro.aniwidget.toolbar.action.agendapageup");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.agenda_prev, pendingSend);
                // Create an intent to launch to the next
                send = new Intent("com.evtatro.aniwidget.toolbar.action.agendapagedown");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.agenda_next, pendingSend);
                // Fills the agenda content after its buttons are wired, using this widget's id.
                AppWidgetShared.updateAgenda(context, appWidgetId, views);
                break;
            case AppWidgetShared.WIDGET_NOTEPAD:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_notepad);
                // The notes are filled in first; the edit, prev and next buttons are wired
                // afterward.
                AppWidgetShared.updateNotepad(context, appWidgetId, views);
                // Create an intent to launch the notepad edit activity
                startActivity = new Intent(context, NotepadEditActivity.class);
                startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity.setData(uri);
                pendingIntent = PendingIntent.getActivity(context, 0, startActivity, 0);
                views.setOnClickPendingIntent(R.id.notepad_edit, pendingIntent);
                // Create an intent to launch to the previous
                send = new Intent("com.evtatro.aniwidget.toolbar.action.notepadpageup");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.notepad_prev, pendingSend);
                // Create an intent to launch to the next
                send = new Intent("com.evtatro.aniwidget.toolbar.action.notepadpagedown");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.notepad_next, pendingSend);
                break;
            case AppWidgetShared.WIDGET_WEATHER:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_weather);
                // WeatherProvider fills the weather views for this id before the forecast and
                // paging buttons are attached.
                WeatherProvider.buildWidget(context, appWidgetId, views);
                // Create an intent to launch the weather activity
                startActivity = new Intent(context, WeatherForecastsActivity.class);
                startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity.setData(uri);
                pendingIntent = PendingIntent.getActivity(context, 0, startActivity, 0);
                views.setOnClickPendingIntent(R.id.weather_multidays, pendingIntent);
                // Create an intent to launch to the previous
                send = new Intent("com.evtatro.aniwidget.toolbar.action.weatherpageup");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.weather_prev, pendingSend);
                // Create an intent to launch to the next
                send = new Intent("com.evtatro.aniwidget.toolbar.action.weatherpagedown");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.weather_next, pendingSend);
                break;
            case AppWidgetShared.WIDGET_RSS:
                views = new RemoteViews(context.getPackageName(), R.layout.ani_rss);
                // RssProvider fills the feed views; page up, page down and refresh all go to
                // ToolbarService with this widget's URI.
                RssProvider.buildWidget(context, appWidgetId, views);
                // Create an intent to launch to the previous
                send = new Intent("com.evtatro.aniwidget.toolbar.action.rsspageup");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.rss_page_up, pendingSend);
                // Create an intent to launch to the next
                send = new Intent("com.evtatro.aniwidget.toolbar.action.rsspagedown");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.rss_page_down, pendingSend);
                // Create an intent to launch to the refresh
                send = new Intent("com.evtatro.aniwidget.toolbar.action.rssrefresh");
                send.setComponent(serviceName);
                send.setData(uri);
                pendingSend = PendingIntent.getService(context, 0, send, 0);
                views.setOnClickPendingIntent(R.id.widget_refresh, pendingSend);
                break;
            default:
                break;
            }

            // Create an intent to open panel
            startActivity = new Intent(context, aniWidgetPanel.class);
            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity.setData(uri);
            pendingIntent = PendingIntent.getActivity(context, 0, startActivity, 0);
            views.setOnClickPendingIntent(R.id.panel, pendingIntent);

            // Create an intent to launch to the next widget
            send = new Intent("com.evtatro.aniwidget.toolbar.action.nextwidget");
            send.setComponent(serviceName);
            send.setData(uri);
            pendingSend = PendingIntent.getService(context, 0, send, 0);
            views.setOnClickPendingIntent(R.id.widget_switch, pendingSend);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * The explicit component sends the broadcast straight to this provider's onReceive. The fixed
     * request code 0 and flags 0 let onDisabled rebuild an equal PendingIntent and cancel the
     * alarm.
     */
    public static PendingIntent getAgendaUpdateIntent(Context context) {
        Intent updateIntent = new Intent("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE");
        updateIntent.setComponent(new ComponentName(context, aniWidgetProvider.class));
        return PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                                          updateIntent, 0 /* no flags */);
    }
}
