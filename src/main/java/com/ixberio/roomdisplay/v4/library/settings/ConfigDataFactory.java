/*
 * Saves a ConfigData object to preferences and rebuilds one from them by reflection over its
 * public fields, using each field name as the key. Storage goes through ObscuredSharedPreferences
 * over the default shared preferences. Only String, Boolean, Float, Long and Integer fields are
 * stored. A HashMap field of ConfigData nodes is flattened: each node's fields are written under
 * the prefix wf_ plus its app_licensekey plus an underscore, and the node ids are collected in the
 * static nids buffer, then saved under wf_room_nodes. Reading back restores only the unprefixed
 * top-level fields. The remaining methods print field values and reflection details for debugging.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;

public class ConfigDataFactory {
    private static final String TAG = "ConfigDataFactory";
    /**
     * Semicolon-separated app_licensekey values gathered while nodes are written. It is static
     * state that persists between calls, so it must be empty when a save begins; processConfigData
     * resets it after saving.
     */
    private static String nids = "";

    /**
     * Writes every public field of cfgData into one editor and applies it once, so the stored
     * configuration changes together. Because apply sits in finally, values written before a
     * failing field are still applied, and the failure is then logged by the outer catch. Nested
     * nodes are written during the same loop.
     */
    public static void processConfigData(Context context, ConfigData cfgData) {
        try {
            SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
            cfgData.showPassword();

            // getFields returns only public fields, including inherited ones, so non-public fields
            // are never saved.
            Field[] fields = ConfigData.class.getFields();

            //persist all changes at once
            SharedPreferences.Editor prefEdit = prefs.edit();

            try {
                for (Field field : fields) {
                    writeFieldToPrefs(cfgData, prefEdit, field);
                }

                //persist list of node ids
                prefEdit.putString("wf_room_nodes", ConfigDataFactory.nids);
                // nids is filled only while the loop writes the HashMap field, which is why the
                // putString above follows the loop; nodes with keys A and B give "A;B". Clearing
                // it here lets the next save start from an empty list.
                ConfigDataFactory.nids = "";
            } finally {
                //persist all changes at once
                prefEdit.apply();
            }
        } catch (Throwable ignore) {
            InformationHandler.logException(context, TAG, "processConfigData", ignore);
        }
    }

    /**
     * Writes one nested node with every key prefixed, so app_licensekey of node A becomes
     * wf_A_app_licensekey. The prefixed writer has no HashMap branch, so nodes inside nodes are
     * not stored. Errors are logged with a null context.
     */
    private static void processConfigData(SharedPreferences.Editor prefs, ConfigData cfgData, String prepend) {
        try {
            cfgData.showPassword();

            Field[] fields = ConfigData.class.getFields();

            try {
                for (Field field : fields) {
                    writeFieldToPrefs(cfgData, prefs, field, prepend);
                }
            } catch (Throwable ignore) {
                InformationHandler.logException(null, TAG, "processConfigData", ignore);
            }
        } catch (Throwable ignore) {
            InformationHandler.logException(null, TAG, "processConfigData", ignore);
        }
    }

    /**
     * Writes one field according to its Java type. A null value is skipped, which leaves any
     * earlier stored value in place; the exception is a null config_v4_license_expire, which is
     * stored as the fixed value 9223372036854775. Types not listed are ignored.
     */
    private static void writeFieldToPrefs(ConfigData cfgData, SharedPreferences.Editor prefs, Field field) throws IllegalAccessException {
        if (field.getType().equals(String.class)) {
            String value = (String) field.get(cfgData);
            if (value != null) {
                prefs.putString(field.getName(), value);
            }
        } else if (field.getType().equals(Boolean.class)) {
            Boolean value = (Boolean) field.get(cfgData);
            if (value != null) {
                prefs.putBoolean(field.getName(), value.booleanValue());
            }
        } else if (field.getType().equals(Float.class)) {
            Float value = (Float) field.get(cfgData);
            if (value != null) {
                prefs.putFloat(field.getName(), value.floatValue());
            }
        } else if (field.getType().equals(Long.class)) {
            Long value = (Long) field.get(cfgData);
            if (value != null) {
                prefs.putLong(field.getName(), value.longValue());
            } else if (field.getName().equals("config_v4_license_expire")) {
                prefs.putLong(field.getName(), 9223372036854775L);
            }
        } else if (field.getType().equals(Integer.class)) {
            Integer value = (Integer) field.get(cfgData);
            if (value != null) {
                prefs.putInt(field.getName(), value.intValue());
            }
        } else if (field.getType().equals(HashMap.class)) {
            try {
                // The unchecked cast assumes the map holds ConfigData values. A mismatch surfaces
                // as an exception inside the loop and is logged here without stopping the other
                // fields.
                HashMap<String, ConfigData> value = (HashMap<String, ConfigData>) field.get(cfgData);
                // Each node is saved under its own prefix and its key is appended to nids; the ';'
                // separator is added only once nids is non-empty.
                if (value != null) {
                    //loop through each element in the list
                    for (ConfigData node : value.values()) {
                        //store this entry as a separate node
                        processConfigData(prefs, node, String.format("wf_%s_", node.app_licensekey));
                        //add the node id to the placeholder
                        ConfigDataFactory.nids = String.format("%s%s%s", ConfigDataFactory.nids, (ConfigDataFactory.nids.length() > 0 ? ";" : ""), node.app_licensekey);
                    }
                }
            } catch (Throwable ignore) {
                //trap any types of data we have not accounted for
                InformationHandler.logException(null, TAG, "writeFieldToPrefs", ignore);
            }
        }
    }

    /**
     * Uses the same type dispatch as the unprefixed writer, adding prepend to each key, and it has
     * no HashMap branch.
     */
    private static void writeFieldToPrefs(ConfigData cfgData, SharedPreferences.Editor prefs, Field field, String prepend) throws IllegalAccessException {
        if (field.getType().equals(String.class)) {
            String value = (String) field.get(cfgData);
            if (value != null) {
                prefs.putString(prepend + field.getName(), value);
            }
        } else if (field.getType().equals(Boolean.class)) {
            Boolean value = (Boolean) field.get(cfgData);
            if (value != null) {
                prefs.putBoolean(prepend + field.getName(), value.booleanValue());
            }
        } else if (field.getType().equals(Float.class)) {
            Float value = (Float) field.get(cfgData);
            if (value != null) {
                prefs.putFloat(prepend + field.getName(), value.floatValue());
            }
        } else if (field.getType().equals(Long.class)) {
            Long value = (Long) field.get(cfgData);
            if (value != null) {
                prefs.putLong(prepend + field.getName(), value.longValue());
            } else if (field.getName().equals("config_v4_license_expire")) {
                prefs.putLong(prepend + field.getName(), 9223372036854775L);
            }
        } else if (field.getType().equals(Integer.class)) {
            Integer value = (Integer) field.get(cfgData);
            if (value != null) {
                prefs.putInt(prepend + field.getName(), value.intValue());
            }
        }
    }

    /**
     * Builds a fresh ConfigData and fills each supported public field whose name is present as a
     * key. Absent keys leave the field at whatever the ConfigData constructor set. If any step
     * throws, the loop stops and the partly filled object is still returned.
     */
    public static ConfigData generateConfigData(Context context) {
        ConfigData nData = new ConfigData();

        try {
            SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
            Field[] fields = ConfigData.class.getFields();

            for (Field field : fields) {
                if (field.getType().equals(String.class)) {
                    // Because of the contains check, the default arguments passed to the getters
                    // below are never the value returned.
                    if (prefs.contains(field.getName())) {
                        String value = prefs.getString(field.getName(), null);

                        //print debugging information about the information found
                        ConfigDataFactory.debugPrint(context, field, value);

                        field.set(nData, value);
                    }
                } else if (field.getType().equals(Boolean.class)) {
                    if (prefs.contains(field.getName())) {
                        // Each value is boxed into the field's wrapper type so that field.set
                        // receives an object of the declared class.
                        Boolean value = new Boolean(prefs.getBoolean(field.getName(), true));

                        //print debugging information about the information found
                        ConfigDataFactory.debugPrint(context, field, Boolean.toString(value));

                        field.set(nData, value);
                    }
                } else if (field.getType().equals(Float.class)) {
                    if (prefs.contains(field.getName())) {
                        Float value = new Float(prefs.getFloat(field.getName(), 0));

                        //print debugging information about the information found
                        ConfigDataFactory.debugPrint(context, field, Float.toString(value));

                        field.set(nData, value);
                    }
                } else if (field.getType().equals(Long.class)) {
                    if (prefs.contains(field.getName())) {
                        Long value = new Long(prefs.getLong(field.getName(), 0));

                        //print debugging information about the information found
                        ConfigDataFactory.debugPrint(context, field, Long.toString(value));

                        field.set(nData, value);
                    }
                } else if (field.getType().equals(Integer.class)) {
                    if (prefs.contains(field.getName())) {
                        Integer value = new Integer(prefs.getInt(field.getName(), 0));

                        //print debugging information about the information found
                        ConfigDataFactory.debugPrint(context, field, Integer.toString(value));

                        field.set(nData, value);
                    }
                }
            }
        } catch (Throwable ignore) {
            InformationHandler.logException(context, TAG, "generateConfigData", ignore);
        }

        return nData;
    }

    /**
     * Logs a name and value at error level only when the context is a GoGetActivity in developer
     * mode; otherwise it prints nothing.
     */
    private static void debugPrint(Context context, Field field, String value) {
        if (context != null && context instanceof GoGetActivity) {
            if (((GoGetActivity) context).isDeveloperMode()) {
                Log.e(ConfigDataFactory.TAG, String.format("%s: %s", field.getName(), value));
            }
        }
    }

    /**
     * Logs, at debug level, each field declared on ConfigData whose value is non-null. Any failure
     * is logged once and ends the loop.
     */
    public static void testConfigData(ConfigData cfgData) {
        // print all non-null declared fields of the config data
        try {
            Field[] classFields = ConfigData.class.getDeclaredFields();
            for (Field field : classFields) {
                if (field.get(cfgData) != null) Log.d(TAG, String.format("%s: %s", field.getName(), field.get(cfgData)));
            }
        } catch (Throwable ignore) {
            Log.e(TAG, "testConfigData", ignore);
        }
    }

    /**
     * Debug routine that writes to standard output. For a declared field named test, it prints
     * details, sets the value to 1 and prints it again. The fields basic_rockstar and
     * app_licensekey get the detail dump, and every other field gets just its name.
     */
    public static void reflectionTest(ConfigData configData) {
        // print information about the declared fields
        try {
            Field[] classFields = ConfigData.class.getDeclaredFields();

            for (Field field : classFields) {
                if (field.getName().equals("test")) {
                    // Access is switched on here and switched off again after the write, returning
                    // this Field object to its default.
                    field.setAccessible(true); //allow access to the private field
                    printVariableinfo(configData, field);
                    // get value from a field
                    System.out.print(String.format("private field [%s]: ", field.getName()));
                    System.out.println(field.get(configData));
                    // modify the value of a field
                    field.set(configData, 1);
                    System.out.print(String.format("private field [%s]: ", field.getName()));
                    System.out.println(field.get(configData));
                    System.out.println("");
                    field.setAccessible(false); //return access permission to default
                } else if (field.getName().equals("basic_rockstar") || field.getName().equals("app_licensekey")) {
                    printVariableinfo(configData, field);
                } else {
                    System.out.format("Variable name: %s%n", field.getName());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Prints a field's modifiers and declared type, and which of byte[], Integer, int and String
     * that type matches. The final line tests the current value, not the declared type.
     */
    private static void printVariableinfo(ConfigData configData, Field field) throws IllegalAccessException {
        System.out.format("Variable name: %s%n", field.getName());
        System.out.format("isAccessible: %s%n", field.isAccessible());
        System.out.format("isPrivate: %s%n", Modifier.isPrivate(field.getModifiers()));
        System.out.format("isProtected: %s%n", Modifier.isProtected(field.getModifiers()));
        System.out.format("Type: %s%n", field.getType());
        System.out.format("instance of byte[]: %s%n", field.getType().equals(byte[].class));
        System.out.format("instance of Integer: %s%n", field.getType().equals(Integer.class));
        System.out.format("instance of int: %s%n", field.getType().equals(int.class));
        System.out.format("instance of String: %s%n", field.getType().equals(String.class));
        System.out.format("Instance of test: %s%n", field.get(configData) instanceof Integer);
    }
}
