/*
 * Gives v5 its own device-admin receiver class, with all behaviour inherited from
 * ScreenDeviceAdminReceiver.
 */
package com.ixberio.roomdisplay.v5.library.security;

import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdminReceiver;

public class RD5LScreenDeviceAdminReceiver 
extends ScreenDeviceAdminReceiver 
{
	
	/**
	 * Class constructor.
	 */
	public RD5LScreenDeviceAdminReceiver()
	{
		super();
	}
}
