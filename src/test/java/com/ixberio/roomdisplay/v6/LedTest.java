/*
 * Tests the LED output for several device models through the demo main screen. ShadowBuild fakes
 * the device identity, LedUtils.getCurrentLedUnit picks the LED implementation from it, and the
 * tests watch what reaches the device: broadcast intents, or requests recorded by a local
 * LedLightServer or LedFrameServer. freePendingBusy moves the room through three states and, after
 * each one, checks the last output recorded.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.ixberio.roomdisplay.servers.LedFrameServer;
import com.ixberio.roomdisplay.servers.LedLightServer;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.led.ILedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsGgOne;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsQbic;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsSignBoard;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * The room state's LED colours on each LED device model the code knows, through the demo main
 * screen: free, then pending (a meeting started a minute ago, not checked in), then busy (check-in
 * turned off).
 */
public class LedTest extends DemoScreenTest {

    /**
     * Sets all four Build fields every time, so nothing left from an earlier call in the same test
     * can still match.
     */
    private static void model(String brand, String manufacturer, String device, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setDevice(device);
        ShadowBuild.setModel(model);
    }

    private static String last(List<String> sent) {
        // Returns an empty string when nothing has been sent yet, so the waits compare without
        // throwing.
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    /** Runs free, pending, busy on the main screen; the LED must last have received each colour. */
    private void freePendingBusy(Supplier<List<String>> sent, String free, String pending, String busy) {
        RD6MainActivity a = launchFree();
        // The free colour must come first; launchFree has already removed the demo meetings.
        ticksUntil(a, () -> last(sent.get()).equals(free));
        assertEquals(free, last(sent.get()));
        CalendarEvent now = new CalendarEvent();
        now.setTitle("Now");
        // The meeting began a minute ago and lasts 30 more minutes, so it is the current meeting.
        // Since it is not checked in, the room shows as pending.
        now.setBegin(new Date(System.currentTimeMillis() - 60000L));
        now.setEnd(new Date(System.currentTimeMillis() + 30 * 60000L));
        a.getCalendarFetcher().addEvent(now, "now@example.com", "Now");
        ticksUntil(a, () -> last(sent.get()).equals(pending));
        assertEquals(pending, last(sent.get()));
        // With pending turned off, the same meeting counts as plainly busy from the next ticks on.
        prefs().edit().putBoolean(key(R.string.config_v4_pending_enabled), false).commit();
        ticksUntil(a, () -> last(sent.get()).equals(busy));
        assertEquals(busy, last(sent.get()));
    }

    @Test
    public void roomSyncPlusBroadcastsTheLedMode() {
        model("Android", "rockchip", "rk3288", "RoomSync+");
        freePendingBusy(() -> {
            List<String> out = new ArrayList<>();
            // Rebuilds the list from every recorded broadcast on each call. It keeps only the LED
            // action and writes out its switch, mode and brightness extras, using -1 for a missing
            // extra.
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (i.getAction().equals("android.noovo.led")) {
                    out.add(i.getBooleanExtra("switch", false) + " " + i.getIntExtra("mode", -1)
                            + " " + i.getIntExtra("bright", -1));
                }
            }
            return out;
        }, "true 1 255", "true 4 255", "true 0 255");
    }

    @Test
    public void signBoardPostsTheFrameColourToTheLocalLightService() throws Exception {
        model("XDS-1072", "iadea", "XDS-1072", "XDS-1072");
        // Stopped in finally so the port is free again for the next test.
        LedLightServer light = new LedLightServer(8080);
        try {
            freePendingBusy(light::getLights, "frame 1 #00CC33", "frame 1 #F7FE2E", "frame 1 #F10302");
        } finally {
            light.stop();
        }
    }

    @Test
    public void philipsWritesLightFramesToTheLocalLedPort() throws Exception {
        model("Philips", "TPV", "rk3368", "10BDL4551T");
        LedFrameServer led = new LedFrameServer(5000);
        try {
            freePendingBusy(led::getFrames, "on #00FF00", "on #FFCC00", "on #FF0000");
        } finally {
            led.stop();
        }
    }

    private static void waitFor(LedLightServer light, int n) throws InterruptedException {
        // Gives the sender up to 2 seconds to deliver the nth request. It returns without failing,
        // and the assert comes after it.
        for (int i = 0; i < 20 && light.getLights().size() < n; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void theFirstMatchingModelWinsAndTheA9PlayerGetsPureColours() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // No model has been set yet, so no LED unit matches.
        assertNull(LedUtils.getCurrentLedUnit(c));
        // the root sysfs class LedUtilsSignBoardIO never gets its model: LedUtilsSignBoard's test matches first
        model("XDS-1078", "iadea", "XDS-1078", "XDS-1078");
        assertTrue(LedUtils.getCurrentLedUnit(c) instanceof LedUtilsSignBoard);
        model("qbic", "qbic", "blackwidow", "TD-1060");
        assertTrue(LedUtils.getCurrentLedUnit(c) instanceof LedUtilsQbic);
        model("GoGet", "TPV", "rk3368", "GoGet One");
        assertTrue(LedUtils.getCurrentLedUnit(c) instanceof LedUtilsGgOne);

        model("XDS-1078-A9", "iadea", "XDS-1078-A9", "XDS-1078-A9");
        LedLightServer light = new LedLightServer(8080);
        try {
            ILedUtils led = LedUtils.getCurrentLedUnit(c);
            led.init();
            // init may find the LED asynchronously, so hasLed is polled for up to 2 seconds while
            // the looper runs.
            for (int i = 0; i < 20 && !led.hasLed(); i++) {
                Thread.sleep(100);
                idle(1);
            }
            led.setColor(Color.RED);
            waitFor(light, 1);
            led.turnOff();
            waitFor(light, 2);
            // Red must arrive as lower-case ff0000 on frame 1, and turning off must send frame 0
            // with black, in that order.
            assertEquals(List.of("frame 1 #ff0000", "frame 0 #000000"), light.getLights());
        } finally {
            light.stop();
        }
    }
}
