/*
 * A Robolectric start-up test that clears static state, grants the permissions, creates
 * CellTracker and checks its text lines once after create and again after start and resume, with
 * no cell reported.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.example.myandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndShowsItsLines() {
        // Statics are cleared first because other tests in the same JVM may have left them set.
        Phone.resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        Launcher.grantPermissions();
        ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).create();
        CellTracker activity = controller.get();
        TextView line4 = activity.findViewById(R.id.txt_message_4);
        assertEquals(app.getString(R.string.Godot), line4.getText().toString());
        controller.start().resume();
        // No cell is reported, so the lines show their empty states.
        assertTrue(((TextView) activity.findViewById(R.id.txt_message_1)).getText().toString().startsWith("No voice connection"));
        assertEquals("LTE  " + app.getString(R.string.noregistered),
                ((TextView) activity.findViewById(R.id.txt_message_8)).getText().toString());
    }
}
