/*
 * Reports a device as rooted when the build tags contain test-keys or any listed su or Superuser
 * path exists. It checks in that order and stops at the first hit.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Tells if the device is rooted without asking for root: it is called on every clock tick, so it
 * only looks for an su binary in the usual places and at the build tags.
 */
public class RootUtil {

    private static final String TAG = "RootUtil";

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isRooted() {
        try {
            // When TAGS is null this check is skipped and only the file paths decide.
            if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
                return true;

            for (String path : SU_PATHS) {
                if (new File(path).exists())
                    return true;
            }
        } catch (Throwable t) {
            // Any error is logged and ends the search, so the method then reports not rooted.
            Log.e(TAG, "isRooted", t);
        }

        return false;
    }
}
