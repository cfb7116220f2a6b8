/*
 * Plugs the v5 kiosk-mode fragment into the inherited settings menu, returning a new
 * RD5LMenuKioskModeFragment on each request.
 */
package com.ixberio.roomdisplay.v5.library.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;

public class RD5LMenuSettingsFragment
extends MenuSettingsFragment
{
	@Override
	protected MenuKioskModeFragment getMenuKioskModeFragment()
	{
		return new RD5LMenuKioskModeFragment();
	}
}
