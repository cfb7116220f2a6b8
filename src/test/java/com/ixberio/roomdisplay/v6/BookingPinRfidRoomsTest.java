/*
 * Drives the running main activity in demo mode through bookings that need a confirmation: a
 * one-time PIN chosen at booking and asked again on delete, with the admin PIN as fallback; RFID
 * cards matched against a users CSV; bookings on other rooms from the book-on-screen list; and a
 * booking the calendar worker refuses. Each test builds a preferences editor from demo(), adds its
 * own keys and passes it to start(). start() applies the settings, launches the activity, empties
 * its worker and fires a clock tick. Input goes through tap(), pin() and scan(), and events()
 * reads back what a worker stored. atNoon() and restoreZone() shift and restore the default time
 * zone around every test.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.room.RoomClass;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;
import com.syterel.exchange.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Booking with a PIN, with RFID users, on other rooms, without a title and refused by the worker,
 * in demo mode. The demo workers are emptied first, as their meetings are random.
 */
public class BookingPinRfidRoomsTest extends AppTest {

    /**
     * Indexed by digit value, so pin() finds the key for character c at PIN_KEYS[c - '0']; the
     * order must stay 0 to 9.
     */
    private static final int[] PIN_KEYS = {R.id.v4_pin_text_key_0, R.id.v4_pin_text_key_1, R.id.v4_pin_text_key_2,
            R.id.v4_pin_text_key_3, R.id.v4_pin_text_key_4, R.id.v4_pin_text_key_5, R.id.v4_pin_text_key_6,
            R.id.v4_pin_text_key_7, R.id.v4_pin_text_key_8, R.id.v4_pin_text_key_9};

    /**
     * Default zone saved by atNoon() so restoreZone() can put it back and later tests do not
     * inherit the shifted zone.
     */
    private TimeZone _zone;
    /**
     * Kept besides the activity because scan() delivers NFC intents through the controller's
     * newIntent().
     */
    private ActivityController<RD6MainActivity> _controller;
    private RD6MainActivity _main;

    @Test
    public void bookingPinIsAskedAndEditingNeedsIt() {
        // One-time PIN on and admin PIN set to 9999, so the test can tell the booking PIN apart
        // from the admin one.
        start(demo().putBoolean(key(R.string.config_v5_one_time_pin_enabled), true)
                .putString(key(R.string.config_v4_settings_pin), "9999"));
        // The PIN pad must not show before a booking is saved.
        assertFalse(shown(R.id.v4_pin_edit));
        tap(R.id.v4_events_layout_quickbook);
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        // Saving a quick booking opens the new-PIN lock screen instead of booking at once.
        assertTrue(shown(R.id.v5_pin_new_lock_title));
        pin("1234");
        assertEquals(_main.getString(R.string.rb1_toast_meeting_booked), ShadowToast.getTextOfLatestToast());
        // get(0) is the new booking because start() emptied the worker, so it is the only event.
        assertEquals("1234", events(_main.getCalendarFetcher()).get(0).getPin());

        tap(R.id.v4_events_layout_current);
        tap(R.id.v4_calendardayevent_layout_edit_button_delete);
        tap(R.id.v4_calendardayevent_layout_edit_delete_yes);
        assertTrue(shown(R.id.v5_pin_locked_title));
        pin("5555");
        // A wrong PIN shows the error and leaves the one meeting in place; the right PIN below
        // closes the lock screen and deletes it.
        assertTrue(shown(R.id.v4_pin_error_text));
        assertEquals(1, events(_main.getCalendarFetcher()).size());
        pin("1234");
        assertFalse(shown(R.id.v5_pin_locked_title));
        assertEquals(0, events(_main.getCalendarFetcher()).size());
    }

    @Test
    public void meetingBookedWithoutPinNeedsTheAdminPin() {
        start(demo().putBoolean(key(R.string.config_v5_one_time_pin_enabled), true)
                .putString(key(R.string.config_v4_settings_pin), "9999"));
        tap(R.id.v4_events_layout_quickbook);
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        // An empty string taps only the done key, so the meeting is booked with an empty PIN.
        pin("");
        assertEquals("", events(_main.getCalendarFetcher()).get(0).getPin());

        tap(R.id.v4_events_layout_current);
        tap(R.id.v4_calendardayevent_layout_edit_button_delete);
        tap(R.id.v4_calendardayevent_layout_edit_delete_yes);
        // An empty PIN is refused at delete time, and only the admin PIN 9999 deletes the meeting.
        pin("");
        assertTrue(shown(R.id.v4_pin_error_text));
        pin("9999");
        assertEquals(0, events(_main.getCalendarFetcher()).size());
    }

