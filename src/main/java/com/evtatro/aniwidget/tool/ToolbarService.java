/*
 * Handles taps and time events from the home-screen widgets, one service start per event. Each
 * start carries a data Uri, from which AppWidgetShared extracts the widget id and whether the
 * widget is the large or small kind. The intent action picks one step, such as paging agenda,
 * notepad, weather or RSS, moving the calendar a month, refreshing a feed, or flipping the ringer,
 * airplane or Wi-Fi state. The service then stops itself and redraws one of three sets: the tapped
 * widget, every widget of that size, or every widget of both sizes. Static getters and toggles for
 * ringer, airplane and Wi-Fi keep a last-known state that can be reached without a service
 * instance.
 */
package com.evtatro.aniwidget.tool;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.calendar.DigitalClockPreference;
import com.evtatro.aniwidget.rss.RssUpdate;
import com.evtatro.aniwidget.weather.WeatherUpdate;

/**
 * No client binds to this service, since onBind returns null, so all work happens in onStart and
 * each start ends with stopSelf.
 */
public class ToolbarService extends Service {
    /**
     * onStart matches these strings with equals against the intent action, so a sender must use
     * the exact values. Constants with no branch in onStart, such as the menu and feature actions,
     * only cause a redraw of the tapped widget.
     */
    public static final String ACTION_MENU_REFRESH = "com.evtatro.aniwidget.toolbar.action.refresh";
    public static final String ACTION_MENU_SELECTIONS = "com.evtatro.aniwidget.toolbar.action.selections";
    public static final String ACTION_MENU_SELECTIONS_RETURN = "com.evtatro.aniwidget.toolbar.action.selectionsreturn";

    public static final String ACTION_TOOLBAR_KEY = "com.evtatro.aniwidget.toolbar.action.key";
    public static final String ACTION_NEXT_WIDGET = "com.evtatro.aniwidget.toolbar.action.nextwidget";

    public static final String ACTION_CALENDAR_PREV = "com.evtatro.aniwidget.toolbar.action.calendarprev";
    public static final String ACTION_CALENDAR_NEXT = "com.evtatro.aniwidget.toolbar.action.calendarnext";
    /**
     * These two use a different prefix from the toolbar actions, so a sender must copy the literal
     * string rather than build it from the toolbar prefix.
     */
    public static final String ACTION_CALENDAR_MIDNIGHT_UPDATE = "com.evtatro.anitime.action.calendarmidnightupdate";
    public static final String ACTION_CALENDAR_TIME_CHANGED = "com.evtatro.anitime.action.calendartimechanged";

    public static final String ACTION_AGENDA_PAGE_UP = "com.evtatro.aniwidget.toolbar.action.agendapageup";
    public static final String ACTION_AGENDA_PAGE_DOWN = "com.evtatro.aniwidget.toolbar.action.agendapagedown";

    public static final String ACTION_NOTEPAD_PAGE_UP = "com.evtatro.aniwidget.toolbar.action.notepadpageup";
    public static final String ACTION_NOTEPAD_PAGE_DOWN = "com.evtatro.aniwidget.toolbar.action.notepadpagedown";

    public static final String ACTION_WEATHER_REFRESH = "com.evtatro.aniwidget.toolbar.action.weatherrefresh";
    public static final String ACTION_WEATHER_PAGE_UP = "com.evtatro.aniwidget.toolbar.action.weatherpageup";
    public static final String ACTION_WEATHER_PAGE_DOWN = "com.evtatro.aniwidget.toolbar.action.weatherpagedown";

    public static final String ACTION_RSS_REFRESH = "com.evtatro.aniwidget.toolbar.action.rssrefresh";
    public static final String ACTION_RSS_PAGE_UP = "com.evtatro.aniwidget.toolbar.action.rsspageup";
    public static final String ACTION_RSS_PAGE_DOWN = "com.evtatro.aniwidget.toolbar.action.rsspagedown";

    public static final String ACTION_SILENT = "com.evtatro.aniwidget.toolbar.action.silent";
    public static final String ACTION_AIRPLANE = "com.evtatro.aniwidget.toolbar.action.airplane";
    public static final String ACTION_WIFI = "com.evtatro.aniwidget.toolbar.action.wifi";
    
