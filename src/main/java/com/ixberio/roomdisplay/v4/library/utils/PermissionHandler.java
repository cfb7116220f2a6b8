/*
 * Asks Android for the calendar and external storage permissions that are still missing, and
 * reports the outcome. request skips devices below Android 6 and sends only the missing
 * permissions. Its two request codes let the activity's permission callback tell a first request
 * from one made again. getPermissionList narrows the missing list to those the system still lets
 * the app ask for. The log methods write only to activities that implement ILoggingActivity.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.views.WarningPopup;
import com.ixberio.v4.library.R;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the app needs: the calendar for the device calendar source and
 * external storage for logs and updates. The results come back to the activity as request codes
 * 147 (first request) and 148 (asked again from the warning popup).
 */
public class PermissionHandler {

    private static final String TAG = "PermissionHandler";

    public static final int REQUEST_FIRST = 147;
    public static final int REQUEST_SECOND = 148;

    /**
     * Only these four are checked and requested. Any permission added here is asked for in the
     * same single request.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * requestPermissions and requestPermissionsSecond differ only in the request code they pass
     * on.
     */
    public static void requestPermissions(Activity activity) {
        request(activity, REQUEST_FIRST);
    }

    public static void requestPermissionsSecond(Activity activity) {
        request(activity, REQUEST_SECOND);
    }

    private static void request(Activity activity, int requestCode) {
        try {
            // Before Android 6 permissions are granted at install time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;

            // Asking only for missing permissions means a fully granted app sends no request, so
            // the activity gets no permission callback at all in that case.
            String[] missing = getMissingPermissionList(activity);

            if (missing.length > 0)
                ActivityCompat.requestPermissions(activity, missing, requestCode);
        } catch (Throwable t) {
            // Errors are logged and swallowed, so a failed request also leaves the activity
            // without a callback.
            InformationHandler.logException(activity, TAG, "request", t);
        }
    }

    /**
     * Gets the needed permissions that are not granted.
     */
    public static String[] getMissingPermissionList(Activity activity) {
        ArrayList<String> missing = new ArrayList<String>();

        for (String permission : PERMISSIONS) {
            // Each permission is checked on its own, so the result keeps the order of PERMISSIONS
            // and can hold any subset of it.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }

        // When everything is granted this is an empty array, never null.
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Gets the missing permissions that can still be asked for: those the user denied without
     * choosing never to be asked again.
     */
    public static String[] getPermissionList(Activity activity) {
        ArrayList<String> askable = new ArrayList<String>();

        for (String permission : getMissingPermissionList(activity)) {
            // shouldShowRequestPermissionRationale is also false for a permission that was never
            // requested, so such permissions are left out as well.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                askable.add(permission);
        }

        return askable.toArray(new String[askable.size()]);
    }

    public static void logMissingPermissions(Activity activity, String[] missingPermissions) {
        // An activity that does not implement ILoggingActivity gets no messages. One that does
        // gets one message per missing permission.
        if (activity instanceof ILoggingActivity) {
            for (String permission : missingPermissions)
                ((ILoggingActivity) activity).addMessage(TAG + ": missing permission: " + permission);
        }
    }

    public static void logPermissionSuccess(Activity activity) {
        if (activity instanceof ILoggingActivity)
            ((ILoggingActivity) activity).addMessage(TAG + ": all permissions granted");
    }

    /**
     * Shows the popup that tells the user permissions are missing, centred over the given view.
     * Its redo button asks again through requestPermissionsSecond.
     */
    public static void showWarningPopup(Activity activity, int viewId) {
        try {
            // Inflating with a null parent means the XML root's layout params are not applied; the
            // measured size below is used instead.
            View view = activity.getLayoutInflater().inflate(R.layout.v4_permissions_popup, null);

            // measured first, so the popup is created at its natural size
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            WarningPopup popup = new WarningPopup(view, view.getMeasuredWidth(), view.getMeasuredHeight(), true);
            popup.registerActivity(activity);
            popup.showAtLocation((View) activity.findViewById(viewId), Gravity.CENTER, 0, 0);
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "showWarningPopup", t);
        }
    }
}
