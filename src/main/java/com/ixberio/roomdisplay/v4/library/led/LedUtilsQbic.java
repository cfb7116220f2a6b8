/*
 * Sets the colour of a device's front LEDs and LED bars by writing red, green and blue brightness
 * values into sysfs LED files. setColor maps the three status colours to full-intensity RGB
 * triples and writes them to both LED groups, while turnOff writes zeros. Missing files are
 * skipped without error, and write failures set _hasError.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class LedUtilsQbic implements ILedUtils {
	private boolean _hasLed;
	private boolean _hasError;
	private Context _context;
	private int _lastColor;
	
	public LedUtilsQbic(Context context) {
		this._context = context;
		_hasLed = true;
	}
	
	public static boolean isCurrentModel() {
		String brand = Build.BRAND;
		String manufacturer = Build.MANUFACTURER;
		String device = Build.DEVICE;
		
		// Requires an exact, case-sensitive match on all three Build values.
		return brand.equals("qbic") && manufacturer.equals("qbic") && device.equals("blackwidow");
	}

	@Override
	public void init() {
		_hasError = false;
	}
	
	public void setFrontLedColor(int r, int g, int b)
	{
		File led_power = new File("/sys/class/leds/power/brightness");
		File led_status = new File("/sys/class/leds/status/brightness");
		File led_nfc = new File("/sys/class/leds/nfc/brightness");

		// Clamps each channel to 0..255, so -5 becomes 0 and 300 becomes 255.
		r = (r < 0) ? 0 : (r > 255)?255:r;
		g = (g < 0) ? 0 : (g > 255)?255:g;
		b = (b < 0) ? 0 : (b > 255)?255:b;

		write2SysFile(led_power,  String.valueOf(r));   // RED
		write2SysFile(led_status,  String.valueOf(g)); // GREEN
		write2SysFile(led_nfc,  String.valueOf(b));  // BLUE
	}

	public void setLedBarsColor(int r, int g, int b)
	{
		File led_r = new File("/sys/class/leds/red/brightness");
		File led_g = new File("/sys/class/leds/green/brightness");
		File led_b = new File("/sys/class/leds/blue/brightness");

		// Same clamping as for the front LEDs, applied before writing the bar files.
		r = (r < 0) ? 0 : (r > 255)?255:r;
		g = (g < 0) ? 0 : (g > 255)?255:g;
		b = (b < 0) ? 0 : (b > 255)?255:b;

		write2SysFile(led_r,  String.valueOf(r));   // RED
		write2SysFile(led_g,  String.valueOf(g)); // GREEN
		write2SysFile(led_b,  String.valueOf(b));  // BLUE
	}

	private void write2SysFile(File sysFile, String content) {
		// A file that does not exist makes the method return without setting _hasError.
		if ( (sysFile == null) || (!sysFile.exists()))
			return;
		if (content == null)
			return;
		try {
			// A file that cannot be opened for writing raises an IOException subclass, which is
			// handled like a failed write.
			FileOutputStream fos = new FileOutputStream(sysFile);
			PrintWriter pwfd = new PrintWriter(fos);
			pwfd.println(content);
			pwfd.flush();
			pwfd.close();
			fos.close();
		} catch (IOException e) {
			_hasError = true;
			Log.d("Qbic LED", "write error:" + e);
		}
	}
	
	@Override
	public boolean hasLed() {
		return _hasLed;
	}
	
	@Override
	public boolean hasError() {
		return _hasError;
	}

	@Override
	public void refresh()
	{
		setColor(_lastColor);
	}
	
	@Override
	public void turnOff() {
		// _lastColor is kept, so a refresh after turnOff lights the LEDs again in the last colour.
		setFrontLedColor(0,0,0);
		setLedBarsColor(0, 0, 0);
	}
	
	@Override
	public void setColor(int borderColor) {
		// Stored even for colours outside the three cases, which leave the LEDs as they are.
		_lastColor = borderColor;
		switch (borderColor)
		{
		case Color.RED: // color red used
			setFrontLedColor(255, 0, 0);
			setLedBarsColor(255, 0, 0);		
			break;
		case Color.GREEN: // color green used
			setFrontLedColor(0, 255, 0);
			setLedBarsColor(0, 255, 0);
			break;
		case Color.YELLOW: // color yellow used
			setFrontLedColor(255, 255, 0);
			setLedBarsColor(255, 255, 0);
			break;
		}
	}

	@Override
	public String getUnitBrand() {
		return "qbic";
	}
}
