/*
 * Gives the inherited kiosk-mode menu a device-admin component built from the shared _main context
 * and the v5 RD5LScreenDeviceAdminReceiver class.
 */
package com.ixberio.roomdisplay.v5.library.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v5.library.security.RD5LScreenDeviceAdminReceiver;

public class RD5LMenuKioskModeFragment 
extends MenuKioskModeFragment 
{
	@Override
	protected ComponentName getDeviceAdminComponent()
	{
		return new ComponentName(_main, RD5LScreenDeviceAdminReceiver.class);
	}
}
