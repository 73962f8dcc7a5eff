package com.evtatro.aniwidget.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;

import java.util.Set;
import java.util.TimeZone;

/**
 * Reads upcoming calendar instances and fills the shared agenda content that the widget providers
 * draw. It then sets an alarm for its next run.
 */
public class AgendaService extends Service implements Runnable {
	
	static final String TAG = "CalendarAgendaService";
	static final boolean LOGD = false;
	
	static final String ACTION_PACKAGE = "com.android.calendar";
	static final String ACTION_CLASS = "com.android.calendar.LaunchActivity";
	
	/**
	 * Rows are ordered by day, with all-day events first on each day, then by start time.
	 * buildMarkedEvents stops scanning based on this order.
	 */
	static final String EVENT_SORT_ORDER = "startDay ASC, allDay DESC, begin ASC";
	
	static final String[] EVENT_PROJECTION = new String[] {
	        "allDay",         // 0
	        "begin",          // 1
	        "end",            // 2
	        "color",          // 3
	        "title",          // 4
	        "rrule",          // 5
	        "hasAlarm",       // 6
	        "eventLocation",  // 7
	        "calendar_id",    // 8
	        "event_id",       // 9
	};
	
	/**
	 * These indices must match the column positions in EVENT_PROJECTION.
	 */
	static final int INDEX_ALL_DAY = 0;
	static final int INDEX_BEGIN = 1;
	static final int INDEX_END = 2;
	static final int INDEX_COLOR = 3;
	static final int INDEX_TITLE = 4;
	static final int INDEX_RRULE = 5;
	static final int INDEX_HAS_ALARM = 6;
	static final int INDEX_EVENT_LOCATION = 7;
	static final int INDEX_CALENDAR_ID = 8;
	static final int INDEX_EVENT_ID = 9;
	
	/**
	 * The search window is 7 days, which is 604,800,000 ms.
	 */
	static final long SEARCH_DURATION = 7 * DateUtils.DAY_IN_MILLIS; 

	// Refresh the current event in 6 hours (21,600,000 ms) when no earlier
	// update time has been found.
	static final long UPDATE_NO_EVENTS = 6 * DateUtils.HOUR_IN_MILLIS;
	
