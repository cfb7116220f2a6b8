/*
 * Restart receiver that keeps the v5 restart behaviour but relaunches RD6LMainActivity.
 */
package com.ixberio.roomdisplay.v6.library.main;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v5.library.main.RD5LRestartReciever;

public class RD6LRestartReciever extends RD5LRestartReciever
{
	@Override
	protected Intent getIntent( Context c )
	{
		return new Intent(c, RD6LMainActivity.class);
	}
}
