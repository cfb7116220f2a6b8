/*
 * Returns the stored string preference, or the given default directly, without any lookup, when
 * isNexus3 is true.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

public class TranslationUtils {
	
	public static String getString(SharedPreferences sharedPrefs, String param, String defValue, boolean isNexus3) {
		
		if (isNexus3) {
			return defValue;
		}
		
		return PreferenceWrapper.getString(sharedPrefs, param, defValue);
	}
	
}
