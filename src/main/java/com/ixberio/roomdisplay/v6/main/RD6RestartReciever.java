/*
 * Restart receiver whose one override names RD6MainActivity as the intent target for the inherited
 * logic.
 */
package com.ixberio.roomdisplay.v6.main;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.library.main.RD6LRestartReciever;

public class RD6RestartReciever extends RD6LRestartReciever {

	@Override
	protected Intent getIntent(Context context) {
		return new Intent(context, RD6MainActivity.class);
	}
}
