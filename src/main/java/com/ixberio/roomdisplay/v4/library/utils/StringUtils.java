/*
 * Provides static string helpers: an emptiness test that treats null as empty, and a conversion of
 * an email address's local part into a capitalized display name.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

public class StringUtils {

	private static final String TAG = "StringUtils";

	/**
	 * Checks if string is empty.
	 * 
	 * @param string
	 *            The string.
	 * @return True if is empty.
	 */
	public static boolean isEmpty(String string) {
		boolean returnFlag = true;
		try {
			if (string != null) {
				if (string.length() != 0 && !string.equals("")) {
					returnFlag = false;
				}
			}
		} catch (Throwable throwable) {
			InformationHandler.logException(null, TAG, "isEmpty", throwable);
		}
		return returnFlag;
	}
	
	public static String getNameFromEmail(String mail) {
		
		// Input without "@" comes back unchanged, and a null input throws before any check; for
		// "john.smith@host" the local part "john.smith" becomes "John Smith".
		if (!mail.contains("@")) return mail;
		
		String id = mail.split("@")[0];
		
		if (id.contains(".")) {
			
			String[] split = id.split("\\.");
			String result = "";
			
			for (String s : split) {
				result += Character.toString(s.charAt(0)).toUpperCase() + s.substring(1) + " ";
			}
			
			// Drops the trailing space that the loop adds after every part; an empty part, as from
			// ".." or a leading dot, makes charAt(0) throw.
			mail = result.substring(0, result.length() - 1);
			
		} else {
			mail = Character.toString(id.charAt(0)).toUpperCase() + id.substring(1);
		}
		
		return mail;
		
	}
	
}
