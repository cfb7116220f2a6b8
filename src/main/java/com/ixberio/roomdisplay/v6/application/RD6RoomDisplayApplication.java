/*
 * Overrides getIntent so the inherited application code built on RD6LRoomDisplayApplication
 * receives an Intent targeting RD6MainActivity rather than the library's RD6LMainActivity.
 */
package com.ixberio.roomdisplay.v6.application;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v6.library.application.RD6LRoomDisplayApplication;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;

public class RD6RoomDisplayApplication extends RD6LRoomDisplayApplication {
    @Override
    protected Intent getIntent(Context context) {
        return new Intent(context, RD6MainActivity.class);
    }
}
