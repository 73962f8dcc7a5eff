/*
 * Listens for time-set and timezone-change broadcasts and forwards each one to ToolbarService as a
 * custom action. The data Uri is "1" when the clock was set and "0" when only the timezone
 * changed.
 */
package com.evtatro.aniwidget.calendar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evtatro.aniwidget.tool.ToolbarService;

public class CalendarBroadcastReceiver extends BroadcastReceiver {
	
	static final String TAG = "CalendarBroadcastReceiver";
	static final boolean LOGD = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| action.equals(Intent.ACTION_TIME_CHANGED)) {

			boolean isTimeChangedIntent = Intent.ACTION_TIME_CHANGED
					.equals(intent.getAction());
	        ComponentName componentName = new ComponentName(context, ToolbarService.class);
			
			// Pass whether the time itself was set (1) or only the timezone changed (0)
			Uri startUri = Uri.parse(Integer.toString(isTimeChangedIntent ? 1 : 0));
			// Explicit component plus custom action, so only ToolbarService receives it.
			Intent startIntent = new Intent("com.evtatro.anitime.action.calendartimechanged");
			startIntent.setComponent(componentName);
			startIntent.setData(startUri);
			context.startService(startIntent);
		}
	}
}
