package com.ixberio.roomdisplay.v4.library.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsGgOne;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.RootUtil;
import com.ixberio.v4.library.R;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.goget.LauncherTools;
import com.stericson.RootShell.goget.PowerTools;
import com.stericson.RootShell.goget.SystemUITols;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * Base Application for Room Display. Installs the crash handler that logs
 * fatal errors and restarts or resets the application.
 *
 * This class makes use of MultiDex.
 */
public class RoomDisplayApplication extends MultiDexApplication {
    /**
     * Runs on any thread whose exception reached the top. A crash counter kept in preferences
     * escalates recovery: restart below ten crashes, wipe data and restart at exactly ten, and
     * from eleven on wipe and clear the launcher with no restart.
     */
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Logging log = null;

            try
            {
                Log.e("Room Display", "Application: Exception: ", e);

                // Get the preferences for our library.
                SharedPreferences preferences = new ObscuredSharedPreferences(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

                // Check the debug level to see if we need more information.
                boolean verbose = PreferenceWrapper.getBoolean(preferences, getString(R.string.pref_v4_debug_verbose), false);
                // Read before any data is cleared so the values can be written back after a wipe.
                boolean logToMemory = PreferenceWrapper.getBoolean(preferences, getString(R.string.pref_v4_debug_log_to_memory), false);

                // Log the exception, forcing to true, in case debug is turned off.
                log = new Logging(true, logToMemory, preferences, getString(R.string.app_version_number), verbose);

                // Last ditch effort to log what killed us.
                try
                {
                    // Errors other than these three kinds go unlogged here.
                    if (e instanceof Exception)
                        log.add((Exception)e);
                    else if (e instanceof OutOfMemoryError)
                        log.add("Room Display Foundation: Application: Crashed because device ran out of memory.");
                    else if (e instanceof StackOverflowError)
                        log.add("Room Display Foundation: Application: Crashed because the stack overflowed.");
                }
                catch (Exception ex)
                {
                    // Runs only if the Logging object was built; a failure in its constructor
                    // leaves it null and is caught by the outer handler.
                    log.add(ex);
                }

                try
                {
                    // The counter starts at 0 and is raised on each relaunch, so the reset branch
                    // is reached on the eleventh crash.
                    int crashes = PreferenceWrapper.getInt(preferences, getString(R.string.rd4_application_crashes), 0);

                    Log.e("Room Display", "Application Crash: Number: " + crashes);

                    // Credentials and debug flags are copied out before the wipe so the device can
                    // still reach the server and keep logging after the restart.
                    if (crashes == 10)
                    {
                        // Try to clear the cache and data first.
                        String username = PreferenceWrapper.getString(preferences, getString(R.string.pref_v4_remote_username), "");
                        String password = PreferenceWrapper.getString(preferences, getString(R.string.pref_v4_remote_password), "");

                        // Clean the cache and preferences.
                        DrupalSettingsStorer.clearApplicationData(getApplicationContext(), preferences);

                        // Restore the needed bits.
                        preferences.edit().putString(getString(R.string.pref_v4_remote_username), username).commit();
                        preferences.edit().putString(getString(R.string.pref_v4_remote_password), password).commit();
                        preferences.edit().putBoolean(getString(R.string.pref_v4_debug_enabled), true).commit();
                        preferences.edit().putBoolean(getString(R.string.pref_v4_debug_verbose), verbose).commit();
                        preferences.edit().putBoolean(getString(R.string.pref_v4_debug_log_to_memory), logToMemory).commit();
                        // Raises the count to 11, so the crash after this reset lands in the
                        // branch for counts above ten.
                        preferences.edit().putInt(getString(R.string.rd4_application_crashes), crashes + 1).commit();

                        when10CleanAndRestart();
                    }

                    // If crash is over 10, then we clear out the complete preferences.
                    else if (crashes > 10)
                    {
                        DrupalSettingsStorer.clearApplicationData(getApplicationContext(), preferences);

                        // Clear the default home launcher and reboot.
                        if (RootUtil.isRooted())
                        {
                            // The tablet flag chooses which shell RootShell opens, and the LED
                            // model chooses which command set is sent.
                            boolean mTablet = !LedUtilsGgOne.isCurrentModel();

                            // Clear the launcher.
                            getPackageManager().clearPackagePreferredActivities(getPrefString());

                            // Reboot to hopefully fix.
                            try {
                                // Re-enables the stock launchers so the device does not boot into
                                // this app again after the reboot.
                                for (Command command : LauncherTools.enableList(LedUtilsGgOne.isCurrentModel())) {
                                    RootShell.getShell(mTablet).add(command);
                                }

                                // Turn on the status bar.
                                Command showStatus = LedUtilsGgOne.isCurrentModel() ? SystemUITols.enableStatusbar() : SystemUITols.enable();
                                RootShell.getShell(mTablet).add(showStatus);

                                // Reboot the device.
                                Command rebootCommand = PowerTools.reboot();
                                RootShell.getShell(mTablet).add(rebootCommand);
                            }
                            catch (Exception ex)
                            {
                                Log.e("RoomDisplayApplication", "onRuntimeError:", ex);
                            }
                        }

                        // No access to su then just clear the launcher.
                        else
                        {
                            // Clear the launcher.
                            getPackageManager().clearPackagePreferredActivities(getPrefString());
                        }
                    }

                    // Normal relaunch.
                    else
                    {
                        // Increment number.
                        preferences.edit().putInt(getString(R.string.rd4_application_crashes), (crashes + 1)).commit();

                        // The restart is left to AlarmManager half a second ahead, because the
                        // process ends at System.exit and cannot start the activity itself.
                        Intent restartIntent = getIntent(getApplicationContext());
                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Request code 0 with FLAG_ONE_SHOT lets the pending intent fire only
                        // once.
                        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, restartIntent , PendingIntent.FLAG_ONE_SHOT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
                        // Ends the process so no broken state carries into the relaunch; the alarm
                        // set above survives the exit.
                        System.exit(2);
                    }
                }
                catch (Exception ex)
                {
                    // The counter branches never throw for a null log, since log is set before
                    // this try block.
                    log.add(ex);
                }
            }
            catch (Exception ex)
            {
                // Last resort for failures while reading preferences or building the log.
                Log.e("RoomDisplayApplication", "uncaughtException", ex);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Replaces the default handler for every thread in the process, so the platform crash
        // dialog is not shown.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);

        // Get the preferences for our library.
        new ObscuredSharedPreferences(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    /**
     * Same restart sequence as the normal relaunch path, minus the counter increment.
     */
    private void when10CleanAndRestart()
    {
        // Schedule a restart of the main activity and exit.
        Intent restartIntent = getIntent(getApplicationContext());
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, restartIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
        System.exit(2);
    }

    /**
     * Subclasses override this to pick the activity that is relaunched after a crash.
     */
    protected Intent getIntent(Context context)
    {
        return new Intent(context, MainV4Activity.class);
    }

    /**
     * Package whose preferred-launcher setting is cleared on repeated crashes; subclasses should
     * return their own package.
     */
    protected String getPrefString()
    {
        return "com.ixberio.roomdisplay.v4";
    }
}