    public static final String ACTION_AGENDA = "com.evtatro.aniwidget.toolbar.action.agenda";
    public static final String ACTION_NOTEPAD = "com.evtatro.aniwidget.toolbar.action.notepad";
    public static final String ACTION_WEATHER = "com.evtatro.aniwidget.toolbar.action.weather";
    public static final String ACTION_RSS = "com.evtatro.aniwidget.toolbar.action.rss";
    public static final String ACTION_TWITTER = "com.evtatro.aniwidget.toolbar.action.twitter";
    public static final String ACTION_CALENDAR = "com.evtatro.aniwidget.toolbar.action.calendar";
    public static final String ACTION_DIGITALCLOCK = "com.evtatro.aniwidget.toolbar.action.digitalclock";
    public static final String ACTION_ANALOGCLOCK = "com.evtatro.aniwidget.toolbar.action.analogclock";
    public static final String ACTION_BLUETOOTH = "com.evtatro.aniwidget.toolbar.action.bluetooth";
    
    // debug
    private static final boolean LOGD = false;
    private static final String TAG = "ToolbarService";

    /**
     * Toggle states shared by every caller: -1 means not yet read, 0 or 1 is the last known state.
     * The getters re-read the system on every call, so a change made outside these methods shows.
     */
    private static int mSilentMode = -1;
    /**
     * Only getAirplaneMode and the pre-4.2 path of updateToolbarAirplane write this. On 4.2 and
     * later a toggle opens the settings screen and leaves this value unchanged until the getter
     * runs again.
     */
    private static int mAirplaneMode = -1;
    private static int mWifiMode = -1;
    
    /**
     * Only the null checks before the redraw read these instances; the redraw itself goes through
     * static updateAppWidget calls.
     */
    private aniWidgetProvider mAppWidgetProvider = aniWidgetProvider.getInstance();
    private aniWidgetLargeProvider mAppWidgetLargeProvider = aniWidgetLargeProvider.getInstance();
    
