/*
 * Controls the LEDs of a device by broadcasting an intent whose extras carry an on/off switch, a
 * mode number, a brightness and a rate. The receiver of the broadcast does the actual switching.
 * init enables sending; before it runs, setColor only records the colour. setColor turns each
 * status colour into a mode number.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

public class LedUtilsRoomSyncPlus implements ILedUtils {

	private boolean _hasLed = false;
	private boolean _hasError;
	private int _lastColor;
	private Context _context;

	public LedUtilsRoomSyncPlus(Context context) {
		this._context = context;
	}
	
	@Override
	public void init() {
		_hasLed = true;
		_hasError = false;
	}

	public static boolean isCurrentModel()
	{
		String brand = Build.BRAND.toLowerCase();
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String device = Build.DEVICE.toLowerCase();
		
		return (brand.equals("android") && manufacturer.equals("rockchip") && device.equals("rk3288"));
	}

	@Override
	public boolean hasError () {
		return _hasError;
	}
	
	@Override
	public void refresh()
	{
		setColor(_lastColor);
	}
	
	@Override
	public void turnOff() {
		// Sends the off switch with its own mode, brightness and rate values; _lastColor is kept
		// for refresh.
		setLedInfo(false, 5, 1, 1);
	}
	
	@Override
	public void setColor(int borderColor) {
		int mode = 0;

		_lastColor = borderColor;
		if (_hasLed) {
			// An unmatched colour leaves mode at 0, the same value red sends, so it still
			// broadcasts.
			switch (borderColor) {
			case Color.GREEN:
				mode = 1;
				break;
			case Color.RED:
				mode = 0;
				break;
			case Color.YELLOW:
				mode = 4;
				break;
			default:
				break;
			}
			setLedInfo(true, mode, 255, 1);
		}
	}

	/**
	 * The broadcast goes out through the context given to the constructor, and no reply or result
	 * is read back.
	 */
	public void setLedInfo(boolean turnOn, int mode, int brightness, int rate) {
		Intent intentLED = new Intent("android.noovo.led");
		intentLED.putExtra("switch", turnOn);
		intentLED.putExtra("mode", mode);
		intentLED.putExtra("bright", brightness); // set brightness / opacity
		intentLED.putExtra("rate", rate);
		_context.sendBroadcast(intentLED);
	}

	@Override
	public String getUnitBrand() {
		return "roomSyncPlus";
	}

	@Override
	public boolean hasLed() {
		return false;
	}

}
