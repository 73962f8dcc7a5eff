package com.evtatro.aniwidget;

import android.app.Activity;

// SKELETON: compile-only; the records/clocks work replaces this file.
public class GridSelectionActivity extends Activity {
}