    @Test
    public void rfidBookingIsConfirmedByAUserOfTheCsv() throws Exception {
        // Written to the app's cache directory and passed to the app as a file URI. The single
        // user row's id column matches the card scanned later.
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "users.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("name;pin;id;email;surname;password\nAnn;1234;0aff01;ann@example.com;Lee;secret\n");
        }
        start(demo().putBoolean(key(R.string.config_v6_rfid_enabled), true)
                .putString(key(R.string.config_v6_rfid_csv_url), csv.toURI().toString()));
        tap(R.id.v4_events_layout_quickbook);
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        assertTrue(shown(R.id.v6_rfid_title_header));

        // Backspace drops the last key typed.
        for (int id : new int[] {R.id.v6_pin_text_key_1, R.id.v6_pin_text_key_2, R.id.v6_pin_text_key_1,
                R.id.v6_pin_confirmation_backspace_button}) {
            // Keys 1, 2 and 1, then backspace, leave "12" in the field.
            _main.findViewById(id).performClick();
        }
        assertEquals("12", ((TextView) _main.findViewById(R.id.v6_pin_edit)).getText().toString());
        _main.findViewById(R.id.v6_pin_confirmation_backspace_button).performClick();
        // Two more backspaces empty the field before the four fives are typed.
        _main.findViewById(R.id.v6_pin_confirmation_backspace_button).performClick();

        for (int i = 0; i < 4; i++) {
            _main.findViewById(R.id.v6_pin_text_key_5).performClick();
        }
        // 5555 is no user's pin in the CSV, so accepting it shows the invalid-PIN view and toast.
        tap(R.id.v6_confirmation_check_accept);
        assertTrue(shown(R.id.v6_invalid_pin_confirmation));
        assertEquals(_main.getString(R.string.rb_rfid_invalid_auth), ShadowToast.getTextOfLatestToast());

        // The card id appears in the toast as hex, here "0102". No CSV row has that id, so nothing
        // is booked.
        scan(new byte[] {1, 2});
        assertEquals(_main.getString(R.string.rfid_not_in_database_msg) + " 0102", ShadowToast.getTextOfLatestToast());
        assertEquals(0, events(_main.getCalendarFetcher()).size());

        // Bytes 0a ff 01 give the id "0aff01" of the CSV row. The booking is saved with that row's
        // pin, and its email becomes currentUserEmail.
        scan(new byte[] {0x0a, (byte) 0xff, 0x01});
        assertFalse(shown(R.id.v6_rfid_title_header));
        assertEquals("1234", events(_main.getCalendarFetcher()).get(0).getPin());
        assertEquals("ann@example.com", prefs().getString("currentUserEmail", ""));

