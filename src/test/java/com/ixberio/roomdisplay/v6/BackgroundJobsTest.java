/*
 * Runs the main screen's background jobs under Robolectric with the demo setup from
 * DemoScreenTest: the connection warning and its repair steps, start by boot and package-replace
 * broadcasts, the crash handler's counting and restarts, the clock's fallback when SNTP fails, and
 * the log file. Tests reach the activity's private helpers through reflection on MainV4Activity
 * and stop its timers so only explicit checks run. They drive time with idle and sleep. State
 * carried across restarts lives in the preferences, read through prefs and flag, and scheduled
 * alarms show where a restart would go.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.ConnectionChecker;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Connection warning and repair, process start and restart, clock and log. */
public class BackgroundJobsTest extends DemoScreenTest {

    private static Object field(RD6MainActivity a, String name) throws Exception {
        // The fields are declared in MainV4Activity, so they are looked up there; getDeclaredField
        // does not see fields that RD6MainActivity inherits.
        Field f = MainV4Activity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    /** The main screen with only the test's connection checks: no timer checks, no clock ticks. */
    private RD6MainActivity launchQuiet() throws Exception {
        RD6MainActivity a = launchFree();
        // With the background timers stopped and the activity removed from the clock loader's
        // observers, only the checks a test runs by hand move the connection state.
        a.stopBackgroundTimers();
        ((ClockLoader) field(a, "_clockLoader")).deleteObserver(a);
        return a;
    }

    /** Runs the activity's connection check n times, as its 30 s timer does. */
    private static void checks(RD6MainActivity a, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ((ConnectionChecker) field(a, "_connectionChecker")).checkConnection();
            // A second of looper time after each check lets posted UI updates, such as the
            // warning's visibility, take effect before the next check.
            idle(1);
        }
    }

    private boolean flag(int id) {
        // A flag reads false when its key is absent.
        return prefs().getBoolean(key(id), false);
    }

