/*
 * One test walks kiosk mode through both of its outcomes. Turning the toggle on stores the
 * preference and asks for device-admin rights for RD6ScreenDeviceAdminReceiver, and once they are
 * granted the activity finishes. Without a screen lock password, the relaunched activity turns
 * kiosk mode off again and shows a warning toast. With a sufficient password, turning it on again
 * and cycling pause and resume locks the keyguard, sets the temporary restart flag and finishes
 * the activity.
 */
package com.ixberio.roomdisplay.v6.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.roomdisplay.v6.security.RD6ScreenDeviceAdminReceiver;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Kiosk mode: device-admin rights for the app's receiver, then a screen lock on resume. */
public class KioskModeTest extends DemoUnitTest {

    @Test
    public void kioskModeAsksForAdminAndLocks() {
        RD6MainActivity a = demo();
        openSettings(a, R.id.v4_menusettings_layout_kioskmode);
        tap(a, R.id.v4_menusubsettingskiosk_toggle_enabled);
        assertTrue(prefs().getBoolean(key(R.string.pref_v4_kioskmode_enabled), false));
        // The toggle starts the admin request for a result, and its intent carries the component
        // to be granted.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        ComponentName admin = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(new ComponentName(a, RD6ScreenDeviceAdminReceiver.class), admin);
        assertEquals(a.getDeviceAdminComponent(), admin);

        // the user grants the rights; the device has no screen lock password yet
        DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow marks the admin active before the result is delivered, as a granted request
        // leaves the device.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        a = launch().get();
        // The default of true makes this pass only when false has been stored.
        assertFalse(prefs().getBoolean(key(R.string.pref_v4_kioskmode_enabled), true));
        assertEquals(a.getString(R.string.text_settings_kiosk_warn_missing_protection), ShadowToast.getTextOfLatestToast());

        // with a password, kiosk mode locks the screen when the main screen resumes
        shadowOf(dpm).setActivePasswordSufficient(true);
        ActivityController<RD6MainActivity> c = launch();
        a = c.get();
        openSettings(a, R.id.v4_menusettings_layout_kioskmode);
        tap(a, R.id.v4_menusubsettingskiosk_toggle_enabled);
        // The lock is taken on resume, so the activity must go through pause and resume after the
        // toggle.
        c.pause().resume();
        assertTrue(((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(prefs().getBoolean(key(R.string.pref_v4_kioskmode_enabled_temp_restart), false));
        assertTrue(a.isFinishing());
    }
}
