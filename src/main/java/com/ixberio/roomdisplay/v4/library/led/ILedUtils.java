/*
 * Common contract of the per-device LED drivers that LedUtils chooses between.
 */
package com.ixberio.roomdisplay.v4.library.led;

public interface ILedUtils {
	public String getUnitBrand();
	public boolean hasLed();
	public boolean hasError();
	public void init();
	public void refresh ();
	public void turnOff ();
	public void setColor(int color);
}
