/*
 * Builds the main room-display screen: it inflates the layout, then, once the host activity
 * exists, subscribes to the activity's clock and state observables and places the events, warning,
 * menu bar and time status fragments into their containers. Clock notifications drive the
 * background image: update polls a single BackgroundLoader and calls loadBackground, which creates
 * the loader on first use and starts a load only when the loader is idle and not yet loaded. State
 * notifications call the stopTimers hook, and every notification ends with checkLicenseMessage.
 * The preferences must exist before the first load, since the loader is built with them.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.events.EventsFragment;
import com.ixberio.roomdisplay.v4.library.events.timestatus.TimeStatusFragment;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.loader.BackgroundLoader;
import com.ixberio.roomdisplay.v4.library.menubar.MenuBarFragment;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.roomdisplay.v4.library.warning.WarningFragment;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

public class MainFragment extends Fragment implements Observer
{
    /**
     * Host activity, cast in onActivityCreated; it must be a GoGetActivity that also implements
     * IMainActivity, or setup fails into the catch.
     */
    protected GoGetActivity _main;
    protected View _view;

    private GenericObservable _clockObservable;
    protected GenericObservable _menuButtonObservable;
    private GenericObservable _stateObservable;

    protected SharedPreferences _prefs;

    /**
     * Created lazily by loadBackground and then reused for every later load attempt.
     */
    protected BackgroundLoader _bgLoader;
    protected View _backgroundView;
    /**
     * Latched copy of the loader's loaded state: reset to false in onActivityCreated, and once
     * update sets it true nothing shown here sets it back.
     */
    private boolean _backgroundLoaded;

    // fragments
    protected Fragment _menubarFrag;
    protected Fragment _eventsFrag;
    protected Fragment _timeStatusFrag;
    private WarningFragment _warningFrag;
    private WarningEvent _warningEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate layout
        this._view = inflater.inflate(R.layout.v4_main_fragment, container, false);
        // The view with this id must be a LinearLayout or the cast throws; it is the view the
        // background image is loaded into.
        this._backgroundView = (LinearLayout)_view.findViewById(R.id.v4_main_layout_events);
        return this._view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);

        // set retain instance
        this.setRetainInstance (false);

        try
        {
            // setup activity observable
            this._main =  (GoGetActivity) this.getActivity();
            // Built before loadBackground can run, because the BackgroundLoader is constructed
            // with these preferences.
            this._prefs = new ObscuredSharedPreferences(this._main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));

            // Registering here means update starts receiving ticks even before the child fragments
            // are added.
            this._clockObservable = (GenericObservable) ((IMainActivity) this._main).getClockObservable();
            this._clockObservable.addObserver(this);

            this._stateObservable = (GenericObservable) ((IMainActivity) this._main).getStateObservable();
            this._stateObservable.addObserver(this);

            // load settings
            this.loadSettings();

            // add fragments
            this.addFragments();

            // Set after setup, so the first clock tick finds no loader and starts a background
            // load.
            this._backgroundLoaded = false;
        }
        catch (Throwable error)
        {
            InformationHandler.logException(_main, "MainFragment", "loadBackground", error);
        }
    }

    protected void loadBackground()
    {
        try
        {
            // Prevents overlapping loads on repeated ticks: returns when a load is running or the
            // loader already reports success.
            if(this._bgLoader != null && (this._bgLoader.isWorking() || this._bgLoader.backgroundLoaded())) return;

            this._main.addLog("EventsFragment: loadBackground: load new");

            try
            {
                // A loader is created once; a failed load is retried with it until its own retry
                // limit counts the background as loaded.
                if (_bgLoader == null)
                {
                    this._bgLoader = new BackgroundLoader(_main, this._prefs,
                            R.drawable.bg_gray_port, R.drawable.bg_gray_land);
                }
                this._bgLoader.doBackgroundLoad(this._backgroundView, false);
            }
            catch (Throwable error)
            {
                InformationHandler.logException(_main, "MainFragment", "loadBackground", error);
            }
        }
        catch (Throwable error)
        {
            InformationHandler.logException(_main, "MainFragment", "loadBackground", error);
        }
    }

    /**
     * Each child fragment is created only when its field is null, so repeated calls reuse the same
     * instances and just place them again under their tags.
     */
    protected void addFragments()
    {
        if(this._eventsFrag == null)
        {
            this._main.addLog("MainFragment: addFragments: meetinFrag is null");
            this.addEventsFragment();
        }
        // toggle meeting panel
        FragmentUtil.replaceFragment(this.getActivity(), this._eventsFrag, R.id.v4_main_framelayout_events, "Events", true);
        this._main.addLog("MainFragment: addFragments: meetinFrag: added");

        if(this._warningFrag == null)
        {
            this._main.addLog("MainFragment: addFragments: warningFrag is null");
            this.addWarningFragment();
        }
        // The warning event is created and registered with the warning fragment once, before that
        // fragment is placed.
        if(this._warningEvent == null)
        {
            this._warningEvent = new WarningEvent();
            this._warningFrag.registerWarningEvent(this._warningEvent);
        }
        // toggle warning panel
        FragmentUtil.replaceFragment(this.getActivity(), this._warningFrag, R.id.v4_main_framelayout_warning, "Warning", true);
        this._main.addLog("MainFragment: addFragments: warningFrag: added");

        // menubar
        if(this._menubarFrag == null)
        {
            this._main.addLog("MainFragment: addFragments: menu null");

            this.addMenuBarFragment();
        }
        // toggle menubar panel
        FragmentUtil.replaceFragment(this.getActivity(), this._menubarFrag, R.id.v4_main_framelayout_menu, "MenuBar", false);
        this._main.addLog("MainFragment: addFragments: menubar: added");



        if(this._timeStatusFrag == null)
        {
            this._main.addLog("MainFragment: addFragments: timestatus null");
            this.addTimeStatusFragment();
        }
        // toggle ts
        FragmentUtil.replaceFragment(this.getActivity(), this._timeStatusFrag, R.id.v4_main_layout_timestatus, "TimeStatus", false);
        this._main.addLog("MainFragment: addFragments: timestatus: added");

    }

    /**
     * The add methods are protected factories, so a subclass can supply a different fragment for
     * any panel.
     */
    protected void addMenuBarFragment()
    {
        this._menubarFrag = new MenuBarFragment();
    }

    protected void addEventsFragment()
    {
        this._eventsFrag = new EventsFragment();
    }

    protected void addWarningFragment()
    {
        this._warningFrag = new WarningFragment();
    }

    protected void addTimeStatusFragment()
    {
        this._timeStatusFrag = new TimeStatusFragment();
    }

    /**
     * Empty here; update calls it whenever the state observable notifies.
     */
    protected void stopTimers()
    {

    }

    /**
     * Example: first clock tick, loader null, so the flag stays false and loadBackground builds
     * the loader and starts it; on later ticks the flag follows backgroundLoaded() until it turns
     * true.
     */
    @Override
    public void update(Observable observable, Object o)
    {
        if (observable.equals(this._clockObservable))
        {
            // check only if background not loaded
            try
            {

                if(this._bgLoader != null && !this._backgroundLoaded) this._backgroundLoaded = this._bgLoader.backgroundLoaded();

                this._main.addLog("MainFragment: update: background loaded: " + this._backgroundLoaded);

                // Once latched, a reload is attempted only while the loader is idle;
                // loadBackground still returns at once if the loader reports loaded.
                if(this._backgroundLoaded)
                {
                    if(this._bgLoader != null && !this._bgLoader.isWorking()) this.loadBackground();
                }
                else
                {
                    // Not loaded yet, so try on every tick; loadBackground itself skips the call
                    // while a load is in progress.
                    this.loadBackground();
                }
            }
            catch (Throwable error)
            {
                InformationHandler.logException(_main, "MainFragment", "update", error);
            }

        }
        else if (observable.equals(this._stateObservable))
        {
            this.stopTimers();
        }
        // check license
        this.checkLicenseMessage();
    }

    /**
     * Empty here; update calls it after every notification, from either observable.
     */
    public void checkLicenseMessage()
    {
    }

    public void showMessageIcon(boolean show)
    {
    }


    /**
     * Returns the root view kept at inflation time.
     */
    @Override
    public View getView()
    {
        return this._view;
    }

    /**
     * Empty here; onActivityCreated calls it after the observers are registered and before the
     * fragments are added.
     */
    private void loadSettings()
    {
    }

}
