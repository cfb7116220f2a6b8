package com.ixberio.roomdisplay.v6.library.boot;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v5.library.boot.RD5LBootUpReceiver;
import com.ixberio.roomdisplay.v6.library.main.RD6LMainActivity;

// once the device restarts we should start the app...
public class RD6LBootUpReceiver extends RD5LBootUpReceiver {

    /**
     * Intent used by the inherited receiver to launch the v6 library main activity after a
     * restart.
     */
    @Override
    protected Intent getIntent(Context context) {
        return new Intent(context, RD6LMainActivity.class);
    }
}
