/*
 * Runs the main screen in several configurations and checks its timed jobs: the idle page, the
 * meeting countdown, the PIN screen lock, and loading the logo and background. Each test stores
 * settings through prefs() and key(), starts a free room with launchFree(), then advances time
 * with idle(), ticks() or ticksUntil() before checking view visibility, preferences or toasts. The
 * image tests write a real 40x20 PNG and read back the description Robolectric records for each
 * bitmap, so they can tell a fresh download, a cached copy and a built-in default apart.
 */
package com.ixberio.roomdisplay.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

import javax.imageio.ImageIO;

/** Idle content, screen lock, logo and background on the running main screen. */
public class MainScreenJobsTest extends DemoScreenTest {

    @Test
    public void idlePageShowsAfterIdleTimeAndHidesWhenAMeetingIsNear() {
        // Only the last URL handed to the shadow WebView is checked, so nothing needs to serve
        // this address.
        prefs().edit().putString(key(R.string.config_v6_idle_screen_url), "http://127.0.0.1:1/idle.html")
                .putBoolean(key(R.string.config_v6_idle_screen_is_image), false).commit();
        RD6MainActivity a = launchFree();
        View idleLayout = a.findViewById(R.id.v6_html_content_layout);
        // The page is still hidden after idle(110) and visible after six more steps, so the idle
        // delay lies between 110 and 116 steps.
        idle(110);
        assertEquals(View.GONE, idleLayout.getVisibility());
        idle(6);
        assertEquals(View.VISIBLE, idleLayout.getVisibility());
        WebView web = a.findViewById(R.id.v6_idle_webView);
        assertEquals("http://127.0.0.1:1/idle.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        View around = a.findViewById(R.id.v6_html_content_surrounding_layout);
        assertEquals(View.VISIBLE, around.getVisibility());
        CalendarEvent near = new CalendarEvent();
        near.setTitle("Near");
        // This meeting starts 20 minutes (1,200,000 ms) from now, which should be near enough to
        // hide the idle page.
        near.setBegin(new Date(System.currentTimeMillis() + 20 * 60000L));
        near.setEnd(new Date(System.currentTimeMillis() + 50 * 60000L));
        a.getCalendarFetcher().addEvent(near, "near@example.com", "Near");
        // The clock observable is fired by hand after adding the event so that the screen handles
        // the new meeting within this test, and idle(2) then lets the posted work run.
        a.triggerClockObservable("test");
        idle(2);
        assertEquals(View.GONE, around.getVisibility());
    }

    @Test
    public void countdownShowsOnAFreeRoomWhenTheNextMeetingIsWithinTheHour() {
        RD6MainActivity a = launchFree();
        CalendarEvent next = new CalendarEvent();
        next.setTitle("Next");
        // A start 30 minutes ahead falls inside the hour that the test name gives for showing the
        // countdown.
        next.setBegin(new Date(System.currentTimeMillis() + 30 * 60000L));
        next.setEnd(new Date(System.currentTimeMillis() + 60 * 60000L));
        a.getCalendarFetcher().addEvent(next, "next@example.com", "Next");
        ticks(a, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.v6_events_countdown).getVisibility());
    }

    /**
     * Presses one key for each digit and then the done key. The digit's character minus '0' is the
     * index into PIN_KEYS, so '4' (52) minus '0' (48) gives 4, which is key_4. Only the digits 0-9
     * are valid input; any other character gives a wrong or out-of-range index.
     */
    private static void enterPin(RD6MainActivity a, String pin) {
        for (char c : pin.toCharArray()) {
            a.findViewById(PIN_KEYS[c - '0']).performClick();
        }
        a.findViewById(com.ixberio.v4.library.R.id.v4_pin_text_key_done).performClick();
        idle(1);
    }

