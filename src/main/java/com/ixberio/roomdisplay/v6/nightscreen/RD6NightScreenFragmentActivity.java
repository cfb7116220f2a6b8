/*
 * Hooks the app's main activity into the library night screen through the getIntent(Context)
 * factory, which builds a new explicit intent on each call.
 */
package com.ixberio.roomdisplay.v6.nightscreen;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.library.nightscreen.RD6LNightScreenFragmentActivity;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

/**
 * Night screen that overrides the library target so leaving it opens RD6MainActivity.
 */
public class RD6NightScreenFragmentActivity extends RD6LNightScreenFragmentActivity {

	@Override
	protected Intent getIntent(final Context context) {
		return new Intent(context, RD6MainActivity.class);
	}
}
