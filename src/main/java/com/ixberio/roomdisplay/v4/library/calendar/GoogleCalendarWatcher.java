/*
 * Opens and stops push-notification channels on a Google Calendar through the client held by a
 * GoogleCalendarWorker. startWatching sends a web-hook watch request whose channel id packs the
 * node, license key, direction, source and current time. stopWatching stops a channel given its id
 * and resource id. Each public method calls a private overload with isFresh true, so an
 * "Unauthorized" failure refreshes the client once and retries once.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Channel;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoogleCalendarWatcher {
    private static final String TAG = "GoogleCalendarWatcher";

    /**
     * Returns the Channel reported by the server. It returns null when the worker has no client,
     * or when the request still fails after the one retry.
     */
    public static Channel startWatching(GoGetActivity activity, GoogleCalendarWorker gWorker, String calendarId, String licenseKey, int direction, String calendarSource, String nodeId) {
        return startWatching(activity, gWorker, calendarId, licenseKey, direction, calendarSource, nodeId, true);
    }

    private static Channel startWatching(GoGetActivity activity, GoogleCalendarWorker gWorker, String calendarId, String licenseKey, int direction, String calendarSource, String nodeId, boolean isFresh) {
        try {
            Channel channel = null;
            Log.v(TAG, "Starting to watch.");
            Calendar calendarService = gWorker.getClient();
            if (calendarService != null) {
                Channel sendChannel = new Channel();
                // With node "2", key "K", direction 0 and source "google" at epoch-millisecond t,
                // the id is "goget=2=pushid=K=major=0=type=google=time=t". The timestamp gives
                // each new watch a different id, unless two are made in the same millisecond.
                sendChannel.setId("goget=" + nodeId + "=pushid=" + licenseKey + "=major=" + direction + "=type=" + calendarSource + "=time=" + new Date().getTime());
                sendChannel.setType("web_hook");
                if(activity.isProduction()){
                    sendChannel.setAddress("https://notify.service.example/pushyresponse.php");
                }
                else{
                    sendChannel.setAddress("https://notify.service.example/pushyresponsetest.php");
                }
                // The calendarId argument goes only into the token; the calendar that is watched
                // is the one named by gWorker.getCalendarID().
                sendChannel.setToken(calendarId);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("ttl", "3600");
                sendChannel.setParams(parameters);

                try {
                    channel = calendarService.events().watch(gWorker.getCalendarID(), sendChannel).execute();
                } catch (Exception e) {
                    Log.e("GoogleCalendarWAtcher", "startWatching", e);
                    // On the retry, isFresh is false, which stops the recursion. A null exception
                    // message is treated as not "Unauthorized".
                    if (e.getMessage() != null && e.getMessage().contains("Unauthorized") && isFresh) {
                        gWorker.refreshClient();
                        return startWatching(activity, gWorker, calendarId, licenseKey, direction, calendarSource, nodeId, false);
                    } else {
                        activity.addMessage("GoogleCalendarWatcher: startWatching: error: " + nodeId);
                        activity.addLog(e);
                    }
                }
            }
            return channel;
        } catch (Throwable t) {
            Log.e("GoogleCalendarWatcher", "startWatching", t);
            return null;
        }
    }

    /**
     * googleToken is used as the channel id and googleCalendar as its resource id. Both must be
     * non-null. If either is empty, the method returns false without sending a request. It returns
     * true only when the stop call completes.
     */
    public static Boolean stopWatching(GoGetActivity activity, GoogleCalendarWorker gWorker, String googleToken, String googleCalendar){
        return stopWatching(activity, gWorker, googleToken, googleCalendar, true);
    }

    private static Boolean stopWatching(GoGetActivity activity, GoogleCalendarWorker gWorker, String googleToken, String googleCalendar, boolean isFresh) {
        Boolean toReturn = false;
        if (!googleToken.equals("") && !googleCalendar.equals("")) {
            Calendar calendarService = gWorker.getClient();
            Channel returnedChannel = new Channel();
            returnedChannel.setId(googleToken);
            returnedChannel.setResourceId(googleCalendar);
            try {
                // If getClient returned null, the NullPointerException raised here is caught by
                // the general handler below, logged, and false is returned.
                calendarService.channels().stop(returnedChannel).execute();
                toReturn = true;
            }
            catch(SocketTimeoutException e){
                activity.addMessage("GoogleCalendarWatcher: stopWatching timed out.");
            }
            catch(Exception e){
                Log.e("GoogleCalendarWatcher", "stopWatching", e);
                if(e.getMessage() != null && e.getMessage().contains("Unauthorized") && isFresh){
                    gWorker.refreshClient();
                    return stopWatching(activity, gWorker, googleToken, googleCalendar, false);
                }
                else{
                    activity.addLog(e);
                }
            }
        }
        return toReturn;
    }
}
