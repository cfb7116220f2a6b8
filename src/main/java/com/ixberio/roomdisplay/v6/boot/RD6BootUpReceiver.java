/*
 * Overrides getIntent so the inherited boot receiver logic gets an Intent for RD6MainActivity
 * instead of the library's RD6LMainActivity.
 */
package com.ixberio.roomdisplay.v6.boot;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.library.boot.RD6LBootUpReceiver;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

public class RD6BootUpReceiver extends RD6LBootUpReceiver {

    @Override
    protected Intent getIntent(Context context) {
        return new Intent(context, RD6MainActivity.class);
    }

}
