/*
 * Tests the mail the app sends over SMTP, each one checked against an in-process GreenMail server.
 * deviceSettings starts the server, writes the SMTP settings and opens the device settings page.
 * Each test then writes the server's port itself before the action that sends. The tests cover the
 * connection check, the debug log mail, the amenities popup mail to its receiver and the single
 * notification mail for a pending meeting.
 */
package com.ixberio.roomdisplay.v6.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/** Mails from the device settings page, read back from GreenMail on 127.0.0.1. */
public class MailTest extends DemoUnitTest {

    /**
     * Port 0 lets the system choose a free port, which the tests read back through
     * getSmtp().getPort() once the server has started.
     */
    private final GreenMail _smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @After
    public void stopSmtp() {
        _smtp.stop();
    }

    private RD6MainActivity deviceSettings() {
        _smtp.start();
        demoPrefs();
        // commit writes synchronously, so the values are stored before the activity launches.
        prefs().edit().putBoolean(key(R.string.config_v5_smtp_enabled), true)
                .putString(key(R.string.config_v5_smtp_host), "127.0.0.1")
                .putString(key(R.string.config_v5_smtp_from), "room@example.com").commit();
        RD6MainActivity a = demo();
        openSettings(a, R.id.v4_menusettings_layout_device);
        return a;
    }

    @Test
    public void smtpCheckReportsTheServerAndAWrongPort() {
        RD6MainActivity a = deviceSettings();
        // The check reads the port when tapped, so it can be changed on the open page between the
        // two checks.
        prefs().edit().putString(key(R.string.config_v5_smtp_port), Integer.toString(_smtp.getSmtp().getPort())).commit();
        tap(a, R.id.v6_check_smtp_connection);
        assertEquals(a.getString(R.string.check_smtp_response_correct), ShadowToast.getTextOfLatestToast());

        // Port 1 is not the GreenMail port, so the check must report the incorrect response.
        prefs().edit().putString(key(R.string.config_v5_smtp_port), "1").commit();
        tap(a, R.id.v6_check_smtp_connection);
        assertEquals(a.getString(R.string.check_smtp_response_incorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugMailSendsTheLogAndTellsThePage() throws Exception {
        RD6MainActivity a = deviceSettings();
        prefs().edit().putString(key(R.string.config_v5_smtp_port), Integer.toString(_smtp.getSmtp().getPort()))
                .putBoolean(key(R.string.pref_v4_debug_log_to_memory), true)
                .putString(key(R.string.pref_v4_debug_log), "MailTest log line").commit();
        tap(a, R.id.v4_menusubsettingsdevice_toggle_debug_send);
        // Waits up to 10 seconds for one message to arrive.
        assertTrue(_smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals(InformationHandler.DEBUG_MAIL_RECIPIENT, mail.getAllRecipients()[0].toString());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(mail).contains("MailTest log line"));
        // The success toast comes after the mail has gone, so the main looper is idled up to 50
        // times until the toast appears; the assertion after the loop fails if it never does.
        for (int i = 0; i < 50 && !a.getString(R.string.text_settings_device_debug_send_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle(1);
        }
        assertEquals(a.getString(R.string.text_settings_device_debug_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amenitiesPopupMailsItsReceiver() throws Exception {
        RD6MainActivity a = deviceSettings();
        prefs().edit().putString(key(R.string.config_v5_smtp_port), Integer.toString(_smtp.getSmtp().getPort()))
                .putBoolean(key(R.string.config_v5_amenities_enabled), true)
                .putBoolean(key(R.string.config_v5_amenities_equipment_button_1), true)
                .putString(key(R.string.config_v5_amenities_smtp_equipment_receiver), "facility@example.com").commit();
        tap(a, R.id.v4_menu_button_back_level0);
        // A go-to value of -amenities makes the next menu press open the amenities page.
        prefs().edit().putString(key(R.string.pref_v4_go_to), "-amenities").apply();
        tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        tap(a, R.id.v4_amenities_button_1);
        // the popup's window: the last view the window manager holds
        java.util.List<android.view.View> windows = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        windows.get(windows.size() - 1).findViewById(R.id.amenities_popup_button_send).performClick();
        assertTrue(_smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("facility@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Error report from meeting room", mail.getSubject());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail).contains("Room Name: Demo Room"));
    }

    @Test
    public void aPendingMeetingNearItsEndMailsItsOrganizerOnce() throws Exception {
        // Sets up by hand rather than through deviceSettings, since this test stays on the main
        // screen.
        _smtp.start();
        demoPrefs();
        prefs().edit().putBoolean(key(R.string.config_v5_smtp_enabled), true)
                .putString(key(R.string.config_v5_smtp_host), "127.0.0.1")
                .putString(key(R.string.config_v5_smtp_port), Integer.toString(_smtp.getSmtp().getPort()))
                .putString(key(R.string.config_v5_smtp_from), "room@example.com")
                .putBoolean(key(R.string.config_v4_pending_enabled), true)
                .putBoolean(key(R.string.config_v6_pending_notification_mail), true).commit();
        RD6MainActivity a = launch().get();
        com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker worker = a.getCalendarFetcher();
        for (com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent e
                : worker.getEvents(new java.util.Date(System.currentTimeMillis() - 86400000L), 3)) {
            worker.deleteEvent(e);
        }
        // the room is shown free first, so a random demo meeting pending at launch can't have taken the mail
        a.triggerClockObservable("MailTest");
        idle(2);
        // begun 7 minutes ago: 8 minutes are left of its 15-minute check-in window
        com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent meeting = new com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent();
        // Times are taken from the activity's clock, so begin and end are relative to the time the
        // app sees.
        long now = a.getClock().getTime();
        meeting.setBegin(new java.util.Date(now - 7 * 60000L));
        meeting.setEnd(new java.util.Date(now + 30 * 60000L));
        meeting.setTitle("Planning");
        meeting.setOrganizerEmail("boss@example.com");
        worker.addEvent(meeting, "Boss", "");
        // Up to 15 clock ticks, each waiting up to a second for a mail, stopping as soon as one
        // has arrived.
        for (int tick = 0; tick < 15 && _smtp.getReceivedMessages().length == 0; tick++) {
            a.triggerClockObservable("MailTest");
            idle(2);
            _smtp.waitForIncomingEmail(1000, 1);
        }
        // One more tick after the mail: a second mail here would make the count 2 and fail the
        // test.
        a.triggerClockObservable("MailTest");
        idle(2);
        assertEquals(1, _smtp.getReceivedMessages().length);
        MimeMessage mail = _smtp.getReceivedMessages()[0];
        assertEquals("boss@example.com", mail.getAllRecipients()[0].toString());
        // The subject starts with the name passed to addEvent, followed by a comma.
        assertTrue(mail.getSubject(), mail.getSubject().startsWith("Boss, "));
    }
}
