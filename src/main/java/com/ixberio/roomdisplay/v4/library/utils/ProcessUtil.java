/*
 * Checks whether the process of the app that handles the home intent is among the running
 * processes. It answers true whenever this cannot be decided, so false means the home process was
 * looked for and not found.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.util.List;

public class ProcessUtil {

    private static final String TAG = "ProcessUtil";

    /**
     * Gets if the process of the default home app is running. Since Android 5.1 an app only sees
     * its own processes, so another home app cannot be seen there and counts as running, as does
     * any case that cannot be told.
     */
    public static boolean isLauncherRunning(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);

            if (info == null || info.activityInfo == null)
                return true;

            // An activity may run in a process named apart from its package; when no process name
            // is set, the package name is used.
            String process = info.activityInfo.processName != null ? info.activityInfo.processName : info.activityInfo.packageName;

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

            if (processes == null)
                return true;

            for (ActivityManager.RunningAppProcessInfo running : processes) {
                if (process.equals(running.processName))
                    return true;
            }

            // Reached only when no running process matched. On Android 5.1 and later the result is
            // true unless this app is itself the home app, because then its own process would have
            // been visible. Earlier versions give false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !info.activityInfo.packageName.equals(context.getPackageName());
        } catch (Throwable t) {
            InformationHandler.logException(context, TAG, "isLauncherRunning", t);
        }

        return true;
    }
}
