/*
 * Supplies the v5 menu settings screen to the inherited menu fragment by returning a fresh
 * RD5LMenuSettingsFragment each time the base class asks for one.
 */
package com.ixberio.roomdisplay.v5.library.menu;

import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v5.library.menu.settings.RD5LMenuSettingsFragment;

public class RD5LMenuFragment 
extends MenuFragment 
{
	@Override
	protected MenuSettingsFragment getMenuSettingsFragment()
	{
		return new RD5LMenuSettingsFragment();
	}
}
