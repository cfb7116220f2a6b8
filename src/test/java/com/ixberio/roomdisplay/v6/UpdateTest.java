/*
 * Checks the automatic update of a strict-offline unit whose update server is the local
 * UpdateServer: which files are fetched and in what order, how the package reaches the installer,
 * and that an unreachable server leaves the app running. Tests trigger the update from the device
 * settings toggle or call GoGetUpdater directly, then wait for the background work with waitFor.
 * Setup is checked on its own, since it does not use the offline server.
 */
package com.ixberio.roomdisplay.v6;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.ixberio.roomdisplay.servers.UpdateServer;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.roomdisplay.v6.setup.RD6Setup2Activity;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto update: GoGetUpdater against the update server stand-in on 127.0.0.1:8080. */
public class UpdateTest extends StandInTest {

    /**
     * Created only where a server must answer, and stopped after each test; it stays null where
     * the server must be unreachable.
     */
    private UpdateServer _server;

    @After
    public void stopServer() {
        if (_server != null) {
            _server.stop();
        }
    }

    /** A strict-offline unit whose offline server is this machine; storage allowed. */
    private void offlineUnit() {
        demoUnit();
        prefs().edit().putBoolean(key(R.string.app_demo), false).putBoolean(key(R.string.app_offline), true)
                .putString(key(R.string.config_offline_hostname), "127.0.0.1").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Takes started intents off the queue until an ACTION_VIEW one, which is how the installer is
     * opened. The intents before it are consumed, and null means no such intent was started.
     */
    private static Intent startedInstall() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void updateNowFromDeviceSettingsInstallsTheNewerVersion() throws Exception {
        offlineUnit();
        _server = new UpdateServer();
        _server.put("version6.txt", "6001\n");
        _server.put("RoomDisplay6.apk", "package 6001");
        RD6MainActivity a = launch().get();

        openDeviceSettings(a);
        a.findViewById(R.id.v4_menusubsettingsdevice_toggle_update).performClick();
        // A one-element array lets the lambda pass the found intent out, since a lambda cannot
        // assign a local variable.
        Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = startedInstall()) != null, 20));

        // The version file is fetched first, and the package only after it shows a newer version.
        assertEquals(Arrays.asList("/version6.txt", "/RoomDisplay6.apk"), _server.getRequests());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package goes to the installer as a content URI from the app's provider. The file
        // itself sits in the Downloads folder of the app's external files, with exactly the served
        // body.
        assertEquals("com.ixberio.roomdisplay.v6.provider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("/RoomDisplay6.apk"));
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RoomDisplay6.apk");
        assertEquals("package 6001", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void onlyANewerVersionIsDownloaded() throws Exception {
        offlineUnit();
        _server = new UpdateServer();
        _server.put("version6.txt", "6000");
        _server.put("RoomDisplay6.apk", "package");
        RD6MainActivity a = launch().get();
        GoGetUpdater updater = new GoGetUpdater(a, prefs(), "version6.txt", "RoomDisplay6.apk");

        // Version 6000 is not newer, so download returns false after fetching only the version
        // file. At 6001 the same updater downloads and reports an update. The first test's
        // "6001\n" shows a trailing line break is accepted.
        assertFalse(updater.download(false, false, false));
        assertEquals(Collections.singletonList("/version6.txt"), _server.getRequests());
        assertFalse(updater.hasUpdate());

        _server.put("version6.txt", "6001");
        assertTrue(updater.download(false, false, false));
        assertTrue(updater.hasUpdate());
    }

    @Test
    public void unreachableUpdateServerLeavesTheAppRunning() throws Exception {
        offlineUnit();
        RD6MainActivity a = launch().get();

        openDeviceSettings(a);
        a.findViewById(R.id.v4_menusubsettingsdevice_toggle_update).performClick();
        // The running flag is set as soon as the toggle is tapped and cleared when the failed
        // attempt ends. The -1 default in the last check means a stored 0 is required, not a
        // missing key.
        assertTrue(prefs().getBoolean(key(R.string.rd4_update_force_running), false));
        assertTrue(waitFor(() -> !prefs().getBoolean(key(R.string.rd4_update_force_running), true), 20));

        assertFalse(a.isFinishing());
        assertNull(startedInstall());
        assertEquals(0, prefs().getInt(key(R.string.rd4_update_downloaded_version), -1));
    }

    @Test
    public void updateNowFromSetupSaysNoUpdateWhenTheServerCantBeReached() throws Exception {
        // Setup is never in strict offline mode: it asks the release server, out of reach here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RD6Setup2Activity s = Robolectric.buildActivity(RD6Setup2Activity.class).setup().visible().get();

        s.findViewById(R.id.v4_setup_update).performClick();
        // The start toast comes at once and the no-update toast within 30 seconds, while the setup
        // activity stays open.
        assertEquals(s.getString(R.string.text_setup_start), ShadowToast.getTextOfLatestToast());
        String noUpdate = s.getString(R.string.text_setup_no_update);
        assertTrue(waitFor(() -> noUpdate.equals(ShadowToast.getTextOfLatestToast()), 30));
        assertFalse(s.isFinishing());
    }
}
