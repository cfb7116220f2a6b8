/*
 * Extends the v5 library application with two overrides: a preference string of
 * "com.ixberio.roomdisplay.v6" and an Intent targeting RD6LMainActivity, which the app-level
 * RD6RoomDisplayApplication overrides again to point at RD6MainActivity.
 */
package com.ixberio.roomdisplay.v6.library.application;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v5.library.application.RD5LRoomDisplayApplication;
import com.ixberio.roomdisplay.v6.library.main.RD6LMainActivity;

public class RD6LRoomDisplayApplication extends RD5LRoomDisplayApplication {

    @Override
    protected String getPrefString() {
        return "com.ixberio.roomdisplay.v6";
    }

    @Override
    protected Intent getIntent(Context context) {
        return new Intent(context, RD6LMainActivity.class);
    }
}
