package com.ixberio.roomdisplay.v6.security;

import com.ixberio.roomdisplay.v6.library.security.RD6LScreenDeviceAdminReceiver;

/**
 * Device admin receiver of the app, declared in the manifest; RD6MainActivity checks this one.
 */
public class RD6ScreenDeviceAdminReceiver extends RD6LScreenDeviceAdminReceiver {

}