    /**
     * Index i must hold the view id of key i, because enterPin looks keys up by digit value.
     */
    private static final int[] PIN_KEYS = {com.ixberio.v4.library.R.id.v4_pin_text_key_0,
            com.ixberio.v4.library.R.id.v4_pin_text_key_1, com.ixberio.v4.library.R.id.v4_pin_text_key_2,
            com.ixberio.v4.library.R.id.v4_pin_text_key_3, com.ixberio.v4.library.R.id.v4_pin_text_key_4,
            com.ixberio.v4.library.R.id.v4_pin_text_key_5, com.ixberio.v4.library.R.id.v4_pin_text_key_6,
            com.ixberio.v4.library.R.id.v4_pin_text_key_7, com.ixberio.v4.library.R.id.v4_pin_text_key_8,
            com.ixberio.v4.library.R.id.v4_pin_text_key_9};

    @Test
    public void screenLockAsksForThePinOnATouchAndTheRightOneUnlocks() {
        prefs().edit().putBoolean(key(R.string.config_v6_screen_lock_enabled), true)
                .putString(key(R.string.config_v6_screen_lock_pin), "4321").commit();
        RD6MainActivity a = launchFree();
        View touch = a.findViewById(R.id.v6_global_touch_layout);
        // While the lock is on, the touch layer covers the screen and catches the first touch.
        assertEquals(View.VISIBLE, touch.getVisibility());
        touch.performClick();
        idle(1);
        assertTrue(a.getPinFragment().isShowing());
        assertEquals(View.GONE, touch.getVisibility());
        // A wrong PIN keeps the PIN screen open and shows the error text.
        enterPin(a, "1111");
        assertTrue(a.getPinFragment().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(com.ixberio.v4.library.R.id.v4_pin_error_text).getVisibility());
        enterPin(a, "4321");
        assertFalse(a.getPinFragment().isShowing());
        assertEquals(View.GONE, a.getPinFragment().getView().getVisibility());
        assertEquals(View.GONE, touch.getVisibility());
        // After 121 idle steps the touch layer is back, so the screen has locked itself again.
        idle(121);
        assertEquals(View.VISIBLE, touch.getVisibility());
    }

    /** Where the bitmap of a drawable came from, as Robolectric records it. */
    private static String source(Drawable d) {
        // The drawable must be a BitmapDrawable, or this cast throws. The result looks like "40x20
        // " followed by the recorded source, such as a file path or an applied color filter.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getWidth() + "x" + b.getHeight() + " " + shadowOf(b).getDescription();
    }

    private static String logo(RD6MainActivity a) {
        ImageView logo = a.findViewById(R.id.v4_timestatus_image_logo);
        // Gives "" for a hidden logo or a logo with no drawable, so the checks in ticksUntil
        // simply stay false instead of throwing.
        return logo.getVisibility() == View.VISIBLE && logo.getDrawable() != null ? source(logo.getDrawable()) : "";
    }

    private static String background(RD6MainActivity a) {
        return source(a.findViewById(R.id.v6_main_layout_events).getBackground());
    }

