/*
 * Sets up a registered unit for tests that run against local test servers, and supplies the tools
 * they share. o365Unit() writes the demo settings and then moves the unit to Office 365 on a local
 * Office365Server, which stopO365 shuts down after each test; meeting() stores events there.
 * waitFor() alternates main-looper time with real sleeps so the app's background threads can
 * progress. push() starts a delivery the way the Pushy SDK receives one.
 */
package com.ixberio.roomdisplay.v6;

import android.app.Activity;

import com.ixberio.roomdisplay.servers.Office365Server;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.v4.library.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.pushy.sdk.util.PushyBroadcastManager;

/**
 * Base of the tests of a running unit against the stand-in servers: the unit's settings, waiting
 * for the app's own threads, the menu path to the device settings, and push delivery.
 */
public abstract class StandInTest extends AppTest {

    /**
     * The room's mailbox: o365Unit sets it as the calendar resource and meeting stores events
     * under it.
     */
    protected static final String ROOM = "room@example.com";

    /**
     * Only o365Unit sets this, so it stays null in other tests and stopO365 skips it.
     */
    protected Office365Server _o365;

    @Before
    public void dropSharedTransport() {
        // The shared SmtpTransport is static and would keep the settings of an earlier test.
        InformationHandler.destorySmtpTransporter();
    }

    @After
    public void stopO365() {
        if (_o365 != null) {
            _o365.stop();
        }
    }

    /** The settings setup's demo writes: a registered demo unit. */
    protected void demoUnit() {
        new DemoMode(RuntimeEnvironment.getApplication(), prefs()).setupPreferences();
    }

    /** A registered unit (not demo, so push runs) on Office 365, served by the stand-in. */
    protected void o365Unit() throws Exception {
        _o365 = new Office365Server("tenant", "rt");
        // The demo settings come first so the unit counts as registered. The writes that follow
        // turn demo mode off and point both the Graph URL and the login URL at the same local
        // server.
        demoUnit();
        prefs().edit().putBoolean(key(R.string.app_demo), false)
                .putString(key(R.string.config_v4_calendar_source), "o365")
                .putString(key(R.string.config_v4_o365_resource), ROOM)
                .putString(key(R.string.config_v4_o365_token), "rt")
                .putString(key(R.string.config_v4_o365_tenant), "tenant")
                .putString(key(R.string.config_v4_o365_graph_url), _o365.getUrl())
                .putString(key(R.string.config_v4_o365_login_url), _o365.getUrl()).apply();
    }

    /** Stores a meeting of the room at the stand-in, from and to in minutes from now. */
    protected void meeting(String subject, int from, int to) throws Exception {
        // For example, from 60 and to 120 gives a meeting that starts an hour from now and lasts
        // an hour.
        long now = System.currentTimeMillis();
        _o365.putEvent(ROOM, new JSONObject().put("subject", subject)
                .put("start", utc(now + from * 60000L)).put("end", utc(now + to * 60000L)));
    }

    private static JSONObject utc(long time) throws Exception {
        // The time is written in UTC without a zone suffix, and the zone is named in its own
        // field.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("dateTime", format.format(new Date(time))).put("timeZone", "UTC");
    }

    /** Runs the main looper while the app's own threads work, until done or the seconds pass. */
    protected static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each round runs 100 ms of main-looper time, checks the condition, then sleeps 100 ms of
        // real time, so 10 seconds means at most 100 rounds. Zero seconds returns false without
        // any check.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    protected static boolean shows(Activity a, String text) {
        // Needs one text on screen to equal the given text exactly, not just contain it.
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** Menu, Settings, Device: taps through to the device settings page. */
    protected static void openDeviceSettings(Activity a) {
        // The idle step after each tap lets the tapped page open before the next view is looked
        // up.
        a.findViewById(com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu).performClick();
        idle(1);
        a.findViewById(R.id.v4_menustart_layout_settings).performClick();
        idle(1);
        a.findViewById(R.id.v4_menusettings_layout_device).performClick();
        idle(1);
    }

    /**
     * Does the push service's part: hands the payload to the Pushy SDK as its connection does
     * when a push arrives; the SDK then delivers it to the app.
     */
    protected static void push(String category, String target, String type) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("category", category);
        payload.put("target", target);
        payload.put("type", type);
        PushyBroadcastManager.publishNotification(RuntimeEnvironment.getApplication(), payload, null);
    }
}
