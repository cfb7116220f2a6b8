/*
 * Setup activity whose auto-update uses version6.txt and RoomDisplay6.apk, and whose getIntent
 * targets RD6LMainActivity.
 */
package com.ixberio.roomdisplay.v6.library.setup;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v5.library.setup.RD5LSetup2Activity;
import com.ixberio.roomdisplay.v6.library.main.RD6LMainActivity;

public class RD6LSetup2Activity extends RD5LSetup2Activity
{
	public static String ROOM_DISPLAY_6_FILE;

	@Override
	public void setupAutoUpdate()
	{
		ROOM_DISPLAY_6_FILE   = "RoomDisplay6.apk";

		_gogetUpdater         = new GoGetUpdater(this, _prefs, "version6.txt", ROOM_DISPLAY_6_FILE);

		// The activity observes the updater it has just created, so it receives the updater's
		// notifications.
		_gogetUpdater.addObserver(this);
	}

    @Override
	protected Intent getIntent(final Context context) {
		return new Intent(context, RD6LMainActivity.class);
	}
}
