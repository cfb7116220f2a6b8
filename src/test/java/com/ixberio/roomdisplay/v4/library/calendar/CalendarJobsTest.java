package com.ixberio.roomdisplay.v4.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v6.AppTest;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the calendar source tests: a registered unit on the given source, the main
 * screen's texts, pushes as the push receiver delivers them, and quick book, extend and delete
 * through the screens.
 */
public abstract class CalendarJobsTest extends AppTest {

    /**
     * Set by start or refusedStartError; screen, click, span and push all need it.
     */
    protected ActivityController<RD6MainActivity> _c;

    /** The stand-in's events as {begin, end} in ms. */
    protected abstract List<long[]> standInEvents();

    /** Runs the looper until done holds or 20 s have passed: the workers run on real threads. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        // The loop ends at the deadline without failing; the caller's assertions then report what
        // did not happen.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(1);
            // The sleep gives the worker threads time between looper runs.
            Thread.sleep(100);
        }
        // A last run lets work posted just as done turned true reach the views before the
        // assertions.
        idle(1);
    }

    /** Starts the app and waits for the calendar worker's first load. */
    protected void start() throws InterruptedException {
        _c = launch();
        // This waits until the fetcher exists and has finished loading, so the first screen
        // reflects the source.
        until(() -> _c.get().getCalendarFetcher() != null && !_c.get().getCalendarFetcher().isLoading());
    }

    /** Starts the app on a refused sign-in; the start's toast tells of the worker's error, which is returned. */
    protected String refusedStartError(String source) throws InterruptedException {
        _c = launch();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        String error = _c.get().getCalendarFetcher().getError();
        // The toast must carry the source name and the worker's exact error text.
        assertEquals("Connection error with " + source + ": " + error, ShadowToast.getTextOfLatestToast());
        return error;
    }

    /** How often the worker has run its setup, from the app's log. */
    protected static int setups(String worker) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only log messages exactly equal to the worker name plus ": doSetup" are counted.
            count += item.msg.equals(worker + ": doSetup") ? 1 : 0;
        }
        return count;
    }

    protected SharedPreferences.Editor settings(String source) {
        // The editor is returned uncommitted, so the caller can add keys and must apply or commit
        // it before start.
        return prefs().edit().putBoolean(key(R.string.app_registered), true)
                .putString(key(R.string.config_v4_calendar_source), source)
                .putString(key(R.string.config_v4_roomname), "Room One")
                .putBoolean(key(R.string.config_v4_show_title), true)
                .putLong(key(R.string.config_v4_booking_available_from), 0)
                .putLong(key(R.string.config_v4_booking_available_to), 86340);
    }

    protected String screen() {
        return texts(_c.get().findViewById(R.id.v4_events_layout_main)).toString();
    }

    protected void click(int id) {
        _c.get().findViewById(id).performClick();
        idle(3);
    }

    protected String span(long begin, long end) {
        // The span is built with the app's own formatter, so it matches the screen whatever the
        // locale's time format.
        return ClockUtil.getPrettyTime(_c.get(), new Date(begin)) + " - " + ClockUtil.getPrettyTime(_c.get(), new Date(end));
    }

    /** Hands a push to the activity as the push receiver's broadcast does. */
    protected void push(String category, String type, String target) throws Exception {
        // Reflection reaches the private receiver; renaming the field makes this helper fail with
        // NoSuchFieldException at run time.
        Field field = MainV4Activity.class.getDeclaredField("_syncReciever");
        field.setAccessible(true);
        ((BroadcastReceiver) field.get(_c.get())).onReceive(_c.get(), new Intent("pushy.me")
                .putExtra("category", category).putExtra("type", type).putExtra("target", target));
        idle(1);
    }

    /** Quick book, extend and delete change the stand-in's events and the main screen. */
    protected void bookExtendDelete() throws InterruptedException {
        start();
        click(R.id.v4_events_layout_quickbook);
        click(R.id.v4_calendardayeventfree_layout_book_save);
        until(() -> standInEvents().size() == 1);
        long begin = standInEvents().get(0)[0], end = standInEvents().get(0)[1];
        // The booking must begin within 2 minutes of now.
        assertTrue(Math.abs(begin - System.currentTimeMillis()) < 120000);
        until(() -> screen().contains(span(begin, end)));
        assertTrue(screen(), screen().contains(span(begin, end)));

        click(R.id.v4_events_layout_current);
        click(R.id.v4_calendardayevent_layout_edit_button_extend);
        // The spinner is the first child of the end layout; picking its last entry must move the
        // end past the old one, as the next wait checks.
        Spinner endSpinner = (Spinner) ((ViewGroup) _c.get().findViewById(R.id.v4_calendardayevent_layout_book_end)).getChildAt(0);
        endSpinner.setSelection(endSpinner.getCount() - 1);
        click(R.id.v4_calendardayevent_layout_edit_extend_update);
        until(() -> standInEvents().get(0)[1] > end);
        long extended = standInEvents().get(0)[1];
        // Extending keeps the begin and only moves the end.
        assertEquals(begin, standInEvents().get(0)[0]);
        assertTrue(extended > end);
        until(() -> screen().contains(span(begin, extended)));
        assertTrue(screen(), screen().contains(span(begin, extended)));

        click(R.id.v4_events_layout_current);
        click(R.id.v4_calendardayevent_layout_edit_button_delete);
        click(R.id.v4_calendardayevent_layout_edit_delete_yes);
        until(() -> standInEvents().isEmpty() && screen().contains("Free"));
        assertEquals(0, standInEvents().size());
        assertTrue(screen(), screen().contains("Free"));
    }
}