	@Override
	public void onStart(Intent launchIntent, int startId) {
        super.onStart(launchIntent, startId);
        
        /* update agenda widget */
        synchronized (AppWidgetShared.sLock) {
            // Only one worker thread runs at a time. A running thread keeps looping for as long as
            // sUpdateRequested is set.
            if (!AppWidgetShared.sUpdateRunning) {
            	AppWidgetShared.sUpdateRunning = true;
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
		// Keep processing update requests until no further request is pending.
		// Each pass uses the latest request state collected under the lock.
		while (true) {
			final Context context;
			final long now;
			final int[] appWidgetIds;
			final Set<Long> expandedEventIds;
	        
			synchronized (AppWidgetShared.sLock) {
				if (!AppWidgetShared.sUpdateRequested) {
					// The check, the cleanup and the stop all happen under the same lock as
					// onStart, so no request can slip in between them.
					AppWidgetShared.clearLocked();
					stopSelf();
					return;
				}
				
				// The flag is cleared before the update runs, so a request that arrives during
				// performUpdate causes another pass.
				AppWidgetShared.sUpdateRequested = false;
				context = this;
				now = AppWidgetShared.sLastRequest;
				appWidgetIds = AppWidgetShared.collectAppWidgetIdsLocked();
				expandedEventIds = AppWidgetShared.collectChangedEventIdsLocked();
			}

			// This runs outside the lock, so new requests are not blocked while the provider is
			// queried.
			performUpdate(context, appWidgetIds, expandedEventIds, now);
		}
	}
	
	@SuppressWarnings("boxing")
	private void performUpdate(Context context, int[] appWidgetIds, Set<Long> expandedEventIds, long now) {

		// Keep track of when the next update should occur
		long nextUpdate = -1;
		
		final ContentResolver contentResolver = context.getContentResolver();
		
		// Calculate date/time for agenda section
		
		Cursor cursor = null;
		try {
			
			cursor = getUpcomingInstancesCursor(contentResolver, SEARCH_DURATION, now);
			
			boolean bUpdate = true;
			
			if (cursor != null) {
				final MarkedEvents events = buildMarkedEvents(cursor, expandedEventIds, now);
				
				// toggle update flags based on given expandedEventIds to limit updates
				if (expandedEventIds.size() > 0){
					// When changed event ids are given, the text is only rebuilt if one of them is
					// still upcoming within the window.
					bUpdate = events.watchFound;
				}
				
				// Having no events changes the update time
				if (events.primaryCount == 0) {
					
					setAgendaNoEvent(context);
					nextUpdate = now + UPDATE_NO_EVENTS;
					
				} else if (bUpdate) {
					
					setAgendaEvents(context, cursor, events);
					// The next update is at the primary event's flip time.
					nextUpdate = calculateUpdateTime(cursor, events);
				}
			} else {
				
				setAgendaNoEvent(context);
				nextUpdate = now + UPDATE_NO_EVENTS;
			}

		} finally {
			
            // The cursor is closed in finally so it is released even if building the content
            // throws.
            if(cursor != null) {
            	cursor.close();
            }
            
		}
		
		/* check current active large widget */
		boolean bHasNormalWidget = false;
		boolean bHasLargeWidget = false;
		
		// Requests made with null ids (every caller) leave the set empty: that means all widgets.
		if (appWidgetIds.length == 0) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			final int[] normalIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetProvider.class));
			final int[] largeIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetLargeProvider.class));
			appWidgetIds = new int[normalIds.length + largeIds.length];
			System.arraycopy(normalIds, 0, appWidgetIds, 0, normalIds.length);
			System.arraycopy(largeIds, 0, appWidgetIds, normalIds.length, largeIds.length);
		}
		
		for (int i = 0; i < appWidgetIds.length; ++i) {
            final int appWidgetId = appWidgetIds[i];
            
            // Find the active aniWidget instances and push any new RemoteView updates out.
            if(AppWidgetShared.isLargeWidget(context, appWidgetId)) {
            	bHasLargeWidget = true;
            	
            	// The large calendar widget shows the agenda beside the month.
            	if(AppWidgetShared.getCurrentWidget(context, appWidgetId) == AppWidgetShared.WIDGET_CALENDAR) {
            		aniWidgetLargeProvider.updateAppWidget(context, appWidgetId);
            	}
            	
            } else {
            	bHasNormalWidget = true;
            	
            	if(AppWidgetShared.getCurrentWidget(context, appWidgetId) == AppWidgetShared.WIDGET_AGENDA) {
            		aniWidgetProvider.updateAppWidget(context, appWidgetId);
            	}
            	
            }
        }
        
		// -1 remains when nothing set a time, for example when bUpdate was false. A time already
		// past is also replaced by the 6 hour fallback.
		if (nextUpdate == -1 || nextUpdate < now) {
			// Unset update
			nextUpdate = now + UPDATE_NO_EVENTS;
		}

		// Schedule an alarm to wake ourselves up for the next update, replacing
		// any pending one.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		/* normal widget */
		if(bHasNormalWidget) {
			final PendingIntent pendingUpdate = aniWidgetProvider.getAgendaUpdateIntent(context);
			alarmManager.cancel(pendingUpdate);
			alarmManager.set(AlarmManager.RTC, nextUpdate, pendingUpdate);
		}
		
		/* large widget */
		if(bHasLargeWidget) {
			final PendingIntent pendingUpdateLarge = aniWidgetLargeProvider.getAgendaUpdateIntent(context);
			alarmManager.cancel(pendingUpdateLarge);
			alarmManager.set(AlarmManager.RTC, nextUpdate, pendingUpdateLarge);
		}

	}
	
	/**
	 * For example, a time 90,000 ms after now gives "+1 mins", and 30,000 ms gives "+30 secs".
	 * Past times always take the seconds branch.
	 */
	private String formatDebugTime(long time, long now) {
        Time localTime = new Time();
        localTime.set(time);
        long delta = time - now;
        String timeString = null;
        if (delta > 60000) {
        	delta /= 60000;  // in minutes
        	timeString = String.format("[%d] %s (%+d mins)", time, localTime.format("%H:%M:%S"), delta);
        } else {
        	delta /= 1000;  // in seconds
        	timeString = String.format("[%d] %s (%+d secs)", time, localTime.format("%H:%M:%S"), delta);
        }
        return timeString;
    }
	
	/**
	 * Takes the UTC wall-clock fields of utcTime and reads them in the default zone. In UTC+2,
	 * 00:00 UTC becomes 00:00 local, which is 7,200,000 ms earlier. normalize(true) ignores the
	 * stored DST flag.
	 */
	private static long convertUtcToLocal(Time recycle, long utcTime) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = "UTC";
        recycle.set(utcTime);
        recycle.timezone = TimeZone.getDefault().getID();
        return recycle.normalize(true);
	}
	
    /**
     * Result of one scan. The primary fields cover the earliest upcoming start time, and the
     * secondary fields cover the next distinct start time. -1 marks a row or time that is not set.
     */
    private static class MarkedEvents {

		long primaryTime = -1;
		int primaryRow = -1;
		int primaryConflictRow = -1;
		int primaryCount = 0;

		long secondaryTime = -1;
		int secondaryRow = -1;
		int secondaryCount = 0;

		boolean watchFound = false;

	}
    
    /**
     *  This method returns the time for the next event "flip" of the primary
     *  event, or -1 if there is no primary event.
     */
    private long calculateUpdateTime(Cursor cursor, MarkedEvents events) {
        long nextUpdate = -1;
        
        if (events.primaryRow != -1) {
        	cursor.moveToPosition(events.primaryRow);
        	long startDate = cursor.getLong(INDEX_BEGIN);
        	long endDate = cursor.getLong(INDEX_END);
        	boolean allDay = cursor.getInt(INDEX_ALL_DAY) != 0;

			if (allDay) {
				Time recycle = new Time();
				startDate = convertUtcToLocal(recycle, startDate);
				endDate = convertUtcToLocal(recycle, endDate);
			}
        	nextUpdate = getEventFlip(cursor, startDate, endDate, allDay);
        }
        
        return nextUpdate;
    }
    
    /**
     * This is the time to do an update or "flip" the event.  This is the midpoint
     * between start and end for timed events and the start time for all-day events.
     */
    private static long getEventFlip(Cursor cursor, long startDate, long endDate,
			boolean allDay) {
    	// For example, a timed event from 10:00 to 11:00 flips at 10:30.
    	return allDay ? startDate : ((startDate + endDate) / 2);
	}
    
	private static void setAgendaEvents(Context context, Cursor cursor,
			MarkedEvents events) {
		int flags;
		Time now = new Time();
		now.setToNow();
		
		// The day of year is saved before `now` is reused for the event start. Only the day of
		// year is compared.
		final int todayYearDay = now.yearDay;
		
        // display date and time
		AgendaContent agendaContent = mAgendaContent;
		String dayOfWeek = DateUtils.getDayOfWeekString(now.weekDay+1, DateUtils.LENGTH_LONG);
		dayOfWeek = dayOfWeek.toUpperCase();
		agendaContent.dayOfWeek = dayOfWeek;
		agendaContent.dayOfMonth = Integer.toString(now.monthDay);
		
        cursor.moveToPosition(events.primaryRow);
		long startTime;

		cursor.getInt(INDEX_COLOR);
		startTime = cursor.getLong(INDEX_BEGIN);
		final boolean allDayEvent = cursor.getInt(INDEX_ALL_DAY) != 0;
		
		String timeString;
		if (allDayEvent) {
			// All-day starts are UTC midnight, so they are formatted in UTC to keep the date from
			// shifting.
			flags = DateUtils.FORMAT_UTC
			| DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_ABBREV_ALL;
		} else {
			flags = DateUtils.FORMAT_ABBREV_ALL
			| DateUtils.FORMAT_SHOW_TIME;
			now.set(startTime);
			// Timed events show the date only when they fall on a different day of the year.
			if (todayYearDay != now.yearDay) {
				flags |= DateUtils.FORMAT_SHOW_DATE;
			}
		}
		
		if (DateFormat.is24HourFormat(context)) {
			flags |= DateUtils.FORMAT_24HOUR;
		}
		
		// Format the start time of the event
		timeString = 
		DateUtils.formatDateRange(context, startTime, startTime, flags);
		
		agendaContent.when = timeString;

		// Add the event title
		String eventName = cursor.getString(INDEX_TITLE);
		if (eventName == null || eventName.length() == 0) {
			// An empty or missing title falls back to a placeholder label.
			eventName = context.getString(R.string.agenda_no_what_label);
		}
		agendaContent.what = eventName;

		// Add the event location
		String location = cursor.getString(INDEX_EVENT_LOCATION);
		agendaContent.where = location;

		return;

	}
	
	/**
	 * Text fields shown by the agenda widget.
	 */
	public static class AgendaContent {
		public String dayOfWeek = "";
		public String dayOfMonth = "";
		public String when = "";
		public String what = "data invalid (initialized)";
		public String conflict = "";
		public String where = "";
		public AgendaContent() {
			Time now = new Time();
			now.setToNow();
			String dayOfWeek = DateUtils.getDayOfWeekString(now.weekDay+1, DateUtils.LENGTH_LONG);
			dayOfWeek = dayOfWeek.toUpperCase();
			this.dayOfWeek = dayOfWeek;
			this.dayOfMonth = Integer.toString(now.monthDay);
			this.when = "";
			this.what = "Loading agenda ...";
			this.conflict = "";
			this.where = "";
		}
	}

	/**
	 * A single shared instance is overwritten by each update. getAgendaContent returns this same
	 * object.
	 */
	private static AgendaContent mAgendaContent = new AgendaContent();

	/**
	 * Present the "no event" text when there are no events present.
	 */
	private static void setAgendaNoEvent(Context context) {

		Time now = new Time();
		now.setToNow();
		
		// display date and time
		AgendaContent agendaContent = mAgendaContent;
		String dayOfWeek = DateUtils.getDayOfWeekString(now.weekDay+1, DateUtils.LENGTH_LONG);
		dayOfWeek = dayOfWeek.toUpperCase();
		agendaContent.dayOfWeek = dayOfWeek;
		agendaContent.dayOfMonth = Integer.toString(now.monthDay);
		agendaContent.when = "";
		agendaContent.what = context.getString(R.string.agenda_no_event);
		agendaContent.conflict = "";
		agendaContent.where = "";
		
		return;
	}

	/**
	 * Convenience method to build an {@link Intent} that can be used to launch
	 * the Calendar application.
	 */
	public static Intent getGoogleCalendarLaunchIntent(Context context) {
		// Build and return a new intent to open the Calendar app
		Intent i = new Intent();
		i.setComponent(new ComponentName(AgendaService.ACTION_PACKAGE, AgendaService.ACTION_CLASS));
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | 
		         Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
		);

		return i;
	}

	/**
	 * Convenience method to build a {@link PendingIntent} that may be fired to
	 * launch the Calendar application.
	 */
	public static PendingIntent getLaunchPendingIntent(Context context) {
		final Intent intent = getGoogleCalendarLaunchIntent(context);
		// Request code 0 and no flags, so equal launch intents share one PendingIntent.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}
	
	@SuppressWarnings("boxing")
	private static Cursor getUpcomingInstancesCursor(ContentResolver contentResolver, long span, long now) {
		// Skip instances of unselected calendars and those the user declined (status 2)
		final String selection = String.format("%s=1 AND %s!=%d",
				"selected",
				"selfAttendeeStatus",
				2);
		// For example, now = 1000 gives the path ".../when/1000/604801000".
		final long end = now + span;
		final Uri uri = Uri.withAppendedPath(Uri.parse("content://calendar/instances/when"), String.format("%d/%d", now, end));
		return contentResolver.query(uri,
				EVENT_PROJECTION,
				selection,
				null /* selection args */, 
				EVENT_SORT_ORDER);
	}
	
	/**
	 * Build a set of "marked" events that figure out which events should receive
	 * focus when first viewed.
	 */
	@SuppressWarnings("boxing")
    private MarkedEvents buildMarkedEvents(Cursor cursor, Set<Long> expandedEventIds, long now) {
        final MarkedEvents events = new MarkedEvents();
		final Time recycle = new Time();
		// The cursor is rewound so that moveToNext starts at the first row, wherever the cursor
		// was left.
		cursor.moveToPosition(-1);
		MAIN: while (cursor.moveToNext()) {
			final int row = cursor.getPosition();
			final long eventId = cursor.getLong(INDEX_EVENT_ID);
			long startTime = cursor.getLong(INDEX_BEGIN);
			long endTime = cursor.getLong(INDEX_END);
			final boolean allDayEvent = cursor.getInt(INDEX_ALL_DAY) != 0;

			if (allDayEvent) {
				startTime = convertUtcToLocal(recycle, startTime);
				endTime = convertUtcToLocal(recycle, endTime);
			}

			/* flip = midpoint of timed events, startTime of allday events */
			final long flip = getEventFlip(cursor, startTime, endTime, allDayEvent);

			// Skip events that have already passed their "flip" time
			if (flip < now) {
				continue MAIN;
			}

			// Remember whether one of the watched (changed) events is upcoming
			if (expandedEventIds.contains(eventId)) {
				events.watchFound = true;
			}

			// Primary marked event is soonest to be "flipped"
			if (events.primaryRow == -1) {
				
				events.primaryRow = row;
				events.primaryTime = startTime;
				events.primaryCount = 1;
				
			} else if (events.primaryTime == startTime) {
				
				if (events.primaryConflictRow == -1) {
					events.primaryConflictRow = row;
				}
				events.primaryCount++;
				
			} else if (events.secondaryRow == -1) {
				
				// Secondary marked event is second soonest to be "flipped"
				events.secondaryRow = row;
				events.secondaryTime = startTime;
				events.secondaryCount = 1;
				
			} else if (events.secondaryTime != startTime) {
				
				// Exited all events for the primary and secondary times.
				break MAIN;
			} else {
				events.secondaryCount++;
			}

		}

		return events;
	}
	
	/**
	 * Fills the shared content with the row at the widget's page index. Every row in the window
	 * counts, including ones already past their flip.
	 */
	public static AgendaContent getAgendaContent(Context context, int appWidgetId) {
		
		int pageIndex = AppWidgetShared.getAgendaPageIndex(context, appWidgetId);
		
		final ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = null;
		try {
			// The window starts at the last request time, not the current clock.
			final long now = AppWidgetShared.sLastRequest;
			
			cursor = getUpcomingInstancesCursor(contentResolver, SEARCH_DURATION, now);
			
			// An empty cursor shows the "no event" text, like a missing one.
			if (cursor != null && cursor.getCount() > 0) {
				// An index past the end is clamped to the last row and saved.
				if (pageIndex >= cursor.getCount()) {
					pageIndex = cursor.getCount() - 1;
					AppWidgetShared.setAgendaPageIndex(context, appWidgetId, pageIndex);
				}

				final Time recycle = new Time();
				int searchIndex = 0;
				cursor.moveToPosition(-1);
				MAIN: while (cursor.moveToNext()) {
					final int row = cursor.getPosition();
					final long eventId = cursor.getLong(INDEX_EVENT_ID);
					long startTime = cursor.getLong(INDEX_BEGIN);
					long endTime = cursor.getLong(INDEX_END);
					final boolean allDayEvent = cursor.getInt(INDEX_ALL_DAY) != 0;

					if (allDayEvent) {
						startTime = convertUtcToLocal(recycle, startTime);
						endTime = convertUtcToLocal(recycle, endTime);
					}

					if (searchIndex == pageIndex) {
						final MarkedEvents markedEvents = new MarkedEvents();
						markedEvents.primaryRow = row;
						markedEvents.primaryTime = startTime;
						markedEvents.primaryCount = 1;
						setAgendaEvents(context, cursor, markedEvents);
						break MAIN;
					}
					searchIndex++;
				}
			} else {
				setAgendaNoEvent(context);
			}
		} finally {
            if(cursor != null) {
            	cursor.close();
            }
		}
		
		return mAgendaContent;
		
	}

}
