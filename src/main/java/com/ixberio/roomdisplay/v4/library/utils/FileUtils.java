/*
 * Formats a byte count held in a string as text with a binary unit.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import java.util.Locale;

public class FileUtils {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Turns a size in bytes into text with a unit, for example "3809236" into "3.6 MB". Anything
     * that is not a number gives "unknown".
     */
    public static String getSuffixForFilesize(String size) {
        double value;

        try {
            // A null size throws on trim and is caught like bad text, giving "unknown".
            value = Double.parseDouble(size.trim());
        } catch (Exception e) {
            return "unknown";
        }

        int unit = 0;
        // Divides by 1024 up to TB at most: 1023 stays "1023 B" and 2^50 bytes gives "1024.0 TB";
        // only bytes are shown without decimals.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }

        return unit == 0 ? String.format(Locale.US, "%.0f %s", value, UNITS[unit]) : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
