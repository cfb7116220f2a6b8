/*
 * Supplies an intent for RD5LMainV5Activity wherever the inherited RoomDisplayApplication code
 * asks getIntent for one.
 */
package com.ixberio.roomdisplay.v5.library.application;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.application.RoomDisplayApplication;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;

public class RD5LRoomDisplayApplication extends RoomDisplayApplication {

    @Override
    protected Intent getIntent(Context context){
        return new Intent(context,RD5LMainV5Activity.class);
    }

}
