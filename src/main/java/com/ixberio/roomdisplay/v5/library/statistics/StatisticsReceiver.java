/*
 * Reacts to a broadcast by starting the statistics sending service, and logs anything thrown while
 * doing so. A private helper holds a second path for the same job. It reads ready events from the
 * statistics database, strips their row ids, sends the events, deletes those rows and then
 * finishes the pending broadcast result.
 */
package com.ixberio.roomdisplay.v5.library.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalStatistics;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisticsReceiver extends BroadcastReceiver {

    private static final String TAG = "StatisticsReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            // onReceive does no sending itself; it only launches the service, which does the work
            // on its own thread.
            Intent statisticsService = new Intent(context, StatisticsService.class);
            context.startService(statisticsService);
        } catch (Throwable e) {
            InformationHandler.logException(context, TAG, "onReceive", e);
        }
    }

    private void sendAllAvailableEvents(final Context innerContext)
    {
        final SharedPreferences prefs = new ObscuredSharedPreferences(innerContext, PreferenceManager.getDefaultSharedPreferences(innerContext));
        // goAsync keeps the broadcast pending after this method returns, until the worker calls
        // finish on the returned result.
        final PendingResult result = goAsync();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Long> rows = new ArrayList<>();
                    StatisticsDBHelper db = new StatisticsDBHelper(innerContext);

                    ArrayList<HashMap<String, String>> events = db.getReadyEventsAsMap();

                    if (events.size() > 0) {
                        for (HashMap<String, String> event : events) {
                            // Row ids are collected before they are removed, so the sent maps hold
                            // only event fields and the same rows can still be deleted after
                            // sending.
                            rows.add(new Long(event.get("row_id")));
                            event.remove("row_id");
                        }

                        DrupalStatistics.sendEvents(prefs, innerContext, events);

                        for (Long row : rows) {
                            db.deleteEvent(row);
                        }
                    }
                } catch (Throwable e)
                {
                    InformationHandler.logException(innerContext, TAG, "run", e);
                }

                // The result code and finish come after the try block, so the broadcast is
                // completed whether or not sending threw.
                result.setResultCode(1);
                result.finish();
            }
        });

        worker.start();
    }
}
