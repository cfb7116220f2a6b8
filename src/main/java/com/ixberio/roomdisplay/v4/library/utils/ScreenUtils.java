/*
 * Static helpers for the window and display of the room screen. They keep the screen awake, wake
 * it over the lock screen, hide the system bars, apply the forced rotation stored in the settings,
 * and read the display's orientation, size and diagonal. No state is kept, and every size query
 * goes through getDisplay, the default display of the window service. The window methods need an
 * Activity; setFullScreen and rotateScreen log failures through InformationHandler instead of
 * throwing, so the caller's startup goes on.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class ScreenUtils {

    private static final String TAG = "ScreenUtils";

    public static void keepScreenOn(Activity activity) {
        // The flag only holds while this window is visible; no wake lock is taken here.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Turns the display back on over the lock screen; the caller already holds a wake lock.
     */
    @SuppressWarnings("deprecation")
    public static void screenOnHack(Activity activity) {
        // setShowWhenLocked and setTurnScreenOn only exist from API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }

        // The flags are added on every level, so devices below API 27 get the same effect through
        // them alone.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Hides the status bar, and the navigation bar too when hideNavigation is set. Only an
     * Activity has a window, so any other context is left alone.
     */
    @SuppressWarnings("deprecation")
    public static void setFullScreen(Context context, boolean hideNavigation) {
        if (!(context instanceof Activity))
            return;

        try {
            Window window = ((Activity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The decor view is only touched once it exists, so a call before setContentView does
            // not stop later window features from being requested.
            View decorView = window.peekDecorView();
            if (decorView != null) {
                // LAYOUT_STABLE keeps the content insets the same while bars hide and show, so the
                // layout does not jump.
                int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                // STICKY makes a swipe show the bars only for a while; with HIDE_NAVIGATION alone
                // the first touch anywhere would bring them back.
                if (hideNavigation)
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                // setSystemUiVisibility replaces the whole value, so UI flags set earlier by other
                // code are cleared.
                decorView.setSystemUiVisibility(flags);
            }
        } catch (Throwable t) {
            InformationHandler.logException(context, TAG, "setFullScreen", t);
        }
    }

    /**
     * Applies the forced rotation from the device settings: "land" or "port", turned round when
     * reversed is "down". Without forcing the sensor decides.
     */
    public static void rotateScreen(SharedPreferences prefs, Activity activity) {
        try {
            // Missing keys read as false and empty, which means no forcing.
            boolean force = PreferenceWrapper.getBoolean(prefs, activity.getString(R.string.rd4_settings_rotation_force), false);
            String mode = PreferenceWrapper.getString(prefs, activity.getString(R.string.rd4_settings_rotation_mode), "");
            String reversed = PreferenceWrapper.getString(prefs, activity.getString(R.string.rd4_settings_rotation_mode_reversed), "");

            int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            if (force) {
                boolean down = "down".equals(reversed);

                // Any mode but "port" gives landscape. For example, force on with mode "port" and
                // reversed "down" gives REVERSE_PORTRAIT, and mode "land" with reversed "up" gives
                // LANDSCAPE.
                if ("port".equals(mode))
                    orientation = down ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation = down ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }

            // This is always called, so turning forcing off sets UNSPECIFIED and undoes an earlier
            // lock.
            activity.setRequestedOrientation(orientation);
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "rotateScreen", t);
        }
    }

    /**
     * Gets the orientation of the configuration, Configuration.ORIENTATION_PORTRAIT (1) or
     * ORIENTATION_LANDSCAPE (2).
     */
    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp is the shorter side in dp, so the answer does not change with
        // rotation. For example, a shorter side of 1200 px at density 2 is 600 dp and counts as a
        // tablet.
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * The size of the area the app can draw in, without system bars. Touches no view, so it may be
     * called from a worker thread.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    @SuppressWarnings("deprecation")
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        // Unlike getSize, the real size includes the area of the system bars.
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * The diagonal in inches, from the real size in pixels and the pixels per inch of each axis.
     */
    @SuppressWarnings("deprecation")
    public static double getScreenInch(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);

        // Each axis uses its own dpi. For example, 1920 x 1080 px at 160 dpi gives 12 x 6.75 in
        // and a diagonal of about 13.77 in.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;

        return Math.sqrt(width * width + height * height);
    }

    @SuppressWarnings("deprecation")
    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
}
