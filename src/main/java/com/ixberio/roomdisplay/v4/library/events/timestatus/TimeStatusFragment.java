/*
 * Shows the time left in the room's current event and a logo on the room display. Once the
 * activity exists, the fragment registers itself with the host activity's clock and event
 * observables, so every tick or event change calls update. Each update refreshes the countdown
 * through setTime, then drives logo loading until the shared LogoLoader reports a logo. The views
 * found in onCreateView and the preferences built in onActivityCreated must both exist before the
 * first notification, since every later step reads them.
 */
package com.ixberio.roomdisplay.v4.library.events.timestatus;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.loader.LogoLoader;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class TimeStatusFragment extends Fragment implements Observer
{

    protected View _view = null;
    protected TextView _timeView = null;
    protected TextView _timeMinuteView = null;
    protected LinearLayout _timeLayoutView = null;
    protected LinearLayout _logoLayoutView = null;
    protected ImageView _logoView = null;

    protected GoGetActivity _main = null;
    protected SharedPreferences _prefs = null;
    /**
     * Passed to TranslationUtils to choose between translated and default texts; read from
     * preferences, defaulting to true.
     */
    protected boolean _defaultTranslation = false;
    protected LogoLoader _logoLoader = null;
    /**
     * Set once the loader reports a logo; while false, each update checks the loader again and may
     * start a new load.
     */
    protected Boolean _logoLoaded = false;

    protected boolean _demoModeEnabled = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Every view reference below comes from this one layout, and later methods use them
        // without null checks.
        _view = inflater.inflate(R.layout.v4_timestatus_fragment, container, false);

        _timeView = (TextView)_view.findViewById(R.id.v4_timestatus_text_time);
        _timeMinuteView = (TextView)_view.findViewById(R.id.v4_timestatus_text_header_minutes);
        _timeLayoutView = (LinearLayout)_view.findViewById(R.id.v4_timestatus_layout_time);

        _logoLayoutView = (LinearLayout)_view.findViewById(R.id.v4_timestatus_layout_logo);
        _logoView = (ImageView)_view.findViewById(R.id.v4_timestatus_image_logo);

        return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        // The host activity is also cast to IMainActivity and MainV4Activity elsewhere here, so it
        // must be all three types for the fragment to work.
        _main = (GoGetActivity)getActivity();
        _main.addLog("TimeStatusFragment: onActivityCreated: start");
        try {
            // Settings are read through an ObscuredSharedPreferences wrapper over the default
            // shared preferences, so loadSettings and the translation lookup must run after this
            // assignment.
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
            _logoLoaded = false;

            _main = (GoGetActivity)getActivity();
            ((IMainActivity) _main).getClockObservable().addObserver(this);
            ((IMainActivity) _main).getEventObservable().addObserver(this);
            loadSettings();
            String defaultMinutesText;
            defaultMinutesText = getString(R.string.text_time_minutes);
            // The minutes label uses the translation stored under "field_ut_text_51", falling back
            // to the app's resource string.
            _timeMinuteView.setText(TranslationUtils.getString(_prefs, "field_ut_text_51", defaultMinutesText, _defaultTranslation));
        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "onActivityCreate", ex);
        }
        _main.addLog("TimeStatusFragment: onActivityCreated: done");
	}
	
	private void loadSettings()
	{
        try {
            // A missing or failing read leaves the previous field values, false at construction,
            // in place.
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
            _demoModeEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_demo), false);
        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "loadSettings", ex);
        }
	}

	private void setTime()
	{
        try {
            _main.addLog("TimeStatusFragment: setTime: start");
            Date localNow = _main.getClock();
            CalendarEvent currentEvent = ((MainV4Activity) _main).getCurrentEvent();
            if (currentEvent == null) {
                _timeLayoutView.setVisibility(View.GONE);
                _timeView.setText("NA");
                _main.addLog("TimeStatusFragment: setTime: no event");
            } else {
                _main.addLog("TimeStatusFragment: setTime: event exist");
                // When the event is running, the count is taken to its end; otherwise it is taken
                // to its start.
                Boolean isCurrent = CalendarUtils.isCurrent(currentEvent, localNow);
                int timeLeft = 0;

                if (CalendarUtils.isCurrent(currentEvent, localNow)) {
                    timeLeft = ClockUtil.getTimeLeft(localNow, currentEvent.getEnd());
                } else {
                    timeLeft = ClockUtil.getTimeLeft(localNow, currentEvent.getBegin());
                }

                // A count is shown only for a running event with 1 to 59 left; for example, a
                // timeLeft of 25 shows "25". An upcoming event, or a count of 0 or 60 and above,
                // hides the block and resets the text to "NA".
                if (timeLeft > 0 && isCurrent && timeLeft < 60) {
                    _main.addLog("TimeStatusFragment: setTime: meeting 0-60");
                    if (timeLeft > 60) {
                        _timeView.setText(">" + 60);
                    } else {
                        _timeView.setText("" + timeLeft);
                    }
                    _timeLayoutView.setVisibility(View.VISIBLE);
                } else {
                    _main.addLog("TimeStatusFragment: setTime: no meeting 0-60");
                    _timeLayoutView.setVisibility(View.GONE);
                    _timeView.setText("NA");
                }
            }
            // postInvalidate requests a redraw that may be issued from any thread.
            _timeLayoutView.postInvalidate();
            _timeView.postInvalidate();
        }catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "setTime", ex);
        }
	}

    private void loadLogo()
    {
        try {
            // Start a load only when no loader is busy and no logo has been loaded yet
            if (_logoLoader == null || (!_logoLoader.isWorking() && !_logoLoader.logoLoaded())) {
                _main.addLog("TimeStatusFragment: loadLogo: new loader");
                if (_logoLoader == null) {
                    _logoLoader = new LogoLoader(_main);
                }
                View layoutView = _main.findViewById(R.id.v4_events_layout_background);
                // The logo size factor is 0.10 in landscape and 0.15 in portrait, scaled by 1.30
                // when the app's major version is 6 or more. In portrait on version 6 this gives
                // 0.15 × 1.30 = 0.195.
                float mulitplier = 0.10f;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mulitplier = 0.15f;
                }
                int mainVersion = _main.getAppMajorVersion();
                if (mainVersion >= 6) {
                    mulitplier = mulitplier * 1.30f;
                }
                // The factor is applied together with the events background layout, which is
                // looked up in the activity rather than in this fragment's view.
                _logoLoader.doLogoLoad(getActivity().getApplicationContext(), _prefs, _logoView, layoutView, mulitplier, _demoModeEnabled);
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "loadLogo", ex);
        }
    }
	

	@Override
	public void update(Observable arg0, Object arg1)
	{
        try {
            _main.addLog("TimeStatusFragment: update");
            // Set the time
            setTime();

            if ( _logoLoader != null && _logoLoaded == false ) {
                // The layout becomes visible once the logo is loaded, or once the loader has
                // stopped working without one. The change is posted to the layout so that it runs
                // on the UI thread.
                _logoLoaded = _logoLoader.logoLoaded();
                _main.addLog("TimeStatusFragment: update: logoLoaded: " + _logoLoaded);
                if ( _logoLoaded == true || (_logoLoader != null && !_logoLoader.isWorking() )) {
                    _main.addLog("TimeStatusFragment: update: logo is loaded");
                    _logoLayoutView.post(new Runnable() {
                        public void run() {
                            _logoLayoutView.setVisibility(View.VISIBLE);
                            _logoLayoutView.postInvalidate();
                        }
                    });
                }
            }
            // While no logo has arrived, each notification retries through loadLogo. loadLogo only
            // starts a load when the loader is idle, so repeated updates do not stack loads.
            if (_logoLoaded == false) {
                _main.addLog("TimeStatusFragment: update: logo is not loaded");
                if (isVisible()) {
                    _main.addLog("TimeStatusFragment: update: Fragment is Visible");
                    loadLogo();
                } else {
                    _main.addLog("TimeStatusFragment: update: Fragment is not Visible");
                }
            }
        }catch (Exception ex) {
            InformationHandler.logException(_main, "TimeStatusFragment", "update", ex);
        }
	}
}
