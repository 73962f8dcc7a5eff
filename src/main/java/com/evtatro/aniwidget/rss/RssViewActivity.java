/*
 * Shows the stored posts of one widget's feed as a list and opens a tapped post's link. onCreate
 * takes the widget id from the launching intent's data Uri and closes the activity if the Uri is
 * missing or the id is negative. Otherwise it titles the screen with the stored channel title and
 * binds a managed cursor to the rows through a SimpleCursorAdapter. onListItemClick reuses that
 * same cursor, so it only acts once onCreate has set mCursor.
 */
package com.evtatro.aniwidget.rss;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

public class RssViewActivity extends ListActivity {
	private static final String TAG = "RssViewActivity";
	private static final boolean LOGD = false;	
	private int mAppWidgetId = -1;	
	private Uri mUri = null;
	private Context mContext = null;
	private Cursor mCursor = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
        // Get the configuration from the calling intent
        Intent intent = getIntent();
        
        // Check appWidgetId is valid
		mUri = intent.getData();
        // finish() only schedules the close, so the else branch is what keeps the list setup from
        // running without a Uri.
        if(mUri == null){
        	// data is missing
        	finish();
        }else{
        	mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
            if (mAppWidgetId < 0) {
            	// Widget id is incorrect
            	finish();
            }else {
        		setContentView(R.layout.rss_view);
        		setTitle(RssProvider.getChannelTitle(mContext, mAppWidgetId));
        		mCursor = RssProvider.getRssCursor(mContext, mAppWidgetId);
        		// The activity manages the cursor, so its deactivate and requery follow the
        		// activity lifecycle.
        		startManagingCursor(mCursor);
        		// The column names and view ids pair up by index: title goes to the title view,
        		// body to the content view, date to the date view and url to the url view.
        		ListAdapter adapter = new SimpleCursorAdapter(
        				mContext,
        				R.layout.rss_item_view,
        				mCursor,
        				new String[] { "title", "body", "date", "url"},
        				new int[] { R.id.rss_item_view_title, R.id.rss_item_view_content, R.id.rss_item_view_date, R.id.rss_item_view_url });	
        		setListAdapter(adapter);
            }
        }				
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {	    
		if(mCursor != null){
			// The list rows come straight from mCursor, so the clicked position is also the cursor
			// row to read.
			mCursor.moveToPosition(position);
			// The post URL is read by its place in the cursor from getRssCursor, not through the
			// adapter's "url" mapping.
			String url = mCursor.getString(RssProvider.COL_URL);
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    startActivity(intent);            
		}		
	}	
		
	
}
