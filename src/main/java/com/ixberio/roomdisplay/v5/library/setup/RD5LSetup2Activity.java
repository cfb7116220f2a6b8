/*
 * Sets the v5 setup flow to continue into RD5LMainV5Activity. It also points auto-update at the v5
 * version file and package file, and registers this activity as an observer of that updater.
 */
package com.ixberio.roomdisplay.v5.library.setup;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.setup.Setup2Activity;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;

public class RD5LSetup2Activity 
extends Setup2Activity 
{
	public static String ROOM_DISPLAY_5_FILE;
	
	@Override
	protected Intent getIntent(Context context)
	{
		return new Intent(context, RD5LMainV5Activity.class);
	}

	@Override
	public void setupAutoUpdate() 
	{
		// The static field has no initializer and is assigned here, so it holds the package file
		// name once this method has run.
		ROOM_DISPLAY_5_FILE = "RoomDisplay5.apk";
		_gogetUpdater = new GoGetUpdater(this, _prefs, "version5.txt", ROOM_DISPLAY_5_FILE);
		_gogetUpdater.addObserver(this);
	}
}
