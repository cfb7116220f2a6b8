/*
 * Registers or removes this device against a license key through the XML-RPC server. Both methods
 * hash the request fields with MD5 as "auth" and accept a "success" reply only when the server
 * echoes that hash. They return a code or a message depending on codes. Registration uses the
 * server set in shared preferences, while removal uses an explicit host and user.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;

import java.util.Map;

/**
 * V4 remoted Drupal actions/methods for license management.
 * 
 */
public class DrupalLicenseManager {

	/**
	 * User the Drupal XMLRPC server to register this device.
	 * 
	 * @param prefs
	 *            Current Shared Preferences
	 * @param context
	 *            The Application context
	 * @param licenseKey
	 *            The license to register against
	 * @param codes
	 *            Do we wish to return codes - false means we wish the message
	 *            instead
	 * @return either a code or a message with the registration request.
	 */
	public static String doRegistration( SharedPreferences prefs, Context context, String licenseKey, boolean codes ) {
		// The default is "Error" even when codes is true; it is returned on any exception or an
		// auth mismatch.
		String rReturn = "Error";
		try {
			String mac = NetworkUtils.getMAC( context );
			String version = context.getString( R.string.app_version_number );
			// Includes the app version, so the hash the server echoes must match this exact
			// version string.
			String auth = licenseKey + mac + version;

			Map<?, ?> responseData = (Map<?, ?>) DrupalXMLRPC.getDrupalXML( prefs, context ).call( "goget.create", licenseKey,mac, version, MCrypt.md5(auth) );

			if ( ( (String) responseData.get( "result" ) ).equals( "success" ) ) {
				if ( MCrypt.md5(auth).equals( responseData.get( "auth" ) ) ) {
					rReturn = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "result" );
				}
			} else {
				// On a non-success reply the server's code or message is returned without an auth
				// check.
				rReturn = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "message" );
			}
		} catch ( Exception e ) {
			e.toString();
		}

		return rReturn;
	}

	/**
	 * User the Drupal XMLRPC server to remove the registration of this device.
	 * 
	 * @param prefs
	 *            Current Shared Preferences
	 * @param context
	 *            The Application context
	 * @param licenseKey
	 *            The license to remove the registration from
	 * @param host to use
	 * @param user of remote
	 * @param codes
	 *            Do we wish to return codes - false means we wish the message
	 *            instead
	 * @return either a code or a message with the removal request.
	 */
	public static String doRemoveRegistration( SharedPreferences prefs, Context context, String licenseKey, String host, String user, boolean codes) {
		String rReturn = "Error";
		try {
			String mac = NetworkUtils.getMAC( context );
			// Removal hashes only the key and MAC, not the version.
			String auth = licenseKey + mac;

			// Uses the given host and user instead of the connection settings in prefs.
			Map<?, ?> responseData = (Map<?, ?>) DrupalXMLRPC.getDrupalXML( context, host, user ).call( "goget.remove", licenseKey,mac, MCrypt.md5(auth) );

			if ( ( (String) responseData.get( "result" ) ).equals( "success" ) ) {
				if ( MCrypt.md5(auth).equals( responseData.get( "auth" ) ) ) {
					rReturn = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "result" );
				}
			} else {
				rReturn = codes ? (String) responseData.get( "code" ) : (String) responseData.get( "message" );
			}
		} catch ( Exception e ) {
		}

		// Any exception is ignored here, leaving the "Error" default as the result.
		return rReturn;
	}
}
