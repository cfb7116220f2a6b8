/*
 * Platform device-admin receiver subclass that the app can register as its administrator
 * component.
 */
package com.ixberio.roomdisplay.v4.library.security;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {

    }
}
