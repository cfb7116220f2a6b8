/*
 * Runs end-to-end tests of the main screen with Exchange as the calendar source. Each test seeds
 * appointments into a room mailbox through its own Service, writes the unit's settings through
 * ConfigDataFactory, launches the activity, and then polls the screen texts and the mailbox
 * contents. setUp moves the default time zone so the seeded slots fall near midday, and tearDown
 * restores it and destroys the activity, so every test must assign _controller. waitFor advances
 * the looper and real time together because the app reaches the service from background threads.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.ixberio.roomdisplay.v4.library.settings.ConfigData;
import com.ixberio.roomdisplay.v4.library.settings.ConfigDataFactory;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;
import com.syterel.exchange.Appointment;
import com.syterel.exchange.Attendee;
import com.syterel.exchange.CalendarView;
import com.syterel.exchange.Mailbox;
import com.syterel.exchange.ResponseType;
import com.syterel.exchange.Service;
import com.syterel.exchange.StandardFolder;
import com.syterel.exchange.StandardFolderId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Exchange as the calendar source: the main screen against the in-process Exchange stand-in
 * (com.syterel.exchange.Service), with the settings written as the settings server's are.
 */
public class ExchangeCalendarTest extends AppTest {

    /**
     * The full address with the EWS path. The first test passes only the host instead, to check
     * that the path gets appended.
     */
    private static final String URL = "https://127.0.0.1/ews/exchange.asmx";
    private static final String USER = "display@example.com";
    /**
     * One minute in milliseconds; every duration in these tests is counted in minutes and
     * multiplied by this.
     */
    private static final long MIN = 60000L;

    /**
     * Holds the zone that was in place before setUp. TimeZone.setDefault changes the whole
     * process, so tearDown must put this back or other tests see the shifted zone.
     */
    private TimeZone _zone;
    /**
     * Holds the start of the current quarter hour, which is used as the start of the meeting that
     * runs now.
     */
    private long _slot;
    /**
     * Each test sets this when it launches. tearDown uses it unchecked, so a test that never
     * launches fails in tearDown.
     */
    private ActivityController<RD6MainActivity> _controller;

    /**
     * A zone where it is about midday now, so that the day's meetings fit whatever the hour
     * (Etc/GMT-n is UTC+n).
     */
    @Before
    public void setUp() {
        _zone = TimeZone.getDefault();
        // Uses the current UTC hour: at 17:xx UTC the offset is 12 - 17 = -5, and at 03:xx UTC it
        // is 9.
        int offset = 12 - (int) (System.currentTimeMillis() / 3600000L % 24);
        // Etc/GMT names invert the sign, so an offset of 9 becomes "Etc/GMT-9" (UTC+9) and -5
        // becomes "Etc/GMT+5" (UTC-5). Either way the local hour becomes 12, and an offset of 0
        // takes the else branch, giving "Etc/GMT+0".
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" + offset : "+" + -offset)));
        // Integer division rounds down to a multiple of 15 minutes, so 10:37:20 becomes 10:30:00.
        _slot = System.currentTimeMillis() / (15 * MIN) * (15 * MIN);
        // Only this user and password are accepted, which is what makes the "wrong" password in
        // the last test fail.
        Service.setAccepted(USER, "secret");
    }

    /** Destroying the activity stops the worker's retry timer. */
    @After
    public void tearDown() {
        _controller.pause().stop().destroy();
        TimeZone.setDefault(_zone);
    }

