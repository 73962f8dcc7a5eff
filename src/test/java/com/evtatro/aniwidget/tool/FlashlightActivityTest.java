/*
 * Checks that FlashlightActivity sets the window to full brightness and holds a wake lock while
 * shown. The return button finishes the activity, and once it is paused the lock is no longer
 * held. The lock is read as the latest one ShadowPowerManager saw, right after setup.
 */
package com.evtatro.aniwidget.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.evtatro.aniwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
    @Test
    public void flashlightKeepsScreenBrightUntilReturn() {
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        FlashlightActivity activity = controller.get();
        // 1.0 is the highest value of screenBrightness, compared with zero tolerance.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        activity.findViewById(R.id.flashlight_return_button).performClick();
        assertTrue(activity.isFinishing());
        // The lock is checked only after pause, the lifecycle step a finishing activity goes
        // through next.
        controller.pause();
        assertFalse(lock.isHeld());
    }
}
