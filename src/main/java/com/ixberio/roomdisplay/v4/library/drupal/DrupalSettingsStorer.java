/*
 * Fetches this device's settings from a remote XML-RPC service and stores them in
 * SharedPreferences, and can wipe the app's local data. loadSettings sends the licence key, the
 * MAC address and an MCrypt.md5 hash of the two. doSettingsLoad walks the returned entries, and
 * room-list entries go through doSingleSettingLoad, which stores each room's settings under a
 * "wf_<nodeid>_" prefix. Both paths decrypt flagged values with getPassword and write through
 * saveSettingField by declared datatype. clearApplicationData relies on the static credential
 * fields to carry the login across the wipe.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;

import de.timroes.axmlrpc.XMLRPCClient;

import java.io.File;
import java.util.Map;

// TODO: document all functions here
public class DrupalSettingsStorer {

	/**
	 * The next three fields are written by clearApplicationData before it clears preferences and
	 * read back after, so the stored login survives the wipe.
	 */
	private static boolean _saveCreds = false;
	private static String _credentialsUserName = "";
	private static String _credentialsUserPassword = "";

	/**
	 * Calls Drupal xmlrpc API to get the settings from the server and stores them locally
	 *
	 * @param licensekey
	 * @return true if settings have been loaded, otherwise false
	 */
	public static boolean loadSettings(Context context, SharedPreferences pref, String licensekey) {

		try {
			String mac = NetworkUtils.getMAC(context);
			String licenseUuid = licensekey + mac;
			licenseUuid = MCrypt.md5(licenseUuid);

			XMLRPCClient client = DrupalXMLRPC.getDrupalXML(pref, context);
			// The response must be an Object[] of maps; any other shape throws, is logged, and
			// makes this method return false.
			Object[] settings = (Object[]) client.call("goget.retrieve", licensekey, mac, licenseUuid);

			return doSettingsLoad(pref, settings);
		}catch(Exception ex){

			InformationHandler.logException(null, "DrupalSettingsStorer", "loadSettings", ex);
		}

		return false;
	}

	/**
	 * The cast of each entry sits outside the per-entry try, so a non-map element ends the whole
	 * loop with false, though entries before it stay saved. Any failure inside one entry is logged
	 * and only that entry is skipped.
	 */
	private static boolean doSettingsLoad(SharedPreferences pref, Object[] settings) {

		try {

			for (int i = 0; i < settings.length; i++) {

				@SuppressWarnings("unchecked")
				Map<String, Object> set = (Map<String, Object>) settings[i];

				try {

					// A missing "android" key gives null, and the contains call below throws, so
					// the entry is skipped.
					String field = (String) set.get("android");

					String datatype;
					String value;
					Boolean encrypted;

					if(field.contains("config_v4_rooms_near_by")){

						Object[] subSettings = (Object[]) set.get("value");

						String roomNodes = "";

						for(Object subSetting : subSettings){

							@SuppressWarnings("unchecked")
							Map<String, Object> subSettingMap = (Map<String, Object>) subSetting;

							// Room node ids are joined with ";": rooms 12 and 34 give "12;34;",
							// and the trailing separator is cut off below to leave "12;34".
							roomNodes += doSingleSettingLoad(pref, subSettingMap) + ";";
						}

						if(roomNodes.length() > 0){
							roomNodes = roomNodes.substring(0, roomNodes.length() - 1);
						}

						// The joined list overwrites any earlier wf_room_nodes value, and an empty
						// room array stores "".
						pref.edit().putString("wf_room_nodes", roomNodes).apply();

						continue;
					}


					// Only fields whose name contains config_ or field_ut_text are kept.
					if(!field.contains("config_") && !field.contains("field_ut_text")){
						continue;
					}

					datatype = (String) set.get("datatype");
					value = (String) set.get("value");
					// parseBoolean is true only for "true" in any case, and a missing key gives
					// false.
					encrypted = Boolean.parseBoolean((String) set.get("encrypted"));


					if ( encrypted ){
						value = getPassword(value);
					}

					//document variables saved
					saveSettingField(pref, field, datatype, value);


				} catch (Exception e) {

			InformationHandler.logException(null, "DrupalSettingsStorer", "doSettingsLoad", e);
				}
			}

			return true;

		} catch (Exception e) {
			// a malformed response counts as a failed load
		}

		return false;
	}

	/**
	 * Records the mapping both ways (wf_<nodeid>_app_licensekey to the room key, and wf_<key> to
	 * the node id), then saves the nested settings with the prefix. For example, node 12 with
	 * field config_x is stored as wf_12_config_x. If "settings" is missing, the exception reaches
	 * the caller's per-entry catch and the room list is not written.
	 */
	private static String doSingleSettingLoad(SharedPreferences pref, Map<String, Object> setting) {

		String roomNodeId = (String) setting.get("nodeid");
		String roomLicenseKey = (String) setting.get("licensekey");
		String prefix = "wf_" + roomNodeId + "_";

		pref.edit().putString(prefix + "app_licensekey", roomLicenseKey).apply();
		pref.edit().putString( "wf_" + roomLicenseKey, roomNodeId ).apply();

		Object[] settings = (Object[]) setting.get("settings");

		for(int i = 0; i < settings.length; i++){

			try {

				@SuppressWarnings("unchecked")
				Map<String, Object> set = (Map<String, Object>) settings[i];
				String field = (String) set.get("android");

				String datatype;
				String value;
				Boolean encrypted;

				// Nested room lists are skipped, so rooms never recurse.
				if(field.contains("config_v4_rooms_near_by")){

					continue;
				}

				datatype = (String) set.get("datatype");
				value = (String) set.get("value");
				encrypted = Boolean.parseBoolean((String) set.get("encrypted"));

				field = prefix + field;

				if(!field.contains("config_") && !field.contains("field_ut_text")){
					continue;
				}

				//document variables saved
				if (encrypted) {
					value = getPassword(value);
				}

				//document variables saved
				saveSettingField(pref, field, datatype, value);

			}catch(Exception e){

			InformationHandler.logException(null, "DrupalSettingsStorer", "doSingleSettingLoad", e);
			}
		}

		return roomNodeId;
	}

	/**
	 * An empty value is skipped for non-string types, so "" is never parsed as a number. A null
	 * value, a failed parse such as "abc" as int, or an unknown datatype stores nothing.
	 */
	private static void saveSettingField(SharedPreferences pref, String field, String datatype, String value){


		try {

			if (value.equals("") && !datatype.equals("string")) {
				return;
			}

			switch (datatype) {
				case "int":
					pref.edit().putInt(field, Integer.parseInt(value)).apply();
					break;

				case "float":
					pref.edit().putFloat(field, Float.parseFloat(value)).apply();
					break;

				case "long":
					pref.edit().putLong(field, Long.parseLong(value)).apply();
					break;

				case "bool":
					// Any text other than "true" stores false.
					pref.edit().putBoolean(field, Boolean.parseBoolean(value)).apply();
					break;

				case "string":
					pref.edit().putString(field, value).apply();
					break;
			}



		} catch(Exception e){

			InformationHandler.logException(null, "DrupalSettingsStorer", "saveSettingField", e);
		}
	}

	/**
	 * On any decryption failure the input comes back unchanged. On success the bytes become a
	 * String in the default charset, and characters up to U+0020 are trimmed from both ends.
	 */
	private static String getPassword( String value ){

		try {

			MCrypt mcrypt = new MCrypt();

			value = new String(mcrypt.decrypt(value));
			value = value.trim();

		} catch (Exception e) {

			InformationHandler.logException(null, "DrupalSettingsStorer", "getPassword", e);
		}

		return value;
	}


	/**
	 * Clear application's data, except the lib and databases folders and, if saved, the credentials
	 */
	public static void clearApplicationData(Context context, SharedPreferences pref) {
		try {

			// The credentials must be copied before the clear below, or they would be lost.
			if (pref.getBoolean("saveCredentials", false)) {
				setCredentials(pref);
			} else {
				_saveCreds = false;
				_credentialsUserName = "";
				_credentialsUserPassword = "";
			}

			// Clear the preferences
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.apply();

			File cacheDir = context.getCacheDir();
			// The parent of the cache directory is the app's data directory, whose children are
			// deleted except lib and databases.
			File appDir = new File(cacheDir.getParent());

			if (appDir.exists()) {
				String[] children = appDir.list();
				for (String s : children) {
					if (!s.equals("lib")
							&& !s.equals("databases")
							) {
						deleteDir(new File(appDir, s));
					}
				}
			}

			// The static fields hold the credentials only if saving is on; otherwise they are
			// empty and saving stays off.
			pref.edit().putBoolean("saveCredentials", _saveCreds).apply();
			pref.edit().putString("pref_v4_remote_username", _credentialsUserName).apply();
			pref.edit().putString("pref_v4_remote_password", _credentialsUserPassword).apply();

		} catch (Exception e) {

			InformationHandler.logException(null, "DrupalSettingsStorer", "clearApplicationData", e);
		}
	}

	private static void setCredentials(SharedPreferences pref) {
		_saveCreds = pref.getBoolean("saveCredentials", false);
		_credentialsUserName = pref.getString("pref_v4_remote_username", "");
		_credentialsUserPassword = pref.getString("pref_v4_remote_password", "");
	}

	/**
	 * Deletes depth first and stops with false at the first child that cannot be deleted. A plain
	 * file is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String s : children) {
				boolean success = deleteDir(new File(dir, s));
				if (!success) {
					return false;
				}
			}
		}

		return dir != null && dir.delete();

	}


}
