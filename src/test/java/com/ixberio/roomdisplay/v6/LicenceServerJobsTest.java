/*
 * Tests the app's calls to the licence and settings server against a local LicenceServer that
 * refuses every request. The server records each call as a method name followed by its arguments.
 * The tests cover the setup login, registration, refused pings leading to unregistering,
 * statistics upload, settings reload and logout. Each test either opens the setup screen or
 * registers the unit through preferences, then launches the main activity and polls with waitFor.
 * A new server is started before each test and stopped after it, and the Exchange login is
 * accepted so that the room calendar loads.
 */
package com.ixberio.roomdisplay.v6;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixberio.roomdisplay.servers.LicenceServer;
import com.ixberio.roomdisplay.v4.library.setup.Setup2Activity;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsDBHelper;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsEvent;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsReceiver;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsService;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.roomdisplay.v6.setup.RD6Setup2Activity;
import com.ixberio.v4.library.R;
import com.syterel.exchange.Appointment;
import com.syterel.exchange.Mailbox;
import com.syterel.exchange.Service;
import com.syterel.exchange.StandardFolder;
import com.syterel.exchange.StandardFolderId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that call the licence and settings server, against its stand-in, which refuses them all.
 */
public class LicenceServerJobsTest extends AppTest {

    private static final String ROOM = "licence@example.com";

    /**
     * A new server per test; the calls and call helpers read its log.
     */
    private LicenceServer _server;

    @Before
    public void startServer() throws Exception {
        _server = new LicenceServer();
        // The password matches the "pw" that register() and book() use.
        Service.setAccepted(ROOM, "pw");
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    @Test
    public void setupLoginIsRefusedAsBadCredentials() {
        Setup2Activity setup = openSetup();
        ((EditText) setup.findViewById(R.id.v4_setup_edit_input_username)).setText(" User@Example.com ");
        ((EditText) setup.findViewById(R.id.v4_setup_edit_input_password)).setText("secret");
        setup.findViewById(R.id.v4_setup_layout_login_do).performClick();
        // Waits for both the retrieve_keys call and the error line, because the error only shows
        // once the refusal has come back.
        waitFor(() -> calls("retrieve_keys") > 0 && setup.findViewById(R.id.v4_setup_text_login_error).isShown());

        assertEquals(setup.getString(R.string.text_setup_error_bad_credentials), text(setup, R.id.v4_setup_text_login_error));
        assertFalse(setup.findViewById(R.id.v4_setup_layout_select).isShown());
        // Index 1 is the call's first argument, which shows the username was trimmed and
        // lower-cased before sending.
        assertEquals("user@example.com", call("retrieve_keys")[1]);
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));

