/*
 * Wraps the platform DevicePolicyManager for an activity: it checks whether a component is an
 * active device administrator, asks the user to grant that role, revokes it, and locks the screen.
 * Each call fetches the policy service fresh. Every failure is logged through InformationHandler
 * rather than thrown, so callers only ever see false or nothing.
 */
package com.ixberio.roomdisplay.v4.library.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

public class ScreenDeviceAdmin {

    private static final String TAG = "ScreenDeviceAdmin";

    /**
     * Returns true only after lockNow has run. It returns false when the active password does not
     * meet the admin policy, or when any call throws, for example a SecurityException if the app
     * is not an active admin.
     */
    public static boolean doScreenLock(GoGetActivity context, ComponentName adminRef) {
        boolean success = false;
        try
        {
            DevicePolicyManager mDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if( !mDPM.isActivePasswordSufficient() ) {
                return false;
            }

            mDPM.lockNow();
            success = true;
        }
        catch( Throwable ignore)
        {
            InformationHandler.logException(context, TAG, "doScreenLock", ignore);
        }

        return success;
    }

    public static void removeScreenLock(GoGetActivity context) {
    }

    public static void startDeviceAdminRequest(GoGetActivity context, ComponentName adminRef, String explanation)
    {
        try
        {
            // Opens the system screen that asks the user to activate adminRef, showing explanation
            // as the reason.
            Intent addAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            addAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminRef);
            addAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
            // The outcome comes back to the activity's onActivityResult with request code 102, so
            // the handler there has to check for this number.
            context.startActivityForResult(addAdminIntent, 102);
        }
        catch( Throwable ignore)
        {
            InformationHandler.logException(context, TAG, "startDeviceAdminRequest", ignore);
        }
    }

    /**
     * Revokes the device-admin role of adminRef; a failure is logged, not thrown.
     */
    public static void removeDeviceAdmin(GoGetActivity context, ComponentName adminRef) {
        try
        {
            ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(adminRef);
        }
        catch( Throwable ignore)
        {
            InformationHandler.logException(context, TAG, "removeDeviceAdmin", ignore);
        }
    }


    /**
     * Any failure while querying is reported as not an admin.
     */
    public static boolean isAdmin(GoGetActivity context, ComponentName adminRef) {
        try
        {
            return ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(adminRef);
        }
        catch( Throwable ignore)
        {
            InformationHandler.logException(context, TAG, "isAdmin", ignore);
        }

        return false;
    }

}
