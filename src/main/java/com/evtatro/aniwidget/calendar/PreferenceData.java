/*
 * Holds the widget's settings as public in-memory fields, next to the SharedPreferences key names
 * that the constructor resolves from string resources. A new instance carries built-in defaults,
 * because the constructor loads the keys and then calls setDefaultValues. getDataFromPreference
 * then overwrites those fields from the app's private preferences file. Each color group (digital,
 * calendar, notepad, agenda, weather, RSS) has a "color default" flag: when the stored flag is
 * true or missing, that group's colors come from the constants here, otherwise each color is read
 * from storage one by one. The class only reads storage and never writes to it.
 */
package com.evtatro.aniwidget.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;

public class PreferenceData {

	/**
	 * Selected widget kind. setDefaultValues puts AppWidgetShared.WIDGET_CALENDAR here, but
	 * getDataFromPreference parses it from a stored string.
	 */
	public int 		mValueDefaultWidget;
    public boolean 	mValueHasLocalData;

	/**
	 * Group flags like these decide how getDataFromPreference fills colors. While a flag is true,
	 * the group's color fields are reset to the constants on every load, and any colors saved
	 * under that group's keys are ignored.
	 */
	public boolean 	mValueDigitalColorDefault;
	public boolean 	mValueCalendarColorDefault;
	
	public boolean 	mValueDigital24Hour;
	public boolean 	mValueDigitalSecond;
	/**
	 * The pattern is kept exactly as stored and is not checked here, so a malformed pattern is
	 * passed on unchanged to whatever formats dates with it.
	 */
	public String 	mValueDigitalDateFormat;
	
	public boolean 	mValueCalendarStartMonday;
	public boolean 	mValueCalendarTransparency;
	/**
	 * Read from storage as a string and parsed. It is not clamped, so a stored "150" gives 150 and
	 * "abc" throws during loading.
	 */
	public int       mValueCalendarTransparencyPercent;
	public boolean   mValueCalendarTransparencyShowAnalog;

	/**
	 * Colors are Android ARGB ints laid out as 0xAARRGGBB. Every default constant below has an
	 * alpha byte of 0xFF, so the defaults are fully opaque.
	 */
	public int 		mValueDigitalWeekColor;
	public int 		mValueDigitalMonthColor;
	public int 		mValueDigitalTimeColor;
	
	public int 		mValueCalendarMonthColor;
	public int 		mValueCalendarWeekdayColor;
	public int 		mValueCalendarWeekendColor;
	public int 		mValueCalendarOtherMonthDayColor;
	public int 		mValueCalendarTodayColor;
	public int 		mValueCalendarTodayBackColor;

	public boolean 	mValueNotepadColorDefault;
	public boolean 	mValueRssColorDefault;

	public int 		mValueNotepadTitleColor;
	public int 		mValueNotepadContentColor;
	
	public boolean 	mValueAgendaColorDefault;
	public int 		mValueAgendaTitleColor;
	public int 		mValueAgendaWhenColor;
	public int 		mValueAgendaWhatColor;
	public int 		mValueAgendaWhereColor;
	public int 		mValueAgendaConflictColor;
	
	public boolean 	mValueWeatherColorDefault;
	public int 		mValueWeatherTitleColor;
	public int 		mValueWeatherDateColor;
	public int 		mValueWeatherTempColor;
	public int 		mValueWeatherConditionColor;
	public int 		mValueWeatherUpdatedonColor;
	
	public int 		mValueRssTitleColor;
	public int 		mValueRssContentColor;
	
	/**
	 * These constants serve both as the values setDefaultValues assigns and as the fallbacks
	 * getDataFromPreference passes for missing keys, so editing one changes both paths at once.
	 */
	public static final String 	DEFAULT_DATE_FORMAT = "MM-dd-yyyy";
	/**
	 * Kept as an int, but getDataFromPreference passes it to storage lookup as
	 * String.valueOf(100), which is "100", and parses it back to 100.
	 */
	public static final int		DEFAULT_CALENDAR_TRANSPARENCY_PERCENT = 100;

	public static final int 	DEFAULT_DIGITAL_WEEK_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_DIGITAL_MONTH_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_DIGITAL_TIME_COLOR = 0xFF26305A;