    @Override 
    public void onCreate() {  
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A start with no data Uri cannot name a widget, so the service stops without acting on
        // the action.
        Uri uri = intent.getData();
        if (uri == null) {
            stopSelf();
        } else {
            int appWidgetId = AppWidgetShared.getWidgetIdFromUri(uri);
            // A negative id means the Uri gave no usable widget id. Zero passes this check, and
            // the time-change branch treats an id of zero as false for isTimeChangedIntent.
            if (appWidgetId < 0) {
                stopSelf();
            } else {
                boolean bLargeWidget = AppWidgetShared.isLargeWidget(uri);
                // By default only the tapped widget is redrawn. Refresh and toggle branches clear
                // bNeedUpdateWidget, so no redraw follows them, while both calendar time branches
                // set the two wider flags so that every widget of both sizes is redrawn.
                boolean bNeedUpdateWidget = true;
                boolean bNeedUpdateAllWidgets = false;
                boolean bNeedUpdateAllWidgetsLargeOrSmall = false;

                String action = intent.getAction();
                // A null or unknown action matches no branch, because equals is called on the
                // constant, and still reaches the default redraw of the single widget.
                if (ACTION_NEXT_WIDGET.equals(action)) {
                    AppWidgetShared.gotoNextState(this, appWidgetId, bLargeWidget);
                } else if (ACTION_TOOLBAR_KEY.equals(action)) {
                	toggleToolbarKeyState(this);
                } else if (ACTION_CALENDAR_PREV.equals(action)) {
                    AppWidgetShared.gotoPrevCalendarMonth(this, appWidgetId);
                } else if (ACTION_CALENDAR_NEXT.equals(action)) {
                    AppWidgetShared.gotoNextCalendarMonth(this, appWidgetId);
                } else if (ACTION_CALENDAR_MIDNIGHT_UPDATE.equals(action)){
                	bNeedUpdateAllWidgets = true;
                	bNeedUpdateAllWidgetsLargeOrSmall = true;
                	// The midnight alarm fires once; this re-arms it for the next midnight.
                	processCalendarTimeChanged(this, false);
                } else if (ACTION_CALENDAR_TIME_CHANGED.equals(action)) {
                    bNeedUpdateAllWidgets = true;
                    bNeedUpdateAllWidgetsLargeOrSmall = true;
                    // A non-zero id marks this as a time-change intent for updateAgenda; with id 0
                    // the call behaves like the midnight path.
                    processCalendarTimeChanged(this, appWidgetId != 0);
                } else if (ACTION_AGENDA_PAGE_UP.equals(action)) {
                    // Paging direction is -1 for up and 1 for down throughout, passed to
                    // AppWidgetShared together with the widget id.
                    AppWidgetShared.pageAgenda(this, appWidgetId, -1);
                } else if (ACTION_AGENDA_PAGE_DOWN.equals(action)) {
                    AppWidgetShared.pageAgenda(this, appWidgetId, 1);
                } else if (ACTION_NOTEPAD_PAGE_UP.equals(action)) {
                    AppWidgetShared.pageNotepad(this, appWidgetId, -1);
                } else if (ACTION_NOTEPAD_PAGE_DOWN.equals(action)) {
                    AppWidgetShared.pageNotepad(this, appWidgetId, 1);
                }else if (ACTION_WEATHER_REFRESH.equals(action)) {
                    bNeedUpdateWidget = false;
                    // Redrawing is skipped here; the widget id and size flag go to WeatherUpdate
                    // instead.
                    WeatherUpdate.refresh(this, appWidgetId, bLargeWidget);
                } else if (ACTION_WEATHER_PAGE_UP.equals(action)) {
                    AppWidgetShared.pageWeather(this, appWidgetId, -1);
                } else if (ACTION_WEATHER_PAGE_DOWN.equals(action)) {
                    AppWidgetShared.pageWeather(this, appWidgetId, 1);
                } else if (ACTION_RSS_REFRESH.equals(action)) {
                    bNeedUpdateWidget = false;
                    RssUpdate.refresh(this, appWidgetId, bLargeWidget);
                } else if (ACTION_RSS_PAGE_UP.equals(action)) {
                    AppWidgetShared.pageRss(this, appWidgetId, -1);
                } else if (ACTION_RSS_PAGE_DOWN.equals(action)) {
                    AppWidgetShared.pageRss(this, appWidgetId, 1);
                } else if (ACTION_SILENT.equals(action)) {
                    // Toggles change system state rather than widget state, so no redraw follows
                    // them.
                    updateToolbarSilent(this);
                    bNeedUpdateWidget = false;
                } else if (ACTION_AIRPLANE.equals(action)) {
                    updateToolbarAirplane(this);
                    bNeedUpdateWidget = false;
                } else if (ACTION_WIFI.equals(action)) {
                    updateToolbarWifi(this);
                    bNeedUpdateWidget = false;
                }  else if (ACTION_BLUETOOTH.equals(action)) {
                    updateToolbarBluetooth(this);
                    bNeedUpdateWidget = false;
                }

                // stopSelf only asks for the stop, so the redraw below still runs in this call.
                stopSelf();

                // Example: ACTION_CALENDAR_TIME_CHANGED sets both flags and leaves
                // bNeedUpdateWidget true, so both providers redraw all widgets with a null id.
                // ACTION_NEXT_WIDGET on a large widget leaves both flags false and ends in
                // updateAppWidget(this, appWidgetId) on the large provider only.
                if (bNeedUpdateAllWidgetsLargeOrSmall) {
                    if (mAppWidgetLargeProvider != null && bNeedUpdateWidget) {
                        // refresh all widgets
                    	aniWidgetLargeProvider.updateAppWidget(this, null);
                    }
                    if (mAppWidgetProvider != null && bNeedUpdateWidget) {
                        // refresh all widgets
                    	aniWidgetProvider.updateAppWidget(this, null);
                    }
                } else if (bLargeWidget) {
                    if (mAppWidgetLargeProvider != null && bNeedUpdateWidget) {
                        if (bNeedUpdateAllWidgets) {
                            // refresh all widgets
                        	aniWidgetLargeProvider.updateAppWidget(this, null);
                        } else {
                        	aniWidgetLargeProvider.updateAppWidget(this, appWidgetId);
                        }
                    }
                } else {
                    if (mAppWidgetProvider != null && bNeedUpdateWidget) {
                        if (bNeedUpdateAllWidgets) {
                            // refresh all widgets
                        	aniWidgetProvider.updateAppWidget(this, null);
                        } else {
                        	aniWidgetProvider.updateAppWidget(this, appWidgetId);
                        }
                    }
                }
            }
        }
    }

    @Override 
    public IBinder onBind(Intent intent) {  
        return null;  
    }
    
