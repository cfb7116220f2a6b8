/*
 * Downloads a settings document over plain HTTP and returns its body as text; getBaseUrl builds
 * the address for port 8080 of a given host.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfflineSettingsFetcher {

    static final private String TAG = "OfflineSettingsFetcher";
    /**
     * ipaddress must be a full URL, such as one from getBaseUrl. Returns the body, "404" when the
     * response code read after the body is 404, or "" on any failure. The connection is always
     * disconnected in finally.
     */
    static public String downloadSettings(String ipaddress) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(ipaddress);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);

            StringWriter writer = new StringWriter();

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[1024];
            // Loop with an empty body: each read of up to 1024 bytes is decoded with the platform
            // default charset and appended until read returns -1.
            for (int numRead;
                 (numRead = in.read(buffer)) != -1;
                 writer.write(new String(buffer, 0, numRead))) ;

            in.close();

            return urlConnection.getResponseCode() == 404 ? "404" : writer.toString();
        } catch (FileNotFoundException ignore) {
            Log.e(TAG, "Unable to download json.");
        } catch (Throwable ignore) {
            InformationHandler.logException(null, TAG, "downloadSettings", ignore);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return "";
    }

    static public String getBaseUrl(String ipaddress) {
        return String.format("http://%s:8080/", ipaddress);
    }

}
