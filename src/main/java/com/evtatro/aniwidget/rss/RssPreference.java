/*
 * Lets the user set up the RSS feed for one home-screen widget, whose id is parsed from the
 * launching intent's data URI; the activity finishes at once if the URI or the id is missing. Both
 * the free-text URL preference and the list choice write the URL straight into the widget's
 * channel row in RssProvider, and the default-color checkbox enables or disables the
 * color-settings screen. On pause it compares the URL and the auto-update flag with the values
 * captured in onCreate, then either just redraws the widget or resets it and starts a reload
 * through RssService.
 */
package com.evtatro.aniwidget.rss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.calendar.AppWidgetShared;


public class RssPreference extends PreferenceActivity {
	/**
	 * Fallback for getBackgroundTransparency when the key has never been stored, so a widget with
	 * no saved choice draws the translucent background.
	 */
	private static final boolean DEFAULT_RSS_TRANSPARENCY = true;
	/**
	 * Stays -1 until onCreate parses the URI; AppWidgetShared.getWidgetIdFromUri returning a
	 * negative value also makes the activity finish.
	 */
	private int mAppWidgetId = -1;
	private Uri mUri = null;
	private Context mContext;

	private ListPreference mPreferenceUrlSelect;
	private EditTextPreference mPreferenceUrl;
	private PreferenceScreen mPreferenceColorSetting;
	private CheckBoxPreference mPreferenceDefault;

	/**
	 * Snapshot of the URL and the auto-update flag taken in onCreate; onPause compares the current
	 * values with these to decide whether the feed must be fetched again.
	 */
	private String mUrlEntered;
	private boolean mbAutoUpdateEntered;

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        mUri = intent.getData();
        if (mUri == null) {
        	finish();
        } else {
        	mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
        	if (mAppWidgetId < 0) {
        		finish();
        	} else {
    	        mContext = this;

    	        // Read before the screen is inflated, so this is the stored value from before any
    	        // edit made in this session.
    	        mUrlEntered = RssProvider.getChannelUrl(mContext, mAppWidgetId);
    	        mbAutoUpdateEntered = RssPreference.getAutoUpdateFromPreference(mContext);

    	        addPreferencesFromResource(R.layout.preference_rss);

    	        // URLの入力
    	        mPreferenceUrl = (EditTextPreference) findPreference(mContext.getString(R.string.preference_rss_url));
    	        if (mPreferenceUrl != null) {
        	        mPreferenceUrl.setOnPreferenceChangeListener(
        	        		new Preference.OnPreferenceChangeListener() {
			        	        public boolean onPreferenceChange(Preference preference, Object newValue) {
			        	        	if (preference != null) {
			        	        		final String value = (String)newValue;
			        	        		// Persists the new URL in the provider's channel row keyed
			        	        		// by the widget id; returning true also lets the
			        	        		// preference keep its own copy.
			        	        		RssProvider.setChannelUrl(mContext, mAppWidgetId, value);
			        	        		mPreferenceUrl.setSummary(value);
			        	        	}
			        	        	return true;
			        	        }
			        		}
        	        		);

        	        mPreferenceUrl.setSummary(RssProvider.getChannelUrl(mContext, mAppWidgetId));
    	        }

    	        // 一覧から選択
    	        mPreferenceUrlSelect = (ListPreference) findPreference(mContext.getString(R.string.preference_rss_url_select));
    	        if (mPreferenceUrlSelect != null) {
        	        mPreferenceUrlSelect.setOnPreferenceChangeListener(
        	        		new Preference.OnPreferenceChangeListener() {
			        	        public boolean onPreferenceChange(Preference preference, Object newValue) {
			        	        	if (preference != null) {
			        	        		final String value = (String)newValue;
			        	        		// A list choice goes to the same channel row and is shown
			        	        		// as the summary of the free-text preference, so both
			        	        		// entries display one URL.
			        	        		RssProvider.setChannelUrl(mContext, mAppWidgetId, value);
		        	        			mPreferenceUrl.setSummary(value);
			        	        	}
			        	        	return true;
			        	        }
			        		}
        	        		);
    	        }

    	        mPreferenceColorSetting = (PreferenceScreen) findPreference(mContext.getString(R.string.preference_rss_color_setting));
    	        mPreferenceDefault = (CheckBoxPreference) findPreference(mContext.getString(R.string.preference_rss_color_default));
    	        if (mPreferenceDefault != null) {
    	        	mPreferenceDefault.setOnPreferenceChangeListener(
    	        			new Preference.OnPreferenceChangeListener() {
			        	        public boolean onPreferenceChange(Preference preference, Object newValue) {
			        	        	if (preference != null) {
			        	        		final boolean value = ((Boolean)newValue).booleanValue();
			        	        		if (mPreferenceColorSetting != null) {
			        	        			// Checked means the default colors are used, so the
			        	        			// custom color screen is disabled; unchecked enables
			        	        			// it.
			        	        			mPreferenceColorSetting.setEnabled(!value);
			        	        		}

			        	        	}
			        	        	return true;
			        	        }
			        		}
			        		);
    	        }
    	        // The listener only fires on a change, so the same enable rule is applied once
    	        // here to the stored checkbox state.
    	        final boolean value = mPreferenceDefault.isChecked();
		        if (mPreferenceColorSetting != null) {
		        	mPreferenceColorSetting.setEnabled(!value);
		        }
        	}
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	AppWidgetShared.updatePreferenceData(mContext);

    	final boolean bAutoUpdate = RssPreference.getAutoUpdateFromPreference(mContext);

        // Neither the URL nor auto-update changed: only a redraw is needed, and the existing posts
        // are kept.
        if (mUrlEntered.equals(RssProvider.getChannelUrl(mContext, mAppWidgetId))
        		&& bAutoUpdate == mbAutoUpdateEntered) {
        	AppWidgetShared.updateAppWidget(mContext, null);
        } else {
        	// Otherwise the view restarts at the first post, and the loading flag makes
        	// RssProvider.buildWidget show the loading text until the service finishes.
        	AppWidgetShared.setRssPageIndex(mContext, mAppWidgetId, 0);
        	AppWidgetShared.setRssLoading(true);

        	RssService.requestUpdateAll(mContext);
        	startService(new Intent(mContext, RssService.class));

    		AppWidgetShared.updateAppWidget(this, null);
        }
    }

    static public boolean getBackgroundTransparency(Context context) {
        SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.preference_rss_transparency), RssPreference.DEFAULT_RSS_TRANSPARENCY);
    }

    static public boolean getAutoUpdateFromPreference(Context context) {
		SharedPreferences sp = context.getSharedPreferences(aniWidget.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Auto-update counts as on when the key has never been stored.
		return sp.getBoolean(context.getString(R.string.preference_rss_auto_update), true);
	}
}
