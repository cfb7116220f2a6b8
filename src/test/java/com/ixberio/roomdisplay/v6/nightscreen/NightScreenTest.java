/*
 * Tests the night screen activity, both as the main activity starts it and as it is built
 * directly. In the first test the night window starts and ends at the start of the current hour,
 * so the main activity opens the night screen at launch. That screen is dimmed to 0.1, finishes at
 * full brightness on a later tick, schedules the main activity on destroy, and also finishes on a
 * tap. The second test checks that screen protection gives the screen a colour other than black.
 */
package com.ixberio.roomdisplay.v6.nightscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.roomdisplay.v6.menu.DemoUnitTest;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The night screen: opens at its start time, dimmed, and leaves on a tap or at its end time. */
public class NightScreenTest extends DemoUnitTest {

    @Test
    public void nightScreenOpensDimmedAndLeaves() {
        demoPrefs();
        // night from the start of this hour until the start of this hour
        long hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 3600L;
        prefs().edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), true)
                .putLong(key(R.string.config_v4_nightscreen_start), hour)
                .putLong(key(R.string.config_v4_nightscreen_end), hour).apply();
        RD6MainActivity a = launch().get();
        Intent night = started(a, RD6NightScreenFragmentActivity.class);

        // Built from the very intent the main activity sent.
        ActivityController<RD6NightScreenFragmentActivity> c = Robolectric.buildActivity(RD6NightScreenFragmentActivity.class, night).setup();
        assertEquals(0.1f, c.get().getWindow().getAttributes().screenBrightness, 0.001);
        // the minute tick finds the end time
        idle(61);
        assertTrue(c.get().isFinishing());
        assertEquals(1.0f, c.get().getWindow().getAttributes().screenBrightness, 0.001);
        c.destroy();
        // Destroying it sets an alarm whose intent brings back the main activity.
        Intent back = shadowOf(shadowOf(c.get().getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RD6MainActivity.class.getName(), back.getComponent().getClassName());

        c = Robolectric.buildActivity(RD6NightScreenFragmentActivity.class, night).setup();
        c.get().findViewById(R.id.v4_nightscreen_layout_main).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void screenProtectionColoursTheScreen() {
        demoPrefs();
        // night started two and a half hours ago, so protection runs from half an hour ago for an hour
        Calendar now = Calendar.getInstance();
        // Seconds since midnight less 9000 s (2.5 h): at 14:20 this is 51600 - 9000 = 42600, which
        // is 11:50.
        long start = now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60L - 9000;
        prefs().edit().putLong(key(R.string.config_v4_nightscreen_start), start).apply();
        // Built without an intent, unlike the first test.
        ActivityController<RD6NightScreenFragmentActivity> c = Robolectric.buildActivity(RD6NightScreenFragmentActivity.class).setup();
        // the minute tick, then time for the first colour
        idle(100);
        int colour = ((ColorDrawable) c.get().findViewById(R.id.v4_nightscreen_layout_main).getBackground()).getColor();
        assertNotEquals(Color.BLACK, colour);
        c.destroy();
    }
}
