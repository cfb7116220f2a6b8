/*
 * Sets up tests that drive the main screen in demo mode, starting each test from the demo
 * preferences. launchFree opens one screen with its calendar emptied, and ticks and ticksUntil
 * push clock ticks while giving background threads real time to work. Launched controllers are
 * kept so that the @After step can tear every one of them down.
 */
package com.ixberio.roomdisplay.v6;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.demo.DemoWorker;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests on the demo main screen: the settings DemoMode writes, with the night screen
 * off so that the time of day does not matter; each launched screen is destroyed after the test,
 * which stops its timers.
 */
public abstract class DemoScreenTest extends AppTest {

    /**
     * Holds the controllers opened by launchFree. launchFree destroys and clears them before it
     * adds a new one, so the list never holds more than one entry.
     */
    private final List<ActivityController<RD6MainActivity>> _launched = new ArrayList<>();

    @Before
    public void demo() {
        new DemoMode(RuntimeEnvironment.getApplication(), prefs()).setupPreferences();
        // This runs after setupPreferences, so the demo defaults cannot switch the night screen
        // back on.
        prefs().edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), false).commit();
    }

    @After
    public void destroy() {
        for (ActivityController<RD6MainActivity> c : _launched) {
            try {
                // If a screen has already finished itself, this chain may throw; the catch still
                // lets the remaining controllers be torn down.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
    }

    /** Launches the main screen, destroying the one before, and drops the demo meetings. */
    protected RD6MainActivity launchFree() {
        // Destroying first stops a second launchFree in the same test from leaving the earlier
        // screen's timers running.
        destroy();
        _launched.clear();
        _launched.add(launch());
        RD6MainActivity a = _launched.get(0).get();
        DemoWorker w = (DemoWorker) a.getCalendarFetcher();
        // Looks 24 hours back (86400000 ms) and takes up to 40 events, so meetings that began
        // earlier are removed too.
        for (CalendarEvent e : w.getEvents(new Date(System.currentTimeMillis() - 86400000L), 40)) {
            w.deleteEvent(e);
        }
        // One tick lets the screen reload from the emptied calendar before the activity is
        // returned.
        ticks(a, 1);
        return a;
    }

    /** Clock ticks, with time between them for the app's loader threads. */
    protected static void ticks(RD6MainActivity a, int n) {
        for (int i = 0; i < n; i++) {
            a.triggerClockObservable("test");
            // The looper runs on both sides of the 200 ms sleep: first to handle the tick, then to
            // deliver what loader threads posted back during the sleep.
            idle(1);
            sleep(200);
            idle(1);
        }
    }

    /** Clock ticks until the condition holds, at most 20. */
    protected static void ticksUntil(RD6MainActivity a, BooleanSupplier done) {
        // The condition is checked before each tick, so a condition that already holds costs
        // nothing. After 20 ticks the method returns without failing and leaves the assert to the
        // caller.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            ticks(a, 1);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the test thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
