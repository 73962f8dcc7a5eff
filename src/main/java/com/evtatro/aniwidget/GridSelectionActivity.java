/*
 * Lets the user pick an analog clock face for one widget. onCreate reads the widget id from the
 * launching Intent's data Uri, finishing at once when the Uri is missing or the id is negative.
 * Otherwise it shows AnalogClockPreference.mAnalogClockDrawables in a grid whose positions are the
 * array indexes. A tap stores that position as the widget's clock type, redraws the widget and
 * closes the screen.
 */
package com.evtatro.aniwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evtatro.aniwidget.calendar.AnalogClockPreference;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

/**
 * Grid of clock faces opened from AnalogClockPreference with the widget's data Uri. A tap stores
 * the face for that widget, redraws it and closes the grid.
 */
public class GridSelectionActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * -1 until onCreate parses the Uri; onItemClick relies on it being a real id by then.
     */
    private int mAppWidgetId = -1;
    /**
     * Set in onCreate before the adapter is attached, so getCount never sees null.
     */
    private int[] mDrawables = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // finish does not stop onCreate, so the return is needed to keep a null Uri away from
        // getWidgetIdFromUri and the layout code.
        if (uri == null) {
            finish();
            return;
        }
        mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(uri);
        // A negative result from getWidgetIdFromUri means no usable widget id, so the screen
        // closes without showing the grid.
        if (mAppWidgetId < 0) {
            finish();
            return;
        }
        mDrawables = AnalogClockPreference.mAnalogClockDrawables;

        setContentView(R.layout.grid_selection);
        setTitle(R.string.clock_selection);

        GridView grid = (GridView) findViewById(R.id.grid_selection);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return mDrawables.length;
            }

            public Object getItem(int position) {
                return mDrawables[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is an ImageView; otherwise a new one is
                // built at default size with no layout params.
                ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(GridSelectionActivity.this);
                view.setImageResource(mDrawables[position]);
                return view;
            }
        });
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the face index, as mAnalogClockIds and mAnalogClockDrawables pair up.
        AppWidgetShared.setAnalogClockType(this, mAppWidgetId, position);
        // The redraw comes after the store, so the widget is drawn with the new face.
        AppWidgetShared.updateAppWidget(this, mAppWidgetId);
        finish();
    }
}
