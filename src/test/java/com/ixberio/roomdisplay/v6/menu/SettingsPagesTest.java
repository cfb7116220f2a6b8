/*
 * Tests two settings pages on a running unit: the device page's toggles, and the server connection
 * page's status, password field, restart and logout. Most steps tap a toggle and then read what it
 * changed: the requested orientation, the ring stream's mute, a stored preference, a sent
 * broadcast or the activity it started. assertRestarts is shared by both tests. It accepts a
 * restart only when the activity is finishing and an alarm is set to start RD6MainActivity.
 */
package com.ixberio.roomdisplay.v6.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.roomdisplay.v6.nightscreen.RD6NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v6.setup.RD6Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The device page and the server connection page of the settings. */
public class SettingsPagesTest extends DemoUnitTest {

    /** The main activity is finishing and an alarm will start it again. */
    static void assertRestarts(RD6MainActivity a) {
        assertTrue(a.isFinishing());
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        boolean restart = false;
        // Any one scheduled alarm whose saved intent names RD6MainActivity is enough; alarms with
        // no component or with another target are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            restart |= i.getComponent() != null && i.getComponent().getClassName().equals(RD6MainActivity.class.getName());
        }
        assertTrue(restart);
    }

    @Test
    public void devicePage() {
        // a unit with the LED bar whose model the code knows
        ShadowBuild.setBrand("Android");
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setDevice("rk3288");
        // Build values are set before the launch, so the unit is seen as this model from the
        // start.
        RD6MainActivity a = demo();
        openSettings(a, R.id.v4_menusettings_layout_device);

        tap(a, R.id.v4_menusubsettingsdevice_toggle_rotation_force);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // With forcing on, the mode toggles pick portrait and then reverse portrait; turning
        // forcing off goes back to unspecified.
        tap(a, R.id.v4_menusubsettingsdevice_toggle_rotation_mode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        tap(a, R.id.v4_menusubsettingsdevice_toggle_rotation_mode_reversed);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, a.getRequestedOrientation());
        tap(a, R.id.v4_menusubsettingsdevice_toggle_rotation_force);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());

        tap(a, R.id.v4_menusubsettingsdevice_toggle_mute);
        assertTrue(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
        assertTrue(prefs().getBoolean(key(R.string.rd4_mute_device), false));

        tap(a, R.id.v4_menusubsettingsdevice_toggle_update_beta);
        assertTrue(prefs().getBoolean(key(R.string.rd4_update_beta), false));

        // Cleared so that the last broadcast in the list below is the one the LED tap sent.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        tap(a, R.id.v4_menusubsettingsdevice_toggle_RS_LED);
        assertFalse(prefs().getBoolean(key(R.string.pref_led_enabled), true));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("android.noovo.led", sent.get(sent.size() - 1).getAction());
        // The LED intent carries switch=false; the default of true makes this fail if the extra is
        // missing.
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("switch", true));
        tap(a, R.id.v4_menusubsettingsdevice_toggle_RS_LED);
        assertTrue(prefs().getBoolean(key(R.string.pref_led_enabled), false));

        List<String> started = new ArrayList<>();
        for (int id : new int[]{R.id.v4_menusubsettingsdevice_toggle_wifi, R.id.v5_menusubsettingsdevice_toggle_wireless,
                R.id.v4_menusubsettingsdevice_toggle_datetime, R.id.v4_menusubsettingsdevice_toggle_language,
                R.id.v4_menusubsettingsdevice_toggle_battery, R.id.v6_menusubsettingsdevice_toggle_battery_optimization}) {
            // Each tap starts one system settings screen, read straight after it so the actions
            // line up with the ids in order.
            tap(a, id);
            started.add(shadowOf(a).getNextStartedActivity().getAction());
        }
        assertEquals(List.of("android.settings.WIFI_SETTINGS", "android.settings.WIRELESS_SETTINGS",
                "android.settings.DATE_SETTINGS", "android.settings.LOCALE_SETTINGS",
                "android.intent.action.POWER_USAGE_SUMMARY", "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), started);

        tap(a, R.id.v4_menusubsettingsdevice_toggle_nightscreen);
        started(a, RD6NightScreenFragmentActivity.class);

        tap(a, R.id.v4_menusubsettingsdevice_toggle_restart);
        assertRestarts(a);
    }

    @Test
    public void serverConnectionPage() {
        // Demo settings go in first and are then overridden as a registered, non-demo unit.
        demoPrefs();
        // a registered unit (not the demo) whose licence ends in 12 days and that last reached the server 3 days ago
        long now = System.currentTimeMillis();
        prefs().edit().putBoolean(key(R.string.app_demo), false)
                .putString(key(R.string.app_licensekey), "K-100")
                .putString(key(R.string.pref_v4_remote_username), "rooms@example.com")
                .putString(key(R.string.pref_v4_remote_password), "secret")
                .putBoolean("saveCredentials", true)
                .putLong(key(R.string.config_v4_license_expire), (now + 12 * 86400000L + 3600000L) / 1000)
                .putLong(key(R.string.pref_ping_check_date), now - 3 * 86400000L).apply();
        RD6MainActivity a = launch().get();
        // The calendar source is written after launch and before the page opens.
        prefs().edit().putString(key(R.string.config_v4_calendar_source), "exchange").apply();
        openSettings(a, R.id.v4_menusettings_layout_rdc);

        assertEquals(" - The licence expires in 12 days from today\n",
                ((TextView) a.findViewById(R.id.v6_notice_center_messages)).getText().toString());
        TextView last = a.findViewById(R.id.v4_menusubsettingsrdc_text_last_connection);
        assertEquals("Last connection: 3 days", last.getText().toString());
        // the licence server refuses the ping
        tap(a, R.id.v4_menusubsettingsrdc_button_ping);
        idle(2);
        assertEquals("Last connection: no connection", last.getText().toString());

        tap(a, R.id.v4_menusubsettingsrdc_toggle_settings_exchange);
        ((EditText) a.findViewById(R.id.v4_menusubsettingsrdc_input_settings_exchange)).setText(" local-pass ");
        assertTrue(prefs().getBoolean(key(R.string.pref_v4_local_exchange_password_enabled), false));
        assertEquals("local-pass", prefs().getString(key(R.string.pref_v4_local_exchange_password), ""));

        tap(a, R.id.v4_menusubsettingsrdc_toggle_settings_restart);
        assertRestarts(a);

        // logout: the server's remove call is refused, the unit unregisters all the same and keeps the login
        a = launch().get();
        openSettings(a, R.id.v4_menusettings_layout_rdc);
        tap(a, R.id.v4_menusubsettingsrdc_toggle_logout);
        idle(2);
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(key(R.string.app_registered), false));
        // The licence key is emptied, while the username stays for the next login.
        assertEquals("", prefs().getString(key(R.string.app_licensekey), ""));
        assertEquals("rooms@example.com", prefs().getString(key(R.string.pref_v4_remote_username), ""));
        assertRestarts(a);
        // A fresh launch of an unregistered unit starts the setup activity.
        started(launch().get(), RD6Setup2Activity.class);
    }
}
