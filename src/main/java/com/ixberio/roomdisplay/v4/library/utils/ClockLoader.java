/*
 * Keeps a network-corrected wall clock. A background thread asks an SNTP server for the time and
 * stores the result as a Date paired with the elapsedRealtime reading it belongs to, so getClock
 * can extrapolate without asking again. Results go to a shared static ClockHandler, which records
 * success or failure, schedules the next reload 40 seconds later through a one-shot Timer, and
 * calls triggerChanged. A failed load, offline mode or a missing sample makes getClock fall back
 * to the system clock. When built with an activity, the loader also watches its state observable:
 * it stops the reload cycle when getState is true and restarts it otherwise.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class ClockLoader extends GenericObservable implements Observer {
    private static final String TAG = "ClockLoader";
    /**
     * Host queried by loadClock, with a 5000 ms timeout.
     */
    private static final String NTPSERVER = "time1.google.com";
    /**
     * Delay in milliseconds before a scheduled reload. Each task runs once, and the next one is
     * scheduled only after the handler receives the result, so reloads are 40 s apart plus the
     * time the request takes.
     */
    private static final int NEXTSYNC = 40000;

    /**
     * Network time at the moment _currentReference was read. It stays null until the first
     * successful load.
     */
    private Date _current;
    /**
     * elapsedRealtime reading that matches _current. It counts from boot, so later changes to the
     * system clock do not shift the extrapolation.
     */
    private long _currentReference;
    /**
     * loadClock clears it at the start of each load, so until the result arrives getClock keeps
     * using the previous sample, if one exists.
     */
    private boolean _hasError;
    /**
     * Read and written only through the synchronized accessors, because getClock, the handler and
     * state updates can run on different threads.
     */
    private boolean _timerRunning;
    private boolean _isOffline = false;

    /**
     * Weak, so the loader does not keep the activity alive. getMain returns null once the activity
     * is gone.
     */
    private WeakReference<GoGetActivity> _mainWeak;
    private SntpClient _client;
    private Timer _timer;
    private ClockTimerTask _clockTimerTask;
    private GenericObservable _stateObservable;

    /**
     * Static, so one Handler serves every instance and is bound to the Looper of the thread that
     * built the first loader. Each later constructor repoints it at the newest loader, so only
     * that loader receives load results.
     */
    private static ClockHandler handler;

    /**
     * Without an activity there is no state-observable subscription and no target for the
     * clock-difference message.
     */
    public ClockLoader() {
        if (handler == null)
            handler = new ClockHandler(this);
        else
            handler.setClockLoader(this);

        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        // Nothing is scheduled yet. The first getClock call or state update replaces this timer
        // and schedules the first reload.
        setTimerRunning(false);
    }

    public ClockLoader(GoGetActivity app) {
        if (handler == null)
            handler = new ClockHandler(this);
        else
            handler.setClockLoader(this);

        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
        _mainWeak = new WeakReference<GoGetActivity>(app);

        // The activity must also implement IMainActivity, or this cast throws ClassCastException.
        _stateObservable = (GenericObservable)((IMainActivity)app).getStateObservable();
        _stateObservable.addObserver(this);
    }

    public ClockLoader(boolean isOffline) {
        _isOffline = isOffline;
        if (handler == null)
            handler = new ClockHandler(this);
        else
            handler.setClockLoader(this);

        _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);
    }

    public ClockLoader(GoGetActivity app, boolean isOffline) {
        _mainWeak = new WeakReference<GoGetActivity>(app);

        _isOffline = isOffline;
        if (handler == null)
            handler = new ClockHandler(this);
        else
            handler.setClockLoader(this);

        // When offline no SntpClient is created, so loadClock reports an error, and getClock
        // returns system time in any case.
        if(!_isOffline)
            _client = new SntpClient();
        _timer = new Timer();
        _clockTimerTask = new ClockTimerTask(this);
        setTimerRunning(false);

        _stateObservable = (GenericObservable)((IMainActivity)app).getStateObservable();
        _stateObservable.addObserver(this);
    }

    /**
     * Loads the clock.
     */
    public void loadClock() {
        // Stops the pending reload. The handler schedules a fresh timer once the result arrives.
        // Calling this from the timer's own task is allowed.
        if (_timer != null)
            _timer.cancel();

        _hasError = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Attaches a Looper to this worker thread. It is never looped, only quit at the
                // end.
                Looper.prepare();

                try {
                    if (_client != null && _client.requestTime(NTPSERVER, 5000)) {
                        // Read right after the request so the reference and the computed time
                        // describe the same instant.
                        _currentReference = SystemClock.elapsedRealtime();
                        // The code treats the NTP time reference as an elapsedRealtime reading.
                        // Example: NTP time 1,000,000 taken at reference 500, with
                        // _currentReference 800, gives now = 1,000,300.
                        long now = _client.getNtpTime() + _currentReference -
                                _client.getNtpTimeReference();
                        _current = new Date(now);

                        //sanity check against the system clock
                        Date temp = new Date();
                        Calendar.getInstance();
                        long diff = Math.abs(_current.getTime() - temp.getTime());
                        // If network and system time differ by more than 120,000 ms (two minutes),
                        // the system time wins, and the activity, if still alive, is told about
                        // the difference.
                        if(diff > 120000L){
                            GoGetActivity app = getMain();
                            if(app != null){
                                app.addMessage("ClockLoader: Diff problem: System: " + temp + " NTP: " + _current);
                            }

                            _current = temp;
                        }

                        // Posts the outcome to the handler's thread, where the flags are updated
                        // and the next reload is scheduled.
                        handler.sendEmptyMessage(ClockHandler.OK_MESSAGE);
                    } else {
                        handler.sendEmptyMessage(ClockHandler.ERROR_MESSAGE);
                    }
                } catch (Throwable t) {
                    // A thrown request is reported as an error, so the handler still reschedules.
                    InformationHandler.logException(getMain(), TAG, "loadClock.run", t);
                    handler.sendEmptyMessage(ClockHandler.ERROR_MESSAGE);
                }

                Looper looper = Looper.myLooper();
                if (looper != null)
                    looper.quit();
            }
        });
        // Last resort for anything thrown outside the inner try. Such a throw is only logged.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                InformationHandler.logException(getMain(), TAG, "loadClock", e);
            }
        });

        thread.start();
    }

    /**
     * Gets the last loaded clock date advanced by the time elapsed since, or current date if nothing was loaded.
     *
     * @return Date clock
     */
    public Date getClock() {
        Date clock = null;
        try {
            // Each read makes sure a reload is scheduled. If the timer flag is already set, this
            // does nothing.
            startTimer();
            if (_isOffline || _hasError || _current == null)
                clock = new Date();
            else
                clock = new Date(_current.getTime() + SystemClock.elapsedRealtime() - _currentReference);
        } catch (Exception e) {
            InformationHandler.logException(getMain(), TAG, "getClock", e);
            clock = new Date();
        }

        return clock;
    }

    /**
     * Cancel clock reload process.
     */
    public void cancelClock() {
        // Does nothing unless the timer flag is set. After unsubscribing, state changes no longer
        // restart the cycle. Only getClock or a handler message can restart it.
        if (isTimerRunning()) {
            try {
                cancelRunningTimer();

                if(_stateObservable != null) {
                    try {
                        _stateObservable.deleteObserver(ClockLoader.this);
                        _stateObservable = null;
                    } catch (Throwable t) {
                        Log.e(TAG, "cancelClock", t);
                    }
                }
            } catch (Exception e) {
                InformationHandler.logException(getMain(), TAG, "cancelClock", e);
            }

            setTimerRunning(false);
        }
    }

    /**
     * Cancel running timers.
     */
    private void cancelRunningTimer() {
        // Both fields end up null, so startTimer always builds a new Timer and task. A cancelled
        // Timer cannot be scheduled again.
        try {
            if (_timer != null) {
                _timer.cancel();
                _timer.purge();
                _timer = null;
            }

            if (_clockTimerTask != null) {
                _clockTimerTask.cancel();
                _clockTimerTask = null;
            }
        } catch (Throwable t) {
            InformationHandler.logException(getMain(), TAG, "cancelRunningTimer", t);
        }
    }

    /**
     * Start clock reload timer.
     */
    private void startTimer() {
        if (!isTimerRunning()) {
            try {
                // The flag is set before scheduling, so later getClock calls skip rescheduling
                // until the handler clears it.
                setTimerRunning(true);
                cancelRunningTimer();

                _timer = new Timer();
                _clockTimerTask = new ClockTimerTask(this);
                _timer.schedule(_clockTimerTask, NEXTSYNC);
            } catch (Exception e) {
                InformationHandler.logException(getMain(), TAG, "startTimer", e);
            }
        }
    }

    /**
     * Null when built without an activity or once the activity has been collected.
     */
    private GoGetActivity getMain() {
        return (_mainWeak != null ? _mainWeak.get() : null);
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Reacts only to the activity's state observable and ignores any other observable.
            if (observable.equals(_stateObservable)) {
                GoGetActivity app = getMain();
                if (app != null) {
                    // A true state stops the reload cycle and unsubscribes. A false state
                    // schedules a reload.
                    if (((IMainActivity) app).getState()) {
                        cancelClock();
                    } else {
                        startTimer();
                    }
                }
            }
        } catch (Exception e) {
            InformationHandler.logException(getMain(), TAG, "update", e);
        }
    }

    /**
     * Sets if timer is running.
     *
     * @param running If timer is running or not.
     */
    public synchronized void setTimerRunning(boolean running) {
        _timerRunning = running;
    }

    /**
     * Gets value indicating if timer is running.
     *
     * @return If timer is running or not.
     */
    public synchronized boolean isTimerRunning() {
        return _timerRunning;
    }

    /**
     * Sets flag indicating that clock has an error.
     *
     * @param hasError If clock has error or not.
     */
    public void setHasError(boolean hasError) {
        _hasError = hasError;
    }

    /**
     * Gets flag indicating that clock has an error.
     *
     * @return If clock has error or not.
     */
    public boolean hasError() {
        return _hasError;
    }

    /**
     * TimerTask to reload clock source.
     */
    class ClockTimerTask extends TimerTask {
        /**
         * Weak, so a pending timer task does not keep the loader alive.
         */
        private WeakReference<ClockLoader> _weakClock;

        public ClockTimerTask(ClockLoader clock) {
            _weakClock = new WeakReference<ClockLoader>(clock);
        }

        @Override
        public boolean cancel() {
            // Clears the reference, so a run that still happens after cancel only logs.
            try {
                if (_weakClock != null)
                    _weakClock = null;
            } catch (Throwable t) {
                InformationHandler.logException(null, TAG, "cancel", t);
            }

            return super.cancel();
        }

        @Override
        public void run() {
            try {
                // Runs on the Timer's thread. loadClock then starts its own worker thread for the
                // network request.
                if (_weakClock != null) {
                    ClockLoader clock = _weakClock.get();
                    if (clock != null)
                        clock.loadClock();
                    else
                        Log.e(TAG, "ClockTimerTask.run trying to run uninitialized memory.");
                } else
                    Log.e(TAG, "ClockTimerTask.run trying to run uninitialized memory.");
            } catch (Throwable t) {
                InformationHandler.logException(null, TAG, "run", t);
            }
        }
    }

    /**
     * Handler receiving the clock load results.
     */
    static class ClockHandler extends Handler {
        /**
         * Outcome codes sent by loadClock. Any other code leaves the error flag unchanged but
         * still reschedules and notifies.
         */
        public final static int OK_MESSAGE = 0;
        public final static int ERROR_MESSAGE = 1;
        /**
         * Static, so every ClockHandler shares one target. It is replaced by both the constructor
         * and setClockLoader.
         */
        static WeakReference<ClockLoader> _weakClock;

        ClockHandler(ClockLoader clock) {
            _weakClock = new WeakReference<ClockLoader>(clock);
        }

        public void setClockLoader(ClockLoader clock) {
            _weakClock = new WeakReference<ClockLoader>(clock);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (_weakClock != null) {
                    ClockLoader clock = _weakClock.get();
                    if (clock != null) {
                        // Clears the flag first, because startTimer does nothing while it is set.
                        // This is what chains the next reload 40 s later.
                        clock.setTimerRunning(false);
                        clock.startTimer();

                        switch (msg.what) {
                            case OK_MESSAGE: {
                                clock.setHasError(false);
                                break;
                            }
                            case ERROR_MESSAGE: {
                                clock.setHasError(true);
                                break;
                            }
                            default:
                                break;
                        }

                        // Called after the error flag is updated, so observers see the outcome of
                        // this load.
                        clock.triggerChanged();
                    }
                }
            } catch (Throwable t) {
                InformationHandler.logException(_weakClock.get(), TAG, "handleMessage", t);
            }
        }
    }
}