        // With the server gone, the next sign-in tells of the connection, not of the credentials.
        _server.stop();
        setup.findViewById(R.id.v4_setup_layout_login_do).performClick();
        String connection = setup.getString(R.string.text_setup_error_connection);
        // waitFor asserts when it ends, so this fails if the message never changes to the
        // connection error.
        waitFor(() -> connection.equals(text(setup, R.id.v4_setup_text_login_error)));
    }

    @Test
    public void registrationIsRefusedAndSetupStays() throws Exception {
        Setup2Activity setup = openSetup();
        // The stand-in refuses every login, so the unit row that a fetched list would hold is put
        // in through the activity's own list builder; then the row is tapped.
        Field units = Setup2Activity.class.getDeclaredField("_units");
        units.setAccessible(true);
        // Uses a mutable map with one key-to-name entry, as a fetched list would have.
        units.set(setup, new HashMap<>(Collections.singletonMap("KEY-2", "Room 2")));
        Method load = Setup2Activity.class.getDeclaredMethod("loadUnitsFragment");
        load.setAccessible(true);
        load.invoke(setup);
        ListView list = setup.findViewById(R.id.v4_setup_list_select_items);
        // Clicking the first row starts registration with KEY-2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> setup.findViewById(R.id.v4_setup_text_login_error).isShown());

        assertEquals(setup.getString(R.string.text_setup_error_loading_settings), text(setup, R.id.v4_setup_text_login_error));
        assertTrue(setup.findViewById(R.id.v4_setup_layout_login).isShown());
        // The unit list and its back button are back for the next login, and the spinner is gone.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.v4_setup_layout_select_back).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.v4_setup_progress_load_settings).getVisibility());
        // The tapped key went to create, and because that was refused, no retrieve followed and
        // nothing was stored.
        assertEquals("KEY-2", call("create")[1]);
        assertEquals(0, calls("retrieve"));
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        assertEquals("", prefs().getString(key(R.string.app_licensekey), ""));

        // Signing in again is a login step once more: its refusal is a credentials error.
        ((EditText) setup.findViewById(R.id.v4_setup_edit_input_username)).setText("user@example.com");
        ((EditText) setup.findViewById(R.id.v4_setup_edit_input_password)).setText("secret");
        setup.findViewById(R.id.v4_setup_layout_login_do).performClick();
        waitFor(() -> calls("retrieve_keys") > 0 && setup.findViewById(R.id.v4_setup_text_login_error).isShown());
        assertEquals(setup.getString(R.string.text_setup_error_bad_credentials), text(setup, R.id.v4_setup_text_login_error));
    }

    @Test
    public void refusedPingsCountUpAndTheSeventhUnregisters() {
        register("KEY-3");
        ActivityController<RD6MainActivity> c = launch();
        // The refused ping at launch raises the count to 1, and every pause/resume pings again.
        waitFor(() -> count() == 1);
        for (int i = 2; i <= 6; i++) {
            c.pause().resume();
            final int n = i;
            // After the loop the count is 6 and the unit is still registered.
            waitFor(() -> count() == n);
        }
        assertTrue(prefs().getBoolean(key(R.string.app_registered), false));

        // The seventh refused ping is the one that triggers remove.
        c.pause().resume();
        waitFor(() -> calls("remove") > 0);
        idle(1);

        // Seven pings for KEY-3 in total: one at launch and six on resume.
        assertEquals(7, calls("ping", "KEY-3"));
        assertEquals("KEY-3", call("remove")[1]);
        assertEquals("Licence refused: KEY-3", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        assertEquals(0, count());
        // The remote username survives unregistering, while the count goes back to 0 and the
        // screen finishes.
        assertEquals("user@example.com", prefs().getString(key(R.string.pref_v4_remote_username), ""));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void statisticsRowsAndRefusedUpload() throws Exception {
        register("KEY-4");
        prefs().edit().putLong(key(R.string.config_v4_booking_available_from), 0)
                .putLong(key(R.string.config_v4_booking_available_to), 86340).commit();
        long now = System.currentTimeMillis();
        // Books a meeting that began 10 minutes ago and ends in 20, so it is running at launch.
        book("KEY-4", now - 10 * 60000, now + 20 * 60000);
        StatisticsDBHelper db = new StatisticsDBHelper(RuntimeEnvironment.getApplication());
        // Adds an older row that ended an hour ago; it is the only row the upload should send.
        StatisticsEvent ended = new StatisticsEvent();
        ended.setUnitId("KEY-4");
        ended.setEventId("ended-earlier");
        ended.setTimestampBegin(now - 7200000);
        ended.setTimestampEnd(now - 3600000);
        db.createEvent(ended);

        ActivityController<RD6MainActivity> c = launch();
        // The running meeting adds the second row, and index 1 relies on rows coming back in the
        // order they were added.
        waitFor(() -> db.getAllEvents().size() == 2);
        StatisticsEvent begun = db.getAllEvents().get(1);
        assertEquals("KEY-4", begun.getUnitId());
        assertEquals(0, begun.getEventExtended());

        // Extend the meeting to the next end slot from its edit row.
        c.get().findViewById(R.id.v4_events_layout_current).performClick();
        waitFor(() -> c.get().findViewById(R.id.v4_calendardayevent_layout_edit_button_extend) != null);
        c.get().findViewById(R.id.v4_calendardayevent_layout_edit_button_extend).performClick();
        idle(1);
        Spinner end = (Spinner) ((ViewGroup) c.get().findViewById(R.id.v4_calendardayevent_layout_book_end)).getChildAt(0);
        // Moves one step past the current selection, to the next end slot.
        end.setSelection(end.getSelectedItemPosition() + 1);
        idle(1);
        c.get().findViewById(R.id.v4_calendardayevent_layout_edit_extend_update).performClick();
        waitFor(() -> db.getAllEvents().size() == 2 && db.getAllEvents().get(1).getEventExtended() == 1);
        assertTrue(db.getAllEvents().get(1).getTimestampEnd() > now + 20 * 60000);

        // The hourly alarm: the receiver starts the service, which sends the ended rows.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) c.get().getSystemService(AlarmManager.class));
        // Only the alarm aimed at StatisticsReceiver is checked and fired, and it must repeat
        // every 3600000 ms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(StatisticsReceiver.class.getName())) {
                assertEquals(3600000, alarm.getIntervalMs());
                alarms.fireAlarm(alarm);
            }
        }
        idle(1);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StatisticsService.class.getName(), service.getComponent().getClassName());
        // The fired receiver only records the start, so the service is built and started here by
        // hand.
        StatisticsService sent = Robolectric.buildService(StatisticsService.class, service).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(sent).isStoppedBySelf());
        // Reads the first statistics_add_batch call: its batch holds one row, and its second
        // argument is the ended row's id.
        List<?> batch = (List<?>) call("statistics_add_batch")[1];
        assertEquals(1, batch.size());
        assertEquals("ended-earlier", call("statistics_add_batch")[2]);
        // The refused row stays for the next run.
        assertEquals(2, db.getAllEvents().size());

        // Delete the meeting: its row goes.
        c.get().findViewById(R.id.v4_events_layout_current).performClick();
        waitFor(() -> c.get().findViewById(R.id.v4_calendardayevent_layout_edit_button_delete) != null);
        c.get().findViewById(R.id.v4_calendardayevent_layout_edit_button_delete).performClick();
        c.get().findViewById(R.id.v4_calendardayevent_layout_edit_delete_yes).performClick();
        // Deleting the meeting removes its row and leaves only the ended one.
        waitFor(() -> db.getAllEvents().size() == 1);
        assertEquals("ended-earlier", db.getAllEvents().get(0).getEventId());
    }

    @Test
    public void anUnconfirmedMeetingIsRecordedAsExpired() throws Exception {
        register("KEY-7");
        // Pending turns to expired after 15 minutes. The meeting below began 17 minutes ago with
        // no check-in, so it is already past that limit.
        prefs().edit().putBoolean(key(R.string.config_v4_pending_enabled), true)
                .putInt(key(R.string.config_v4_pending_after), 15).commit();
        long now = System.currentTimeMillis();
        book("KEY-7", now - 17 * 60000, now + 20 * 60000);
        StatisticsDBHelper db = new StatisticsDBHelper(RuntimeEnvironment.getApplication());

        ActivityController<RD6MainActivity> c = launch();
        waitFor(() -> !db.getAllEvents().isEmpty() && db.getAllEvents().get(0).getEventExpired() == 1);
        // The app deletes the expired meeting from the calendar; its statistics row stays.
        waitFor(() -> texts(c.get().getWindow().getDecorView()).contains(c.get().getString(R.string.text_events_free)));
        assertEquals(1, db.getAllEvents().size());
    }

    @Test
    public void refusedSettingsUpdateRestartsAndLogoutUnregisters() {
        register("KEY-5");
        ActivityController<RD6MainActivity> c = launch();
        openRdcPage(c);
        // The refused reload still finishes the screen and sets settings_updated, while the unit
        // stays registered.
        c.get().findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload).performClick();
        waitFor(() -> c.get().isFinishing());
        assertEquals("KEY-5", call("retrieve")[1]);
        assertTrue(prefs().getBoolean(key(R.string.settings_updated), false));
        assertTrue(prefs().getBoolean(key(R.string.app_registered), false));

        ActivityController<RD6MainActivity> again = launch();
        openRdcPage(again);
        // Logout calls remove, clears the registration and the key, shows its toast and finishes.
        again.get().findViewById(R.id.v4_menusubsettingsrdc_toggle_logout).performClick();
        waitFor(() -> calls("remove") > 0);
        assertEquals("KEY-5", call("remove")[1]);
        assertEquals(again.get().getString(R.string.text_settings_rdc_logout_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        assertEquals("", prefs().getString(key(R.string.app_licensekey), ""));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void settingsReloadInStrictOfflineModeCallsNoServer() {
        register("KEY-6");
        // In offline mode the reload only shows a toast, calls no server and does not finish the
        // screen.
        prefs().edit().putBoolean(key(R.string.app_offline), true).commit();
        ActivityController<RD6MainActivity> c = launch();
        openRdcPage(c);
        c.get().findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload).performClick();
        idle(2);
        assertEquals(c.get().getString(R.string.text_settings_rdc_settings_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        assertEquals(0, calls("retrieve", "KEY-6"));
    }

    /** A unit registered by the test itself: its key, the remote login and an Exchange room. */
    private void register(String licenceKey) {
        // saveCredentials is written under a literal key rather than through key(), and the
        // Exchange password is stored as plain "pw".
        prefs().edit().putBoolean(key(R.string.app_registered), true)
                .putString(key(R.string.app_licensekey), licenceKey)
                .putString(key(R.string.pref_v4_remote_username), "user@example.com")
                .putString(key(R.string.pref_v4_remote_password), "secret")
                .putBoolean("saveCredentials", true)
                .putString(key(R.string.config_v4_roomname), "Room")
                .putString(key(R.string.config_v4_calendar_source), "exchange")
                .putString(key(R.string.config_v4_ews_url), "https://127.0.0.1")
                .putString(key(R.string.config_v4_ews_username), ROOM)
                .putString(key(R.string.config_v4_ews_password), "pw")
                .putString(key(R.string.config_v4_ews_resource_email), licenceKey + "@example.com").commit();
    }

    /** A meeting booked on the room's calendar (the Exchange stand-in) from elsewhere. */
    private static void book(String licenceKey, long begin, long end) throws Exception {
        Appointment meeting = new Appointment();
        meeting.setSubject("Review");
        meeting.setStartTime(new Date(begin));
        meeting.setEndTime(new Date(end));
        new Service("https://127.0.0.1/ews/exchange.asmx", ROOM, "pw")
                .createItem(meeting, new StandardFolderId(StandardFolder.CALENDAR, new Mailbox(licenceKey + "@example.com")));
    }

    private Setup2Activity openSetup() {
        launch();
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(RD6Setup2Activity.class.getName()));
        // setup().visible() runs the lifecycle and attaches the window, so isShown works on its
        // views.
        Setup2Activity setup = Robolectric.buildActivity(RD6Setup2Activity.class, next).setup().visible().get();
        idle(1);
        return setup;
    }

    private void openRdcPage(ActivityController<RD6MainActivity> c) {
        // Waits for the menu button, then opens menu, settings and the RDC page, with one idle
        // round after each click.
        waitFor(() -> c.get().findViewById(R.id.v6_menu_linearlayout_menu) != null);
        c.get().findViewById(R.id.v6_menu_linearlayout_menu).performClick();
        idle(1);
        c.get().findViewById(R.id.v4_menustart_layout_settings).performClick();
        idle(1);
        c.get().findViewById(R.id.v4_menusettings_layout_rdc).performClick();
        idle(1);
    }

    private int count() {
        // Holds the refused-ping counter, read as 0 when it is absent.
        return prefs().getInt(key(R.string.rd4_unregister_count), 0);
    }

    private int calls(String method) {
        return Collections.frequency(_server.getMethods(), method);
    }

    private int calls(String method, String licenceKey) {
        int n = 0;
        for (Object[] call : _server.getCalls()) {
            // Index 1 is the first argument, which these methods use for the licence key.
            n += call[0].equals(method) && call[1].equals(licenceKey) ? 1 : 0;
        }
        return n;
    }

    private Object[] call(String method) {
        // Returns the first recorded call with that name and ignores any later ones.
        for (Object[] call : _server.getCalls()) {
            if (call[0].equals(method)) {
                return call;
            }
        }
        throw new AssertionError("no " + method + " call in " + _server.getMethods());
    }

    private static String text(Setup2Activity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    /** Runs the looper, in real time too (the app's timers and threads), until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls up to 100 times of 200 ms, about 20 seconds. An interrupt returns at once without
        // the final assert; otherwise the last line fails the test if the condition still does not
        // hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(1);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
