package com.ixberio.roomdisplay.v6.library.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomdisplay.v5.library.menu.settings.RD5LMenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;

public class RD6LMenuKioskModeFragment extends RD5LMenuKioskModeFragment {

	@Override
	protected ComponentName getDeviceAdminComponent() {
		// The receiver asked for is the one the main activity checks before it locks.
		return ((IMainActivity) _main).getDeviceAdminComponent();
	}

}
