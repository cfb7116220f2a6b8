/*
 * Builds a mail from the device information plus either the in-memory log or the log file, then
 * reports the outcome by message. sendDebugMail only queues the work on the transport's handler
 * and returns. The mail, the logging and the report all happen later on that handler's thread, so
 * callers learn the result only through the device page's sendHandler.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuDeviceFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

import java.io.File;

/**
 * Mails the debug log to InformationHandler.DEBUG_MAIL_RECIPIENT through the shared
 * SmtpTransport, on its thread, and tells the device settings page the result.
 */
public class DebugMail {
    private static final String TAG = "DebugMail";

    /**
     * Starts sending the debug log: the log kept in the preferences if fromMemory is set, else
     * the log file on external storage as an attachment.
     * @return true if the mail has been started, false if there is no shared transport
     */
    public static boolean sendDebugMail(final boolean fromMemory, final SharedPreferences prefs) {
        final SmtpTransport transport = InformationHandler.getSmtpTransporter();

        if (transport == null) {
            Log.e(TAG, "sendDebugMail: no SmtpTransport");
            return false;
        }

        // Returns what Handler.post returns: false if the runnable could not be queued, for
        // example when the transport's looper is quitting.
        return transport.getHandler().post(new Runnable() {
            public void run() {
                boolean sent = false;

                try {
                    String text = SystemUtils.getDeviceInformation();

                    if (fromMemory) {
                        transport.sendMail(InformationHandler.DEBUG_MAIL_RECIPIENT, "Debug log",
                                text + "\n\n" + PreferenceWrapper.getString(prefs, "pref_v4_debug_log", ""), null);
                    } else {
                        // The file lies at the root of external storage and is passed as the
                        // attachment.
                        File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), InformationHandler.DEBUG_FILENAME);
                        transport.sendMail(InformationHandler.DEBUG_MAIL_RECIPIENT, "Debug log", text, log);
                    }

                    sent = true;
                } catch (Exception e) {
                    // Any failure while building or sending leaves sent false, which the page
                    // receives as what 1.
                    InformationHandler.logException(null, TAG, "sendDebugMail", e);
                }

                // what 0: sent, the page clears the logs; what 1: not sent. A page that is no
                // longer shown is left alone.
                MenuDeviceFragment deviceFragment = InformationHandler.getMenuDeviceFragment();

                if (deviceFragment != null && deviceFragment.isAdded()) {
                    deviceFragment.sendHandler.sendEmptyMessage(sent ? 0 : 1);
                }
            }
        });
    }
}