    /**
     * Looks for placed widgets of both providers. Only if at least one exists does it arm the
     * midnight alarm and call updateAgenda with null arguments, so with no widgets placed the
     * alarm is not armed again.
     */
    public void processCalendarTimeChanged(Context context, boolean isTimeChangedIntent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        boolean hasWidget = false;

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetProvider.class));
        // A null array counts the same as an empty one. The second lookup replaces appWidgetIds
        // but cannot clear hasWidget once it is set.
        if (appWidgetIds != null && appWidgetIds.length > 0) hasWidget = true;

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetLargeProvider.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) hasWidget = true;

        if (hasWidget) {
            // start alarm
            AppWidgetShared.enableCalendarMidnightUpdate(context, true);

            // refresh
            AppWidgetShared.updateAgenda(context, null, null, isTimeChangedIntent);
        }
    }

    public static void toggleToolbarKeyState(Context context) {
    	int state = DigitalClockPreference.getToolbarKeyState(context);
    	// Flips a stored 0 to 1 and a stored 1 to 0. Any other stored value maps to 1 minus that
    	// value, e.g. 2 becomes -1.
    	state = 1 - state;
    	DigitalClockPreference.setToolbarKeyState(context, state);
    }

    public static int getSilentMode(Context context) {
        // Vibrate and silent both count as 1, and only normal ringing counts as 0.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSilentMode = (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ? 0 : 1;
        return mSilentMode;
    }

    /**
     * Cycles the ringer between two states: silent or vibrate go to normal, and normal goes to
     * vibrate, so a tap never lands on silent. mSilentMode keeps the same 0/1 meaning as
     * getSilentMode, and a mode matching no case leaves both the ringer and the cache unchanged.
     */
    public static void updateToolbarSilent(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        switch (mode) {
        case AudioManager.RINGER_MODE_SILENT:
        	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            mSilentMode = 0;
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            mSilentMode = 0;
            break;
        case AudioManager.RINGER_MODE_NORMAL:
        	am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            mSilentMode = 1;
            break;
        }
    }

    /**
     * Flips the ringer vibrate setting. Only-when-silent counts as on, so it is switched off.
     */
    public void updateToolbarVibrate(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        switch (mode) {
        case AudioManager.VIBRATE_SETTING_OFF:
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
            break;
        case AudioManager.VIBRATE_SETTING_ON:
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            break;
        case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            break;
        }
    }

    public static int getAirplaneMode(Context context) {
        // Any non-zero stored value counts as on; a missing setting reads as the default 0,
        // meaning off.
        int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        mAirplaneMode = (mode == 0) ? 0 : 1;
        return mAirplaneMode;
    }
    
    public static void updateToolbarAirplane(Context context) {
		// From Android 4.2 airplane mode is a global setting only the system may write, and its
		// broadcast is protected: the user switches it on the system's settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Intent settings = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settings);
			return;
		}
		// Before 4.2 the app writes the flipped value itself, e.g. a stored 0 becomes 1. It then
		// broadcasts the change with the new state as a boolean extra so that listeners learn of
		// it.
		ContentResolver cr = context.getContentResolver();
		int mode = Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0);
		mode = (mode == 0) ? 1 : 0;
		Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, mode);
		
		// Post the intent
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", mode != 0);
		context.sendBroadcast(intent);
		
		// The cache takes the value just written, using the same 0/1 meaning as getAirplaneMode.
		mAirplaneMode = (mode == 0) ? 0 : 1;
    }

    public void updateToolbarBluetooth(Context context) {
    }

    public void updateToolbar3G(Context context) {
    }

    public static int getWifiMode(Context context) {
        // Reads the live enabled flag on every call, so a Wi-Fi state changed elsewhere shows at
        // once.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiMode = wm.isWifiEnabled() ? 1 : 0;
        return mWifiMode;
    }
    
    public static void updateToolbarWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Flips the current enabled flag and caches the requested state at once. Example: when
        // Wi-Fi is enabled, setWifiEnabled(false) is called and mWifiMode becomes 0. A null
        // WifiManager leaves both Wi-Fi and the cache unchanged.
        if (wm != null) {
            boolean bWifiEnabled = wm.isWifiEnabled();
            wm.setWifiEnabled(!bWifiEnabled);
            mWifiMode = bWifiEnabled ? 0 : 1;
        }
    }
}
