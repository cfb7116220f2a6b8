/*
 * Supplies RD5LMainV5Activity as the intent that the inherited RestartReciever behavior uses.
 */
package com.ixberio.roomdisplay.v5.library.main;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.main.RestartReciever;

public class RD5LRestartReciever extends RestartReciever {

    @Override
    protected Intent getIntent(Context context){
        return new Intent(context,RD5LMainV5Activity.class);
    }
}