	public static final int 	DEFAULT_CALENDAR_MONTH_COLOR = 0xFF666666;
	public static final int 	DEFAULT_CALENDAR_WEEKDAY_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_CALENDAR_WEEKEND_COLOR = 0xFFff8080;
	public static final int 	DEFAULT_CALENDAR_OTHER_MONTH_DAY_COLOR = 0xFF8080C0;
	public static final int 	DEFAULT_CALENDAR_TODAY_COLOR = 0xFF67B346;
	public static final int 	DEFAULT_CALENDAR_TODAY_BACK_COLOR = 0xFF809EB9;

	public static final int 	DEFAULT_NOTEPAD_TITLE_COLOR = 0xFF666666;
	public static final int 	DEFAULT_NOTEPAD_CONTENT_COLOR = 0xFF26305A;
	
	public static final int 	DEFAULT_AGENDA_TITLE_COLOR = 0xFF666666;
	public static final int 	DEFAULT_AGENDA_WHEN_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_AGENDA_WHAT_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_AGENDA_WHERE_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_AGENDA_CONFLICT_COLOR = 0xFF666666;
	
	public static final int 	DEFAULT_WEATHER_TITLE_COLOR = 0xFF666666;
	public static final int 	DEFAULT_WEATHER_DATE_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_WEATHER_TEMP_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_WEATHER_CONDITION_COLOR = 0xFF26305A;
	public static final int 	DEFAULT_WEATHER_UPDATEDON_COLOR = 0xFF26305A;
	
	public static final int 	DEFAULT_RSS_TITLE_COLOR = 0xFF666666;
	public static final int 	DEFAULT_RSS_CONTENT_COLOR = 0xFF26305A;

    public String 	mPreferenceKey;

	/**
	 * Key names are filled from string resources in the constructor. Every lookup in
	 * getDataFromPreference uses them, so they must be set before it runs, which construction
	 * guarantees.
	 */
	public String 	mKeyDefaultWidget;
    public String 	mKeyHasLocalData;

	public String 	mKeyDigital24Hour;
	public String 	mKeyDigitalSecond;
	public String 	mKeyDigitalDateFormat;
	public String 	mKeyDigitalColorDefault;
	public String 	mKeyDigitalWeekColor;
	public String 	mKeyDigitalMonthColor;
	public String 	mKeyDigitalTimeColor;

	public String 	mKeyCalendarStartMonday;
	public String 	mKeyCalendarTransparency;
	public String 	mKeyCalendarTransparencyPercent;
	public String 	mKeyCalendarTransparencyShowAnalog;
	public String 	mKeyCalendarColorDefault;
	public String 	mKeyCalendarMonthColor;
	public String 	mKeyCalendarWeekdayColor;
	public String 	mKeyCalendarWeekendColor;
	public String 	mKeyCalendarOtherMonthDayColor;
	public String 	mKeyCalendarTodayColor;
	public String 	mKeyCalendarTodayBackColor;
	
	public String 	mKeyNotepadColorDefault;
	public String 	mKeyNotepadTitleColor;
	public String 	mKeyNotepadContentColor;
	
	public String 	mKeyAgendaColorDefault;
	public String 	mKeyAgendaTitleColor;
	public String 	mKeyAgendaWhenColor;
	public String 	mKeyAgendaWhatColor;
	public String 	mKeyAgendaWhereColor;
	public String 	mKeyAgendaConflictColor;
	
	public String 	mKeyWeatherColorDefault;
	public String 	mKeyWeatherTitleColor;
	public String 	mKeyWeatherDateColor;
	public String 	mKeyWeatherTempColor;
	public String 	mKeyWeatherConditionColor;
	public String 	mKeyWeatherUpdatedonColor;
	
	public String 	mKeyRssColorDefault;
	public String 	mKeyRssTitleColor;
	public String 	mKeyRssContentColor;
	
