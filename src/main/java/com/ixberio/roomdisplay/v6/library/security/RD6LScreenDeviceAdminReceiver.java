/*
 * Device admin receiver that adds nothing to its inherited RD5LScreenDeviceAdminReceiver
 * behaviour.
 */
package com.ixberio.roomdisplay.v6.library.security;

import com.ixberio.roomdisplay.v5.library.security.RD5LScreenDeviceAdminReceiver;

public class RD6LScreenDeviceAdminReceiver extends RD5LScreenDeviceAdminReceiver {

}
