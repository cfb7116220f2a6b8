/*
 * Runs a one-shot background job that sends stored statistics events and then stops the service.
 * onStartCommand starts a single worker thread created in onCreate, and a running flag prevents
 * starting it a second time. The worker reads ready events from the statistics database and sends
 * them, deletes their rows unless the send reports an error, closes the database and calls
 * stopSelf. The addMessage and addLog helpers always write to the Android log, and write to a file
 * log when the debug flags set by the worker allow it.
 */
package com.ixberio.roomdisplay.v5.library.statistics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalStatistics;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v5.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisticsService extends Service implements ILoggingActivity
{
    private static final String TAG = "StatisticsService";

    /**
     * Holds the service itself, so the worker can pass it as the Context for the database helper
     * and the event sender.
     */
    private Context context;

    private Thread      _backgroundThread;
    /**
     * Set on the first start command and cleared in onDestroy; it keeps start from being called
     * twice on the same Thread, which Thread rejects.
     */
    private boolean     _isRunning;
    /**
     * Both debug flags stay false until the worker sets them, so the opening "started" message
     * goes only to the Android log.
     */
    private boolean     _doDebug;
    private boolean     _doDebugVerbose;
    private SharedPreferences _prefs;

    public void onCreate()
    {
        this.context = this;

        this._isRunning = false;
        this._prefs = new ObscuredSharedPreferences(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
        this._backgroundThread = new Thread(SendStatistics);

        // Uncaught errors from the worker are written only to the Android log, in place of the
        // thread's default handling.
        this._backgroundThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "thread", ex);
            }
        });
    }

    public void onDestroy() {
        this._isRunning = false;
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(!this._isRunning)
        {
            this._isRunning = true;
            this._backgroundThread.start();
        }

        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // instance builds a fresh thread in onCreate.
        return Service.START_STICKY;
    }

    private Runnable SendStatistics = new Runnable()
    {
        public void run()
        {
            addMessage(TAG + ": SendStatistics started");

            long startTime = System.currentTimeMillis();

            try {
                ArrayList<Long> rows = new ArrayList<>();
                StatisticsDBHelper db = new StatisticsDBHelper(context);
                // File logging for addMessage is switched on for every run, while verbose file
                // logging for addLog follows the stored preference and defaults to off.
                _doDebug = true;
                _doDebugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_verbose), false);

                try {
                    ArrayList<HashMap<String, String>> events = db.getReadyEventsAsMap();

                    if (events.size() > 0) {

                        addLog(TAG + ": Found events sending " + Integer.toString(events.size()));

                        for (HashMap<String, String> event : events) {
                            // Ids are removed from each map before sending and kept in order, so
                            // exactly these rows are deleted afterwards.
                            rows.add(Long.valueOf(event.get("row_id")));
                            event.remove("row_id");
                        }

                        String result = DrupalStatistics.sendEvents(_prefs, context, events);

                        // A returned "Error" is logged and the rows are kept, so those events
                        // can be sent again on a later run.
                        if (result != null && result.equals("Error")) {
                            addMessage(TAG + ": Sending statistics failed");
                        } else {
                            // Any result other than "Error", null included, counts as sent, and
                            // the rows are removed.
                            for (Long row : rows) {
                                db.deleteEvent(row);
                            }
                        }
                    } else {
                        addLog(TAG + ": Found no events to send");
                    }
                } catch (Throwable ex) {
                    InformationHandler.logException(StatisticsService.this, TAG, "SendStatistics.run", ex);
                } finally
                {
                    // The finally block releases the database whether sending succeeded or threw.
                    db.close();
                }
            } catch (Throwable e)
            {
                // The outer catch covers failures before the inner try, such as creating the
                // helper or reading the verbose preference.
                InformationHandler.logException(StatisticsService.this, TAG, "SendStatistics.run", e);
            }

            addMessage(TAG + ": SendStatistics finished after " + Long.toString(System.currentTimeMillis() - startTime) + " ms");

            // The service stops after each run, so a later start command gets a new instance with
            // a new thread.
            stopSelf();
        }
    };

    public IBinder onBind(Intent intent) {return null;}

    public void addMessage(String msg)
    {
        try {
            Log.i(TAG, msg);

            if (_doDebug)
            {
                Logging.logToFile(msg, _prefs);
            }
        }
        catch(Throwable ex)
        {
            Log.e(TAG, msg, ex);
        }
    }

    public void addMessage(String msg, Exception ex)
    {
        try
        {
            // Delegates to the single-argument form, so the stack trace takes the same Android and
            // file logging path.
            addMessage(msg + ": " + Log.getStackTraceString(ex));
        }
        catch(Throwable ex1)
        {
            Log.e(TAG, msg, ex);
            Log.e(TAG, msg, ex1);
        }
    }

    // Add debug messages to log for development.

    public void addLog(String msg)
    {
        try {
            Log.i(TAG, msg);

            // Messages reach the file only when both the debug flag and the verbose flag are set.
            if (_doDebug && _doDebugVerbose) {
                Logging.logToFile(msg, _prefs);
            }
        } catch(Throwable ex) {
            Log.e(TAG, "addLog: " + msg, ex);
        }
    }

    public void addLog(Exception ex)
    {
        try
        {
            addLog(Log.getStackTraceString(ex));
        }
        catch(Throwable ex1)
        {
            Log.e(TAG, "addLog", ex);
            Log.e(TAG, "addLog", ex1);
        }
    }

    public void addLog(String msg, Exception ex)
    {
        try
        {
            addLog(msg + ": " + Log.getStackTraceString(ex));
        }
        catch(Throwable ex1)
        {
            Log.e(TAG, msg, ex);
            Log.e(TAG, msg, ex1);
        }
    }

    public Logging getLogger() {return null;}

}