    @Test
    public void aLostConnectionRaisesTheWarningOnTheSixteenthCheckAndRepairRunsItsSteps() throws Exception {
        // commit makes both switches take effect before the launch.
        prefs().edit().putBoolean(key(R.string.config_v4_networkcheck_enabled), true)
                .putBoolean(key(R.string.config_v4_repair_enabled), true).commit();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, every check counts as a lost connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RD6MainActivity a = launchQuiet();
        View warning = a.findViewById(R.id.v4_events_layout_warning);
        // Fifteen failed checks leave the warning hidden; the sixteenth raises it with the code
        // 100 message.
        checks(a, 15);
        assertEquals(View.GONE, warning.getVisibility());
        checks(a, 1);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(key(R.string.text_events_warning_code_100),
                ((TextView) a.findViewById(R.id.v4_events_warning_text_message)).getText().toString());

        // repair: first the Wi-Fi fix, which turns Wi-Fi off
        a.findViewById(R.id.v4_events_warning_layout_repair).performClick();
        // A short wait and a second of looper time after the click let the repair's first step
        // run.
        sleep(300);
        idle(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.v4_events_warning_progress_repair).getVisibility());
        assertEquals("disable", prefs().getString(key(R.string.rd4_wifi_status), ""));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // still no connection after ten more checks: Wi-Fi failed and back on, then a restart
        checks(a, 11);
        assertTrue(flag(R.string.rd4_repair_wifi_failed));
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(flag(R.string.rd4_repair_restart_try));
        assertTrue(a.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart target is read from the saved intent of the next scheduled alarm's
        // PendingIntent.
        assertEquals(RD6MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // after the restart: the reboot step only marks its try, then the repair gives up
        a = launchQuiet();
        checks(a, 1);
        assertTrue(flag(R.string.rd4_repair_reboot_try));
        checks(a, 1);
        assertFalse(flag(R.string.rd4_repair_start));
        assertFalse(flag(R.string.rd4_repair_restart_try));
        assertEquals(View.GONE, a.findViewById(R.id.v4_events_layout_warning).getVisibility());
    }

    @Test
    public void aWarningClearedByItselfIsShownAgainForANewLossTheSameDay() throws Exception {
        prefs().edit().putBoolean(key(R.string.config_v4_networkcheck_enabled), true).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RD6MainActivity a = launchQuiet();
        View warning = a.findViewById(R.id.v4_events_layout_warning);
        checks(a, 16);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // the connection comes back and the warning goes by itself
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, one good check hides the warning.
        checks(a, 1);
        assertEquals(View.GONE, warning.getVisibility());
        // lost again later
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new loss needs sixteen more failed checks and raises the warning again, even on the
        // same day.
        checks(a, 16);
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void theBootReceiverStartsTheAppWhenBootStartIsOnAndTheRestartReceiverRestartsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // Boot start is on by default, so the boot broadcast starts the main activity.
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(RD6MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With boot start turned off, the same broadcast starts nothing.
        prefs().edit().putBoolean(key(R.string.config_v4_bootup_enabled), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        assertNull(shadowOf((Application) app).getNextStartedActivity());

        // MY_PACKAGE_REPLACED is sent only to this package, and the main activity starts even
        // though boot start is off.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle(1);
        started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(RD6MainActivity.class.getName(), started.getComponent().getClassName());
        // the started intent opens the main screen
        ActivityController<RD6MainActivity> c = Robolectric.buildActivity(RD6MainActivity.class, started).setup().visible();
        idle(2);
        assertTrue(texts(c.get().getWindow().getDecorView()).contains("Demo Room"));
        c.pause().stop().destroy();
    }

    private static void crash() throws InterruptedException {
        // The uncaught exception reaches the default uncaught-exception handler, which runs on
        // this thread before it ends, so join returns only after the handler has finished.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        t.start();
        t.join();
    }

    private String restartTarget() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        // Returns null when no alarm is scheduled, which the last stage asserts as no restart.
        return next == null ? null : shadowOf(next.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void theCrashHandlerCountsCrashesAndRestartsAndClearsDataAtTheLimit() throws Exception {
        // a new process: no login kept in memory by an earlier unregister
        for (String name : new String[] {"_credentialsUserName", "_credentialsUserPassword", "_saveCreds"}) {
            Field f = com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("_saveCreds") ? (Object) false : "");
        }
        String crashes = key(R.string.rd4_application_crashes);
        // The counter starts from zero here, so one crash gives 1 and schedules a restart of the
        // main activity.
        crash();
        assertEquals(1, prefs().getInt(crashes, 0));
        assertEquals(RD6MainActivity.class.getName(), restartTarget());

        // the tenth crash clears the data but keeps the remote login and turns debugging on
        ShadowAlarmManager.reset();
        // With the counter preset to 10, the next crash counts as 11. It clears the data but keeps
        // the remote username and password, switches debugging on and still schedules a restart.
        prefs().edit().putInt(crashes, 10).putString(key(R.string.pref_v4_remote_username), "room@example.com")
                .putString(key(R.string.pref_v4_remote_password), "secret").commit();
        crash();
        assertFalse(flag(R.string.app_registered));
        assertEquals("room@example.com", prefs().getString(key(R.string.pref_v4_remote_username), ""));
        assertEquals("secret", prefs().getString(key(R.string.pref_v4_remote_password), ""));
        assertTrue(flag(R.string.pref_v4_debug_enabled));
        assertEquals(11, prefs().getInt(crashes, 0));
        assertEquals(RD6MainActivity.class.getName(), restartTarget());

        // beyond it: the data and the preferred launcher are cleared, and there is no restart
        ShadowAlarmManager.reset();
        // A preferred home activity is registered first so its removal by the crash handler can be
        // seen.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), RD6MainActivity.class);
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {main}, main);
        // At 11, the next crash resets the counter to 0, clears the remote login and the preferred
        // launcher, and schedules no restart.
        crash();
        assertEquals(0, prefs().getInt(crashes, 0));
        assertEquals("", prefs().getString(key(R.string.pref_v4_remote_username), ""));
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(), preferred, RuntimeEnvironment.getApplication().getPackageName());
        assertTrue(preferred.isEmpty());
        assertNull(restartTarget());
    }

    @Test
    public void theClockShowsTheSystemTimeWhenSntpIsUnreachable() throws Exception {
        RD6MainActivity a = launchFree();
        ClockLoader clock = (ClockLoader) field(a, "_clockLoader");
        // the reload its 40 s timer runs
        clock.loadClock();
        // Polls up to 20 times, each with 100 ms of real time and 1 s of looper time, until the
        // SNTP load reports an error.
        for (int i = 0; i < 20 && !clock.hasError(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertTrue(clock.hasError());
        // The time is taken both before and after the idle that updates the label, so a minute
        // turning in between still matches one of them.
        String before = ClockUtil.getPrettyTime(a, new Date());
        idle(1);
        String shown = ((TextView) a.findViewById(com.ixberio.roomdisplay.v6.library.R.id.v6_menu_text_clock)).getText().toString();
        assertTrue(shown.equals(before) || shown.equals(ClockUtil.getPrettyTime(a, new Date())));
    }

    @Test
    public void theLogIsWrittenToItsFileOrWithTheMemorySettingToThePreference() throws Exception {
        // Mounted external storage lets the logger write roomdisplay-log.txt there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "roomdisplay-log.txt");
        RD6MainActivity a = launchFree();
        sleep(300);
        idle(1);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Logger started!"));
        // Logging to the file leaves the pref_v4_debug_log preference empty.
        assertEquals("", prefs().getString("pref_v4_debug_log", ""));

        // a log above 2000 KiB is started again on the next clock tick
        Files.write(log.toPath(), new byte[2001 * 1024]);
        a.triggerClockObservable("test");
        sleep(300);
        idle(1);
        assertTrue(log.length() < 1024 * 1024);

        prefs().edit().putBoolean(key(R.string.pref_v4_debug_log_to_memory), true).commit();
        // The file's length is saved to show that, once the memory setting is on and resetDebug
        // has run, new messages go to the preference and the file does not grow.
        long length = log.length();
        a.resetDebug();
        a.addMessage("to memory");
        sleep(300);
        idle(1);
        assertTrue(prefs().getString("pref_v4_debug_log", "").contains("to memory"));
        assertEquals(length, log.length());
    }
}
