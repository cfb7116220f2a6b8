/*
 * Sends statistic events to the server over XML-RPC, using a client from DrupalXMLRPC with the
 * stored login. One overload sends a single event map with a hashed token. The batch overload
 * builds an identifier string from every event_id and sends it together with its MCrypt.md5 hash.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

import de.timroes.axmlrpc.XMLRPCClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrupalStatistics {

	/**
	 * Call Drupal xmlrpc API to save statistics on server
	 *
	 * @param statistics the event fields to send
	 *
	 * @return always "Error"
	 */
	public static String sendEvents(SharedPreferences pref, Context context, Map<String, String> statistics) {
		try {
			XMLRPCClient client = DrupalXMLRPC.getDrupalXML(pref, context);

			String token = "STATISTICS_TOKEN_PLACEHOLDER";
			client.call("goget.statistics_add", statistics, MCrypt.md5(token));

		} catch (Exception e) {
			Log.e("DrupalStatistics", "sendEvents", e);
		}
		// The call's result is never read, so the returned text says nothing about delivery, and
		// failures are only logged.
		return "Error";
	}

	public static String sendEvents(SharedPreferences pref, Context context, ArrayList<HashMap<String, String>> statistics) {

		String response = "Error";
		try {

			String identifiers = "";
			XMLRPCClient client = DrupalXMLRPC.getDrupalXML(pref, context);

			for(HashMap<String, String> stat : statistics){
				// Event ids "7" and "9" give "79", and a missing event_id adds "null".
				identifiers += stat.get("event_id");
			}

			Object result = client.call("goget.statistics_add_batch", statistics, identifiers, MCrypt.md5(identifiers));

			// Any non-null result counts as success, and an exception keeps "Error".
			if(result != null){
				response = "Success";
			}
		} catch (Exception e) {
			Log.e("DrupalStatistics", "sendEvents", e);
		}
		return response;
	}
}
