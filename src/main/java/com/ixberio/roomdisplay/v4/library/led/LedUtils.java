/*
 * Picks the LED driver for the running device by trying each model's isCurrentModel check in a
 * fixed order. The first match is built, and null means the device has no supported LED hardware.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;

public class LedUtils {
	public static ILedUtils getCurrentLedUnit (Context context) {
		if (LedUtilsSignBoard.isCurrentModel())
			return new LedUtilsSignBoard();
		else if (LedUtilsRoomSyncPlus.isCurrentModel())
			return new LedUtilsRoomSyncPlus(context);
		else if (LedUtilsPhilips.isCurrentModel())
			return new LedUtilsPhilips();
		else if (LedUtilsSignBoardIO.isCurrentModel())
			return new LedUtilsSignBoardIO();
		else if (LedUtilsQbic.isCurrentModel())
			return new LedUtilsQbic(context);
		else if (LedUtilsGgOne.isCurrentModel())
			return new LedUtilsGgOne(context);
		else
			return null;
	}
}
