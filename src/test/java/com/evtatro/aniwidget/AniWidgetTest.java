/*
 * Checks that the app's launcher entry is the aniWidget help screen, that its manual and version
 * texts come from the string resources, and that the done button finishes the activity.
 */
package com.evtatro.aniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AniWidgetTest {
    @Test
    public void launcherOpensHelpAndDoneClosesIt() {
        // The launch intent comes from the package manager, so this also checks which activity the
        // manifest declares as the launcher.
        Intent launch = WidgetHost.app().getPackageManager().getLaunchIntentForPackage(WidgetHost.app().getPackageName());
        assertEquals(aniWidget.class.getName(), launch.getComponent().getClassName());

        aniWidget help = Robolectric.buildActivity(aniWidget.class, launch).setup().get();
        assertEquals(help.getString(R.string.info_manual), ((TextView) help.findViewById(R.id.info_manual)).getText().toString());
        assertEquals(help.getString(R.string.info_version), ((TextView) help.findViewById(R.id.info_version)).getText().toString());
        help.findViewById(R.id.info_done).performClick();
        assertTrue(help.isFinishing());
    }
}
