/*
 * An app widget provider for the large widget. Each widget id shows one of five faces picked by
 * AppWidgetShared.getCurrentWidget: analog clock with notepad, digital clock with toolbar,
 * calendar with agenda, weather, or RSS. An update hands the ids to the weather and RSS services,
 * refreshes the agenda, and then builds and pushes one RemoteViews per id, each ending with a
 * switch button that sends the nextwidget action to ToolbarService. Deletion clears each id's
 * record, clock state and weather/RSS rows. Enabling stores the context in mContext and registers
 * a static calendar observer, which turns calendar changes into the agenda update broadcast that
 * onReceive passes to AppWidgetShared.updateAgenda. Disabling cancels the agenda alarm and
 * unregisters the observer.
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
import com.evtatro.aniwidget.calendar.CalendarPreference;
import com.evtatro.aniwidget.calendar.DigitalClockPreference;
import com.evtatro.aniwidget.rss.RssPreference;
import com.evtatro.aniwidget.rss.RssProvider;
import com.evtatro.aniwidget.rss.RssService;
import com.evtatro.aniwidget.rss.RssViewActivity;
import com.evtatro.aniwidget.tool.FlashlightActivity;
import com.evtatro.aniwidget.tool.NotepadEditActivity;
import com.evtatro.aniwidget.tool.ToolbarService;
import com.evtatro.aniwidget.weather.WeatherPreference;
import com.evtatro.aniwidget.weather.WeatherProvider;
import com.evtatro.aniwidget.weather.WeatherService;

// aniWidget AppWidgetProvider
public class aniWidgetLargeProvider extends AppWidgetProvider {
	private static final String TAG = "aniWidgetsLargeProvider";
	private static final boolean LOGD = false;

	private static aniWidgetLargeProvider sInstance = null;

	/**
	 * Lazily creates one shared provider; synchronized so two concurrent first calls cannot each
	 * create one.
	 */
	public static synchronized aniWidgetLargeProvider getInstance() {
		if (sInstance == null) 
			sInstance = new aniWidgetLargeProvider();

		return sInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// This action is the one getAgendaUpdateIntent and the calendar observer send; it
		// refreshes the agenda for all widgets without reaching the base class.
		if ("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE".equals(action)) {
			AppWidgetShared.updateAgenda(context, null, null, false);

		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// Deletion is dispatched here directly for the single id in the extras; missing extras
			// or an invalid id do nothing, and the broadcast is not passed on to super.
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(context, new int[] { appWidgetId });
				}
			}

		} else
			super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A null array means every instance of this provider is refreshed.
		if (appWidgetIds == null) {
			final ComponentName provider = new ComponentName(context, aniWidgetLargeProvider.class);
			appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
		}

		// weather
		WeatherService.requestUpdate(appWidgetIds);
		// The ids are handed to the service before it is started.
		context.startService(new Intent(context, WeatherService.class));

		// rss
		RssService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, RssService.class));

		// agenda
		AppWidgetShared.updateAgenda(context, null, null, false);

		updateAppWidget(context, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final ContentResolver resolver = context.getContentResolver();

		// Each id's own data is removed: the database record, its digital clock state, and the
		// weather and RSS rows addressed by its per-widget content URI.
		for (final int appWidgetId : appWidgetIds) {
			// remove preference
			DatabaseHelper.deleteRecord(context, appWidgetId);

			AppWidgetShared.deactivateDigitalClock(context, appWidgetId);

			Uri uri = WeatherProvider.getAppWidgetUri(appWidgetId);
			resolver.delete(uri, null, null);

			uri = RssProvider.getAppWidgetUri(appWidgetId);
			resolver.delete(uri, null, null);

		}
	}

	/**
	 * Written by onEnabled and read by the static observer; while it is null, calendar changes
	 * send no broadcast.
	 */
	public static Context mContext = null;

	@Override
	public void onEnabled(Context context) {

		// enable updates every day at midnight
		AppWidgetShared.enableCalendarMidnightUpdate(context, true);

		context.startService(new Intent(context, WeatherService.class));
		context.startService(new Intent(context, RssService.class));

		mContext = context;
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://calendar/events");
		// With descendants included, a change under any event URI below this one also fires the
		// observer.
		cr.registerContentObserver(uri, true, mContentObserver);
	}

	@Override
	public void onDisabled(Context context) {
		// cancel the pending agenda update
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling matches on an equal PendingIntent, which getAgendaUpdateIntent rebuilds
		// identically each time.
		PendingIntent pendingUpdate = aniWidgetLargeProvider.getAgendaUpdateIntent(context);
		alarmManager.cancel(pendingUpdate);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// This counts instances of aniWidgetProvider, not of this class; the clock and midnight
		// update are turned off only when that provider has none.
		final ComponentName provider = new ComponentName(context, aniWidgetProvider.class);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

		// if no more aniWidgetProvider instances
		if (appWidgetIds.length == 0) {
			// remove the digital clock
			AppWidgetShared.deactivateDigitalClock(context);

			// turn off updates every day at midnight
			AppWidgetShared.enableCalendarMidnightUpdate(context, false);
		}
		
		// Unregister for changes to the calendar
		ContentResolver cr = context.getContentResolver();
		// The observer is static, so this removes the same object that onEnabled registered, even
		// from a fresh provider instance.
		cr.unregisterContentObserver(mContentObserver);
	}

    /**
     * Each calendar change, including ones this app caused, is turned into the agenda update
     * broadcast handled in onReceive. Static: Android makes a new provider instance per broadcast,
     * so onDisabled must reach the observer that onEnabled registered.
     */
    private static ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        public boolean deliverSelfNotifications() 
        {
            return true;
        }

        public void onChange(boolean selfChange) 
        {
            // The action string must match the one onReceive tests, or the change is dropped.
            Intent intent = new Intent("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE");
			if (mContext != null) {
				// Manifest receivers get no implicit broadcasts (target 26+): name our package.
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
			}
        }
    };

	public static void updateAppWidget(Context context, int appWidgetId) {
		// Single-id convenience that wraps the id in a one-element array.
		updateAppWidget(context, new int[] { appWidgetId });
	}

	public static void updateAppWidget(Context context, int[] appWidgetIds) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Null refreshes every instance of this provider, as in onUpdate.
		if (appWidgetIds == null) {
			final ComponentName provider = new ComponentName(context, aniWidgetLargeProvider.class);
			appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
		}

		// Reused across iterations; each case replaces it with a fresh RemoteViews before the
		// shared switch button is wired below.
		RemoteViews views = null;

		final ComponentName serviceName = new ComponentName(context, ToolbarService.class);

		PendingIntent pendingIntent = null;
		Intent prevIntent = null, nextIntent = null;

		// Each id is built and pushed on its own, so widgets showing different faces get different
		// layouts in one call.
		for (final int appWidgetId : appWidgetIds) {
			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			final int currentWidget = AppWidgetShared.getCurrentWidget(context, appWidgetId);

			// this is used to pass information who & what to the preference activity & service
			Uri appWidgetUri = Uri.parse(Integer.toString(appWidgetId) + " " + Integer.toString(currentWidget) + "|1");

			// currentWidget picks the layout; agenda and notepad have none of their own.
			switch (currentWidget) {
				case AppWidgetShared.WIDGET_ANALOGCLOCK:
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_analog_clock);

					// All six clock styles are hidden first, so exactly one stays visible after
					// the chosen one is shown.
					views.setViewVisibility(R.id.clock_default, View.GONE);
					views.setViewVisibility(R.id.clock_bar, View.GONE);
					views.setViewVisibility(R.id.clock_fluit, View.GONE);
					views.setViewVisibility(R.id.clock_sports, View.GONE);
					views.setViewVisibility(R.id.clock_flower, View.GONE);
					views.setViewVisibility(R.id.clock_earth, View.GONE);

					int clockType = AppWidgetShared.getAnalogClockType(context, appWidgetId);
					// clockType is used directly as an index, so it must fall within
					// mAnalogClockIds.
					int clockId = AnalogClockPreference.mAnalogClockIds[clockType];
					views.setViewVisibility(clockId, View.VISIBLE);

					// The notepad content is filled in on the same views before its buttons are
					// wired.
					AppWidgetShared.updateNotepad(context, appWidgetId, views);
					
					// edit notepad
					Intent editNotepadItem = new Intent(context, NotepadEditActivity.class);
					editNotepadItem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					editNotepadItem.setData(appWidgetUri); // the 'to be configured' appWidgetId is passed here through uri
					pendingIntent = PendingIntent.getActivity(context, 0, editNotepadItem, 0);
					views.setOnClickPendingIntent(R.id.notepad_edit, pendingIntent);

					// previous notepad item
					prevIntent = new Intent("com.evtatro.aniwidget.toolbar.action.notepadpageup");
					prevIntent.setComponent(serviceName);
					prevIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, prevIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.notepad_prev, pendingIntent);

					// next notepad item
					nextIntent = new Intent("com.evtatro.aniwidget.toolbar.action.notepadpagedown");
					nextIntent.setComponent(serviceName);
					nextIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.notepad_next, pendingIntent);

					// preference
					Intent preference = new Intent(context, AnalogClockPreference.class);
					preference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					preference.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, preference, 0);
					views.setOnClickPendingIntent(R.id.widget_preference, pendingIntent);

					break;

				case AppWidgetShared.WIDGET_DIGITALCLOCK:
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_digital_clock);

					// The tick is forced before the clock views are filled in.
					AppWidgetShared.forceDigitalClockTick(context);

					AppWidgetShared.updateDigitalClock(context, views, true);

					// preference
					preference = new Intent(context, DigitalClockPreference.class);
					preference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					preference.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, preference, 0);
					views.setOnClickPendingIntent(R.id.widget_preference, pendingIntent);

					// key
					Intent key = new Intent("com.evtatro.aniwidget.toolbar.action.key");
					key.setComponent(serviceName);
					key.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0, key, 0);
					views.setOnClickPendingIntent(R.id.toolbar_key, pendingIntent);
 
					// help
					Intent help = new Intent(context, aniWidget.class);
					help.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					help.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, help, 0);
					views.setOnClickPendingIntent(R.id.toolbar_help, pendingIntent);
 
					// flashlight
					Intent flashlight = new Intent(context, FlashlightActivity.class);
					flashlight.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					flashlight.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, flashlight, 0);
					views.setOnClickPendingIntent(R.id.toolbar_flashlight, pendingIntent);

					// silent
					Intent silent = new Intent("com.evtatro.aniwidget.toolbar.action.silent");
					silent.setComponent(serviceName);
					silent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0, silent, 0);
					views.setOnClickPendingIntent(R.id.toolbar_silent, pendingIntent);
 
					// airplane
					Intent airplane = new Intent("com.evtatro.aniwidget.toolbar.action.airplane");
					airplane.setComponent(serviceName);
					airplane.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0, airplane, 0);
					views.setOnClickPendingIntent(R.id.toolbar_airplane, pendingIntent);

					// wifi
					Intent wifi = new Intent("com.evtatro.aniwidget.toolbar.action.wifi");
					wifi.setData(appWidgetUri);
					wifi.setComponent(serviceName);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, wifi, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.toolbar_wifi, pendingIntent);

					break;

				case AppWidgetShared.WIDGET_CALENDAR:
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_calendar);

					// preference
					preference = new Intent(context, CalendarPreference.class);
					preference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					preference.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, preference, 0);
					views.setOnClickPendingIntent(R.id.widget_preference, pendingIntent);

					// previous calendar month
					prevIntent = new Intent("com.evtatro.aniwidget.toolbar.action.calendarprev");
					prevIntent.setComponent(serviceName);
					prevIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, prevIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.calendar_prev, pendingIntent);

					// next calendar month
					nextIntent = new Intent("com.evtatro.aniwidget.toolbar.action.calendarnext");
					nextIntent.setComponent(serviceName);
					nextIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.calendar_next, pendingIntent);

					// launch google calendar
					pendingIntent = AgendaService.getLaunchPendingIntent(context);
					views.setOnClickPendingIntent(R.id.calendar_google_calendar, pendingIntent);

					// update calendar
					AppWidgetShared.updateCalendar(context, appWidgetId, views);

					// update agenda background transparency
					views.setImageViewResource(R.id.agenda_background,
						AgendaPreference.getAgendaTransparency(context) ? R.drawable.agenda_background_alpha : R.drawable.agenda_background);

					// previous agenda page
					prevIntent = new Intent("com.evtatro.aniwidget.toolbar.action.agendapageup");
					prevIntent.setComponent(serviceName);
					prevIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, prevIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.agenda_prev, pendingIntent);

					// next agenda page
					nextIntent = new Intent("com.evtatro.aniwidget.toolbar.action.agendapagedown");
					nextIntent.setComponent(serviceName);
					nextIntent.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.agenda_next, pendingIntent);

					// The agenda is filled into the same views as the calendar, after its page
					// buttons are wired.
					AppWidgetShared.updateAgenda(context, appWidgetId, views);
					break;

				case AppWidgetShared.WIDGET_WEATHER:
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_weather);

					// The weather content is built into the views before the preference and
					// refresh buttons are attached.
					WeatherProvider.buildLargeWidget(context, appWidgetId, views);

					// preference
					preference = new Intent(context, WeatherPreference.class);
					preference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					preference.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, preference, 0);
					views.setOnClickPendingIntent(R.id.widget_preference, pendingIntent);

					// refresh
					final Intent refresh = new Intent("com.evtatro.aniwidget.toolbar.action.weatherrefresh");
					refresh.setComponent(serviceName);
					refresh.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, refresh, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);

					break;

				case AppWidgetShared.WIDGET_RSS:
					views = new RemoteViews(context.getPackageName(), R.layout.appwidget_rss);

					// The RSS content is built before the reader, paging, preference and refresh
					// buttons are attached.
					RssProvider.buildWidget(context, appWidgetId, views);

					// reader
					Intent reader = new Intent(context, RssViewActivity.class);
					reader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					reader.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, reader, 0);
					views.setOnClickPendingIntent(R.id.rss_view, pendingIntent);

					// page up rss text
					Intent pageup = new Intent("com.evtatro.aniwidget.toolbar.action.rsspageup");
					pageup.setComponent(serviceName);
					pageup.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, pageup, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.rss_page_up, pendingIntent);

					// page down rss text
					Intent pagedown = new Intent("com.evtatro.aniwidget.toolbar.action.rsspagedown");
					pagedown.setComponent(serviceName);
					pagedown.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, pagedown, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.rss_page_down, pendingIntent);

					// preference
					preference = new Intent(context, RssPreference.class);
					preference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					preference.setData(appWidgetUri);
					pendingIntent = PendingIntent.getActivity(context, 0, preference, 0);
					views.setOnClickPendingIntent(R.id.widget_preference, pendingIntent);

					// refresh
					final Intent rssRefresh = new Intent("com.evtatro.aniwidget.toolbar.action.rssrefresh");
					rssRefresh.setComponent(serviceName);
					rssRefresh.setData(appWidgetUri);
					pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, rssRefresh, 0 /* no flags */);
					views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);

					break;

			}

			// Every face gets the switch button; this uses whatever views the matching case built
			// for this id.
			Intent switchwidget = new Intent("com.evtatro.aniwidget.toolbar.action.nextwidget");
			switchwidget.setComponent(serviceName);
			switchwidget.setData(appWidgetUri);

			pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, switchwidget, 0 /* no flags */);
			views.setOnClickPendingIntent(R.id.widget_switch, pendingIntent);

			// Pushes the complete view set, replacing the widget's previous layout and click
			// targets.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	public static PendingIntent getAgendaUpdateIntent(Context context) {
		// The explicit component sends this broadcast straight to this provider. The action,
		// component and request code 0 are the same on every call, so each call yields an equal
		// PendingIntent that AlarmManager.cancel can match.
		Intent intent = new Intent("com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE");
		intent.setComponent(new ComponentName(context, aniWidgetLargeProvider.class));
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

}
