package com.ixberio.roomdisplay.v6.library.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomdisplay.v5.library.menu.settings.RD5LMenuKioskModeFragment;
import com.ixberio.roomdisplay.v6.library.security.RD6LScreenDeviceAdminReceiver;

public class RD6LMenuKioskModeFragment extends RD5LMenuKioskModeFragment {

	@Override
	protected ComponentName getDeviceAdminComponent() {
		return new ComponentName(_main, RD6LScreenDeviceAdminReceiver.class);
	}

}
