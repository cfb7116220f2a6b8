/*
 * Base for the app's Robolectric tests. It refuses System.exit calls made from app code, and sets
 * the default time zone so local time reads about 12:05 in every test. launch starts
 * RD6MainActivity and records each controller so stopScreens can tear it down after the test. idle
 * runs the paused main looper for a number of seconds, and texts collects the visible texts of a
 * view tree. prefs and key let subclasses read and write settings by resource key.
 */
package com.ixberio.roomdisplay.v6;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Base of the app's tests: the manifest's Application and launcher under Robolectric, on a
 * landscape tablet screen. System.exit from the app's restart paths throws instead of ending the
 * test JVM; the app's own catch blocks log it, as they would any failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    static {
        // Installed once per JVM by the static initializer. The empty checkPermission overrides
        // allow every other operation, so only exits are checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Walks the current stack and refuses the exit only when some frame is in a
                // com.ixberio. class outside AppTest. The prefix test also skips AppTest$1, this
                // manager itself, whose frame is on the stack. An exit with no such frame goes
                // through.
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("com.ixberio.") && !e.getClassName().startsWith(AppTest.class.getName())) {
                        throw new SecurityException("System.exit(" + status + ") stopped in a test");
                    }
                }
            }
        });
    }

    private static final TimeZone ZONE = TimeZone.getDefault();
    private final List<ActivityController<?>> _started = new ArrayList<>();

    /**
     * The tests start where it is five past noon, so the demo's night screen and booking hours do not
     * depend on the time, no hour turns during a test, and minute 0's hourly forced sync stays out.
     */
    @Before
    public void atNoon() {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Computes the offset in minutes that makes local time 12:05. At UTC 09:00 it is (725 -
        // 540 + 2160) % 1440 - 720 = 185, that is +03:05; at UTC 20:30 it is (725 - 1230 + 2160) %
        // 1440 - 720 = -505, that is -08:25. Adding 36 hours keeps the dividend positive, and the
        // result stays within -720..719.
        int minutes = (12 * 60 + 5 - utc.getHour() * 60 - utc.getMinute() + 36 * 60) % (24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes * 60)));
    }

    /** Launched screens are destroyed, which stops their timers before the next test. */
    @After
    public void stopScreens() {
        // Each controller is paused, stopped and destroyed. A RuntimeException from one the app
        // already finished is ignored, so the remaining controllers are still torn down.
        for (ActivityController<?> c : _started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        // Restores the zone captured when the class loaded, undoing atNoon.
        TimeZone.setDefault(ZONE);
    }

    protected SharedPreferences prefs() {
        // Wraps the default shared preferences, so tests read and write settings through the
        // wrapper rather than the raw store.
        return new ObscuredSharedPreferences(RuntimeEnvironment.getApplication(),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    protected String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected ActivityController<RD6MainActivity> launch() {
        // setup runs create, start and resume, and visible attaches the window; four seconds of
        // idle then let start-up timers and posted work run.
        ActivityController<RD6MainActivity> c = Robolectric.buildActivity(RD6MainActivity.class).setup().visible();
        _started.add(c);
        idle(4);
        return c;
    }

    /** Lets the main looper and the app's timers run for the given seconds. */
    protected static void idle(int seconds) {
        // Runs ten 100 ms steps of the paused main looper per second, so idle(4) advances 4 s of
        // looper time in 40 steps. The 5 ms real sleep lets other threads make progress between
        // steps, and an interrupt ends the loop early.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the visible text views below the given view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. A parent's text comes before its children's, which are visited
        // depth first in child order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
