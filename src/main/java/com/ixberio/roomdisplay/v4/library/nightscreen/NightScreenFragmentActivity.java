/*
 * Shows a dimmed full-screen night view from a configured start time until a configured end time,
 * then finishes and relaunches the main activity. onCreate lowers brightness, turns the stored
 * start and end settings into dates, wires taps to leave, optionally listens for push messages,
 * and schedules mUpdateEvent on the main-thread handler once a minute. Each tick refreshes the
 * clock and logs battery level. When the end time is reached, it restores brightness and leaves.
 * Otherwise, during a one-hour protection window, it starts a chain of timer tasks that cycles the
 * background colour every second. onDestroy unregisters the receiver and sets an alarm that
 * reopens the main activity half a second later.
 */
package com.ixberio.roomdisplay.v4.library.nightscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;

public class NightScreenFragmentActivity extends GoGetActivity
        implements ILoggingActivity {

    private static final String TAG = "NightScreenFragmentA";
    private SPTimerTask _spTimerTask;
    private Date _starttime;
    private Date _endtime;
    private View _mainView;
    private Context _context;
    private BroadcastReceiver _syncReciever;
    /**
     * Colour index 0 to 3, read by SPTimerTask's switch.
     */
    private int _color;
    private ClockLoader _clockLoader;
    private Timer _timer;
    private PowerUtil _powerUtil;
    /**
     * True only while the clock is inside the protection window; SPTimerTask checks it to stop
     * painting.
     */
    private boolean _protectionActive;
    /**
     * Only ever set to true, so the colour chain is started at most once per activity instance.
     */
    private boolean _protectionRunning;
    private boolean _protectionEnabled;
    //handler to monitor clock transitions
    private Handler mHandler = new Handler();
    //update clock
    private Runnable mUpdateEvent = new Runnable() {
        @Override
        public void run() {
            try {
                setClock(_clockLoader.getClock());
                Runtime.getRuntime().gc();

                _powerUtil.setBatteryInfo(false);

                Log.i("Room Display Foundation", "Night: mUpdateEvent: new minute: "
                        + getClock().toString() +
                        " battery level: " + _powerUtil.getBatteryInfo());

                addLog("Night: mUpdateEvent: new minute: "
                        + getClock().toString() +
                        " battery level: " + _powerUtil.getBatteryInfo());

                // The end is reached on the first tick whose hour equals the end hour with minutes
                // at or past the end minute; with an end of 06:00 the tick at 06:00 matches.
                if (getClock().getHours() == _endtime.getHours() &&
                        getClock().getMinutes() >= _endtime.getMinutes()) {

                    setLight();
                    goBack();

                } else {
                    try {
                        //protection period begins 2 hours after the night start time
                        Date pstart = new Date(_starttime.getTime() + (60 * 60 * 2 * 1000));

                        //and ends 1 hour after that begin time
                        Date pend = new Date(pstart.getTime() + (60 * 60 * 1000));

                        // With a start of 18:00 the window runs from 20:00 to 21:00; both bounds
                        // are strict, so ticks landing exactly on 20:00 or 21:00 fall outside.
                        if (_protectionEnabled && pstart.before(getClock()) && pend.after(getClock())) {
                            addLog("Night: mUpdateEvent: protection enabled");
                            _protectionActive = true;

                            if (!_protectionRunning) {
                                addLog("Night: mUpdateEvent: protection enabled: running");
                                _protectionRunning = true;
                                nextColor();
                            }
                        } else {
                            // Leaving the window repaints black once, and clearing the flag makes
                            // any pending colour task return without painting.
                            if (_protectionActive) {
                                _mainView.setBackgroundColor(Color.BLACK);
                            }
                            _protectionActive = false;
                        }
                    } catch (Throwable t) {
                        InformationHandler.logException(this, TAG, "mUpdateEvent", t);
                    }
                    // Removing before posting keeps a single pending tick; the end branch posts
                    // nothing, so ticking stops there.
                    mHandler.removeCallbacks(mUpdateEvent);
                    mHandler.postDelayed(mUpdateEvent, 60000);
                }
            } catch (Throwable exc) {
                InformationHandler.logException(NightScreenFragmentActivity.this, TAG, "run", exc);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            _context = this;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);

            Log.i("Room Display Foundation", "Night: onCreate: Start");

            SystemUtils.disableStrictMode();

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dims the window to a tenth of full brightness for the night; setLight restores full
            // brightness before leaving.
            lp.screenBrightness = 0.1F;
            getWindow().setAttributes(lp);

            setContentView(R.layout.v4_nightscreen_actitivy);

            _prefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));

            _prefs.edit().putInt(this.getString(R.string.rd4_update_lastday), 0).apply();

            setVersionInformation();
            resetDebug();
            addMessage("Night: onCreate: start");

            _clockLoader = new ClockLoader(super.isStrictOfflineMode());
            setClock(_clockLoader.getClock());

            _powerUtil = new PowerUtil(NightScreenFragmentActivity.this);

            // The setting is in seconds of the day: the default 64800 gives 1080 minutes, minute
            // 1080 % 60 = 0 and hour (1080 - 0) / 60 = 18, so 18:00.
            int hourstart = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_nightscreen_start), 64800) / 60);
            int minutestart = hourstart % 60;
            hourstart = (hourstart - minutestart) / 60;
            // The start keeps today's date from the clock, with only the time of day replaced.
            _starttime = new Date(getClock().getTime());
            _starttime.setSeconds(0);
            _starttime.setMinutes(minutestart);
            _starttime.setHours(hourstart);

            int hourend = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_nightscreen_end), 21600) / 60);
            int minuteend = hourend % 60;
            hourend = (hourend - minuteend) / 60;
            // The end uses tomorrow's date; the default 21600 seconds traces to 360 minutes, so
            // 06:00.
            _endtime = new Date(getClock().getTime() + (60 * 60 * 24 * 1000));
            _endtime.setSeconds(0);
            _endtime.setMinutes(minuteend);
            _endtime.setHours(hourend);

            TextView button = (TextView) findViewById(R.id.v4_nightscreen_button);
            if (getFont() != null) {
                button.setTypeface(getFont());
            }

            _mainView = findViewById(R.id.v4_nightscreen_layout_main);
            // Both a tap anywhere on the layout and the button cancel the pending tick before
            // leaving, so no tick runs after finish.
            _mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.removeCallbacks(mUpdateEvent);
                    goBack();
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.removeCallbacks(mUpdateEvent);
                    goBack();
                }
            });

            _protectionActive = false;


            _protectionEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_screenprotection_enabled), true);

            _prefs.edit().putBoolean(this.getString(R.string.rd4_update_nightscreen), true).apply();

            // Push listening is only set up when strict offline mode is off, so the receiver stays
            // null otherwise and deleteSyncReceiver skips it.
            if (!this.isStrictOfflineMode()) {
                setupPushy();
            }

            //setup timer and autoupdate
            mHandler.removeCallbacks(mUpdateEvent);
            // The first tick runs one minute after creation, not immediately.
            mHandler.postDelayed(mUpdateEvent, 60000);

        } catch (Throwable e) {
            InformationHandler.logException(this, TAG, "onCreate", e);
        }
        Log.i("Room Display Foundation", "Night: onCreate: End");
        addMessage("Night: onCreate: End");
    }

    protected void setVersionInformation() {
        this.setAppVersion(getString(R.string.app_version_number));
        // A major number that is not an integer throws NumberFormatException, which onCreate's
        // catch logs.
        this.setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
    }

    /**
     * Advances the index as 1, 2, 3, 0 and so on; the field starts at 0, so the first colour shown
     * is red. Each call creates its own Timer that runs the task once after one second.
     */
    private void nextColor() {
        try {
            _color++;
            if (_color > 3) {
                _color = 0;
            }
            _timer = new Timer();
            // The task receives the current protection flag, which decides whether it keeps the
            // chain going.
            _spTimerTask = new SPTimerTask(this, _mainView, _color, _protectionActive);
            _timer.schedule(_spTimerTask, 1000);
        } catch (Throwable t) {
            InformationHandler.logException(this, TAG, "nextColor", t);
        }
    }

    protected void setLight() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1.0F;
        getWindow().setAttributes(lp);
    }

    protected void goBack() {
        try {
            // Stops the clock loader and the push receiver, then finishes; onDestroy follows and
            // schedules the relaunch.
            _clockLoader.cancelClock();
            deleteSyncReceiver();
            this.restartFirstActivity();
        } catch (Throwable t) {
            InformationHandler.logException(this, TAG, "goBack", t);
        }
    }

    public void restartFirstActivity() {
        finish();
    }

    private void sendRestartIntent() {
        try {
            // The subclass-overridable getIntent picks the activity to reopen; the one-shot
            // pending intent fires once from an RTC alarm 500 ms from now.
            Intent mainIntent = getIntent(this.getApplicationContext());
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        } catch (Throwable e) {
            InformationHandler.logException(this, TAG, "sendRestartIntent", e);
        }
    }

    protected Intent getIntent(Context context) {
        return new Intent(context, MainV4Activity.class);
    }

    private void setupPushy() {
        // store incoming push messages so they can be handled once the night screen closes
        final IntentFilter filter = new IntentFilter();
        filter.addAction("pushy.me");

        _syncReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Intents without extras throw here and are only logged; otherwise the message
                    // is saved as category:type:target for later handling.
                    String category = intent.getExtras().getString("category");
                    String type = intent.getExtras().getString("type");
                    String target = intent.getExtras().getString("target");
                    _prefs.edit().putString(NightScreenFragmentActivity.this.getString(R.string.rd4_parse_offline),
                            category + ":" + type + ":" + target).apply();
                    Toast.makeText(_context, NightScreenFragmentActivity.this.getString(R.string.text_parse_offline), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    NightScreenFragmentActivity.this.addLog(e);
                }
            }
        };
        // The receiver is registered as not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, _syncReciever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startPushy();
    }

    public void startPushy() {
        addLog("Night: startPushy: start");
        try {
            // Start the Pushy service
            Pushy.toggleDirectConnectivity(true, this);
            Pushy.listen(this);
        } catch (Throwable e) {
            InformationHandler.logException(this, TAG, "startPushy", e);
        }

    }

    @Override
    protected void onResume() {
        addMessage("Night: onResume: start");
        addMessage("Night: onResume: end");
        super.onResume();
    }

    @Override
    protected void onPause() {
        addMessage("Night: onPause: start");
        addMessage("Night: onPause: end");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        addMessage("Night: onDestroy: start");
        // Ends the protection colour chain.
        _protectionActive = false;
        try {
            // Calling this again after goBack does nothing, because deleteSyncReceiver nulls the
            // field after unregistering.
            deleteSyncReceiver();
        } catch (Exception e) {
            InformationHandler.logException(this, "NightScreenFragmentActivity", "onDestroy", e);
        }
        // The relaunch alarm is set on every destroy, whether the night ended by time or by a tap.
        sendRestartIntent();
        addMessage("Night: onDestroy: end");
        super.onDestroy();
    }

    private void deleteSyncReceiver() {
        if (_syncReciever != null) {
            unregisterReceiver(_syncReciever);
            _syncReciever = null;
        }
    }

    @Override
    public int getMainContentView() {
        return R.id.v4_nightscreen_layout_main;
    }

    /**
     * Runs on the Timer's thread and hops to the UI thread to paint; as an inner class its
     * nextColor call continues the outer activity's chain.
     */
    class SPTimerTask extends TimerTask {

        private View _mainView;
        private NightScreenFragmentActivity _main;
        private int _color;
        private boolean _runProtection;

        public SPTimerTask(NightScreenFragmentActivity main, View mainView, int color, boolean runProtection) {
            _mainView = mainView;
            _main = main;
            _color = color;
            _runProtection = runProtection;
        }

        public void run() {
            _main.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A task left over from a finished protection period paints nothing, so the
                    // black background stays.
                    if (!_main._protectionActive)
                        return;
                    // Index 0 paints green, 1 red, 2 blue and 3 white.
                    switch (_color) {
                        case 0:
                            _mainView.setBackgroundColor(Color.GREEN);
                            break;
                        case 1:
                            _mainView.setBackgroundColor(Color.RED);
                            break;
                        case 2:
                            _mainView.setBackgroundColor(Color.BLUE);
                            break;
                        case 3:
                            _mainView.setBackgroundColor(Color.WHITE);
                            break;
                    }
                    _mainView.postInvalidate();
                    // Each painted colour schedules the next one a second later, so colours change
                    // every second until the activity's protection flag goes false.
                    if (_runProtection) {
                        nextColor();
                    }
                }
            });

        }
    }
}
