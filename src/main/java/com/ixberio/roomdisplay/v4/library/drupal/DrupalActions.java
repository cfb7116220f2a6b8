/*
 * Calls remote XML-RPC methods through DrupalXMLRPC for push registration, license pings and key
 * retrieval. Each call sends an MD5 of the request fields as the "auth" argument. A "success"
 * reply is accepted only when the server echoes that same MD5 back, otherwise the default failure
 * value is returned. Results are either a numeric code or a message, depending on codes.
 * Exceptions are logged through InformationHandler instead of thrown, except in retriveKeys.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * V4 remote Drupal actions/methods for license management.
 * 
 */
public class DrupalActions {

	/**
	 * Register the push id with the server.
	 * 
	 * @param prefs
	 *            Shared preferences so we don't need to look them up again.
	 * @param context
	 *            Application context.
	 * @param pushId
	 *            Pushy id string
	 * @param userId 
	 *            username/userId for push load
	 * @param codes 
	 *            Should we use numerical codes.
	 * @return result of the registration
	 */
	public static String doPushyRegister(SharedPreferences prefs, Context context, String pushId, String userId, boolean codes) {
		// Failure default, which is kept when the call throws or the echoed auth does not match.
		String result = codes ? "2" : "Error";
		try {
			String mac = NetworkUtils.getMAC( context );
			String auth =  pushId+mac+userId;		
			Map<?, ?> responseData = (Map<?, ?>) DrupalXMLRPC.getDrupalXML( prefs, context ).call( "goget.push_register", pushId, mac, userId, MCrypt.md5(auth) );
			//evaluate and build array
			if ( ( (String) responseData.get( "result" ) ).equals( "success" ) ) {
				if ( MCrypt.md5(auth).equals( responseData.get( "auth" ) ) ) {
					result = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "result" );
				}
			} else {
			    result = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "message" );
			}
		} catch ( Exception e ) {
			InformationHandler.logException( null, "DrupalActions", "doPushyRegister", e );
		}
	
		return result;
	}

	/**
	 * Ping the server.
	 * 
	 * @param prefs
	 *            Shared preferences so we don't need to look them up again.
	 * @param context
	 *            Application context.
	 * @param key
	 *            A license key string
	 * @param time
	 *            time zone string
	 * @param codes
	 *            Should we use numerical codes.
	 * @return result of the ping
	 */
	public static String doPingUpdate( SharedPreferences prefs, Context context, String key, String time, boolean codes ) {
		String result = codes ? "2" : "Error";
		// With the remote username "demomode" (any letter case) no request is sent and the failure
		// default is returned.
		if (!prefs.getString(context.getString(R.string.pref_v4_remote_username),"").equalsIgnoreCase("demomode")) {
			try {
				String mac = NetworkUtils.getMAC( context );
				String version = context.getString( R.string.app_version_number );
				String deviceInfo = getDeviceInfo(context);
				// deviceInfo is sent with the request but is not part of the hashed auth string.
				String auth = key + mac + version + time;

				Map<?, ?> responseData = (Map<?, ?>) DrupalXMLRPC.getDrupalXML( prefs, context ).call( "goget.ping", key, mac, version, time, MCrypt.md5( auth ), deviceInfo);
				// evaluate and build array
				if ( ( (String) responseData.get( "result" ) ).equals( "success" ) ) {
					if ( MCrypt.md5( auth ).equals( responseData.get( "auth" ) ) ) {
						result = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "result" );
					}
				} else {
					result = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "message" );
				}
			} catch ( Exception e ) {
				InformationHandler.logException( null, "DrupalActions", "doPingUpdate", e );
			}
		}
		return result;
	}
	
	/**
	 * Retrieve the keys from server.
	 * 
	 * @param prefs
	 *            Shared preferences so we don't need to look them up again.
	 * @param context
	 *            Application context.
	 * @param codes
	 *            Should we use numerical codes.
	 * @return result of the Key retrieval
	 */
	public static Map<String, String> retriveKeys( SharedPreferences prefs, Context context, boolean codes) throws XMLRPCException {
		Map<String, String> result = new HashMap<String, String>();
		
		String user = prefs.getString( context.getString( R.string.pref_v4_remote_username ), "" );
		// Every occurrence of both markers is removed, e.g. "staging:room1" becomes "room1", and
		// this stripped name is what is sent and hashed.
		if (user.startsWith("rdctest:")||user.startsWith("staging:")) {
			user = user.replace("rdctest:", "");
			user = user.replace("staging:", "");
		}

		// A resource value that is not a number throws NumberFormatException out of this method.
		int majorNumber = Integer .parseInt( context.getString( R.string.app_major_number ));
		String mac = NetworkUtils.getMAC( context );
		String auth = user+mac;

		XMLRPCClient client = DrupalXMLRPC.getDrupalXML( prefs, context );
		// Unlike the other calls, failures of the remote call propagate as exceptions to the
		// caller.
		Object[] serverKeys = (Object[]) client.call( "goget.retrieve_keys", user, mac, MCrypt.md5(auth), majorNumber);
		//evaluate and build array	
		for (int i = 0; i < serverKeys.length; i++) {
			// An entry that is not a map is logged and skipped, and the remaining entries are
			// still read.
			try {
				Map<?, ?> temp = (Map<?, ?>) serverKeys[i];
				// Keyed by license key, so a repeated key keeps only the last room name.
				result.put((String) temp.get("licensekey"), (String) temp.get("roomname"));
			} catch ( Exception e ) {
				InformationHandler.logException( null, "DrupalActions", "retriveKeys", e );
			}
		}
		
		return result;
	}
	/**
	 * Build a JSON description of the device.
	 * 
	 * @param context 
	 *            The Application context
	 * @return device info
	 */
	static public String getDeviceInfo(Context context) {
		// The configuration orientation int is stored as it is.
		int orientation = context.getResources().getConfiguration().orientation;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("orientation",orientation);
			jsonObject.put("deviceModel",Build.MODEL);
			jsonObject.put("deviceBrand",Build.BRAND);
			jsonObject.put("manufacturer",Build.MANUFACTURER);
			jsonObject.put("firmWare",Build.DISPLAY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonObject.toString();
	}
}
