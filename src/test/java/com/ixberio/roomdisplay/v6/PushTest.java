/*
 * Sends push payloads through the Pushy SDK to a running Office 365 unit and checks each effect: a
 * calendar reload, a toast, an update check, a restart, or unregistration. Each test builds the
 * unit with o365Unit() before launch() and lets delivery be handled with idle() or waitFor().
 */
package com.ixberio.roomdisplay.v6;

import android.app.AlarmManager;
import android.content.Context;

import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: what the Pushy SDK delivers reaches MainV4Activity.handlePushData, once. */
public class PushTest extends StandInTest {

    @Test
    public void calendarSyncPushReloadsThePushCalendar() throws Exception {
        o365Unit();
        RD6MainActivity a = launch().get();
        assertTrue(waitFor(() -> !_o365.getSubscriptions().isEmpty(), 20));
        // With its subscription in place the calendar is loaded only when a sync is asked for.
        a.triggerClockObservable("test");
        // Once syncNow() reports false, the requested load is done. The meeting stored next stays
        // hidden through a tick and two seconds (waitFor with a never-true supplier is a plain
        // pause), so only the push can bring it in.
        assertTrue(waitFor(() -> !a.syncNow(), 10));

        meeting("Pushed meeting", 60, 120);
        a.triggerClockObservable("test");
        waitFor(() -> false, 2);
        assertFalse(shows(a, "Pushed meeting"));

        push("o365api", "calendar", "sync");
        assertTrue(waitFor(() -> shows(a, "Pushed meeting"), 10));
    }

    @Test
    public void pushCommandsArriveOnce() throws Exception {
        o365Unit();
        RD6MainActivity a = launch().get();
        int toasts = ShadowToast.shownToastCount();

        push("roomdisplay", "test", "ping");
        push("roomdisplay", "nothing", "now");
        idle(1);
        // Two pushes give exactly one toast: the ping shows it and the unknown nothing/now command
        // shows none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Ping recived", ShadowToast.getTextOfLatestToast());

        // update/now: the check runs on the next clock tick.
        push("roomdisplay", "update", "now");
        idle(1);
        assertTrue(prefs().getBoolean(key(R.string.rd4_update_force), false));
        a.triggerClockObservable("test");
        // The opposite default in getBoolean means the assert needs a stored false, not just a
        // missing key.
        assertFalse(prefs().getBoolean(key(R.string.rd4_update_force), true));
        assertTrue(prefs().getBoolean(key(R.string.rd4_update_force_running), false));

        assertFalse(a.isFinishing());
        push("roomdisplay", "restart", "now");
        idle(1);
        assertTrue(a.isFinishing());
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Alarms without a PendingIntent have a null operation and are skipped; at least one alarm
        // must restart RD6MainActivity.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && RD6MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void unregisterPushUnregistersTheUnit() throws Exception {
        o365Unit();
        RD6MainActivity a = launch().get();
        assertTrue(prefs().getBoolean(key(R.string.app_registered), false));
        push("roomdisplay", "settings", "unregister");
        idle(1);
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        assertTrue(a.isFinishing());
    }
}