    @Test
    public void logoAndBackgroundLoadFromTheirUrlsAndAreCachedABadUrlLeavesTheDefaults() throws Exception {
        // A 40x20 PNG in the app's files folder, loaded through its file URI, lets the tests
        // recognize a real load by the "40x20" prefix.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = png.toURI().toString();
        prefs().edit().putBoolean(key(R.string.app_demo), false).putString(key(R.string.config_v4_logo_url), url)
                .putString(key(R.string.config_v4_background_url), url).commit();
        RD6MainActivity a = launchFree();
        // the background is turned grey on a room display
        ticksUntil(a, () -> logo(a).startsWith("40x20") && background(a).contains("ColorMatrixColorFilter"));
        assertTrue(logo(a).startsWith("40x20"));
        assertTrue(background(a).contains("ColorMatrixColorFilter"));
        // After a successful load, each config URL is also saved under its pref key.
        assertEquals(url, prefs().getString(key(R.string.pref_v4_logo_url), ""));
        assertEquals(url, prefs().getString(key(R.string.pref_v4_background_url), ""));

        // With the source file deleted, the second activity can only get its images from the two
        // cache files named below.
        assertTrue(png.delete());
        RD6MainActivity b = launchFree();
        ticksUntil(b, () -> logo(b).endsWith("/rdf_image_logo_cache.png") && background(b).contains("/rdf_image_bg_cache.png"));
        assertTrue(logo(b).endsWith("/rdf_image_logo_cache.png"));
        assertTrue(background(b).contains("/rdf_image_bg_cache.png"));

        // Port 1 on the loopback address refuses the connection, so both loads fail.
        prefs().edit().putString(key(R.string.config_v4_logo_url), "http://127.0.0.1:1/logo.png")
                .putString(key(R.string.config_v4_background_url), "http://127.0.0.1:1/bg.png").commit();
        RD6MainActivity c = launchFree();
        ticksUntil(c, () -> ShadowToast.showedToast(key(R.string.text_logoloader_error))
                && ShadowToast.showedToast(key(R.string.text_backgroundloader_error)));
        assertTrue(ShadowToast.showedToast(key(R.string.text_logoloader_error)));
        assertTrue(ShadowToast.showedToast(key(R.string.text_backgroundloader_error)));
        // When the loads fail, the logo is hidden and the background falls back to the bundled
        // grey drawable. No file with either cache name is found at the external storage root.
        assertEquals(View.GONE, c.findViewById(R.id.v4_timestatus_image_logo).getVisibility());
        assertTrue(background(c).contains("drawable/bg_gray_land"));
        File sd = Environment.getExternalStorageDirectory();
        assertFalse(new File(sd, "rdf_image_logo_cache.png").exists());
        assertFalse(new File(sd, "rdf_image_bg_cache.png").exists());
    }

    @Test
    public void aLogoUrlEndingInAShortNameLoads() throws Exception {
        // The file name has no extension and only two letters, which checks that such a URL is
        // still loaded.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        prefs().edit().putBoolean(key(R.string.app_demo), false)
                .putString(key(R.string.config_v4_logo_url), png.toURI().toString()).commit();
        RD6MainActivity a = launchFree();
        ticksUntil(a, () -> logo(a).startsWith("40x20"));
        assertTrue(logo(a).startsWith("40x20"));
    }

    @Test
    public void aLogoServerThatStopsAnsweringLetsALaterLoadRun() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // the connection is taken, but no answer ever comes
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            prefs().edit().putBoolean(key(R.string.app_demo), false).putString(key(R.string.config_v4_logo_url),
                    "http://127.0.0.1:" + silent.getLocalPort() + "/logo.png").commit();
            RD6MainActivity a = launchFree();
            // The request to the silent server is left hanging through sleep(62000), and then the
            // URL is switched to the local file. The next assertion needs that file to load, so a
            // hung request must not block later loads.
            sleep(62000);
            prefs().edit().putString(key(R.string.config_v4_logo_url), png.toURI().toString()).commit();
            ticksUntil(a, () -> logo(a).startsWith("40x20"));
            assertTrue(logo(a).startsWith("40x20"));
        }
    }

    @Test
    public void aBackgroundThatFailedToLoadIsTriedAgain() throws Exception {
        // The file is not written yet, so the first background load fails and shows the error
        // toast.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "late.png");
        prefs().edit().putBoolean(key(R.string.app_demo), false)
                .putString(key(R.string.config_v4_background_url), png.toURI().toString()).commit();
        RD6MainActivity a = launchFree();
        ticksUntil(a, () -> ShadowToast.showedToast(key(R.string.text_backgroundloader_error)));
        assertTrue(ShadowToast.showedToast(key(R.string.text_backgroundloader_error)));
        // Once the file exists, later ticks must retry the failed URL; the grey color filter shows
        // that the retry succeeded.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        ticksUntil(a, () -> background(a).contains("ColorMatrixColorFilter"));
        assertTrue(background(a).contains("ColorMatrixColorFilter"));
    }
}
