/*
 * Restarts the app on any broadcast: it builds the launch intent and starts it in a new task,
 * clearing any existing task and keeping it out of recents.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReciever extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startApp = this.getIntent(context);
        startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startApp);
    }

    /**
     * Protected so a subclass can restart a different activity.
     */
    protected Intent getIntent(Context context)
    {
        return new Intent(context, MainV4Activity.class);

    }
}