    @Test
    public void loadShowsTheRoomMailboxMeetingsNowAndNext() throws Exception {
        // Standup runs now and Review starts 90 minutes after the slot. Elsewhere has the same
        // time in another mailbox, to show that only the configured room is read.
        add("room1@example.com", "Standup", _slot, 30, "anna.berg@example.com", "carl.dahl@example.com");
        add("room1@example.com", "Review", _slot + 90 * MIN, 30);
        add("room9@example.com", "Elsewhere", _slot, 30);
        // The address is given without the EWS path, which the worker appends
        settings("room1@example.com", "https://127.0.0.1/", "secret");
        RD6MainActivity main = (_controller = launch()).get();

        // Waiting for Review, the later meeting, means both the current and the next meeting have
        // loaded before the screen is checked.
        String screen = waitForScreen(main, "Review");
        assertTrue(screen, screen.contains("Room One, Occupied, " + span(_slot, 30) + ", Standup"));
        assertTrue(screen, screen.contains("Anna Berg | Carl Dahl"));
        assertTrue(screen, screen.contains("Next meeting, Review, " + span(_slot + 90 * MIN, 30)));
        assertFalse(screen, screen.contains("Elsewhere"));
    }

    @Test
    public void bookExtendEndAndDeleteChangeTheMailbox() throws Exception {
        String room = "room2@example.com";
        add(room, "Standup", _slot, 30);
        add(room, "Review", _slot + 90 * MIN, 30);
        settings(room, URL, "secret");
        RD6MainActivity main = (_controller = launch()).get();
        waitForScreen(main, "Standup");

        // Extend the meeting now up to the next one
        tap(main, R.id.v4_events_layout_current);
        tap(main, R.id.v4_calendardayevent_layout_edit_button_extend);
        idle(1);
        Spinner end = (Spinner) ((ViewGroup)
                main.findViewById(R.id.v4_calendardayevent_layout_book_end)).getChildAt(0);
        // Picks the last end choice, which should extend the meeting up to Review. The mailbox
        // should then hold a 90-minute Standup that ends exactly where Review begins.
        end.setSelection(end.getCount() - 1);
        tap(main, R.id.v4_calendardayevent_layout_edit_extend_update);
        // Checks the mailbox before going back. The main screen is read only after returning to
        // level 0.
        waitForStore(room, "Standup " + span(_slot, 90), "Review " + span(_slot + 90 * MIN, 30));
        tap(main, R.id.v4_menu_button_back_level0);
        waitForScreen(main, "Occupied, " + span(_slot, 90) + ", Standup");

        // End it now
        tap(main, R.id.v4_events_layout_current);
        tap(main, R.id.v6_calendardayevent_layout_edit_button_endearly);
        // Ending early is confirmed with the same yes button that delete uses, and afterwards only
        // Review should remain in the mailbox.
        tap(main, R.id.v4_calendardayevent_layout_edit_delete_yes);
        waitForStore(room, "Review " + span(_slot + 90 * MIN, 30));
        tap(main, R.id.v4_menu_button_back_level0);
        // waitForScreen returns the screen texts, so this checks that Standup is gone once the
        // room reads free.
        assertFalse(waitForScreen(main, "Room One, Free").contains("Standup"));

        // Quick book the free room from now
        tap(main, R.id.v4_events_layout_quickbook);
        tap(main, R.id.v4_calendardayeventfree_layout_book_save);
        // A count of two means the booking was added next to Review. The booking is then taken as
        // the first item because it starts before Review.
        waitFor(() -> store(room).size() == 2);
        Appointment booked = store(room).get(0);
        // Quick booking starts from the current time rather than from the slot, so only closeness
        // to now within two minutes is checked.
        assertTrue(Math.abs(booked.getStartTime().getTime() - System.currentTimeMillis()) < 2 * MIN);
        tap(main, R.id.v4_menu_button_back_level0);
        // The app chooses the booking's length and subject, so the expected text is built from the
        // stored item.
        waitForScreen(main, "Occupied, " + span(booked.getStartTime().getTime(),
                (booked.getEndTime().getTime() - booked.getStartTime().getTime()) / MIN) + ", " + booked.getSubject());

        // Delete the booking
        tap(main, R.id.v4_events_layout_current);
        tap(main, R.id.v4_calendardayevent_layout_edit_button_delete);
        tap(main, R.id.v4_calendardayevent_layout_edit_delete_yes);
        waitForStore(room, "Review " + span(_slot + 90 * MIN, 30));
        tap(main, R.id.v4_menu_button_back_level0);
        assertFalse(waitForScreen(main, "Room One, Free").contains(booked.getSubject()));
    }

