/*
 * Starts the main activity after the device finishes booting, but only when a boolean preference,
 * read through an obscured preferences wrapper, is true. The preference defaults to false.
 * getIntent picks the activity to launch and can be overridden by a subclass.
 */
package com.ixberio.roomdisplay.v4.library.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class BootUpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Room Display Foundation", "Recieved Boot Completed");

        // Boot up on start enabled / disabled
        ObscuredSharedPreferences _shared = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        String bootKey = context.getString(R.string.config_v4_bootup_enabled);
        Boolean startMain = _shared.getBoolean(bootKey, false);

        if (startMain)
        {
            final Intent i = getIntent(context);

            // NEW_TASK is needed because a receiver context has no task of its own. CLEAR_TASK
            // drops any existing task, and the display stays out of the recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    protected Intent getIntent(Context context)
    {
        return new Intent(context, MainV4Activity.class);
    }
}
