/*
 * Base class for Robolectric tests that drive a demo unit: demoPrefs writes the demo settings and
 * demo() launches the main activity on them. The static helpers press views, look up fragments by
 * tag and read the activities the app started. tap and touch both end with idle(1), so any work a
 * press posts has run before the next assertion. openSettings is three such taps in order, and
 * each one needs the screen the previous tap opened.
 */
package com.ixberio.roomdisplay.v6.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v6.AppTest;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.robolectric.RuntimeEnvironment;

/** A demo unit on its main screen, and taps through its menu. */
public abstract class DemoUnitTest extends AppTest {

    /** The demo settings as setup writes them; the night screen is kept off so the hour of the run does not matter. */
    protected void demoPrefs() {
        new DemoMode(RuntimeEnvironment.getApplication(), prefs()).setupPreferences();
        // Written after setupPreferences, so setup cannot turn the night screen back on.
        prefs().edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), false).apply();
    }

    protected RD6MainActivity demo() {
        demoPrefs();
        return launch().get();
    }

    public static void tap(RD6MainActivity a, int id) {
        // performClick calls the click listener directly and skips touch dispatch; touch() is the
        // way to test the path a finger takes.
        a.findViewById(id).performClick();
        idle(1);
    }

    /** A finger on the middle of the view, through the window as a screen touch goes. */
    public static void touch(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a view at (100, 40) that is 200 by 80 gives (200, 80).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle(1);
    }

    protected static Fragment frag(RD6MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Added and visible. */
    protected static boolean shown(RD6MainActivity a, String tag) {
        Fragment f = frag(a, tag);
        return f != null && f.isVisible();
    }

    /** The latest activity the given one started of the given class; fails when there is none. */
    public static Intent started(Activity a, Class<?> cls) {
        // Each call removes an intent from the queue, so intents passed over before a match are
        // gone for later calls.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /** Menu, Settings, then the given settings page. */
    protected static void openSettings(RD6MainActivity a, int page) {
        tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        tap(a, R.id.v4_menustart_layout_settings);
        tap(a, page);
    }
}
