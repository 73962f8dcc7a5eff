/*
 * Coordinates one widget host that switches each widget instance between views (analog clock,
 * digital clock, calendar, agenda, notepad, weather, RSS) and draws each one into RemoteViews.
 * Per-instance state is kept in database records through DatabaseHelper, always loaded into the
 * one shared scratch record mRecord, changed, written back, then redrawn by the small or large
 * provider that the record's widgetType selects. Agenda refresh requests are merged under sLock,
 * held awake by a wake lock, and handed to AgendaService; the collect*Locked methods then hand out
 * the pending ids and reset them. Digital clocks are redrawn by a Handler runnable that
 * reschedules itself, and a calendar grid is built into a day array before being written into
 * consecutive view ids. The drawing methods read mPreferenceData directly, so updatePreferenceData
 * or setDefaultPreferenceWidget must run before any of them.
 */
package com.evtatro.aniwidget.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.evtatro.aniwidget.DatabaseHelper;
import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.rss.RssPreference;
import com.evtatro.aniwidget.tool.NotepadPreference;
import com.evtatro.aniwidget.tool.ToolbarService;
import com.evtatro.aniwidget.weather.WeatherPreference;
import com.evtatro.aniwidget.weather.WeatherUpdate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds only process-wide static state and helpers; the single instance from getInstance carries
 * no state of its own.
 */
public class AppWidgetShared {
    static final String TAG = "AppWidgetShared";
    static final boolean LOGD = false;

    /**
     * WIDGET_DEFAULT and WIDGET_ANALOGCLOCK share the value 0, so a default record shows the
     * analog clock; the ids 0 to 7 also index mPreferenceClass.
     */
    public static final int WIDGET_DEFAULT            = 0;
    public static final int WIDGET_ANALOGCLOCK        = 0;
    public static final int WIDGET_DIGITALCLOCK       = WIDGET_ANALOGCLOCK + 1;
    public static final int WIDGET_CALENDAR           = WIDGET_DIGITALCLOCK + 1;
    public static final int WIDGET_AGENDA             = WIDGET_CALENDAR + 1;
    public static final int WIDGET_NOTEPAD            = WIDGET_AGENDA + 1;
    public static final int WIDGET_WEATHER            = WIDGET_NOTEPAD + 1;
    public static final int WIDGET_RSS                = WIDGET_WEATHER + 1;
    public static final int WIDGET_TWITTER            = WIDGET_RSS + 1;
	//add new widget type above here

    public static final int WIDGET_LAST               = WIDGET_RSS;
    public static final int WIDGET_SELECTIONS         = 9;

    public static final String ACTION_CALENDAR_AGENDA_UPDATE  = "com.evtatro.aniwidget.agenda.APPWIDGET_UPDATE";

    /**
     * Guards the agenda request fields below and the digital ticker's redraw loop; methods whose
     * names end in Locked expect the caller to hold it already.
     */
    static Object sLock = new Object();
    /**
     * Starts true, so the first agenda pass counts as requested; clearLocked resets it to false.
     */
    static boolean sUpdateRequested = true;
    static boolean sUpdateRunning = false;
    /**
     * -1 means no agenda request has been recorded yet, which turns off the throttle in
     * updateAgenda for the first call.
     */
    static long sLastRequest = -1;
    /**
     * Kept across calls so a lock that is still held is reused instead of a second one being
     * stacked on top.
     */
    static PowerManager.WakeLock sWakeLock = null;
    /**
     * Widget ids and event ids collected from agenda requests until a collect*Locked call hands
     * them out.
     */
    private static HashSet<Integer> sAppWidgetIds = new HashSet<Integer>();
    private static HashSet<Long> sChangedEventIds = new HashSet<Long>();
    /**
     * The wake lock lets go by itself after this long even if nothing releases it, and requests
     * closer together than the threshold below can be dropped.
     */
    private final static long AGENDA_WAKE_LOCK_TIMEOUT = 60 * 1000; // 1min
    private final static long AGENDA_UPDATE_THRESHOLD = 60 * 1000; // 1min
    
    /**
     * Adds the ids to the pending set, and duplicates fold into one, e.g. {3,5} merged with [5,7]
     * gives {3,5,7}. A null array empties the set instead of adding anything.
     */
    public static void mergeAppWidgetIdsLocked(int[] appWidgetIds) {
        if (appWidgetIds != null) {
            for (int id: appWidgetIds) {
                sAppWidgetIds.add(id);
            }
        } else {
            sAppWidgetIds.clear();
        }
    }
    
    /**
     * Same rule as the widget id merge: each id is added once, and a null array clears every
     * pending event id.
     */
    static void mergeChangedEventIdsLocked(long[] changedEventIds) {
        if (changedEventIds != null) {
            for (long id: changedEventIds) {
                sChangedEventIds.add(id);
            }
        } else {
            sChangedEventIds.clear();
        }
    }
    
    /**
     * Copies the pending ids into an array in the set's iteration order, which has no defined
     * sequence, then empties the set so each id is handed out once. An empty set gives a
     * zero-length array.
     */
    static int[] collectAppWidgetIdsLocked() {
        int[] ids = new int[sAppWidgetIds.size()];
        Iterator<Integer> iterator = sAppWidgetIds.iterator();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = iterator.next();
        }
        sAppWidgetIds.clear();
        
