/*
 * Tries to restore a lost Wi-Fi connection by stepping through a repair sequence whose current
 * step is saved in preferences. startWifiFix registers a Wi-Fi state receiver and schedules
 * doCheck on a Timer, and each state change reschedules the check ten seconds later. With no
 * connectivity, doCheck reads the saved step and first turns Wi-Fi off, then on, then gives up: it
 * sets the repair-failed flag and calls stopCheck. The status string, the failed flag, the
 * receiver and the single Timer are shared by these paths, and checkRunning keeps a second start
 * from registering another receiver while a sequence is active.
 */
package com.ixberio.roomdisplay.v4.library.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class WifiFixer {

    private static final String TAG = "WifiFixer";

    //Context
    private GoGetActivity main;

    //Preferences
    private SharedPreferences prefs;

    //Receiver
    private BroadcastReceiver wifiReciever;

    //Timed Check
    private Timer timer;
    private WifiTimerTask wifiTimerTask;

    //Checking Wifi
    private Boolean checkRunning;

    //Constructor
    public WifiFixer(GoGetActivity main, SharedPreferences prefs){
        this.main = main;
        this.prefs = prefs;
        checkRunning = false;
    }//end WifiFixer

    //Start Fixing Wifi
    public void startWifiFix() {
        try {
            // A second call while a sequence is running does nothing.
            if(!checkRunning) {
                checkRunning = true;
                // Create Listener
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                wifiReciever = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Reads the failed flag through a new ObscuredSharedPreferences over the
                        // default preferences, not through the prefs field; once the flag is set,
                        // state changes no longer schedule checks.
                        if(!PreferenceWrapper.getBoolean(new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context)), getString(R.string.rd4_repair_wifi_failed), false)){
                            // Cancelling first keeps at most one check pending, so a burst of
                            // state broadcasts collapses into one check ten seconds after the last
                            // broadcast.
                            cancelTimer();
                            timer = new Timer();
                            wifiTimerTask = new WifiTimerTask();
                            timer.schedule(wifiTimerTask, 10 * 1000);
                        }//If
                    }//onReceive
                };
                main.registerReceiver(wifiReciever, filter);
                // The first check runs 10 ms after start without waiting for a broadcast, and it
                // runs whatever the failed flag says.
                cancelTimer();
                timer = new Timer();
                wifiTimerTask = new WifiTimerTask();
                timer.schedule(wifiTimerTask, 10);
            }//If
        }//try
        catch (Throwable e) {
            InformationHandler.logException(main, TAG, "startWifiFix", e);
        }
    }//startWifiFix

    //Timed Task
    class WifiTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, not on the main thread.
            doCheck();
        }//run
    }//WifiTimerTask

    //Check status and work out what we need to do
    private void doCheck(){
        main.addLog(TAG + ": " + "doCheck" + ": " + "start");

        String status = PreferenceWrapper.getString(prefs, getString(R.string.rd4_wifi_status), "");

        main.addLog(TAG + ": " + "doCheck" + ": " + "status: " + status);

        if (NetworkUtils.isWifiOrDisconnected(main)) {

            try {

                if (NetworkUtils.getConnectivityStatusBool(main)) {
                    //Working
                    prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                    // A working connection clears the status and stops listening, but the timer is
                    // not cancelled here; checkRunning is cleared so a later start can run again.
                    removeWifiReceiver();
                    checkRunning = false;
                } else {
                    // Each step saves the next status before it acts, so the check triggered by
                    // the resulting state broadcast takes the following branch. Example with no
                    // connectivity: status "" saves "disable" and turns Wi-Fi off; ten seconds
                    // after the broadcast, status "disable" saves "enabled" and turns Wi-Fi on;
                    // the next check sees "enabled" and falls to the failure branch.
                    if (status.equals("")) {
                        //Do next step
                        try {
                            prefs.edit().putString(getString(R.string.rd4_wifi_status), "disable").apply();
                            NetworkUtils.deactivateWifi(main);
                        } catch (Exception e) {
                            InformationHandler.logException(main, TAG, "doCheck", e);
                        }
                        main.addLog(TAG + ": " + "doCheck" + ": " + "status: " + "disable wifi");
                    } else if (status.equals("disable")) {
                        //Do next step
                        try {
                            prefs.edit().putString(getString(R.string.rd4_wifi_status), "enabled").apply();
                            NetworkUtils.activateWifi(main);
                        } catch (Exception e) {
                            InformationHandler.logException(main, TAG, "doCheck", e);
                        }
                        main.addLog(TAG + ": " + "doCheck" + ": " + "status: " + "enable wifi");
                    } else {
                        //Failed
                        try {
                            // The status is reset so a later sequence starts again from the first
                            // step, and the failed flag stops the receiver from scheduling more
                            // checks.
                            stopCheck();
                            prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                            prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
                            NetworkUtils.reconnectWifi(main);
                            main.addLog(TAG + ": " + "doCheck" + ": " + "status: " + "nothing seems to work");
                        } catch (Exception e) {
                            InformationHandler.logException(main, TAG, "doCheck", e);
                        }
                    }//else
                }//else
            }//try
            catch (Throwable e) {
                // Any unexpected error ends the sequence the same way the failure branch does.
                InformationHandler.logException(main, TAG, "doCheck", e);
                stopCheck();
                prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
            }//catch
        }//If
        else{
            try {
                // When isWifiOrDisconnected returns false, no Wi-Fi step is tried; the sequence is
                // stopped and marked failed.
                stopCheck();
                prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
            }
            catch (Throwable e) {
                InformationHandler.logException(main, TAG, "doCheck", e);
            }//catch
        }//else
        main.addLog(TAG + ": " + "doCheck" + ": " + "finish");
    }//doCheck

    //Remove WifiReceiver
    private void removeWifiReceiver(){
        try {
            if (wifiReciever != null) {
                main.unregisterReceiver(wifiReciever);
                wifiReciever = null;
            }//if
        }//try
        catch (Exception e) {
            InformationHandler.logException(main, TAG, "removeWifiReceiver", e);
        }//catch
    }//removeWifiReceiver

    //Stop Running Checks
    public void stopCheck(){
        // Reset outside the try, so a later startWifiFix can run even if the cleanup below throws.
        checkRunning = false;
        try {
            removeWifiReceiver();
            cancelTimer();
            // Wi-Fi is switched back on when stopping, so a sequence stopped after the disable
            // step does not leave it off.
            NetworkUtils.activateWifi(main);
        } catch (Exception e) {
            InformationHandler.logException(main, TAG, "stopCheck", e);
        }
    }//stopCheck

    //Cancel Timer
    private void cancelTimer(){
        if (timer != null) {
            // Timer.cancel drops pending tasks; when it is called from inside a running task, that
            // task still finishes.
            timer.cancel();
        }//if
    }//cancelTimer

    //Get string from resources
    private String getString(int resId) {
        // Preference keys are resource strings resolved through the activity.
        return main.getResources().getString(resId);
    }//getString
}//WifiFixer
