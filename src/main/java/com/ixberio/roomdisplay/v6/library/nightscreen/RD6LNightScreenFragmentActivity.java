/*
 * Night-screen activity that keeps its parent's behaviour, except that its getIntent override
 * builds an Intent for RD6LMainActivity in the given context.
 */
package com.ixberio.roomdisplay.v6.library.nightscreen;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v5.library.nightscreen.RD5LNightScreenFragmentActivity;
import com.ixberio.roomdisplay.v6.library.main.RD6LMainActivity;

public class RD6LNightScreenFragmentActivity extends RD5LNightScreenFragmentActivity {
	@Override
	protected Intent getIntent(final Context context) {
		return new Intent(context, RD6LMainActivity.class);
	}
}
