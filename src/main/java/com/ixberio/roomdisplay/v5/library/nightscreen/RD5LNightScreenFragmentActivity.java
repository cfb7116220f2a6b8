/*
 * Adapts the inherited night screen for v5. It reports the version from string resources and
 * returns an intent that opens RD5LMainV5Activity for the context it is given.
 */
package com.ixberio.roomdisplay.v5.library.nightscreen;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.nightscreen.NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v5.library.R;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;

public class RD5LNightScreenFragmentActivity 
extends NightScreenFragmentActivity 
{
	@Override
	protected void setVersionInformation()
	{
		setAppVersion(getString(R.string.app_version_number));
		// The major number is stored as a string resource, so it must hold plain integer text or
		// parseInt throws NumberFormatException.
		setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
	}

	@Override
	protected Intent getIntent(Context context)
	{
		return new Intent(context, RD5LMainV5Activity.class);
	}
}