        // Extending in the calendar is confirmed by the same card and saved.
        CalendarEvent booked = events(_main.getCalendarFetcher()).get(0);
        // The old end is kept so the extended end can be compared with it.
        Date end = booked.getEnd();
        tap(R.id.v4_events_layout_current);
        tap(R.id.v4_calendardayevent_layout_edit_button_extend);
        Spinner ends = (Spinner) ((ViewGroup) _main.findViewById(R.id.v4_calendardayevent_layout_book_end)).getChildAt(0);
        // Picks the entry after the current end. The assert below expects it to lie 900000 ms,
        // fifteen minutes, later.
        ends.setSelection(ends.getSelectedItemPosition() + 1);
        idle(1);
        tap(R.id.v4_calendardayevent_layout_edit_extend_update);
        assertTrue(shown(R.id.v6_rfid_title_header));
        scan(new byte[] {0x0a, (byte) 0xff, 0x01});
        // The card confirms the extension and the edit layout closes.
        assertFalse(shown(R.id.v4_calendardayevent_layout_save));
        assertEquals(end.getTime() + 900000L, events(_main.getCalendarFetcher()).get(0).getEnd().getTime());
    }

    @Test
    public void otherRoomsShowTheirStateFilterByTagAndBookThroughTheirWorker() {
        // wf_room_nodes lists the node numbers, and each node's keys carry the prefix "wf_<n>_":
        // here a demo source, a name and a floor tag.
        SharedPreferences.Editor e = demo().putString("wf_room_nodes", "1;2;3");
        String[][] rooms = {{"Room A", "Floor 1"}, {"Room B", "Floor 2"}, {"Room C", "Floor 1"}};
        for (int i = 0; i < rooms.length; i++) {
            room(e, "wf_" + (i + 1) + "_", "demo", rooms[i][0]).putString("wf_" + (i + 1) + "_"
                    + key(R.string.config_v6_room_tag), rooms[i][1]);
        }
        start(e);
        // Index 0 is Room A and index 2 is Room C, as the list assertions below show.
        List<RoomClass> list = _main.getRoomHelper().getRoomList();
        // Room A gets a meeting from 10 minutes ago to 30 minutes ahead, so it is busy. Room B
        // stays free. Room C gets one from 60 to 90 minutes ahead.
        long now = System.currentTimeMillis();
        for (RoomClass r : list) {
            // Every room's demo worker is emptied first so that only the two known meetings exist.
            clear(r.getFetcher());
        }
        CalendarEvent busy = meeting(now - 600000L, now + 1800000L);
        list.get(0).getFetcher().addEvent(busy, "Busy", "");
        CalendarEvent later = meeting(now + 3600000L, now + 5400000L);
        list.get(2).getFetcher().addEvent(later, "Later", "");

        tap(R.id.v6_menu_linearlayout_menu);
        tap(R.id.v6_menustart_layout_edit);
        // Busy rooms show their meeting span, free rooms the free text, and rooms with a later
        // meeting an arrow plus that meeting's begin time.
        assertEquals(Arrays.asList("Room A", ClockUtil.getTime(busy.getBegin()) + "-" + ClockUtil.getTime(busy.getEnd())),
                texts(_main.findViewById(R.id.v5_book_on_screen_item1)));
        assertEquals(Arrays.asList("Room B", _main.getString(R.string.text_events_free)),
                texts(_main.findViewById(R.id.v5_book_on_screen_item2)));
        assertEquals(Arrays.asList("Room C", "\u2794 " + ClockUtil.getTime(later.getBegin())),
                texts(_main.findViewById(R.id.v5_book_on_screen_item3)));
        // The colour bar is red for busy and green for free.
        assertEquals(_main.getColor(R.color.v6_calendar_red_300), bar(R.id.v5_book_on_screen_item1));
        assertEquals(_main.getColor(R.color.v6_calendar_green_ggone), bar(R.id.v5_book_on_screen_item2));

        tap(R.id.v6_filter_tags);
        // Choosing tag row 1 leaves only Room B, the only room tagged Floor 2, and hides the
        // second item.
        tapRow((RecyclerView) _main.findViewById(R.id.rd6_tag_list), 1);
        assertEquals(Arrays.asList("Room B", _main.getString(R.string.text_events_free)),
                texts(_main.findViewById(R.id.v5_book_on_screen_item1)));
        assertFalse(_main.findViewById(R.id.v5_book_on_screen_item2).isShown());
        // An amenity turned on and off again keeps the tag filter.
        tap(R.id.v6_filter_wifi);
        tap(R.id.v6_filter_wifi);
        assertEquals(Arrays.asList("Room B", _main.getString(R.string.text_events_free)),
                texts(_main.findViewById(R.id.v5_book_on_screen_item1)));

        // The filtered first item is Room B, so the booking lands in list.get(1)'s worker and not
        // in the main room's worker.
        tap(R.id.v5_book_on_screen_item1);
        tap(R.id.v4_calendardayeventfree_layout_addview);
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        assertEquals(_main.getString(R.string.rb1_toast_meeting_booked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, events(list.get(1).getFetcher()).size());
        assertEquals(0, events(_main.getCalendarFetcher()).size());
    }

    @Test
    public void untitledBookingGetsTheNoTitleTextAndARefusedOneTheErrorToast() {
        // The accepted credentials are set to the same username and password stored for node 7, so
        // the room loads.
        Service.setAccepted("svc@example.com", "pw");
        SharedPreferences.Editor e = room(demo().putString("wf_room_nodes", "7"), "wf_7_", "exchange", "Room X")
                .putString("wf_7_" + key(R.string.config_v4_ews_url), "https://127.0.0.1/EWS/Exchange.asmx")
                .putString("wf_7_" + key(R.string.config_v4_ews_username), "svc@example.com")
                .putString("wf_7_" + key(R.string.config_v4_ews_password), "pw")
                .putString("wf_7_" + key(R.string.config_v4_ews_resource_email), "roomx@example.com");
        start(e);
        tap(R.id.v4_events_layout_quickbook);
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        // A quick booking has no title, so the worker stores the no-title text and the
        // current-event view shows it.
        String noTitle = _main.getString(R.string.text_event_notitle);
        assertEquals(noTitle, events(_main.getCalendarFetcher()).get(0).getTitle());
        assertTrue(texts(_main.findViewById(R.id.v4_events_layout_current)).contains(noTitle));

        // The nearby Exchange room loads, then its server stops taking the unit's password.
        tap(R.id.v6_menu_linearlayout_menu);
        tap(R.id.v6_menustart_layout_edit);
        // Room X is the only other room, so it is the first item.
        tap(R.id.v5_book_on_screen_item1);
        tap(R.id.v4_calendardayeventfree_layout_addview);
        // The accepted password is changed just before saving, so the save fails with the
        // unable-to-book toast and Room X's worker holds no event.
        Service.setAccepted("svc@example.com", "changed");
        tap(R.id.v4_calendardayeventfree_layout_book_save);
        assertEquals(_main.getString(R.string.v6_toast_unable_to_book), ShadowToast.getTextOfLatestToast());
        // Restored at once so the static setting does not carry over into later tests.
        Service.setAccepted("svc@example.com", "pw");
        assertEquals(0, events(_main.getRoomHelper().getRoomList().get(0).getFetcher()).size());
    }

    /** Local time is set to noon, inside every booking window and outside the night screen. */
    @Before
    public void atNoon() {
        _zone = TimeZone.getDefault();
        // Current UTC hour from epoch millis. At 15 UTC the zone becomes "GMT-3" and local time is
        // 12. At 0 UTC it becomes "GMT+12". The minutes keep running, so local time lands between
        // 12:00 and 12:59.
        long hour = System.currentTimeMillis() / 3600000L % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(_zone);
    }

    /** Demo mode as the app sets it, without pending check-in. */
    private SharedPreferences.Editor demo() {
        // Writes the demo preferences, then returns an unapplied editor with pending check-in off;
        // start() applies it.
        new DemoMode(RuntimeEnvironment.getApplication(), prefs()).setupPreferences();
        return prefs().edit().putBoolean(key(R.string.config_v4_pending_enabled), false);
    }

    private SharedPreferences.Editor room(SharedPreferences.Editor e, String node, String source, String name) {
        // Both keys carry the node prefix. The editor is returned for chaining.
        return e.putString(node + key(R.string.config_v4_calendar_source), source)
                .putString(node + key(R.string.config_v4_roomname), name);
    }

    private void start(SharedPreferences.Editor settings) {
        // Applied before launch so the activity reads these settings when it starts.
        settings.apply();
        _controller = launch();
        _main = _controller.get();
        // Cleared after launch because the demo worker starts with random meetings.
        clear(_main.getCalendarFetcher());
        _main.triggerClockObservable("test");
        idle(1);
    }

    /** Taps the first view of that id, which must be on screen. */
    private void tap(int id) {
        // Fails the test on a hidden target instead of clicking a view the user could not reach.
        assertTrue(shown(id));
        _main.findViewById(id).performClick();
        idle(2);
    }

    private boolean shown(int id) {
        return _main.findViewById(id).isShown();
    }

    private void pin(String digits) {
        for (char c : digits.toCharArray()) {
            // Each character must be a digit 0 to 9, or the index falls outside PIN_KEYS.
            _main.findViewById(PIN_KEYS[c - '0']).performClick();
        }
        tap(R.id.v4_pin_text_key_done);
    }

    private void scan(byte[] id) {
        // A mock tag with the given id bytes and no technologies, sent to the running activity as
        // a tag-discovered intent.
        _controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0L)));
        idle(2);
    }

    private int bar(int item) {
        // Expects the item's first child to have a ColorDrawable background, or the cast fails.
        return ((ColorDrawable) ((ViewGroup) _main.findViewById(item)).getChildAt(0).getBackground()).getColor();
    }

    private static void tapRow(RecyclerView list, int position) {
        // getChildAt counts laid-out rows on screen, not adapter positions. A down and an up event
        // 50 ms apart are sent at the row's centre.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1);
    }

    private static CalendarEvent meeting(long begin, long end) {
        CalendarEvent event = new CalendarEvent();
        event.setBegin(new Date(begin));
        event.setEnd(new Date(end));
        // Title is always "Meeting". Begin and end are epoch millis.
        event.setTitle("Meeting");
        return event;
    }

    private static List<CalendarEvent> events(ICalendarWorker worker) {
        // The window starts one day before now so that meetings already under way are returned
        // too.
        return worker.getEvents(new Date(System.currentTimeMillis() - 86400000L), 3);
    }

    private static void clear(ICalendarWorker worker) {
        // Only events inside the window of events() are deleted.
        for (CalendarEvent event : events(worker)) {
            worker.deleteEvent(event);
        }
    }
}
