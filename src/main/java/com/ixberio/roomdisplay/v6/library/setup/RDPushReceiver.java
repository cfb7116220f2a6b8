package com.ixberio.roomdisplay.v6.library.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RDPushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The incoming intent is re-broadcast under the action "pushy.me", with its extras kept.
		intent.setAction("pushy.me");
		context.sendBroadcast(intent);
	}
}
