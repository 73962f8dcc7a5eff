package com.evtatro.aniwidget.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidgetLargeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotepadTest {
    /** Taps Edit on the widget (at its first page), replaces the note the screen shows and leaves with the button. */
    private static void edit(int id, String text, int button) {
        WidgetHost.click(id, R.id.notepad_edit);
        Intent intent = shadowOf(WidgetHost.app()).getNextStartedActivity();
        assertEquals(NotepadEditActivity.class.getName(), intent.getComponent().getClassName());
        NotepadEditActivity activity = Robolectric.buildActivity(NotepadEditActivity.class, intent).setup().get();
        EditText note = (EditText) activity.findViewById(R.id.notepad_edit_text);
        assertEquals(WidgetHost.text(id, R.id.notepad_content), note.getText().toString());
        note.setText(text);
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        WidgetHost.runServices();
    }

    private static void page(int id, int button, String expected) {
        WidgetHost.click(id, button);
        assertEquals(expected, WidgetHost.text(id, R.id.notepad_content));
    }

    @Test
    public void noteSavesOnOkKeepsOnCancelAndPagesByLine() {
        int id = WidgetHost.place(aniWidgetLargeProvider.class);

        edit(id, "one\ntwo\nthree\n", R.id.notepad_edit_ok);
        assertEquals("one\ntwo\nthree\n", WidgetHost.text(id, R.id.notepad_content));
        edit(id, "lost", R.id.notepad_edit_cancel);
        assertEquals("one\ntwo\nthree\n", WidgetHost.text(id, R.id.notepad_content));

        page(id, R.id.notepad_next, "two\nthree\n");
        page(id, R.id.notepad_next, "three\n");
        page(id, R.id.notepad_next, "three\n");
        page(id, R.id.notepad_prev, "two\nthree\n");
        page(id, R.id.notepad_prev, "one\ntwo\nthree\n");
        page(id, R.id.notepad_prev, "one\ntwo\nthree\n");
    }
}