    /** Catering with a booking, on a registered unit (in demo mode the catering form does not open). */
    @Test
    public void cateringWithABookingMailsTheServiceReceiver() throws Exception {
        // A GreenMail SMTP server on port 0, so a free port is picked and then written into the
        // settings. The finally block stops it even when an assert fails.
        com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(
                new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            String room = "room4@example.com";
            settings(room, URL, "secret");
            // Turns mail on and points it at the local server. The service receiver is the address
            // the catering mail must reach.
            prefs().edit().putBoolean(key(com.ixberio.v4.library.R.string.config_v5_smtp_enabled), true)
                    .putString(key(com.ixberio.v4.library.R.string.config_v5_smtp_host), "127.0.0.1")
                    .putString(key(com.ixberio.v4.library.R.string.config_v5_smtp_port), Integer.toString(smtp.getSmtp().getPort()))
                    .putString(key(com.ixberio.v4.library.R.string.config_v5_smtp_from), "room@example.com")
                    .putString(key(com.ixberio.v4.library.R.string.config_v5_amenities_smtp_service_receiver), "kitchen@example.com").commit();
            RD6MainActivity main = (_controller = launch()).get();
            waitForScreen(main, "Room One, Free");
            tap(main, R.id.v4_events_layout_quickbook);
            int box = com.ixberio.roomdisplay.v6.library.R.id.catering_checkbox;
            // The check box shows up asynchronously, so the looper also runs inside the condition
            // as well as between polls.
            waitFor(() -> { idle(1); return main.findViewById(box) != null && main.findViewById(box).isShown(); });
            ((android.widget.CheckBox) main.findViewById(box)).setChecked(true);
            tap(main, R.id.v4_calendardayeventfree_layout_book_save);
            idle(1);
            tap(main, com.ixberio.roomdisplay.v6.library.R.id.catering_submit);
            // Waits up to 10 seconds for exactly one message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            javax.mail.internet.MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("kitchen@example.com", mail.getAllRecipients()[0].toString());
            // Checks only the end of the subject, which must be a colon followed by the room name.
            assertTrue(mail.getSubject(), mail.getSubject().endsWith(": Room One"));
            // The booking must still reach the mailbox, as well as the catering mail going out.
            waitFor(() -> store(room).size() == 1);
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void wrongCredentialsRaiseTheWarningAndShowNoMeeting() throws Exception {
        add("room3@example.com", "Standup", _slot, 30);
        settings("room3@example.com", URL, "wrong");
        RD6MainActivity main = (_controller = launch()).get();

        // Compares the warnings by their string form, so "[99]" means exactly one warning was
        // raised.
        waitFor(() -> main.getWarnings().contains("99"));
        assertEquals("[99]", main.getWarnings().toString());
        String error = main.getCalendarFetcher().getError();
        // The fetcher keeps the service's error text, and the toast must repeat it after a fixed
        // prefix.
        assertTrue(error, error.contains("(401) Unauthorized"));
        assertEquals("Connection error with Exchange: " + error, ShadowToast.getTextOfLatestToast());
        // Two more idle rounds give the screen time to show the meeting if it had loaded anyway.
        idle(2);
        assertFalse(screen(main).contains("Standup"));
    }

    /** Writes the settings as the settings server's reply is written; the password comes encrypted. */
    private void settings(String room, String url, String password) throws Exception {
        ConfigData config = new ConfigData();
        config.app_registered = true;
        config.config_v4_calendar_source = "exchange";
        config.config_v4_roomname = "Room One";
        config.config_v4_show_title = true;
        config.config_v4_quickbook_enabled = true;
        config.config_v4_extend_enabled = true;
        config.config_v4_endearly_enabled = true;
        config.config_v4_delete_enabled = true;
        config.config_v4_booking_available_from = 0L;
        config.config_v4_booking_available_to = 86340L;
        config.config_v4_ews_url = url;
        config.config_v4_ews_username = USER;
        // Encodes the password in three steps (Base64, then MCrypt encryption, then hex), so the
        // app must undo all three before it can log in.
        config.config_v4_ews_password = MCrypt.bytesToHex(new MCrypt().encrypt(
                Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP)));
        config.config_v4_ews_resource_email = room;
        // The activity reads these stored settings when it launches, so this must run before
        // launch().
        ConfigDataFactory.processConfigData(RuntimeEnvironment.getApplication(), config);
    }

    /**
     * Builds a new Service on every call, with the accepted login, so seeding and reading never
     * depend on the app's own settings.
     */
    private static Service service() {
        return new Service(URL, USER, "secret");
    }

    private static StandardFolderId calendar(String room) {
        return new StandardFolderId(StandardFolder.CALENDAR, new Mailbox(room));
    }

    /**
     * Attendees are added as required and already accepted; with no attendees, the appointment has
     * none.
     */
    private static void add(String room, String subject, long start, long minutes, String... attendees) throws Exception {
        Appointment appointment = new Appointment();
        for (String attendee : attendees) {
            appointment.getRequiredAttendees().add(new Attendee(new Mailbox(attendee), ResponseType.ACCEPTED));
        }
        appointment.setSubject(subject);
        appointment.setStartTime(new Date(start));
        appointment.setEndTime(new Date(start + minutes * MIN));
        service().createItem(appointment, calendar(room));
    }

    private static List<Appointment> store(String room) throws Exception {
        List<Appointment> items = new ArrayList<>();
        // A view from the epoch to Long.MAX_VALUE / 2 takes in every appointment in the mailbox,
        // whatever its date.
        for (Object item : service().findItem(calendar(room), null,
                new CalendarView(new Date(0), new Date(Long.MAX_VALUE / 2))).getItems()) {
            items.add((Appointment) item);
        }
        return items;
    }

    private static String span(long start, long minutes) {
        // Formats both ends with the app's own ClockUtil under the shifted default zone, so the
        // expected text matches what the screen shows.
        return ClockUtil.getPrettyTime(RuntimeEnvironment.getApplication(), new Date(start)) + " - "
                + ClockUtil.getPrettyTime(RuntimeEnvironment.getApplication(), new Date(start + minutes * MIN));
    }

    /** Runs the app until the condition holds, for at most 100 app seconds or about 15 real ones. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, with one idle round and 100 ms of real time each. After that it
        // returns without failing, so callers follow it with their own assert.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle(1);
            Thread.sleep(100);
        }
    }

    /** Taps the view once it is on screen. */
    private static void tap(RD6MainActivity main, int id) throws Exception {
        waitFor(() -> main.findViewById(id) != null && main.findViewById(id).isShown());
        // If the view never shows up, waitFor still returns and this click runs on whatever
        // findViewById gives back.
        main.findViewById(id).performClick();
    }

    /** Waits until the room's items read "subject start - end", in order. */
    private static void waitForStore(String room, String... expected) throws Exception {
        waitFor(() -> items(room).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), items(room));
    }

    private static List<String> items(String room) throws Exception {
        List<String> items = new ArrayList<>();
        for (Appointment item : store(room)) {
            // The length is in whole minutes by integer division, so a 90-minute appointment gives
            // span(start, 90).
            items.add(item.getSubject() + " " + span(item.getStartTime().getTime(),
                    (item.getEndTime().getTime() - item.getStartTime().getTime()) / MIN));
        }
        return items;
    }

    /** Waits for the text on the main screen and returns the screen's texts. */
    private static String waitForScreen(RD6MainActivity main, String expected) throws Exception {
        waitFor(() -> screen(main).contains(expected));
        // Reads the screen again for the message, so a failure shows what was actually on screen.
        assertTrue(screen(main), screen(main).contains(expected));
        return screen(main);
    }

    private static String screen(RD6MainActivity main) {
        // Only the main events layout is read, not the menu levels.
        return texts(main.findViewById(R.id.v4_events_layout_main)).toString();
    }
}
