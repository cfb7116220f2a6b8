/*
 * Supplies RD5LMainV5Activity as the intent target for the behavior inherited from BootUpReceiver.
 */
package com.ixberio.roomdisplay.v5.library.boot;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.boot.BootUpReceiver;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;

public class RD5LBootUpReceiver extends BootUpReceiver{

    @Override
    protected Intent getIntent(Context context) {
        return new Intent(context, RD5LMainV5Activity.class);
    }
}
