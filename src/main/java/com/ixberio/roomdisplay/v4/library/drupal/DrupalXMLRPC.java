/*
 * Builds an XML-RPC client for the service URL held in string resources, logging in with a
 * username and password. A username prefixed "rdctest:" or "staging:" switches to that URL
 * resource and has the prefix removed before login. The method returns null if the chosen URL is
 * malformed.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.MalformedURLException;
import java.net.URL;

public class DrupalXMLRPC {

	public static XMLRPCClient getDrupalXML( SharedPreferences pref, Context c ){
		return getDrupalXML( c, pref.getString(c.getString(R.string.pref_v4_remote_username), ""), pref.getString(c.getString(R.string.pref_v4_remote_password), "") );
	}

	public static XMLRPCClient getDrupalXML(Context c, String userName, String password) {
		XMLRPCClient xMLRPCClient = null;
		try {

			String uri = c.getString(R.string.rdc_drupal_url);

			if (userName.startsWith("rdctest:")) {
				uri = c.getString(R.string.rdc_drupal_url_test);
				// replace removes every occurrence, so "rdctest:user1" logs in as "user1".
				userName = userName.replace("rdctest:", "");
			} else if (userName.startsWith("staging:")) {
				uri = c.getString(R.string.staging_drupal_url);
				userName = userName.replace("staging:", "");
			}

			URL url = new URL(uri);


			xMLRPCClient = new XMLRPCClient(url);

			xMLRPCClient.setLoginData(userName, password);

		} catch (MalformedURLException e) {e.printStackTrace();}

		// This is null on a malformed URL, and callers' later calls on it then throw inside their
		// own try blocks.
		return xMLRPCClient;
	}
}
