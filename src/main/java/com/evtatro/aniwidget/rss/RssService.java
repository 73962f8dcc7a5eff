/*
 * Refreshes RSS widgets outside the main thread. Callers queue widget ids in the static set
 * through requestUpdate or requestUpdateAll, then start the service, and onStart launches a worker
 * if none is alive. The worker drains the set batch by batch until it is empty, making sure each
 * widget has a channel row and fetching posts when allowed. The ids it handled are then passed to
 * a main-thread task that clears the loading flags if no new work is pending, redraws the handled
 * widgets of each provider and stops the service. The set and the worker reference are shared
 * static state, read and written only while holding sLock.
 */
package com.evtatro.aniwidget.rss;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.evtatro.aniwidget.aniWidgetLargeProvider;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Works off the queued widget ids on a worker thread: gives each widget its channel row, fetches
 * its posts when auto update is on or a refresh forced it, then clears the loading flags, redraws
 * those widgets on the main thread and stops itself.
 */
public class RssService extends Service implements Runnable {
	/**
	 * Guards sAppWidgetIds and sWorker for the callers, the worker thread and the main-thread
	 * task.
	 */
	private static final Object sLock = new Object();
	/**
	 * Pending ids; a set, so an id queued twice before the worker takes it is processed once.
	 */
	private static final HashSet<Integer> sAppWidgetIds = new HashSet<Integer>();
	/** The running worker; null once it has found the queue empty. */
	private static Thread sWorker = null;

	/** Created on the main thread with the service; the redraw is posted to it. */
	private final Handler mHandler = new Handler();

	/**
	 * Queues the ids; duplicates collapse. The caller starts the service afterwards.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Queues every widget of both providers.
	 */
	public static void requestUpdateAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		requestUpdate(appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetProvider.class)));
		requestUpdate(appWidgetManager.getAppWidgetIds(new ComponentName(context, aniWidgetLargeProvider.class)));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Only one worker runs at a time; it keeps going while ids are queued. One that died is
		// replaced.
		synchronized (sLock) {
			// A worker that is running will pick up newly queued ids in its next batch, so a
			// second one is not started.
			if (sWorker == null || !sWorker.isAlive()) {
				sWorker = new Thread(this);
				sWorker.start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void run() {
		// Gathers ids across all batches, so widgets queued while the worker ran are redrawn as
		// well.
		final HashSet<Integer> updatedIds = new HashSet<Integer>();

		while (true) {
			final Integer[] appWidgetIds;
			synchronized (sLock) {
				if (sAppWidgetIds.isEmpty()) {
					// The empty check and clearing sWorker happen under one lock, so an onStart
					// arriving just after sees null and starts a new worker.
					sWorker = null;
					break;
				}
				// The batch is copied and the set cleared under the lock; the slow work below runs
				// outside it, so requestUpdate never waits on a fetch.
				appWidgetIds = sAppWidgetIds.toArray(new Integer[sAppWidgetIds.size()]);
				sAppWidgetIds.clear();
			}

			// Decided once per batch; with auto update off and no forced refresh, widgets only get
			// channel rows and are redrawn with the posts already stored.
			final boolean bFetch = RssPreference.getAutoUpdateFromPreference(this)
					|| AppWidgetShared.isRssForceRefreshing();
			for (int appWidgetId : appWidgetIds) {
				// A widget's channel row is created before any fetch for it.
				if (!hasChannel(appWidgetId)) {
					RssProvider.insertChannel(this, appWidgetId);
				}
				if (bFetch) {
					RssUpdate.updatePosts(this, appWidgetId);
				}
				updatedIds.add(appWidgetId);
			}
		}

		// mHandler was created with the service on the main thread, so the redraw and stopSelf run
		// there.
		mHandler.post(new Runnable() {
			public void run() {
				// A request queued since the worker ended keeps the flags for the next worker.
				synchronized (sLock) {
					if (sAppWidgetIds.isEmpty() && sWorker == null) {
						AppWidgetShared.setRssLoading(false);
						AppWidgetShared.setRssForceRefreshing(false);
					}
				}

				// Each provider redraws those of its own widgets that were updated; ids of widgets
				// removed meanwhile are left out.
				Context context = RssService.this;
				aniWidgetProvider.updateAppWidget(context, getUpdatedIds(aniWidgetProvider.class, updatedIds));
				aniWidgetLargeProvider.updateAppWidget(context, getUpdatedIds(aniWidgetLargeProvider.class, updatedIds));
				// Runs after the redraw calls have been made for this run.
				stopSelf();
			}
		});
	}

	private boolean hasChannel(int appWidgetId) {
		Cursor cursor = getContentResolver().query(RssProvider.getAppWidgetUri(appWidgetId),
				RssProvider.PROJECTION_CHANNEL, null, null, null);
		try {
			// A null cursor counts the same as an empty one: no channel yet.
			return cursor != null && cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Keeps only the provider's current ids that were also updated, in the provider's order;
	 * provider ids {3, 7} and updated {7, 9} give [7].
	 */
	private int[] getUpdatedIds(Class<?> provider, HashSet<Integer> updatedIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		List<Integer> list = new ArrayList<Integer>();
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(this, provider))) {
			if (updatedIds.contains(appWidgetId)) {
				list.add(appWidgetId);
			}
		}

		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i);
		}
		return ids;
	}
}
