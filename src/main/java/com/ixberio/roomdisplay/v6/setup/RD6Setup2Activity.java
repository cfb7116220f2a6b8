/*
 * Hooks the app's main activity into the library setup flow through the getIntent(Context)
 * factory, which builds a new explicit intent on each call.
 */
package com.ixberio.roomdisplay.v6.setup;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.library.setup.RD6LSetup2Activity;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

/**
 * Setup activity that overrides the library target so a finished setup opens RD6MainActivity.
 */
public class RD6Setup2Activity extends RD6LSetup2Activity {

	@Override
	protected Intent getIntent(final Context context) {
		return new Intent(context, RD6MainActivity.class);
	}
}