	/**
	 * Needs a Context only to resolve string resources. Keys are assigned first, then defaults;
	 * storage is not read until getDataFromPreference is called.
	 */
	public PreferenceData (Context aContext) {
    	mPreferenceKey = aContext.getString(R.string.preference);
        
    	mKeyDefaultWidget 		= aContext.getString(R.string.preference_default_widget);
    	mKeyHasLocalData 		= aContext.getString(R.string.preference_has_local_data);
    	
    	mKeyDigital24Hour 		= aContext.getString(R.string.preference_digital_24hour);
    	mKeyDigitalSecond 		= aContext.getString(R.string.preference_digital_second);
    	mKeyDigitalDateFormat 	= aContext.getString(R.string.preference_digital_date_format);
    	mKeyDigitalColorDefault = aContext.getString(R.string.preference_digital_color_default);
    	mKeyDigitalWeekColor 	= aContext.getString(R.string.preference_digital_week_color);
    	mKeyDigitalMonthColor 	= aContext.getString(R.string.preference_digital_month_color);
    	mKeyDigitalTimeColor 	= aContext.getString(R.string.preference_digital_time_color);

    	mKeyCalendarStartMonday 		= aContext.getString(R.string.preference_calendar_start_monday);
    	mKeyCalendarTransparency 		= aContext.getString(R.string.preference_calendar_transparency);
    	mKeyCalendarTransparencyPercent = aContext.getString(R.string.preference_calendar_transparency_percent);
    	mKeyCalendarTransparencyShowAnalog = aContext.getString(R.string.preference_calendar_transparency_show_analog);
    	mKeyCalendarColorDefault		= aContext.getString(R.string.preference_calendar_color_default);
    	mKeyCalendarMonthColor			= aContext.getString(R.string.preference_calendar_month_color);
    	mKeyCalendarWeekdayColor		= aContext.getString(R.string.preference_calendar_weekday_color);
    	mKeyCalendarWeekendColor		= aContext.getString(R.string.preference_calendar_weekend_color);
		mKeyCalendarOtherMonthDayColor = aContext.getString(R.string.preference_calendar_other_month_day_color);
    	mKeyCalendarTodayColor			= aContext.getString(R.string.preference_calendar_today_color);
    	mKeyCalendarTodayBackColor		= aContext.getString(R.string.preference_calendar_today_back_color);
    	
    	mKeyNotepadColorDefault 	= aContext.getString(R.string.preference_notepad_color_default);
    	mKeyNotepadTitleColor 		= aContext.getString(R.string.preference_notepad_title_color);
    	mKeyNotepadContentColor 	= aContext.getString(R.string.preference_notepad_content_color);
    	
    	mKeyAgendaColorDefault = aContext.getString(R.string.preference_agenda_color_default);
    	mKeyAgendaTitleColor = aContext.getString(R.string.preference_agenda_title_color);
    	mKeyAgendaWhenColor = aContext.getString(R.string.preference_agenda_when_color);
    	mKeyAgendaWhatColor = aContext.getString(R.string.preference_agenda_what_color);
    	mKeyAgendaWhereColor = aContext.getString(R.string.preference_agenda_where_color);
    	mKeyAgendaConflictColor = aContext.getString(R.string.preference_agenda_conflict_color);
		
    	mKeyWeatherColorDefault 	= aContext.getString(R.string.preference_weather_color_default);
    	mKeyWeatherTitleColor 		= aContext.getString(R.string.preference_weather_title_color);
    	mKeyWeatherDateColor 		= aContext.getString(R.string.preference_weather_date_color);
    	mKeyWeatherTempColor 		= aContext.getString(R.string.preference_weather_temp_color);
    	mKeyWeatherConditionColor 	= aContext.getString(R.string.preference_weather_condition_color);
    	mKeyWeatherUpdatedonColor 	= aContext.getString(R.string.preference_weather_updatedon_color);
    	
    	mKeyRssColorDefault 		= aContext.getString(R.string.preference_rss_color_default);
    	mKeyRssTitleColor 			= aContext.getString(R.string.preference_rss_title_color);
    	mKeyRssContentColor 		= aContext.getString(R.string.preference_rss_content_color);
		
    	// Without this call the value fields would keep Java's zero, false and null. For example,
    	// mValueDigitalDateFormat would be null until a load happened.
    	setDefaultValues();
	}

    
    /**
     * Restores every value to its built-in default without touching storage.
     */
    public void setDefaultValues() {
    	
    	mValueDefaultWidget = AppWidgetShared.WIDGET_CALENDAR;
    	mValueHasLocalData = false;

    	// These flags are set to true so that the color setters called below fill every color
    	// field from the constants, matching what a load with no stored flags produces.
    	mValueDigitalColorDefault = true;
    	mValueCalendarColorDefault = true;
    	
    	// Defaults here mirror the fallbacks used in getDataFromPreference: 24-hour time on and
    	// seconds off.
    	mValueDigital24Hour = true;
    	mValueDigitalSecond = false;
    	mValueDigitalDateFormat = DEFAULT_DATE_FORMAT;
    	
    	mValueCalendarStartMonday = false;
    	mValueCalendarTransparency = false;
    	mValueCalendarTransparencyPercent = DEFAULT_CALENDAR_TRANSPARENCY_PERCENT;
    	// Unlike the other transparency settings, this one defaults to true, both here and in the
    	// loader's fallback.
    	mValueCalendarTransparencyShowAnalog = true;

    	mValueNotepadColorDefault = true;
    	mValueRssColorDefault = true;
    	mValueAgendaColorDefault = true;
    	mValueWeatherColorDefault = true;
    	
    	// Each group setter only assigns color fields, so calling them after the flags leaves the
    	// flags untouched.
    	setDefaultDigitalColors();
    	setDefaultCalendarColors();
    	setDefaultNotepadColors();
    	setDefaultAgendaColors();
    	setDefaultWeatherColors();
    	setDefaultRssColors();
    }
    
