/*
 * Answers network questions through the Wi-Fi, connectivity and network-interface APIs: the unit's
 * MAC address, whether a network is connected or is Wi-Fi, and switching or reconnecting Wi-Fi.
 * Every call takes a Context and looks up the system service afresh, so nothing is cached between
 * calls. getMAC tries its sources in order, first the Wi-Fi connection info and then the wlan0 and
 * eth0 interfaces. Failures are logged through InformationHandler instead of thrown.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.net.NetworkInterface;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Android 6 and later report this address to apps instead of the real one.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * Gets the MAC address that identifies this unit, as lowercase hex pairs separated by ':'.
     * Where Wi-Fi hides it, the address of wlan0 is read, then eth0; if neither can be read the
     * hidden address is returned, so the result is never null.
     */
    @SuppressWarnings("deprecation")
    public static String getMAC(Context context) {
        try {
            WifiInfo info = getWifiManager(context).getConnectionInfo();
            // getConnectionInfo can return null, and the address it holds can be null, empty or
            // the placeholder; all of these fall through to the interface lookup.
            String mac = info != null ? info.getMacAddress() : null;

            if (mac != null && !mac.isEmpty() && !mac.equals(HIDDEN_MAC))
                return mac.toLowerCase();
        } catch (Throwable t) {
            InformationHandler.logException(context, TAG, "getMAC", t);
        }

        // Reached both after an exception and after a hidden or missing address, since the catch
        // does not return.
        String mac = getInterfaceMAC("wlan0");

        if (mac == null)
            mac = getInterfaceMAC("eth0");

        return mac != null ? mac : HIDDEN_MAC;
    }

    private static String getInterfaceMAC(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            // getByName returns null for an interface the device does not have, which gives null
            // here, and the caller then moves on to eth0.
            byte[] address = networkInterface != null ? networkInterface.getHardwareAddress() : null;

            if (address == null || address.length == 0)
                return null;

            StringBuilder builder = new StringBuilder();
            for (byte part : address) {
                if (builder.length() > 0)
                    builder.append(':');
                // Masking with 0xff makes the byte unsigned, so -2 prints as "fe" rather than as a
                // negative number.
                builder.append(String.format("%02x", part & 0xff));
            }

            return builder.toString();
        } catch (Throwable t) {
            // No Context is at hand in this method, so null is passed to the logger.
            InformationHandler.logException(null, TAG, "getInterfaceMAC", t);
        }

        return null;
    }

    /**
     * Gets if the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean getConnectivityStatusBool(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Gets if there is no active network or the active network is Wi-Fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiOrDisconnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Having no active network also gives true, so callers get true both when offline and when
        // on Wi-Fi. Mobile data or Ethernet gives false.
        return info == null || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Turns Wi-Fi on if it is off.
     */
    public static void startWifi(Context context) {
        try {
            WifiManager wifiManager = getWifiManager(context);

            // setWifiEnabled is called only when the radio is off, so an enabled radio is left
            // untouched.
            if (!wifiManager.isWifiEnabled())
                activateWifi(context);
        } catch (Throwable t) {
            InformationHandler.logException(context, TAG, "startWifi", t);
        }
    }

    @SuppressWarnings("deprecation")
    public static void activateWifi(Context context) {
        // The boolean result of setWifiEnabled is ignored, so a refused change goes unnoticed
        // here.
        getWifiManager(context).setWifiEnabled(true);
    }

    @SuppressWarnings("deprecation")
    public static void deactivateWifi(Context context) {
        getWifiManager(context).setWifiEnabled(false);
    }

    @SuppressWarnings("deprecation")
    public static void reconnectWifi(Context context) {
        getWifiManager(context).reconnect();
    }

    private static WifiManager getWifiManager(Context context) {
        // The application context keeps the manager from holding on to an activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork(Context context) {
        // Uses the given context directly, unlike getWifiManager. getActiveNetworkInfo returns
        // null when there is no default network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
