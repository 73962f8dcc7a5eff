/*
 * Shows the info layout and finishes when its done button is tapped; that single click listener is
 * the whole behaviour.
 */
package com.evtatro.aniwidget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Help and information screen: the launcher entry, also opened from the panel and the large
 * widget's toolbar.
 */
public class aniWidget extends Activity implements View.OnClickListener {
    /** The file the settings screens write: the package's default preferences. */
    public static final String SHARED_PREFERENCES = "com.evtatro.aniwidget_preferences";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        // The activity itself is the listener, so any click it receives ends the screen.
        findViewById(R.id.info_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