        return ids;
    }
    
    /**
     * Returns a new set, so the caller keeps the ids after the shared set is cleared on the next
     * line.
     */
    static Set<Long> collectChangedEventIdsLocked() {
        Set<Long> eventIds = new HashSet<Long>();
        for (Long id: sChangedEventIds) {
            eventIds.add(id);
        }
        sChangedEventIds.clear();
        
        return eventIds;
    }
    
    /**
     * Releases the wake lock only if it is still held, then drops every pending flag and id so the
     * next updateAgenda starts from scratch.
     */
    static void clearLocked() {
        if ((sWakeLock != null) && (sWakeLock.isHeld())) {
            sWakeLock.release();
        }
        sWakeLock = null;
        sUpdateRequested = false;
        sUpdateRunning = false;
        sAppWidgetIds.clear();
        sChangedEventIds.clear();        
    }
    
    /**
     * When considerIgnore is set, a request within 60 s of the previous one is dropped whole, ids
     * included; Math.abs also treats a clock set backwards as close. Example: requests at 0 ms and
     * 30000 ms, so the second returns early; a third at 61000 ms goes through. Otherwise a partial
     * wake lock is taken only if none is held, and it is not reference-counted, so one release
     * frees it and the timeout ends it anyway. The time, flag and ids are stored under the lock
     * before AgendaService is started.
     */
    public static void updateAgenda(Context context, int[] appWidgetIds, long[] changedEventIds, boolean considerIgnore) {
        synchronized (sLock) {
            long now = System.currentTimeMillis();
            if (considerIgnore && (sLastRequest != -1) && (Math.abs(now - sLastRequest) < AGENDA_UPDATE_THRESHOLD)) {
                return;
            }
            
            if ((sWakeLock == null) || !sWakeLock.isHeld()) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                sWakeLock.setReferenceCounted(false);               
                sWakeLock.acquire(AGENDA_WAKE_LOCK_TIMEOUT);
            }           
            
            sLastRequest = now;
            sUpdateRequested = true;
            mergeAppWidgetIdsLocked(appWidgetIds);
            mergeChangedEventIdsLocked(changedEventIds);
            
            Intent updateIntent = new Intent(context, AgendaService.class);
            context.startService(updateIntent);
        }
    }

    /**
     * Indexed by the widget id constants: entry 0 is the analog clock through entry 6 for RSS, and
     * entry 7, for WIDGET_TWITTER, is null.
     */
    public static final Class<?>[] mPreferenceClass = {
        AnalogClockPreference.class,
        DigitalClockPreference.class,
        CalendarPreference.class,
        AgendaPreference.class,
        NotepadPreference.class,
        WeatherPreference.class,
        RssPreference.class,
        null,
    };

    /**
     * Created lazily by updatePreferenceData; the drawing and ticker code read its fields without
     * a null check.
     */
    private static PreferenceData mPreferenceData = null;

    /**
     * Returns false until preferences have been loaded once.
     */
    public static boolean getDigitalDisplaySecond() {
        return mPreferenceData == null ? false : mPreferenceData.mValueDigitalSecond;
    }

    /**
     * Built when the class loads, so it is bound to the looper of that thread, and every ticker
     * run is posted there.
     */
    private static final Handler mHandler         = new Handler();
    private static Runnable      mTicker          = null;
    private static String        mDateFormat;
    private static String        mTimeFormat;
    private static String        mDigitalDateText;
    private static String        mDigitalTimeText;
    private static String        mDigitalWeekText;

    /**
     * February is stored as 28 days; updateCalendarDays switches to 29 in leap years.
     */
    private static int[] mMonthDays       = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * 43 slots: the Sunday-first layout reads slots 0 to 41 and the Monday-first layout reads 1 to
     * 42, so both fit in one array.
     */
    private static int[] mCalendarDayList = new int[42 + 1];
    /**
     * The formatter and Calendar are shared by the clock and calendar code; each use sets a new
     * pattern or time before formatting.
     */
    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();
    private static Calendar mCalendar       = Calendar.getInstance();
    private static int      mToday          = -1;
    
    private static String   mCalendarMonthYearText = "";    
    private static int 		mCurrentMonth = 0;
    private static int 		mCurrentYear  = 0;
    /**
     * One record reused by every get and set call below. Each method reloads it for its own widget
     * id first, so its fields only reflect the widget loaded last.
     */
    private static DatabaseHelper.Record    mRecord    = new DatabaseHelper.Record();     
    
    private static AppWidgetShared sInstance = null;    

    /**
     * The object is created only once, but the preferences are read again on every call, so a call
     * after a settings change picks up the new values.
     */
    public static void updatePreferenceData(Context context) {
        if (mPreferenceData == null)
            mPreferenceData = new PreferenceData(context);

        if (mPreferenceData != null)
            mPreferenceData.getDataFromPreference(context);
    }

    /**
     * Loads preferences if needed, then visits every instance of both providers. Digital clock
     * instances are registered with the ticker and calendar instances are reset to the current
     * month, while the other views are left as they are. It ends by arming the midnight calendar
     * alarm.
     */
    static void setDefaultPreferenceWidget(Context context) {
        if (mPreferenceData == null)
            updatePreferenceData(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        ComponentName componentName = new ComponentName(context, aniWidgetProvider.class);
        
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);        

        for (int i = 0; i < appWidgetIds.length; i++) {            
            int appWidgetId = appWidgetIds[i];
            
            DatabaseHelper.getRecord(context, mRecord, appWidgetId);
 
            switch (mRecord.currentWidget) {
            case WIDGET_DEFAULT:
                break;
            case WIDGET_DIGITALCLOCK:
                activateDigitalClock(context, appWidgetId);
                break;
            case WIDGET_CALENDAR:
                resetCalendar(context, appWidgetId);
                break;
            case WIDGET_AGENDA:
                break;
            default:
            	break;
            }            
        }
        
        componentName = new ComponentName(context, aniWidgetLargeProvider.class);
        
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int i = 0; i < appWidgetIds.length; i++) {            
            int appWidgetId = appWidgetIds[i];
            
            DatabaseHelper.getRecord(context, mRecord, appWidgetId);
 
            switch (mRecord.currentWidget) {
            case WIDGET_DEFAULT:
                break;
            case WIDGET_DIGITALCLOCK:
                activateDigitalClock(context, appWidgetId);
                break;
            case WIDGET_CALENDAR:
                resetCalendar(context, appWidgetId);
                break;
            // WIDGET_LAST is the RSS id, so this case is the same no-op as the default.
            case WIDGET_LAST:
                break;
            default:
                break;
            }            
        }
        
        enableCalendarMidnightUpdate(context, true);
    }

    /**
     * Leaves a digital clock by taking it off the ticker before the id moves. The id then moves up
     * by one, and large widgets skip agenda and notepad: calendar 2 becomes 3 and is then forced
     * to weather 5. Anything past RSS, e.g. 6 to 7, wraps to 0, so twitter is never reached by
     * cycling. The new view is stored before it is activated; only the calendar branch redraws
     * here, through resetCalendar.
     */
    public static void gotoNextState(Context context, int appWidgetId, boolean bLargeWidget) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
 
        switch (mRecord.currentWidget) {
        case WIDGET_DEFAULT:
            break;
        case WIDGET_DIGITALCLOCK:
            deactivateDigitalClock(context, appWidgetId);
            break;
        default:
        	break;
        }

        mRecord.currentWidget++;

        //	note that currentWidget has been incremented above
        if (bLargeWidget && (mRecord.currentWidget == WIDGET_AGENDA) ) {
        	mRecord.currentWidget = WIDGET_WEATHER;
        }
        
        if (mRecord.currentWidget > WIDGET_RSS)
            mRecord.currentWidget = WIDGET_DEFAULT;

        DatabaseHelper.setRecord(context, mRecord);

        switch (mRecord.currentWidget) {
        case WIDGET_DEFAULT:
            break;
        case WIDGET_DIGITALCLOCK:
            activateDigitalClock(context, appWidgetId);
            break;
        case WIDGET_CALENDAR:
            resetCalendar(context, appWidgetId);
            break;
        case WIDGET_AGENDA:
            Intent updateIntent = new Intent(context, AgendaService.class);
            context.startService(updateIntent);
            break;
        default:
        	break;
        }
    }

    /**
     * Stores any given id without a range check. Every view except calendar and digital clock
     * falls into the default label and is redrawn through aniWidgetProvider; calendar redraws
     * through resetCalendar, which picks the provider itself.
     */
    public static void changeWidget(Context context, int appWidgetId, int newWidget) { 
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);        
        mRecord.currentWidget = newWidget;
        DatabaseHelper.setRecord(context, mRecord); 

        switch (mRecord.currentWidget) {
        case WIDGET_DEFAULT:
        case WIDGET_WEATHER:
        case WIDGET_TWITTER:
        case WIDGET_NOTEPAD:
        default:
            aniWidgetProvider.updateAppWidget(context, appWidgetId);
            break;
        case WIDGET_DIGITALCLOCK:
            activateDigitalClock(context, appWidgetId);
            aniWidgetProvider.updateAppWidget(context, appWidgetId);
            break;
        case WIDGET_CALENDAR:
            resetCalendar(context, appWidgetId);
            break;
        case WIDGET_AGENDA:
            Intent updateIntent = new Intent(context, AgendaService.class);
            context.startService(updateIntent);
            aniWidgetProvider.updateAppWidget(context, appWidgetId);
            break;
        }
    }
    
    /**
     * Wraps January back to December of the year before. If the record still holds the -1
     * sentinels, the result is month 11 of year -2, whose negative year makes updateCalendar show
     * the current month.
     */
    public static void gotoPrevCalendarMonth(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.calendarMonth--;
        if (mRecord.calendarMonth < 0) {
            mRecord.calendarMonth = Calendar.DECEMBER;
            mRecord.calendarYear--;
        }

        DatabaseHelper.setRecord(context, mRecord);  
        // isLargeWidget reloads mRecord, which is safe here only because the record was already
        // written.
        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }

    /**
     * Wraps December to January of the next year; with the -1 sentinels the month becomes 0 but
     * the year stays -1, so the current month is still shown.
     */
    public static void gotoNextCalendarMonth(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.calendarMonth++;
        if (mRecord.calendarMonth >= 12) {
            mRecord.calendarMonth = Calendar.JANUARY;
            mRecord.calendarYear++;
        }

        DatabaseHelper.setRecord(context, mRecord);  
        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }

    /**
     * The first call in a process, when preferences are not loaded yet, runs the whole default
     * setup: it loads preferences, registers clocks, resets calendars and arms the alarm.
     */
    public static int getCurrentWidget(Context context, int appWidgetId) {
        if (mPreferenceData == null)
            setDefaultPreferenceWidget(context);
        
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        return mRecord.currentWidget;
    }

    /****************************************************************************************
    * Digital Clock
    ****************************************************************************************/

    private static boolean mbWeatherLoading = false;
    
    /**
     * The weather and RSS loading and force-refresh flags are plain static fields with no locking;
     * other classes set them and read them back.
     */
    public static boolean    isWeatherLoading() {
        return mbWeatherLoading;
    }
    
    public static void    setWeatherLoading(boolean bLoading) {
        mbWeatherLoading = bLoading;
    }
    
    private static boolean mbWeatherForceRefreshing = false;
    
    public static boolean    isWeatherForceRefreshing() {
        return mbWeatherForceRefreshing;
    }
    
    public static void    setWeatherForceRefreshing(boolean bForceRefreshing) {
        mbWeatherForceRefreshing = bForceRefreshing;
    }

    private static boolean mbRssLoading = false;
    
    public static boolean    isRssLoading() {
        return mbRssLoading;
    }
    
    public static void    setRssLoading(boolean bLoading) {
        mbRssLoading = bLoading;
    }
    
    private static boolean mbRssForceRefreshing = false;
    
    public static boolean    isRssForceRefreshing() {
        return mbRssForceRefreshing;
    }
    
    public static void    setRssForceRefreshing(boolean bForceRefreshing) {
        mbRssForceRefreshing = bForceRefreshing;
    }
    
    /**
     * The date pattern comes from preferences, with "MM-dd-yyyy" if none is set; the time pattern
     * depends on the 24-hour and seconds settings.
     */
    public static void updateDigitalClock(Context context, RemoteViews remoteViews, boolean bLargeWidget) {
        mDateFormat = mPreferenceData.mValueDigitalDateFormat;

        if (mDateFormat == null)
            mDateFormat = "MM-dd-yyyy";

        boolean is24Hour = mPreferenceData.mValueDigital24Hour;

        if (mPreferenceData.mValueDigitalSecond)
            mTimeFormat = (is24Hour) ? "HH:mm:ss" : "hh:mm:ss aa";
        else
            mTimeFormat = (is24Hour) ? "HH:mm" : "hh:mm aa";

        // Resets the shared Calendar to now, because updateCalendar may have left it on the first
        // day of another month.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        Date date = mCalendar.getTime();

        mSimpleDateFormat.applyPattern("EEEE");
        mDigitalWeekText = mSimpleDateFormat.format(date);

        mSimpleDateFormat.applyPattern(mDateFormat);
        mDigitalDateText = mSimpleDateFormat.format(date);

        mSimpleDateFormat.applyPattern(mTimeFormat);
        mDigitalTimeText = mSimpleDateFormat.format(date);

        if (is24Hour) {
            remoteViews.setViewVisibility(R.id.digital_clock_ampm, View.GONE);
        } else {
            // The AM/PM marker is split off only if the formatted text ends in "M". Example:
            // "07:05 PM" has length 8, so the marker is "PM" and the time becomes "07:05", which
            // also drops the space. Locales whose markers do not end in "M" keep the whole string,
            // and the marker view is hidden.
            if (mDigitalTimeText.endsWith("M")) {
                int len = mDigitalTimeText.length();

                String ampmStr = mDigitalTimeText.substring(len - 2);

                mDigitalTimeText = mDigitalTimeText.substring(0, len - 3);

                remoteViews.setViewVisibility(R.id.digital_clock_ampm, View.VISIBLE);
                remoteViews.setTextViewText(R.id.digital_clock_ampm, ampmStr);
                remoteViews.setTextColor(R.id.digital_clock_ampm, mPreferenceData.mValueDigitalTimeColor);
                
            } else {
                remoteViews.setViewVisibility(R.id.digital_clock_ampm, View.GONE);
            }
        }
        
        remoteViews.setTextViewText(R.id.digital_clock_week, mDigitalWeekText);
        remoteViews.setTextColor(R.id.digital_clock_week, mPreferenceData.mValueDigitalWeekColor);
        
        remoteViews.setTextViewText(R.id.digital_clock_date, mDigitalDateText);
        remoteViews.setTextColor(R.id.digital_clock_date, mPreferenceData.mValueDigitalMonthColor);
        
        remoteViews.setTextViewText(R.id.digital_clock_time, mDigitalTimeText);
        remoteViews.setTextColor(R.id.digital_clock_time, mPreferenceData.mValueDigitalTimeColor);
        
        // Only the large layout has the toolbar. A key state of 0 shows the closed background with
        // the disabled icons, and any other value shows the open background with the live icons.
        if(bLargeWidget)
        {
        	int keyState = DigitalClockPreference.getToolbarKeyState(context);
        	
        	if (keyState == 0) {
        		remoteViews.setImageViewResource(R.id.toolbar_background, R.drawable.toolbar_closed);
        		
        		remoteViews.setViewVisibility(R.id.toolbar_flashlight, View.GONE);
        		remoteViews.setViewVisibility(R.id.toolbar_airplane, View.GONE);
        		remoteViews.setViewVisibility(R.id.toolbar_help, View.GONE);
        		remoteViews.setViewVisibility(R.id.toolbar_silent, View.GONE);
        		remoteViews.setViewVisibility(R.id.toolbar_wifi, View.GONE);
        		
        		remoteViews.setViewVisibility(R.id.toolbar_flashlight_disabled, View.VISIBLE);
        		remoteViews.setViewVisibility(R.id.toolbar_airplane_disabled, View.VISIBLE);
        		remoteViews.setViewVisibility(R.id.toolbar_help_disabled, View.VISIBLE);
        		remoteViews.setViewVisibility(R.id.toolbar_silent_disabled, View.VISIBLE);
        		remoteViews.setViewVisibility(R.id.toolbar_wifi_disabled, View.VISIBLE);
        	}
        	else
        	{
				remoteViews.setImageViewResource(R.id.toolbar_background, R.drawable.toolbar_opened);
				
				remoteViews.setViewVisibility(R.id.toolbar_flashlight_disabled, View.GONE);
				remoteViews.setViewVisibility(R.id.toolbar_airplane_disabled, View.GONE);
				remoteViews.setViewVisibility(R.id.toolbar_help_disabled, View.GONE);
				remoteViews.setViewVisibility(R.id.toolbar_silent_disabled, View.GONE);
				remoteViews.setViewVisibility(R.id.toolbar_wifi_disabled, View.GONE);
				
				remoteViews.setViewVisibility(R.id.toolbar_flashlight, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.toolbar_airplane, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.toolbar_help, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.toolbar_silent, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.toolbar_wifi, View.VISIBLE);
        	}
        }
    }


    /**
     * Builds a runnable that redraws every registered digital clock under sLock, then posts itself
     * again. It runs once right away on the calling thread, so the first redraw does not wait.
     * Each later post reposts whatever runnable mTicker holds at that moment.
     */
    static void startTicker(final Context context, final int currentWidget) {
        mTicker = new Runnable() {
            @Override
            public void run() {
                synchronized (sLock) {
                    for (int i = 0; i < mDigitalAppWidgets.length; i++) {
                        int appWidgetId =  mDigitalAppWidgets[i];
                        
                        if(isLargeWidget(context,appWidgetId)) {
                        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
                        } else {
                        	aniWidgetProvider.updateAppWidget(context,appWidgetId);
                        }
                    }
                    
                    
                    long now = System.currentTimeMillis();
                    long next = DateUtils.DAY_IN_MILLIS; // wait for 1 day
                    // Lines the next tick up on a period boundary. Example: with a 60000 ms period
                    // and now % 60000 = 42500, the delay is 17500 ms, so the tick lands on the
                    // next whole minute; with seconds shown the period is 1000 ms.
                    if (currentWidget == WIDGET_DIGITALCLOCK) {
                        // tick every minute, or every second when seconds are displayed
                        int period = 1000 * 60;
                        if (mPreferenceData.mValueDigitalSecond)
                            period = 1000;

                        next = period - (now % period);
                    } else if (currentWidget == WIDGET_CALENDAR) {
                        Time time = new Time();                        
                        time.set(now + DateUtils.DAY_IN_MILLIS);

                        // next midnight
                        time.hour   = 0;
                        time.minute = 0;
                        time.second = 0;
                        
                        next = time.toMillis(false) - now;                      
                    }

                    mHandler.postDelayed(mTicker, next);
                    
                }
            }
        };
        mTicker.run();
    }

    /**
     * Removes any pending tick and clears mTicker, so activateDigitalClock and
     * forceDigitalClockTick know they have to start a new one.
     */
    static void stopTicker(Context context) {
        // kill any existing ticker
        if (mHandler != null && mTicker != null) {
            mHandler.removeCallbacks(mTicker);
        }
        mTicker = null;
    }

    /**
     * The set holds the membership, with no duplicates; the array is a snapshot rebuilt on every
     * change, and the ticker walks that array.
     */
    private static HashSet<Integer> mDigitalAppWidgetIds = new HashSet<Integer>();
    private static int[] mDigitalAppWidgets = new int[0];

    /**
     * Adding an id that is already present changes nothing. A ticker that is already running is
     * kept and reads the new array on its next tick, so the new widget is not redrawn until then.
     */
    public static void activateDigitalClock(Context context, int appWidgetId) {
        mDigitalAppWidgetIds.add(appWidgetId);
                
        int size = mDigitalAppWidgetIds.size();
        mDigitalAppWidgets = new int[size];
        
        Iterator<Integer> iterator = mDigitalAppWidgetIds.iterator();        
        for (int i = 0; i < size; i++) {
        	mDigitalAppWidgets[i] = iterator.next();
        }
        
        if (mTicker == null)
        	startTicker(context, WIDGET_DIGITALCLOCK);
    }

    /**
     * Starts the ticker only when none is running; a running ticker is left alone and gives no
     * extra redraw.
     */
    public static void forceDigitalClockTick(Context context) {
        if (mTicker == null)
        	startTicker(context, WIDGET_DIGITALCLOCK);
    }
    
    /**
     * Rebuilds the snapshot without the id and stops the ticker only once no digital clock is
     * left.
     */
    public static void deactivateDigitalClock(Context context, int appWidgetId) {
        mDigitalAppWidgetIds.remove(appWidgetId);
                
        int size = mDigitalAppWidgetIds.size();
        mDigitalAppWidgets = new int[size];
        
        Iterator<Integer> iterator = mDigitalAppWidgetIds.iterator();        
        for (int i = 0; i < size; i++) {
        	mDigitalAppWidgets[i] = iterator.next().intValue();
        }

        if (mDigitalAppWidgetIds.isEmpty()) {
        	stopTicker(context);
        }
    }

    /**
     * Drops every registered clock at once and stops the ticker.
     */
    public static void deactivateDigitalClock(Context context) {
        mDigitalAppWidgetIds.clear();
        mDigitalAppWidgets = new int[0];
        stopTicker(context);
    }

    /**
     * Stopping and then starting gives an immediate redraw and lines the schedule up again, e.g.
     * after the seconds setting switches the period between 1 s and 60 s.
     */
    public static void refreshDigitalClock(Context context) {
        // if the ticker is running, stop it
    	stopTicker(context);

        // restart the ticker
    	startTicker(context, WIDGET_DIGITALCLOCK);
    }

    /**
     * Month and year -1 are the sentinels that make updateCalendar show the current month and then
     * store it.
     */
    public static void resetCalendar(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.calendarMonth = -1;
        mRecord.calendarYear  = -1;

        DatabaseHelper.setRecord(context, mRecord);
        
        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context,appWidgetId);
    }
    
    /**
     * The widget id 0 in the data URI is constant, so each call builds the same PendingIntent, and
     * the cancel removes the earlier alarm before a new one is set. Passing false only cancels it.
     */
    public static void enableCalendarMidnightUpdate(Context context, boolean bEnable)
    {
        int appWidgetId = 0;
        
        ComponentName serviceName = new ComponentName(context, ToolbarService.class);
        Uri data = Uri.parse(Integer.toString(appWidgetId));
        
        Intent intent = new Intent("com.evtatro.anitime.action.calendarmidnightupdate");
        intent.setComponent(serviceName);
        intent.setData(data);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        alarmManager.cancel(pendingIntent);
        
        if (bEnable) {
            // A one-shot wake-up alarm at the next local midnight. Example: at 22:30 the time is
            // set to 22:30 on the next day and then zeroed to 00:00, which is 1.5 hours away.
            Time time = new Time();
            long now = System.currentTimeMillis();
            
            time.set(now + DateUtils.DAY_IN_MILLIS);
            time.hour   = 0;
            time.minute = 0;
            time.second = 0;  
            
            long next = time.toMillis(false);
            
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
        }
    }
    
    /**
     * Captures today's month, year and day, then picks the stored month, or the current one when a
     * sentinel is negative. For another month the Calendar moves to its first day; for the current
     * month it stays on today, since updateCalendarDays works from any day of the month.
     */
    public static void updateCalendar(Context context, int appWidgetId, RemoteViews remoteViews) {	
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        
        mCurrentMonth = mCalendar.get(Calendar.MONTH);
        mCurrentYear  = mCalendar.get(Calendar.YEAR);
        mToday       = mCalendar.get(Calendar.DAY_OF_MONTH);

        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        int displayedMonth = mRecord.calendarMonth;
        int displayedYear  = mRecord.calendarYear;
        
        if ((displayedYear < 0) || (displayedMonth < 0)) {
            displayedMonth = mCurrentMonth;
            displayedYear  = mCurrentYear;
        }
        
        if ((mCurrentMonth != displayedMonth) || (mCurrentYear != displayedYear))
            mCalendar.set(displayedYear, displayedMonth, 1);

        updateCalendarDays(mCalendar);

        // Transparency 0 and 70 have their own backgrounds and every other value uses the opaque
        // one; each has a Monday-first variant.
        switch (mPreferenceData.mValueCalendarTransparencyPercent) {
        case 0:
            remoteViews.setImageViewResource(R.id.calendar_background, mPreferenceData.mValueCalendarStartMonday ? R.drawable.calendar_background_trans_monday : R.drawable.calendar_background_trans);
            break;
        case 70:
            remoteViews.setImageViewResource(R.id.calendar_background, mPreferenceData.mValueCalendarStartMonday ? R.drawable.calendar_background_alpha_monday : R.drawable.calendar_background_alpha);
            break;
        default:
            remoteViews.setImageViewResource(R.id.calendar_background, mPreferenceData.mValueCalendarStartMonday ? R.drawable.calendar_background_monday : R.drawable.calendar_background);
            break;
        }

        remoteViews.setTextViewText(R.id.calendar_month_year, mCalendarMonthYearText);
        remoteViews.setTextColor(R.id.calendar_month_year, mPreferenceData.mValueCalendarMonthColor);

        int viewId   = R.id.calendar_day_11;
        int day      = 1;
        // Starting one slot later makes the first column Monday. For a month that begins on a
        // Sunday, slot 7 holds day 1, so the Monday layout shows it in the last column of the
        // first row.
        int cellIndex = mPreferenceData.mValueCalendarStartMonday ? 1 : 0;
        int color;
        boolean isDisplayedMonth = false;

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                day = mCalendarDayList[cellIndex++];
                
                // Each day 1 flips in-month: the first 1 starts the shown month, and the next
                // month's 1 ends it. Leading days from the previous month never include its day 1,
                // so the flips stay paired.
                if (day == 1) 
                    isDisplayedMonth = !isDisplayedMonth;

                // Weekend columns are 5 and 6 in the Monday-first layout and 0 and 6 in the
                // Sunday-first layout.
                if ((mPreferenceData.mValueCalendarStartMonday && ((j == 5) || (j == 6))) || (!mPreferenceData.mValueCalendarStartMonday && ((j == 0) || (j == 6)))) {
                    if (isDisplayedMonth)
                        color = mPreferenceData.mValueCalendarWeekendColor;
                    else
                        color = mPreferenceData.mValueCalendarOtherMonthDayColor;
                } else {
                    if (isDisplayedMonth)
                        color = mPreferenceData.mValueCalendarWeekdayColor;
                    else
                        color = mPreferenceData.mValueCalendarOtherMonthDayColor;
                }
                
                // Today is highlighted only while the current month is shown, and only in a cell
                // that belongs to it, so the same number among the spill-over days stays plain.
                if ((mCurrentMonth == displayedMonth) && (mCurrentYear == displayedYear))
                    if ((day == mToday) && isDisplayedMonth)
                        color = mPreferenceData.mValueCalendarTodayColor;
                
                String dayStr = Integer.toString(day);

                // Single-digit days get two leading spaces to line up with two-digit days.
                if (dayStr.length() == 1)
                    dayStr = "  " + dayStr;

                remoteViews.setTextViewText(viewId, dayStr);
                remoteViews.setTextColor(viewId, color);

                // Assumes the 42 day views have consecutive resource ids starting at
                // calendar_day_11.
                viewId++;
            }
        }

        // Stores the concrete month and year in place of the -1 sentinels, so prev and next then
        // step from the month actually shown.
        mRecord.calendarMonth = displayedMonth;
        mRecord.calendarYear  = displayedYear;

        DatabaseHelper.setRecord(context, mRecord);
    }

    /**
     * Works out the slot of the given day and fills the grid forward and backward from there. The
     * offset (weekday-1) + 7*(week-in-month-1) can fall a week short, and the +7 fixes that. Day 1
     * then lands in slot weekday-1, or in slot 7 if the month starts on a Sunday, so there is
     * always a leading week to fill. Example: a day-1 Wednesday puts day 1 in slot 3.
     */
    private static void updateCalendarDays(Calendar calendar) {
        int today   = calendar.get(Calendar.DAY_OF_MONTH);
        int nowWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int nowWeekInMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowYear = calendar.get(Calendar.YEAR);
        // Gregorian rule: years divisible by 4 are leap years, except those divisible by 100 but
        // not by 400.
        boolean leapYear = ((nowYear % 4 == 0) && (nowYear % 100 != 0)) || (nowYear % 400 == 0);
        int nowOffsetDays = nowWeek - 1 + 7 * (nowWeekInMonth - 1);
        int dayOfMonth = today;
        int totalDays = mMonthDays[nowMonth];

        if (leapYear && (nowMonth == Calendar.FEBRUARY))
            totalDays = 29;

        if (nowOffsetDays < today)
            nowOffsetDays += 7;

        // fill the grid forward from the cell of the given day
        int cellIndex = nowOffsetDays;

        // Fills slots through 42, restarting at 1 after the month's last day, so trailing slots
        // hold next-month days.
        while (cellIndex < mCalendarDayList.length) {
            mCalendarDayList[cellIndex] = dayOfMonth;
            dayOfMonth++;

            if (dayOfMonth > totalDays)
                dayOfMonth = 1;

            cellIndex++;
        }

        // then backward, wrapping into the previous month
        cellIndex = nowOffsetDays;
        dayOfMonth = today;
        // The previous month's length, with January wrapping to December's 31; March uses 29 in a
        // leap year because February belongs to the same year.
        totalDays = mMonthDays[(nowMonth - 1 + 12) % 12];

        if (leapYear && (nowMonth == Calendar.MARCH))
            totalDays = 29;

        while (cellIndex >= 0) {
            mCalendarDayList[cellIndex] = dayOfMonth;
            dayOfMonth--;

            if (dayOfMonth < 1) {
                dayOfMonth = totalDays;
            }

            cellIndex--;
        }

        // The header text comes from the Calendar's own date, which is in the shown month.
        mSimpleDateFormat.applyPattern("MMMM yyyy");
        mCalendarMonthYearText = mSimpleDateFormat.format(calendar.getTime());
    }

    /****************************************************************************************
    * Analog Clock
    ****************************************************************************************/

    public static void setAnalogClockType(Context context, int appWidgetId, int clockType) {
        // An id outside 0 to the length of mAnalogClockIds minus 1 falls back to type 1, not 0;
        // e.g. -1 stores 1.
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        int maxType = AnalogClockPreference.mAnalogClockIds.length;
        if ((clockType < 0) || (clockType >= maxType))
            clockType = 1;
        
        mRecord.clockType = clockType;

        DatabaseHelper.setRecord(context, mRecord);
    }

    public static int getAnalogClockType(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        return mRecord.clockType;
    }

    /**
     * The large layout has four extra forecast columns, which reuse the date, temperature and
     * condition colors of the main forecast.
     */
    public static void setWeatherColor(RemoteViews remoteViews, boolean bLargeWidget) {
        remoteViews.setTextColor(R.id.weather_city, mPreferenceData.mValueWeatherTitleColor);
        remoteViews.setTextColor(R.id.weather_date, mPreferenceData.mValueWeatherDateColor);
        remoteViews.setTextColor(R.id.weather_temp_today, mPreferenceData.mValueWeatherTempColor);
        remoteViews.setTextColor(R.id.weather_forecast_today, mPreferenceData.mValueWeatherConditionColor);
        if(bLargeWidget)
        {
        	int color = mPreferenceData.mValueWeatherDateColor;
        	remoteViews.setTextColor(R.id.weather_date1, color);
        	remoteViews.setTextColor(R.id.weather_date2, color);
        	remoteViews.setTextColor(R.id.weather_date3, color);
        	remoteViews.setTextColor(R.id.weather_date4, color);
	        color = mPreferenceData.mValueWeatherTempColor;
        	remoteViews.setTextColor(R.id.weather_temp1, color);
        	remoteViews.setTextColor(R.id.weather_temp2, color);
        	remoteViews.setTextColor(R.id.weather_temp3, color);
        	remoteViews.setTextColor(R.id.weather_temp4, color);
	        color = mPreferenceData.mValueWeatherConditionColor;
        	remoteViews.setTextColor(R.id.weather_forecast1, color);
        	remoteViews.setTextColor(R.id.weather_forecast2, color);
        	remoteViews.setTextColor(R.id.weather_forecast3, color);
        	remoteViews.setTextColor(R.id.weather_forecast4, color);
        }
        remoteViews.setTextColor(R.id.weather_updated_on, mPreferenceData.mValueWeatherUpdatedonColor);
    }

    public static void setRssColor(RemoteViews remoteViews) {
        remoteViews.setTextColor(R.id.rss_title, mPreferenceData.mValueRssTitleColor);
        remoteViews.setTextColor(R.id.rss_content, mPreferenceData.mValueRssContentColor);
    }

    /****************************************************************************************
    * Agenda
    ****************************************************************************************/

    public static void updateAgenda(Context context, int appWidgetId, RemoteViews remoteViews) {
        // Colors are applied before the text; the day-of-week and day-of-month labels share the
        // title color.
        AgendaService.AgendaContent agendaContent = AgendaService.getAgendaContent(context, appWidgetId);

        remoteViews.setTextColor(R.id.agenda_day_of_week, mPreferenceData.mValueAgendaTitleColor);
        remoteViews.setTextColor(R.id.agenda_day_of_month, mPreferenceData.mValueAgendaTitleColor);
        remoteViews.setTextColor(R.id.agenda_when, mPreferenceData.mValueAgendaWhenColor);
        remoteViews.setTextColor(R.id.agenda_what, mPreferenceData.mValueAgendaWhatColor);
        remoteViews.setTextColor(R.id.agenda_conflict, mPreferenceData.mValueAgendaConflictColor);
        remoteViews.setTextColor(R.id.agenda_where, mPreferenceData.mValueAgendaWhereColor);

        remoteViews.setTextViewText(R.id.agenda_day_of_week, agendaContent.dayOfWeek);
        remoteViews.setTextViewText(R.id.agenda_day_of_month, agendaContent.dayOfMonth);
        remoteViews.setTextViewText(R.id.agenda_when, agendaContent.when);
        remoteViews.setTextViewText(R.id.agenda_what, agendaContent.what);
        remoteViews.setTextViewText(R.id.agenda_conflict, agendaContent.conflict);
        remoteViews.setTextViewText(R.id.agenda_where, agendaContent.where);
    }

    /**
     * Stored as given with no clamping, unlike pageAgenda.
     */
    public static void setAgendaPageIndex(Context context, int appWidgetId, int pageIndex) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        mRecord.agendaPageIndex = pageIndex;

        DatabaseHelper.setRecord(context, mRecord);
    }

    public static int getAgendaPageIndex(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        return mRecord.agendaPageIndex;
    }

    /**
     * Clamped only at 0, so any upper limit is up to the code that renders the agenda.
     */
    public static void pageAgenda(Context context, int appWidgetId, int offset) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.agendaPageIndex += offset;
        
        if (mRecord.agendaPageIndex < 0)
            mRecord.agendaPageIndex = 0;

        DatabaseHelper.setRecord(context, mRecord);

        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }

    /****************************************************************************************
    * Notepad
    ****************************************************************************************/

    public static void updateNotepad(Context context, int appWidgetId, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.notepad_background, NotepadPreference.getNotepadTransparency(context) ? R.drawable.agenda_background_alpha : R.drawable.agenda_background);
        remoteViews.setTextColor(R.id.notepad_title, mPreferenceData.mValueNotepadTitleColor);
        remoteViews.setTextColor(R.id.notepad_content, mPreferenceData.mValueNotepadContentColor);

        // Pages are lines split on '\n' (0x0A), and a page shows the text from its line to the
        // end. Example: "a\nb\nc" with page 1 stops at the newline at index 1, so charIndex is 2
        // and "b\nc" is shown.
        String notepad = getNotepadContent(context, appWidgetId);

        int length = notepad.length();
        int needDisplayedPageIndex = getNotepadPageIndex(context, appWidgetId);
        int charIndex = 0;
        int pageIndex = 0;

        if (needDisplayedPageIndex < 0)
            needDisplayedPageIndex = 0;

        if (needDisplayedPageIndex > 0) {
            for (int i = 0; i < length; i++) {
                if (notepad.charAt(i) == 0x0A) {
                    // A final newline does not start an empty page.
                    if (i == (length - 1))
                        break;

                    pageIndex++;
                    charIndex = i + 1;

                    if (pageIndex == needDisplayedPageIndex)
                        break;
                }
            }
        }

        // An overshoot is stored back as the last page reached. Example: page 5 of "a\nb\nc"
        // reaches only page 2, so 2 is saved and paging back starts from the last line.
        if (needDisplayedPageIndex > pageIndex)
            setNotepadPageIndex(context, appWidgetId, pageIndex);
        
        notepad = notepad.substring(charIndex);
        
        remoteViews.setTextViewText(R.id.notepad_content, notepad);
    }

    public static void setNotepadContent(Context context, int appWidgetId, String text) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.notepadContent = text;

        DatabaseHelper.setRecord(context, mRecord);
    }

    public static String getNotepadContent(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        return mRecord.notepadContent;
    }

    public static void setNotepadPageIndex(Context context, int appWidgetId, int pageIndex) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.notepadPageIndex = pageIndex;

        DatabaseHelper.setRecord(context, mRecord);
    }

    public static int getNotepadPageIndex(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        return mRecord.notepadPageIndex;
    }

    /**
     * Only the lower bound is applied here; a page past the end is pulled back by updateNotepad
     * when it redraws.
     */
    public static void pageNotepad(Context context, int appWidgetId, int offset) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.notepadPageIndex += offset;

        if (mRecord.notepadPageIndex < 0)
            mRecord.notepadPageIndex = 0;

        DatabaseHelper.setRecord(context, mRecord);

        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }

	/****************************************************************************************
	* Weather
	****************************************************************************************/
    
    public static void setWeatherPageIndex(Context context, int appWidgetId, int pageIndex) {
        // Clamped to 0 through NUM_FORECAST_DAY-1, so a stored index always selects a forecast
        // day.
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        if (pageIndex < 0) {
            pageIndex = 0;
        } else if (pageIndex >= WeatherUpdate.NUM_FORECAST_DAY) {
            pageIndex = (WeatherUpdate.NUM_FORECAST_DAY - 1);
        }
        
        mRecord.weatherPageIndex = pageIndex;

        DatabaseHelper.setRecord(context, mRecord);
    }

    /**
     * Applies the same clamp on read without writing it back, so an out-of-range stored value is
     * still read as valid.
     */
    public static int getWeatherPageIndex(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        int pageIndex = mRecord.weatherPageIndex;
        
        if (pageIndex < 0) 
            pageIndex = 0;
        else if (pageIndex >= WeatherUpdate.NUM_FORECAST_DAY) 
            pageIndex = (WeatherUpdate.NUM_FORECAST_DAY - 1);

        return pageIndex;
    }

    /**
     * Clamps after adding the offset, so paging past either end stays on the first or last
     * forecast day.
     */
    public static void pageWeather(Context context, int appWidgetId, int offset) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.weatherPageIndex += offset;

        if (mRecord.weatherPageIndex < 0)
            mRecord.weatherPageIndex = 0;
        else if(mRecord.weatherPageIndex >= WeatherUpdate.NUM_FORECAST_DAY)
            mRecord.weatherPageIndex = (WeatherUpdate.NUM_FORECAST_DAY - 1);

        DatabaseHelper.setRecord(context, mRecord);

        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }

    /****************************************************************************************
    * Rss
    ****************************************************************************************/

    public static void setRssPageIndex(Context context, int appWidgetId, int pageIndex) {
        // Stored as given; pageRss clamps only at 0.
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.rssPageIndex = pageIndex;

        DatabaseHelper.setRecord(context, mRecord);
    }

    public static int getRssPageIndex(Context context, int appWidgetId) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        return mRecord.rssPageIndex;
    }

    public static void pageRss(Context context, int appWidgetId, int offset) {
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);
        
        mRecord.rssPageIndex += offset;

        if (mRecord.rssPageIndex < 0)
            mRecord.rssPageIndex = 0;

        DatabaseHelper.setRecord(context, mRecord);

        if(isLargeWidget(context,appWidgetId))
        	aniWidgetLargeProvider.updateAppWidget(context,appWidgetId);
        else
        	aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }
    
    /********************************************************************************************
     * Common
     *******************************************************************************************/

    public static boolean isLargeWidget(Context context, int appWidgetId) {
        // Any widgetType above 0 means the large layout. This reloads mRecord, so it must not fall
        // between a getRecord and its setRecord.
        DatabaseHelper.getRecord(context, mRecord, appWidgetId);

        return (mRecord.widgetType > 0);
    }

    /**
     * Parses the widget id from a URI of the form "<id> <widget>|<large>", using the text before
     * the first space, e.g. "12 3|1" gives 12. With no space the whole string is parsed, and text
     * that is not a number throws NumberFormatException.
     */
    public static int getWidgetIdFromUri(Uri data) {
        String uriString = data.toString();
        int index = uriString.indexOf(" ");

        if (index > 0)
            uriString = uriString.substring(0, index);

        return Integer.parseInt(uriString);
    }

    /**
     * Returns the text between the space and '|', or after the space if there is no bar. Example:
     * "12 3|1" and "12 3" both give 3, and "12" gives -1.
     */
    public static int getCurrentWidgetFromUri(Uri data) {
        String uriString = data.toString();
        int index = uriString.indexOf(" ");
        int currentWidget = -1;

        if (index <= 0) {
        	currentWidget = -1;
        }
        else {
        	int barIndex = uriString.indexOf("|");
        	if(barIndex > 0) {
        		uriString = uriString.substring(index + 1, barIndex);
        	}
        	else {
        		uriString = uriString.substring(index + 1);
        	}
        	currentWidget = Integer.parseInt(uriString);
        }
        return currentWidget;
    }

    /**
     * Reads the number after the first '|': "12 3|1" gives true, while "12 3|0" and a URI with no
     * bar give false.
     */
    public static boolean isLargeWidget(Uri data) {
        String uriString = data.toString();
        int index = uriString.indexOf("|");
        boolean bRet = false;

        if (index <= 0) {
            bRet = false;
        } else {
            uriString = uriString.substring(index + 1);
            int largeWidget  = Integer.parseInt(uriString);
            bRet = (largeWidget > 0);
        }
        
        return bRet;
    }
    
    /**
     * Passes the same id array to both providers, whatever each widget's type is.
     */
    public static void updateAppWidget(Context context, int[] appWidgetIds) {
    	aniWidgetProvider.updateAppWidget(context, appWidgetIds);
    	aniWidgetLargeProvider.updateAppWidget(context, appWidgetIds);
    }
    
    /**
     * Chooses the provider from the flag, without reading each id's record.
     */
    public static void updateAppWidget(Context context, int[] appWidgetIds, boolean bLargeWidget) {
    	if (bLargeWidget)
    		aniWidgetLargeProvider.updateAppWidget(context, appWidgetIds);
    	else
    		aniWidgetProvider.updateAppWidget(context, appWidgetIds);
    }

    /**
     * Chooses the provider from the widget's stored type, which reloads mRecord.
     */
    public static void updateAppWidget(Context context, int appWidgetId) {
    	if (AppWidgetShared.isLargeWidget(context, appWidgetId)) {
    		aniWidgetLargeProvider.updateAppWidget(context, appWidgetId);
    	}
    	else 
    		aniWidgetProvider.updateAppWidget(context, appWidgetId);
    }
    
  //return singleton instance
    public static synchronized AppWidgetShared getInstance()
    {
        // Created lazily under the class lock; every other member is static, so this instance
        // carries no state.
        if(sInstance == null)
            sInstance = new AppWidgetShared();
        return sInstance;
    }
}
