/*
 * Exercises booking jobs on the running demo app: quick booking from the main screen, the menu and
 * a summary slot; booking a future free slot in the day view inside a booking window; extending,
 * ending early and deleting meetings; and check-in. start() writes the demo preferences plus the
 * pending, night-screen and window settings, then launches, empties the worker and refreshes.
 * Tests add known meetings with add() and refresh again. Rows are found among visible fragments,
 * searched through nested fragment managers, and times come from the app's clock through minute()
 * and tomorrow(). Times are compared as formatted strings.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.menu.calendar.CalendarEventFragment;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v6.library.menu.calendar.Rd6CalendarEventFreeFragment;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Booking jobs on the running app in demo mode. The demo worker's random meetings are deleted
 * through the worker and replaced by known ones, placed relative to the app's clock (or on
 * tomorrow at fixed hours); the app's own timer tick is then fired to show them.
 */
public class BookingTest extends AppTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000L;
    /**
     * Read once at class load. startToday() changes the default zone and restoreZone() puts this
     * one back after each test.
     */
    private static final java.util.TimeZone ZONE = java.util.TimeZone.getDefault();

    @org.junit.After
    public void restoreZone() {
        java.util.TimeZone.setDefault(ZONE);
    }

    /**
     * The activity, its calendar worker and the window's decor view are all set by start(). The
     * decor view lets lookups search the whole window, dialogs included.
     */
    private RD6MainActivity _main;
    private ICalendarWorker _worker;
    private View _root;

    /** Demo settings with the given booking window (seconds since midnight) and no night screen. */
    private void start(boolean pending, long from, long to) {
        new DemoMode(RuntimeEnvironment.getApplication(), prefs()).setupPreferences();
        // commit() writes before launch() so the activity reads the new values when it starts.
        prefs().edit().putBoolean(key(R.string.config_v4_pending_enabled), pending)
                .putBoolean(key(R.string.config_v4_nightscreen_enabled), false)
                .putLong(key(R.string.config_v4_booking_available_from), from)
                .putLong(key(R.string.config_v4_booking_available_to), to).commit();
        _main = launch().get();
        _worker = _main.getCalendarFetcher();
        _root = _main.getWindow().getDecorView();
        // The demo worker's random meetings are removed so only meetings added by the test remain.
        for (CalendarEvent e : events()) {
            _worker.deleteEvent(e);
        }
        refresh();
    }

    /** Today's tests book from now on, so they need the rest of the day: the test runs where it is 10 am. */
    private void startToday(boolean pending) {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Picks the offset that makes local time 10. At 15 UTC: (10-15+36)%24-12 = -5. At 3 UTC:
        // (43)%24-12 = +7. Adding 36 keeps the operand positive, so the offset stays in -12..+11.
        // The window 0 to 85500 s runs to 23:45.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours((10 - utcHour + 36) % 24 - 12)));
        start(pending, 0, 23 * 3600 + 45 * 60);
    }

    private void refresh() {
        _main.triggerClockObservable("BookingTest");
        idle(2);
    }

    private List<CalendarEvent> events() {
        // The window starts two days back so that yesterday's and running meetings are returned.
        return _worker.getEvents(new Date(System.currentTimeMillis() - 2 * 1440 * MIN), 5);
    }

    private CalendarEvent add(Date begin, Date end, String title) {
        CalendarEvent e = new CalendarEvent();
        e.setBegin(begin);
        e.setEnd(end);
        e.setTitle(title);
        // The same object is returned, so tests can compare it with what the worker lists.
        _worker.addEvent(e, "Organizer", "");
        return e;
    }

    /** The app's clock (the menu bar keeps it to the minute), moved by the given minutes. */
    private Date minute(int offset) {
        // Offset in whole minutes from the app's clock, not from the system clock.
        return new Date(_main.getClock().getTime() + offset * MIN);
    }

    private Date tomorrow(int hours, int minutes) {
        Date d = new Date(_main.getClock().getTime() + 1440 * MIN);
        // The date one day after the app's clock, rebuilt at the given local hour and minute in
        // the default zone.
        return new Date(d.getYear(), d.getMonth(), d.getDate(), hours, minutes);
    }

    private String time(Date d) {
        return ClockUtil.getPrettyTime(_main, d);
    }

    private String span(Date begin, Date end) {
        return time(begin) + " - " + time(end);
    }

    private String text(int id) {
        return _main.getString(id);
    }

    /** A tap on a view the user can reach: shown and enabled. */
    private void tap(View parent, int id) {
        View v = parent.findViewById(id);
        assertTrue("tappable: " + v, v != null && v.isShown() && v.isEnabled());
        v.performClick();
        idle(2);
    }

    private void openMenu(int entry) {
        tap(_root, R.id.v6_menu_linearlayout_menu);
        tap(_root, entry);
    }

    private <T extends Fragment> List<T> fragments(Class<T> type) {
        // Collects the visible fragments of the type from the activity and from every nested child
        // manager.
        List<T> out = new ArrayList<>();
        collect(_main.getSupportFragmentManager(), type, out);
        return out;
    }

    private static <T extends Fragment> void collect(FragmentManager fm, Class<T> type, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                out.add(type.cast(f));
            }
            // Recurses only into added fragments.
            if (f.isAdded()) {
                collect(f.getChildFragmentManager(), type, out);
            }
        }
    }

    /** The visible row of the given type whose texts hold the given text. */
    private <T extends Fragment> View row(Class<T> type, String holding) {
        // Returns the first matching view. If none matches, the error lists all screen texts.
        for (T f : fragments(type)) {
            if (texts(f.getView()).contains(holding)) {
                return f.getView();
            }
        }
        throw new AssertionError("no row with " + holding + " in " + texts(_root));
    }

    /** The free slot whose booking form is open. */
    private View form() {
        for (Rd6CalendarEventFreeFragment f : fragments(Rd6CalendarEventFreeFragment.class)) {
            // Several free rows may exist, and only the one with its book view showing is the open
            // form.
            if (f.getView().findViewById(R.id.v4_calendardayeventfree_layout_bookview).isShown()) {
                return f.getView();
            }
        }
        throw new AssertionError("no open booking form in " + texts(_root));
    }

    private static Spinner spinner(View row, int id) {
        // The spinner is the first child of the view with that id.
        return (Spinner) ((ViewGroup) row.findViewById(id)).getChildAt(0);
    }

    private static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) {
            // Items are cast to String, so the adapter must hold strings.
            out.add((String) s.getItemAtPosition(i));
        }
        return out;
    }

    /** Taps the quick-length button showing the given minutes in an open booking form. */
    private void tapLength(View form, String minutes) {
        for (int id : new int[] {R.id.v4_quick_button_1, R.id.v4_quick_button_2, R.id.v4_quick_button_3,
                R.id.v4_quick_button_4, R.id.v4_quick_button_5}) {
            ViewGroup button = form.findViewById(id);
            // The minutes label is the button's first child. The search stops at the first match.
            if (((TextView) button.getChildAt(0)).getText().toString().equals(minutes)) {
                tap(form, id);
                return;
            }
        }
        throw new AssertionError("no " + minutes + " button");
    }

    /** The first quarter hour at or after the given time. */
    private static Date quarterUp(Date d) {
        long q = 15 * MIN;
        // Rounds up to a multiple of 15 minutes: 10:07 gives 10:15, while 10:15 stays 10:15
        // because of the minus one. Counting is from the epoch, which matches local quarters here
        // because the zones used are whole hours.
        return new Date((d.getTime() + q - 1) / q * q);
    }

    private void assertBusyWith(CalendarEvent e) {
        List<String> screen = texts(_root);
        // Needs both the occupied text and the meeting's span on screen.
        assertTrue(screen.toString(), screen.contains(text(R.string.text_events_fragment_occupied)));
        assertTrue(screen.toString(), screen.contains(span(e.getBegin(), e.getEnd())));
    }

    @Test
    public void quickBookNowFromMainScreenAndMenu() {
        // Check-in off: with it on, a meeting booked now first shows the check-in banner.
        startToday(false);
        tap(_root, R.id.v4_events_layout_quickbook);
        View form = form();
        Date now = minute(0);
        // The start spinner preselects the current minute.
        assertEquals(time(now), spinner(form, R.id.v4_calendardayeventfree_layout_book_start).getSelectedItem());
        tapLength(form, "60");
        tap(form, R.id.v4_calendardayeventfree_layout_book_save);
        idle(2);

        assertEquals(text(R.string.rb1_toast_meeting_booked), ShadowToast.getTextOfLatestToast());
        CalendarEvent booked = events().get(0);
        assertEquals(now, booked.getBegin());
        // The end is expected rounded up to a quarter: now 10:07 plus 60 minutes gives 11:15.
        assertEquals(quarterUp(new Date(now.getTime() + 60 * MIN)), booked.getEnd());
        assertEquals(text(R.string.text_event_notitle), booked.getTitle());
        assertBusyWith(booked);

        _worker.deleteEvent(booked);
        refresh();
        assertTrue(texts(_root).contains(text(R.string.text_events_free)));
        openMenu(R.id.v4_menustart_layout_quickbook);
        // From the menu, no length is tapped and the form's default is saved. The begin must still
        // be now.
        tap(form(), R.id.v4_calendardayeventfree_layout_book_save);
        idle(2);
        booked = events().get(0);
        assertEquals(now, booked.getBegin());
        assertBusyWith(booked);
    }

    @Test
    public void bookFutureSlotFromDayViewInsideWindow() {
        // Window 8:00 to 17:00. Tomorrow's meetings 7-9 and 12-13 leave free slots 9-12 and 13-17,
        // so the early meeting's part before the window is not offered.
        start(false, 8 * 3600, 17 * 3600);
        add(tomorrow(7, 0), tomorrow(9, 0), "Early");
        add(tomorrow(12, 0), tomorrow(13, 0), "Lunch");
        openMenu(R.id.v4_menustart_layout_calendar);
        tap(_root, R.id.v4_menucalendar_image_next);

        List<String> free = new ArrayList<>();
        for (Rd6CalendarEventFreeFragment f : fragments(Rd6CalendarEventFreeFragment.class)) {
            free.add(((TextView) f.getView().findViewById(R.id.v4_calendardayeventfree_text_time)).getText().toString());
        }
        assertEquals(Arrays.asList(span(tomorrow(9, 0), tomorrow(12, 0)), span(tomorrow(13, 0), tomorrow(17, 0))), free);

        View morning = row(Rd6CalendarEventFreeFragment.class, free.get(0));
        tap(morning, R.id.v4_calendardayeventfree_layout_addview);
        List<String> ends = items(spinner(morning, R.id.v4_calendardayeventfree_layout_book_end));
        // The last end offered in the morning is 12:00, Lunch's begin.
        assertEquals(time(tomorrow(12, 0)), ends.get(ends.size() - 1));

        View afternoon = row(Rd6CalendarEventFreeFragment.class, free.get(1));
        tap(afternoon, R.id.v4_calendardayeventfree_layout_addview);
        Spinner starts = spinner(afternoon, R.id.v4_calendardayeventfree_layout_book_start);
        List<String> offered = items(starts);
        assertEquals(time(tomorrow(13, 0)), offered.get(0));
        // The last start offered is 16:45, a quarter before the window closes.
        assertEquals(time(tomorrow(16, 45)), offered.get(offered.size() - 1));
        starts.setSelection(offered.indexOf(time(tomorrow(14, 0))));
        idle(1);
        tapLength(afternoon, "60");
        tap(afternoon, R.id.v4_calendardayeventfree_layout_book_save);
        idle(2);

        assertEquals(text(R.string.rb1_toast_meeting_booked), ShadowToast.getTextOfLatestToast());
        // Index 2 follows Early and Lunch.
        CalendarEvent booked = events().get(2);
        assertEquals(tomorrow(14, 0), booked.getBegin());
        assertEquals(tomorrow(15, 0), booked.getEnd());
        // Booking 14-15 leaves the free slot 15-17 shown.
        assertTrue(texts(_root).contains(span(tomorrow(15, 0), tomorrow(17, 0))));
    }

    @Test
    public void summarySlotOpensQuickBookAtItsTime() {
        startToday(false);
        TextView slot = _root.findViewById(R.id.v4_summary_slot_2);
        // The slot's text is read before tapping, and the booking must begin at exactly that time,
        // on a quarter hour.
        String at = slot.getText().toString();
        tap(_root, R.id.v4_summary_slot_2);
        View form = form();
        assertEquals(at, spinner(form, R.id.v4_calendardayeventfree_layout_book_start).getSelectedItem());
        tap(form, R.id.v4_calendardayeventfree_layout_book_save);
        idle(2);
        CalendarEvent booked = events().get(0);
        assertEquals(at, time(booked.getBegin()));
        assertEquals(0, booked.getBegin().getMinutes() % 15);
        refresh();
        // The booked slot is busy now and no longer opens a booking.
        assertEquals(at, slot.getText().toString());
        // After refresh the slot keeps its time but has no click listener, so it no longer starts
        // a booking.
        assertFalse(slot.hasOnClickListeners());
    }

    @Test
    public void extendEndEarlyAndDeleteFromCalendar() {
        startToday(false);
        // Current runs from 10 minutes ago to 20 minutes ahead. Next runs from 60 to 90 minutes
        // ahead, so the latest end offered is Next's begin.
        CalendarEvent current = add(minute(-10), minute(20), "Current");
        CalendarEvent next = add(minute(60), minute(90), "Next");
        refresh();
        tap(_root, R.id.v4_events_layout_current);

        View row = row(CalendarEventFragment.class, span(current.getBegin(), current.getEnd()));
        tap(row, R.id.v4_calendardayevent_layout_edit_button_extend);
        Spinner ends = spinner(row, R.id.v4_calendardayevent_layout_book_end);
        List<String> offered = items(ends);
        assertEquals(time(next.getBegin()), offered.get(offered.size() - 1));
        ends.setSelection(offered.size() - 1);
        idle(1);
        tap(row, R.id.v4_calendardayevent_layout_edit_extend_update);
        // Checked on the object returned by add().
        assertEquals(next.getBegin(), current.getEnd());
        assertTrue(events().contains(current));
        assertTrue(texts(_root).contains(span(current.getBegin(), next.getBegin())));

        // In v6 the calendar's end-now button confirms and then deletes the meeting.
        row = row(CalendarEventFragment.class, "Current");
        tap(row, R.id.v4_calendardayevent_layout_current);
        tap(row, R.id.v6_calendardayevent_layout_edit_button_endearly);
        // The confirmation asks about ending at the app clock's time.
        assertTrue(texts(row).contains(text(R.string.text_edit_endearly_message) + " "
                + ClockUtil.getTime(_main, _main.getClock()) + "?"));
        tap(row, R.id.v4_calendardayevent_layout_edit_delete_yes);
        // Only Next is left after the confirmation.
        assertEquals(Arrays.asList(next), events());

        row = row(CalendarEventFragment.class, "Next");
        tap(row, R.id.v4_calendardayevent_layout_current);
        tap(row, R.id.v4_calendardayevent_layout_edit_button_delete);
        tap(row, R.id.v4_calendardayevent_layout_edit_delete_yes);
        assertTrue(events().isEmpty());
        // Back returns to the main screen, which shows the room free again.
        tap(_root, R.id.v4_menu_button_back_level0);
        assertTrue(texts(_root).contains(text(R.string.text_events_free)));
    }

    @Test
    public void extendAShortMeetingOffTheQuarterHours() {
        start(false, 8 * 3600, 17 * 3600);
        // Short runs from 9:08 to 9:10, and Next begins at 9:25, both off the quarter hours.
        CalendarEvent shortOne = add(tomorrow(9, 8), tomorrow(9, 10), "Short");
        add(tomorrow(9, 25), tomorrow(10, 0), "Next");
        openMenu(R.id.v4_menustart_layout_calendar);
        tap(_root, R.id.v4_menucalendar_image_next);

        View row = row(CalendarEventFragment.class, "Short");
        tap(row, R.id.v4_calendardayevent_layout_current);
        tap(row, R.id.v4_calendardayevent_layout_edit_button_extend);
        Spinner ends = spinner(row, R.id.v4_calendardayevent_layout_book_end);
        // The end spinner preselects the current end, 9:10, even though it is not a quarter.
        assertEquals(time(tomorrow(9, 10)), ends.getSelectedItem());
        // 9:25 is offered because Next begins then, and choosing it moves Short's end there.
        ends.setSelection(items(ends).indexOf(time(tomorrow(9, 25))));
        idle(1);
        tap(row, R.id.v4_calendardayevent_layout_edit_extend_update);
        assertEquals(tomorrow(9, 25), shortOne.getEnd());
    }

    @Test
    public void checkInConfirmsAndUnconfirmedIsRemoved() {
        startToday(true);
        // Pending check-in is on. A meeting begun 2 minutes ago shows the pending text until
        // confirmed, then shows as occupied and approved.
        CalendarEvent meeting = add(minute(-2), minute(30), "Standup");
        refresh();
        assertTrue(texts(_root).contains(text(R.string.text_events_fragment_pending)));
        tap(_root, R.id.v4_events_layout_pending_confirm);
        assertBusyWith(meeting);
        assertTrue(_main.getCheckinHandler().isApproved(meeting));

        _worker.deleteEvent(meeting);
        // A meeting begun 17 minutes ago and never confirmed is gone after the refresh, and the
        // room shows free.
        add(minute(-17), minute(30), "No show");
        refresh();
        idle(2);
        assertTrue(events().isEmpty());
        assertTrue(texts(_root).contains(text(R.string.text_events_free)));
    }

    @Test
    public void checkInIsSkippedLongAfterStartAndForAllDay() {
        startToday(true);
        // A meeting begun 25 minutes ago is shown busy and approved at once, with no pending step.
        CalendarEvent running = add(minute(-25), minute(30), "Running");
        refresh();
        assertBusyWith(running);
        assertTrue(_main.getCheckinHandler().isApproved(running));

        _worker.deleteEvent(running);
        Date today = minute(0);
        // Local midnight of the app clock's day. The all-day meeting runs 24 hours from it.
        today = new Date(today.getYear(), today.getMonth(), today.getDate());
        CalendarEvent allDay = add(today, new Date(today.getTime() + 1440 * MIN), "Offsite");
        // The flag is set on the object returned by add(), after it was added.
        allDay.setAllDay(true);
        refresh();
        List<String> screen = texts(_root);
        assertTrue(screen.toString(), screen.contains(text(R.string.text_events_fragment_occupied)));
        assertFalse(screen.contains(text(R.string.text_events_fragment_pending)));
        // The all-day meeting shows occupied without a pending step, and it stays in the worker.
        assertEquals(Arrays.asList(allDay), events());
    }
}
