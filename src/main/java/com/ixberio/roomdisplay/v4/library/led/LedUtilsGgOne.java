/*
 * Drives the side LEDs of a device through PowerManager methods that are looked up by name with
 * reflection, so the class still runs where the platform lacks them. The constructor resolves
 * those methods, reads the modern-theme flag once, and switches the LEDs on unless the LED
 * preference is off. setColor maps the three status colours to RGB values, picks one of them by
 * theme, and switches the LEDs back on before sending if they were off. Each reflective call is
 * skipped when its method was not found.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LedUtilsGgOne implements ILedUtils {
	private boolean _hasLed = true;
	private boolean _hasError;
	/**
	 * Holds the RGB value that setColor actually sent after theme mapping, not the colour passed
	 * in; it is 0 when nothing was sent.
	 */
	private int _lastColor;
	private Context _context;
	/**
	 * Starts true and is cleared only when switchOnIfEnabled switches the LEDs on; turnOff sets it
	 * again, so the next colour re-enables the LEDs first.
	 */
	private boolean _isOff = true;
	/**
	 * Read once in the constructor with a default of true, so a later change of the preference
	 * takes effect only in a new instance.
	 */
	private boolean _isModernTheme;
	private SharedPreferences _prefs;

	private PowerManager pm;
	private Class powerManagerClass;

	/**
	 * Each of these stays null when PowerManager has no method of that name, and the matching
	 * wrapper then does nothing.
	 */
	private Method mSetSideLedsState = null;
	private Method mSetSideLedsColor = null;
	private Method mGetSideLedsState = null;
	private Method mGetSideLedsColor = null;

	public LedUtilsGgOne(Context context) {
		this._context = context;
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		setupPowerManager(pm);
		this._prefs = new ObscuredSharedPreferences(_context, PreferenceManager.getDefaultSharedPreferences(_context));
		this._isModernTheme = this._prefs.getBoolean(_context.getString(R.string.config_rd_modern_theme), true);

		switchOnIfEnabled();
	}

	// Side LEDs are switched on at construction, and again for a colour after turnOff, unless the
	// LED preference is disabled; the default is enabled.
	private void switchOnIfEnabled() {
		if (this._prefs.getBoolean(_context.getString(R.string.pref_led_enabled), true)) {
			setSideLedsState(true);
			_isOff = false;
		}
	}

	// look up the vendor side LED methods of PowerManager by reflection
	private void setupPowerManager (PowerManager instance) {
		if (instance != null) {
			try {
				powerManagerClass = Class.forName("android.os.PowerManager");
				Method[] allMethods = powerManagerClass.getDeclaredMethods();
				for (Method m : allMethods) {
					// Names are compared ignoring case; if several methods share a name, the last
					// one met in the loop is kept.
					if (m.getName().equalsIgnoreCase("setSideLedsState")) {
						mSetSideLedsState = m;
					}

					else if(m.getName().equalsIgnoreCase("setSideLedsColor")) {
						mSetSideLedsColor = m;
					}
					else if (m.getName().equalsIgnoreCase("getSideLedsState")) {
						mGetSideLedsState = m;
					}
					else if(m.getName().equalsIgnoreCase("getSideLedsColor")) {
						mGetSideLedsColor = m;
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isCurrentModel() {
		String brand = Build.BRAND.toLowerCase();
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String device = Build.DEVICE.toLowerCase();

		// All three Build values are lowercased first, so a brand reported as "GoGet" still
		// matches.
		return brand.equals("goget") && (manufacturer.equals("tpv") || manufacturer.equals("goget")) && device.equals("rk3368");
	}

	@Override
	public void init() {
		_hasError = false;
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
	public void turnOff()
	{
		setSideLedsState(false);
		_isOff = true;
	}

	@Override
	public void setColor(int borderColor)
	{
		// Both start as the input, so a colour outside the three cases is sent unchanged.
		int colours = borderColor, oppositeColours = borderColor;

		// Cleared first so that, with no LED, _lastColor stays 0 and refresh sends nothing.
		_lastColor = 0;
		if (_hasLed) {
			switch (borderColor) {
			case Color.GREEN: // color green used. oppos - cyan
				colours = 0x00FF00;
				oppositeColours = 0x00FFFF;
				break;
			case Color.RED: // color red used. oppos - red
				colours = 0xFF0000;
				oppositeColours = 0xFF0000;
				break;
			case Color.YELLOW: // color yellow used. oppos - yellow
				colours = 0xFFFF00;
				oppositeColours = 0xFFFF00;
				break;
			default:
				break;
			}

			// For example, Color.GREEN gives 0x00FFFF in the modern theme and 0x00FF00 otherwise;
			// refresh later passes 0x00FFFF, which falls to the default case and is resent as is.
			_lastColor = _isModernTheme ? oppositeColours : colours;
			// A result of 0 sends nothing and leaves the on/off state untouched.
			if (_lastColor != 0) {
				if (_isOff) {
					switchOnIfEnabled();
				}
				setSideLedsColor(_lastColor);
			}
		}

	}

	/**
	 * Returns 0 when the getter was not found or the call failed.
	 */
	private int getSideLedsColor () {
		try {
			if (mGetSideLedsColor != null) {
				int color = (int) mGetSideLedsColor.invoke(pm);

				Log.d("LedUtilsGgOne", "setSideLedsColor invoked?: color=" + color);
				return color;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return 0;
	}
	private void setSideLedsColor (int color) {
		try {
			if (mSetSideLedsColor != null) {
				mSetSideLedsColor.invoke(pm, color);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void setSideLedsState (boolean state) {
		try {
			if (mSetSideLedsState != null) {
				mSetSideLedsState.invoke(pm, state);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the getter was not found or the call failed, so false can also mean the
	 * state is unknown.
	 */
	private boolean getSideLedsState () {
		try {
			if (mGetSideLedsState != null) {
				boolean isOn = (boolean) mGetSideLedsState.invoke(pm);

				Log.d("LedUtilsGgOne", "getSideLedsState invoked?: " + isOn);
				return isOn;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getUnitBrand() {
		return "goget";
	}


}