    /**
     * Resets only the three digital colors and does not touch mValueDigitalColorDefault. A caller
     * that resets colors this way must update the flag too if the two are to stay in agreement.
     */
    public void setDefaultDigitalColors() {
    	mValueDigitalWeekColor = DEFAULT_DIGITAL_WEEK_COLOR;
    	mValueDigitalMonthColor = DEFAULT_DIGITAL_MONTH_COLOR;
    	mValueDigitalTimeColor = DEFAULT_DIGITAL_TIME_COLOR;
    }
    
    /**
     * Covers all six calendar color fields. A new calendar color must be added here and in the
     * else branch of getDataFromPreference, or it will keep a stale value when the flag is true.
     */
    public void setDefaultCalendarColors() {
    	mValueCalendarMonthColor = DEFAULT_CALENDAR_MONTH_COLOR;
    	mValueCalendarWeekdayColor = DEFAULT_CALENDAR_WEEKDAY_COLOR;
    	mValueCalendarWeekendColor = DEFAULT_CALENDAR_WEEKEND_COLOR;
    	mValueCalendarOtherMonthDayColor = DEFAULT_CALENDAR_OTHER_MONTH_DAY_COLOR;
    	mValueCalendarTodayColor = DEFAULT_CALENDAR_TODAY_COLOR;
    	mValueCalendarTodayBackColor = DEFAULT_CALENDAR_TODAY_BACK_COLOR;
    }
    
    /**
     * Resets the notepad title and content colors; the notepad flag is left as it is.
     */
    public void setDefaultNotepadColors() {
    	mValueNotepadTitleColor = DEFAULT_NOTEPAD_TITLE_COLOR;
    	mValueNotepadContentColor = DEFAULT_NOTEPAD_CONTENT_COLOR;
    }
    
    /**
     * Resets all five agenda colors, including the conflict color, which shares its gray default
     * with the title.
     */
    public void setDefaultAgendaColors() {
    	mValueAgendaTitleColor = DEFAULT_AGENDA_TITLE_COLOR;
    	mValueAgendaWhenColor = DEFAULT_AGENDA_WHEN_COLOR;
    	mValueAgendaWhatColor = DEFAULT_AGENDA_WHAT_COLOR;
    	mValueAgendaWhereColor = DEFAULT_AGENDA_WHERE_COLOR;
    	mValueAgendaConflictColor = DEFAULT_AGENDA_CONFLICT_COLOR;
    }
    
