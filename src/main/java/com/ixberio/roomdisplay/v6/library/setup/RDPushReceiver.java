package com.ixberio.roomdisplay.v6.library.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RDPushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The SDK calls onReceive directly. The re-broadcast below matches this receiver too and
		// comes back from the system with a pending result; that copy is for the activity only.
		if (getPendingResult() != null)
			return;

		// The incoming intent is re-broadcast under the action "pushy.me", with its extras kept.
		intent.setAction("pushy.me");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
