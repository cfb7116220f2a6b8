/*
 * Typed preference getters that recover when a key is stored under a different type. Instead of
 * throwing, each one overwrites the key with the default and returns the default.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.content.SharedPreferences;

public class PreferenceWrapper {

    /**
     * Also returns defaultValue when the stored string is empty: a stored "" with default "x"
     * returns "x", while "" stays stored.
     */
    public static String getString(SharedPreferences prefs, String key, String defaultValue) {
        String ret = defaultValue;

        try {
            ret = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            // getString throws ClassCastException when the key holds another type, such as an int
            // 5. The key is then rewritten as the default string, so later reads succeed.
            prefs.edit().putString(key, ret).apply();
        }

        return ret.equals("") ? defaultValue : ret;
    }

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean defaultValue) {
        boolean ret = defaultValue;

        try {
            ret = prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            prefs.edit().putBoolean(key, ret).apply();
        }

        return ret;
    }

    public static int getInt(SharedPreferences prefs, String key, int defaultValue) {
        int ret = defaultValue;

        try {
            ret = prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            prefs.edit().putInt(key, ret).apply();
        }

        return ret;
    }

    public static float getFloat(SharedPreferences prefs, String key, float defaultValue) {
        float ret = defaultValue;

        try {
            ret = prefs.getFloat(key, defaultValue);
        } catch (Exception e) {
            prefs.edit().putFloat(key, ret).apply();
        }

        return ret;
    }

    public static long getLong(SharedPreferences prefs, String key, long defaultValue) {
        long ret = defaultValue;

        try {
            ret = prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            prefs.edit().putLong(key, ret).apply();
        }

        return ret;
    }

}