    /**
     * Resets all five weather colors; only the title uses the gray constant, the rest use the dark
     * blue one.
     */
    public void setDefaultWeatherColors() {
    	mValueWeatherTitleColor = DEFAULT_WEATHER_TITLE_COLOR;
    	mValueWeatherDateColor = DEFAULT_WEATHER_DATE_COLOR;
    	mValueWeatherTempColor = DEFAULT_WEATHER_TEMP_COLOR;
    	mValueWeatherConditionColor = DEFAULT_WEATHER_CONDITION_COLOR;
    	mValueWeatherUpdatedonColor = DEFAULT_WEATHER_UPDATEDON_COLOR;
    }
    
    /**
     * Resets the RSS title and content colors, following the same split as notepad.
     */
    public void setDefaultRssColors() {
    	mValueRssTitleColor = DEFAULT_RSS_TITLE_COLOR;
    	mValueRssContentColor = DEFAULT_RSS_CONTENT_COLOR;
    }
    
    /**
     * Overwrites the fields in place, in source order, from the file named by
     * aniWidget.SHARED_PREFERENCES. If a parse throws partway through, the fields read before it
     * already hold stored values and the later ones keep their previous values. SharedPreferences
     * getters also throw ClassCastException when a key holds a value of a different type.
     */
    public void getDataFromPreference(Context aContext) {
    	SharedPreferences sp = 
    			aContext.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	
        // The stored value is a string and is parsed, so a non-numeric entry throws
        // NumberFormatException. An absent key yields 0, which differs from the calendar that
        // setDefaultValues assigns.
        mValueDefaultWidget 		= Integer.parseInt(sp.getString(mKeyDefaultWidget, "0"));
        // Missing keys fall back to the same values setDefaultValues uses, so an empty preferences
        // file gives the defaults for every setting except the default widget.
        mValueHasLocalData 			= sp.getBoolean(mKeyHasLocalData, false);
        
        mValueDigital24Hour 		= sp.getBoolean(mKeyDigital24Hour, true);
        mValueDigitalSecond 		= sp.getBoolean(mKeyDigitalSecond, false);
        mValueDigitalDateFormat 	= sp.getString(mKeyDigitalDateFormat, DEFAULT_DATE_FORMAT);
        
        mValueCalendarStartMonday = sp.getBoolean(mKeyCalendarStartMonday, false);
        mValueCalendarTransparency = sp.getBoolean(mKeyCalendarTransparency, false);
        // The transparency percent is stored as text, for example "75", which gives 75. A missing
        // key falls back to "100", which gives 100.
        mValueCalendarTransparencyPercent = Integer.parseInt(sp.getString(mKeyCalendarTransparencyPercent, String.valueOf(DEFAULT_CALENDAR_TRANSPARENCY_PERCENT)));
        mValueCalendarTransparencyShowAnalog = sp.getBoolean(mKeyCalendarTransparencyShowAnalog, true);
        
    	// Each flag is read before its colors because it picks the branch. For example, if a week
    	// color of 0xFF000000 is stored while the flag is true, the loaded week color is still
    	// 0xFF26305A.
    	mValueDigitalColorDefault 	= sp.getBoolean(mKeyDigitalColorDefault, true);
        if (mValueDigitalColorDefault) {
        	setDefaultDigitalColors();
        } else {
        	// Here each color falls back on its own, so a file that stores only the month color
        	// gives that color plus the default week and time colors.
        	mValueDigitalWeekColor 		= sp.getInt(mKeyDigitalWeekColor, DEFAULT_DIGITAL_WEEK_COLOR);
            mValueDigitalMonthColor 	= sp.getInt(mKeyDigitalMonthColor, DEFAULT_DIGITAL_MONTH_COLOR);
            mValueDigitalTimeColor 		= sp.getInt(mKeyDigitalTimeColor , DEFAULT_DIGITAL_TIME_COLOR);
        }
        
    	// Same pattern for the calendar group: a true or missing flag discards the stored calendar
    	// colors.
    	mValueCalendarColorDefault 	= sp.getBoolean(mKeyCalendarColorDefault, true);
        if (mValueCalendarColorDefault) {
        	setDefaultCalendarColors();
        } else {
            mValueCalendarMonthColor 		= sp.getInt(mKeyCalendarMonthColor, DEFAULT_CALENDAR_MONTH_COLOR);
            mValueCalendarWeekdayColor 		= sp.getInt(mKeyCalendarWeekdayColor, DEFAULT_CALENDAR_WEEKDAY_COLOR);
            mValueCalendarWeekendColor 		= sp.getInt(mKeyCalendarWeekendColor, DEFAULT_CALENDAR_WEEKEND_COLOR);
            // Other-month days and the today background have their own keys and fallbacks, so they
            // can be customized separately from the weekday and weekend colors.
            mValueCalendarOtherMonthDayColor = sp.getInt(mKeyCalendarOtherMonthDayColor , DEFAULT_CALENDAR_OTHER_MONTH_DAY_COLOR);
            mValueCalendarTodayColor 		= sp.getInt(mKeyCalendarTodayColor , DEFAULT_CALENDAR_TODAY_COLOR);
            mValueCalendarTodayBackColor 	= sp.getInt(mKeyCalendarTodayBackColor, DEFAULT_CALENDAR_TODAY_BACK_COLOR);
        }

    	// Notepad colors follow the same flag-then-colors order as the groups above.
    	mValueNotepadColorDefault 	= sp.getBoolean(mKeyNotepadColorDefault, true);
        if (mValueNotepadColorDefault) {
        	setDefaultNotepadColors();
        } else {
        	mValueNotepadTitleColor = sp.getInt(mKeyNotepadTitleColor, DEFAULT_NOTEPAD_TITLE_COLOR);
        	mValueNotepadContentColor 	= sp.getInt(mKeyNotepadContentColor, DEFAULT_NOTEPAD_CONTENT_COLOR);
        }

    	// A true or missing agenda flag resets all five agenda colors, including the conflict
    	// color.
    	mValueAgendaColorDefault 	= sp.getBoolean(mKeyAgendaColorDefault, true);
        if (mValueAgendaColorDefault) {
        	setDefaultAgendaColors();
        } else {
        	mValueAgendaTitleColor = sp.getInt(mKeyAgendaTitleColor, DEFAULT_AGENDA_TITLE_COLOR);
        	mValueAgendaWhenColor = sp.getInt(mKeyAgendaWhenColor, DEFAULT_AGENDA_WHEN_COLOR);
        	mValueAgendaWhatColor = sp.getInt(mKeyAgendaWhatColor, DEFAULT_AGENDA_WHAT_COLOR);
        	mValueAgendaWhereColor = sp.getInt(mKeyAgendaWhereColor, DEFAULT_AGENDA_WHERE_COLOR);
        	mValueAgendaConflictColor = sp.getInt(mKeyAgendaConflictColor, DEFAULT_AGENDA_CONFLICT_COLOR);
        }

    	// Weather colors are read only when their flag is stored as false.
    	mValueWeatherColorDefault 	= sp.getBoolean(mKeyWeatherColorDefault, true);
        if (mValueWeatherColorDefault) {
        	setDefaultWeatherColors();
        } else {
        	mValueWeatherTitleColor 	= sp.getInt(mKeyWeatherTitleColor, DEFAULT_WEATHER_TITLE_COLOR);
        	mValueWeatherDateColor 		= sp.getInt(mKeyWeatherDateColor, DEFAULT_WEATHER_DATE_COLOR);
        	mValueWeatherTempColor 		= sp.getInt(mKeyWeatherTempColor, DEFAULT_WEATHER_TEMP_COLOR);
        	mValueWeatherConditionColor = sp.getInt(mKeyWeatherConditionColor, DEFAULT_WEATHER_CONDITION_COLOR);
        	mValueWeatherUpdatedonColor = sp.getInt(mKeyWeatherUpdatedonColor, DEFAULT_WEATHER_UPDATEDON_COLOR);
        }

    	// RSS is the last group read, so an exception in any earlier lookup leaves the RSS fields
    	// unchanged.
    	mValueRssColorDefault 	= sp.getBoolean(mKeyRssColorDefault, true);
        if (mValueRssColorDefault) {
        	setDefaultRssColors();
        } else {
        	mValueRssTitleColor = sp.getInt(mKeyRssTitleColor, DEFAULT_RSS_TITLE_COLOR);
        	mValueRssContentColor 	= sp.getInt(mKeyRssContentColor, DEFAULT_RSS_CONTENT_COLOR);
        }
    }
    
}
