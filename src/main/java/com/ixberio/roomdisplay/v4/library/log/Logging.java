/*
 * Sends each log message to logcat and then to one of three other sinks, chosen by the flags given
 * to the constructor and a per-call warn flag: a text file appended on external storage, a second
 * logcat entry, or a growing string kept in SharedPreferences. The constructor records a start
 * banner through add, so a new instance marks a fresh session in whichever sink is active.
 * Exceptions are turned into text by getErrorMessage and parseErrorMessage before storing. File
 * writes run later on an AsyncTask, and the static helpers check, delete or empty the stored logs.
 */
package com.ixberio.roomdisplay.v4.library.log;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class Logging {

    public static final String TAG = "Logging";
    /**
     * File name in the external storage root; debugFilesExists and resetLogFile rebuild the same
     * name from a literal, so all three must be changed together.
     */
    private static String _fileName = "roomdisplay-log.txt";
    /**
     * Static and shared by every background write: each task assigns a new writer here, writes and
     * closes it.
     */
    private static BufferedWriter _fileWriter;
    private Boolean _log;
    private Boolean _console = false;
    private SharedPreferences _prefs;
    private Boolean _memory;
    private Boolean _verbose;

    public Logging(boolean log, Boolean memory, SharedPreferences prefs, String appVersion, boolean verbose) {

        // Set all parameters
        this._prefs = prefs;
        this._memory = memory;
        this._verbose = verbose;
        this._log = log;

        // Passed with bWarn true, so the banner reaches the file or preference store even when
        // verbose is off.
        add("\n\n\nLogger started!\nversion: " + appVersion + " verbose: " + _verbose + "\n\n\n", true);
    }

    public void add(String message) {
        // The verbose flag acts as bWarn, so a non-verbose logger keeps these messages in logcat
        // only.
        add(message, _verbose);
    }

    /**
     * Routing: with log true, memory false and bWarn true the message goes to the file; with
     * memory true and bWarn true it goes to preferences; with bWarn false and console false
     * nothing follows the first logcat call. A null Boolean flag fails on unboxing and ends in the
     * outer catch.
     */
    public void add(String message, boolean bWarn) {
        Log.d("Room Display Foundation", message);
        try {
            if (_log && !_console && !_memory && bWarn) {
                logToFile("\n" + new Date() + " info: " + message, _prefs);
            } else if (_log && _console) {
                Log.d("Room Display", message);
            } else if (_log && bWarn) {
                try {
                    String logMessage = new Date() + " info: " + message;
                    // The whole stored log is read and written back with the new line appended, so
                    // the string keeps growing until resetLogMemory clears it.
                    String log = PreferenceWrapper.getString(_prefs, "pref_v4_debug_log", "");
                    _prefs.edit().putString("pref_v4_debug_log", log + "\n" + logMessage).apply();
                } catch (OutOfMemoryError memoryError) {
                    // Replacing the accumulated string with a short notice drops the large value
                    // before a collection is requested.
                    _prefs.edit().putString("pref_v4_debug_log", "Flushed log since memory full\n\n").apply();
                    Runtime.getRuntime().gc();
                    Log.e(TAG, "add", memoryError);
                } catch (Exception e) {
                    Log.e(TAG, "add", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "add", e);
        }
    }

    public void add(Exception ex) {
        Log.e("Room Display Foundation", "error", ex);
        try {
            // Unlike add(String, boolean) there is no warn check, so exceptions are stored
            // whenever logging is on.
            if (_log && !_console && !_memory) {
                logToFile(getErrorMessage(ex), _prefs);
            } else if (_log && _console) {
                Log.e("Room Display", "error", ex);
            } else if (_log) {
                try {
                    String errorMessage = getErrorMessage(ex);

                    String log = PreferenceWrapper.getString(_prefs, "pref_v4_debug_log", "");
                    _prefs.edit().putString("pref_v4_debug_log", log + "\n" + errorMessage).apply();
                } catch (OutOfMemoryError memoryError) {
                    _prefs.edit().putString("pref_v4_debug_log", "Flushed log since memory full\n\n").apply();
                    Runtime.getRuntime().gc();
                } catch (java.lang.Throwable error) {
                    Log.e(TAG, "add", error);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "add", e);
        }
    }

    private String getErrorMessage(java.lang.Throwable error) {
        if (error != null) {
            try {
                // Without a cause the second part is empty; with one, the "ErrorT" lines follow
                // the "Error3" line with no separator.
                String errorMessage = parseErrorMessage(error, false) + parseErrorMessage(error.getCause(), true);
                return "\n" + new Date() + "\n" + errorMessage + "\n" + Arrays.toString(error.getStackTrace());
            } catch (java.lang.Throwable t) {
                Log.e(TAG, "getErrorMessage", t);
            }
        }
        return "";
    }

    private String parseErrorMessage(java.lang.Throwable error, boolean bCause) {
        if (error != null) {
            String pfx = bCause ? "ErrorT" : "Error";
            return pfx + "1: " + error.getMessage() + "\n" + pfx + "2: " + error.getLocalizedMessage() + "\n" + pfx + "3: " + error;
        }
        return "";
    }

    /**
     * The lock covers only creating and starting the task; the write runs later on a background
     * thread. AsyncTask.execute uses a serial executor by default, so queued writes normally
     * append in call order.
     */
    public static synchronized void logToFile(final String message, final SharedPreferences prefs) {
        new AsyncTask<String, Void, Void>() {
            protected Void doInBackground(String... params) {
                try {
                    String state = Environment.getExternalStorageState();
                    // If storage is not mounted the message is dropped without any log entry.
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File file = new File(path, _fileName);
                        if (!file.exists()) file.createNewFile();
                        // The second argument opens in append mode, so entries accumulate across
                        // calls and app runs.
                        FileWriter writer = new FileWriter(file, true);
                        _fileWriter = new BufferedWriter(writer);
                        for (String m : params) {
                            _fileWriter.write(m);
                        }
                        _fileWriter.close();
                    }
                } catch (IOException e) {
                    Log.e("Logger", "Could not write logfile!", e);

                    if (prefs != null) {
                        // After a failed write a boolean preference for memory logging is set;
                        // this class does not read it back and takes its memory flag only from the
                        // constructor.
                        prefs.edit().putBoolean("pref_v4_debug_log_to_memory", true).apply();
                    }
                } catch (java.lang.Throwable t) {
                    Log.e("Logger", "Unknown error when writing to logfile!", t);
                }
                return null;
            }
        }.execute(message);
    }

    public static boolean debugFilesExists() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File f = new File(path + File.separator + "roomdisplay-log.txt");
        return f.exists();
    }

    public static void resetLogMemory(SharedPreferences prefs) {
        prefs.edit().putString("pref_v4_debug_log", "").apply();
    }

    public static boolean resetLogFile() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File f = new File(path + File.separator + "roomdisplay-log.txt");
        // Returns false both when the file is absent and when it cannot be deleted.
        return f.delete();
    }

}
