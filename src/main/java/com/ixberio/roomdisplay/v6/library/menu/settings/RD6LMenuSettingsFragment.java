/*
 * Settings fragment that keeps its parent's behaviour but supplies an RD6LMenuKioskModeFragment,
 * which takes its device admin component from the main activity.
 */
package com.ixberio.roomdisplay.v6.library.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v5.library.menu.settings.RD5LMenuSettingsFragment;

public class RD6LMenuSettingsFragment extends RD5LMenuSettingsFragment {

	@Override
	protected MenuKioskModeFragment getMenuKioskModeFragment() {
		return new RD6LMenuKioskModeFragment();
	}

}
