/*
 * Creates and deletes change-notification subscriptions on a user's events over HTTP. It uses the
 * access headers, graph URL, resource and token refresh of an Office365CalendarWorker.
 * startWatching posts a JSON subscription that asks to expire 24 hours ahead, then wraps the
 * returned id and expiry in an Office365CalendarSubscription. stopWatching deletes a subscription
 * by that id. Both retry once after refreshing the token when a failure message contains "Value
 * error".
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.utils.HTTPUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365CalendarWatcher {
    private static final String TAG = "Office365Watcher";

    /**
     * Returns the new subscription, or null when the request, the response parsing or the single
     * retry fails.
     */
    public static Office365CalendarSubscription startWatching(GoGetActivity activity, Office365CalendarWorker officeCalendarWorker, String calendarId, String licenseKey, int direction, String calendarSource, String nodeId) {
        return startWatching(activity, officeCalendarWorker, calendarId, licenseKey, direction, calendarSource, nodeId, true);
    }

    private static Office365CalendarSubscription startWatching(GoGetActivity activity, Office365CalendarWorker officeCalendarWorker, String calendarId, String licenseKey, int direction, String calendarSource, String nodeId, boolean isFresh) {

        Office365CalendarSubscription toReturn = null;
        try {
            Log.v(TAG, "Starting to watch.");

            // get header values for calling services
            Map<String, String> headerValues = officeCalendarWorker.getAccessHeaders();

            // UTC, to match the literal 'Z'. Seven 'S' letters zero-pad milliseconds instead of
            // adding precision, e.g. 123 ms becomes "0000123".
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Reads whole seconds only; the fraction and the trailing 'Z' are ignored.
            final SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // 1440 minutes is 24 hours from now. A call at 08:15:00.123 UTC requests expiry at
            // 08:15:00.0000123Z the next day; the Date is an instant, so the device time zone does
            // not shift it.
            Calendar expireDate = Calendar.getInstance();
            expireDate.add(Calendar.MINUTE, 1440);
            Date expire = expireDate.getTime();

            // Uses the same pattern as the Google channel id. Here, however, the time field holds
            // the requested expiry in epoch milliseconds, not the current time.
            String clientState = "goget=" + nodeId + "=pushid=" + licenseKey + "=major=" + direction + "=type=" + calendarSource + "=time=" + expire.getTime();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("changeType", "created,updated,deleted");

            if (activity.isProduction()) {
                jsonObject.put("notificationUrl", "https://notify.service.example/o365pushy.php");
            } else {
                jsonObject.put("notificationUrl", "https://notify.service.example/o365pushytest.php");
            }

            jsonObject.put("clientState", clientState);
            // For resource "R" the watched path is "/users/R/events".
            jsonObject.put("resource", "/users/" + officeCalendarWorker.getO365Resource() + "/events");

            jsonObject.put("expirationDateTime", dateFormat.format(expire));

            String response = HTTPUtils.doHTTPPost(officeCalendarWorker.getGraphUrl() + "/subscriptions", headerValues, jsonObject);
            try {
                // The response must be JSON with "id" and "expirationDateTime". If either is
                // missing, or the body is not JSON, the JSONException is logged and toReturn stays
                // null. Otherwise the stored expiry is the one the server returned, cut to whole
                // seconds.
                jsonObject = new JSONObject(response);
                String subscriptionId = jsonObject.getString("id");

                Date newExpire = parseFormat.parse(jsonObject.getString("expirationDateTime"));
                toReturn = new Office365CalendarSubscription(newExpire, subscriptionId);
            } catch (JSONException je) {
                InformationHandler.logException(activity, TAG, "refreshToken", je);
            }
            Log.d("O365CalendarWatcher", "Subscription successful");
            return toReturn;

        } catch (Throwable t) {
            // Covers any failure, including an HTTP failure and a failed date parse. A null
            // message is treated as not a "Value error".
            if (t.getMessage() != null && t.getMessage().contains("Value error") && isFresh) {
                // Refresh the access token from Office365 service.
                officeCalendarWorker.refreshToken();
                return startWatching(activity, officeCalendarWorker, calendarId, licenseKey, direction, calendarSource,
                        nodeId, false);
            } else {
                InformationHandler.logException(activity, TAG, "startWatching", t);
            }
        }

        return null;
    }

    public static Boolean stopWatching(GoGetActivity activity, Office365CalendarWorker officeCalendarWorker, String subscriptionId){
        return stopWatching(activity, officeCalendarWorker, subscriptionId, true);
    }

    /**
     * A null id returns true without any request. Otherwise the result is true only when doHTTPDEL
     * returns the string "204"; "200" or any other reply gives false with no retry. A thrown
     * failure retries once on "Value error", and otherwise is logged and gives false.
     */
    private static Boolean stopWatching(GoGetActivity activity, Office365CalendarWorker officeCalendarWorker, String subscriptionId, boolean isFresh) {
        Log.v(TAG, "Stop watch.");
        Boolean toReturn = true;

        if (subscriptionId != null) {
            try {
                // get header values for calling services
                Map<String, String> headerValues = officeCalendarWorker.getAccessHeaders();

                String response = HTTPUtils.doHTTPDEL(officeCalendarWorker.getGraphUrl() + "/subscriptions/" + subscriptionId, headerValues);

                toReturn = (response.equals("204"));
            } catch (Throwable t) {
                if (t.getMessage() != null && t.getMessage().contains("Value error") && isFresh) {
                    officeCalendarWorker.refreshToken();
                    return stopWatching(activity, officeCalendarWorker, subscriptionId, false);
                }
                else {
                    InformationHandler.logException(activity, TAG, "stopWatching", t);
                    toReturn = false;
                }
            }
        }
        return toReturn;
    }
}
