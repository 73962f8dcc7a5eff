/*
 * Turns the screen into a light by showing a full-screen layout at maximum window brightness while
 * holding a screen-bright wake lock. onResume acquires the lock and onPause releases it, so the
 * lock lasts only while the activity is in the foreground. The return button finishes the
 * activity.
 */
package com.evtatro.aniwidget.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evtatro.aniwidget.R;

public class FlashlightActivity extends Activity implements View.OnClickListener{
	private static String TAG = "FlashlightActivity";
	private static boolean LOGD = false;
	private PowerManager.WakeLock mWakeLock = null;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenBrightness runs from 0 to 1, so 1.0f asks for the brightest window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
        lp.screenBrightness = 1.0f;   //设置亮度系数，值越大，屏幕亮度越亮  
        getWindow().setAttributes(lp);   
        
        // requestWindowFeature has to come before setContentView, or the title bar cannot be
        // removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //设置全屏   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        
        setContentView(R.layout.flashlight);
        
        // Add action listeners
		Button returnButton = (Button)this.findViewById( R.id.flashlight_return_button );
		returnButton.setOnClickListener(this);
    }    	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		setFlashlight();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		resetFlashlight();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.flashlight_return_button:
				this.finish();
				break;
		}
	}
		
	/**
	 * Each resume creates a new lock tagged with TAG; onPause clears mWakeLock, so a resume/pause
	 * pair holds one lock at a time.
	 */
	private void setFlashlight() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}
	
	private void resetFlashlight() {
		// The null check releases at most once per acquire, and resetting the field to null lets
		// the next resume build a fresh lock.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}	
}
