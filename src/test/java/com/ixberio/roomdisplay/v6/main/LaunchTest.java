/*
 * Checks where a launch leads, depending on the unit's registration. An unregistered unit goes to
 * setup. Setup's demo entry registers a demo unit and schedules a restart into the main screen.
 * Leaving demo from its banner unregisters the unit and returns to setup. Started activities are
 * read from the application shadow's queue of started intents.
 */
package com.ixberio.roomdisplay.v6.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.AppTest;
import com.ixberio.roomdisplay.v6.setup.RD6Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class LaunchTest extends AppTest {

    /**
     * Drains the queue and returns the class name of the last explicit intent, or null if there is
     * none; each call also empties the queue for the next check.
     */
    private String startedActivity() {
        String last = null;
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                last = i.getComponent().getClassName();
            }
        }
        return last;
    }

    /** Setup's demo entry, as a person taps it; returns the setup activity. */
    private Activity enterDemo() {
        Activity setup = Robolectric.buildActivity(RD6Setup2Activity.class).setup().visible().get();
        idle(1);
        // The demo entry takes two taps: first the demo layout, then the demo item of the guide.
        setup.findViewById(R.id.v4_setup_layout_demo).performClick();
        setup.findViewById(R.id.v4_setup_layout_guide_demo).performClick();
        idle(1);
        return setup;
    }

    @Test
    public void unregisteredUnitOpensSetup() {
        Activity main = launch().get();
        assertEquals(RD6Setup2Activity.class.getName(), startedActivity());
        // The main activity hands on to setup without showing any text.
        assertTrue(texts(main.getWindow().getDecorView()).isEmpty());
    }

    @Test
    public void demoModeRestartsIntoTheMainScreenWithTheDemoRoom() {
        Activity setup = enterDemo();
        assertTrue(prefs().getBoolean(key(R.string.app_registered), false));
        assertEquals("demo", prefs().getString(key(R.string.config_v4_calendar_source), ""));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) setup.getSystemService(Activity.ALARM_SERVICE));
        Intent restart = Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RD6MainActivity.class.getName(), restart.getComponent().getClassName());

        // A registered unit shows the main screen itself.
        Activity main = launch().get();
        idle(4);
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Demo Room"));
        // The clock is matched in 24-hour or 12-hour form, for example "9:05" or "9:05 pm".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d{1,2}:\\d\\d( [ap]m)?")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Demo User")));
        assertNotNull(main.findViewById(R.id.v4_main_content));
    }

    @Test
    public void leavingDemoFromItsBannerReturnsToSetup() {
        enterDemo();
        Activity main = launch().get();
        // Called only to empty the queue, so the check after the relaunch sees only what that
        // launch started.
        startedActivity();
        main.findViewById(R.id.v4_menu_layout_demomode).performClick();
        idle(1);
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        assertTrue(main.isFinishing());

        launch();
        assertEquals(RD6Setup2Activity.class.getName(), startedActivity());
    }
}
