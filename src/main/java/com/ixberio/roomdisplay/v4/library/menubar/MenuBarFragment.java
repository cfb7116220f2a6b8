/*
 * Shows the menu bar with a clock, the date, a logo and a pulsing menu button, and keeps the clock
 * current from the host activity's clock observable. onCreateView only inflates the layout;
 * onActivityCreated does the rest in order: it looks up the views, wires the menu tap to the host,
 * registers for clock notifications, reads two display settings and then draws. Each clock
 * notification re-renders through loadClock while the fragment is visible. Cached strings keep the
 * text views from being rewritten when nothing changed. The host must be a MainV4Activity.
 */
package com.ixberio.roomdisplay.v4.library.menubar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class MenuBarFragment extends Fragment implements Observer {

    protected View _view;
    protected TextView _clockView;
    protected TextView _dateView;
    protected ImageView _logoView;
    protected ImageView _logoMinimizedView;
    protected MainV4Activity _main;
    protected FrameLayout _interact;
    protected SharedPreferences _prefs;
    protected View _interactView;
    /**
     * Last strings written to the views; starting empty means the first loadClock always writes
     * both.
     */
    private String _timeValue = "";
    private String _dateValue = "";
    private Date _time;
    private boolean _minimizeLogo;
    private boolean _hideMenuButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_menubar_fragment, container, false);
        return _view;
    }

    protected void loadViews() {
        try {
            // Any failed cast or lookup jumps to the catch and leaves the later view fields null,
            // which is why showLogos and animateInteractView check for null.
            _interact = ((FrameLayout) _view.findViewById(R.id.v4_menu_linearlayout_menu));
            _clockView = (android.widget.TextView) _view.findViewById(R.id.v4_menu_text_clock);
            _dateView = (android.widget.TextView) _view.findViewById(R.id.v4_menu_text_date);
            int interactViewId = R.id.v4_menu_menubar_button;
            // The GoGetActivity cast is only reached after the IMainActivity check; a host
            // reporting major version 4 uses the older text view instead of the menubar button.
            if ((getActivity() instanceof IMainActivity) && (((GoGetActivity) getActivity()).getAppMajorVersion() < 5)) {
                interactViewId = R.id.v4_menu_text_interact;
            }
            _interactView = _view.findViewById(interactViewId);
            _logoView = (android.widget.ImageView) _view.findViewById(R.id.v4_menu_image_logo);
            _logoMinimizedView = (android.widget.ImageView) _view.findViewById(R.id.v4_menu_image_logo_minimized);
        } catch (Exception e) {
            InformationHandler.logException(_main, "MenuBarFragment", "onCreateView", e);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This cast sits outside the try below, so a host of another type throws here instead of
        // being logged.
        _main = (MainV4Activity) getActivity();
        setRetainInstance(false);
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        loadViews();
        try {
            if (_interact != null) {
                _interact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        _main.showMenu();
                    }

                });
            }
            // From here on every notification of the host clock observable calls update.
            _main.getClockObservable().addObserver(this);
            // Settings must load before showLogos and animateInteractView, which read both flags.
            loadSettings();
            loadClock();
            showLogos();
            animateInteractView();
            // A hidden button has its pulse started and then cleared; animateInteractView has
            // already set it to GONE.
            if (_hideMenuButton) {
                _interactView.clearAnimation();
            }

        } catch (Exception e) {
            InformationHandler.logException(_main, "MenuBarFragment", "onActivityCreate", e);
        }
    }

    private void loadSettings() {
        try {
            _minimizeLogo = PreferenceWrapper.getBoolean(_prefs, this.
                    getString(R.string.config_v4_minimize_logo), false);
            _hideMenuButton = PreferenceWrapper.getBoolean(_prefs, this.
                    getString(R.string.config_v4_hide_menu_button), false);

        } catch (Exception e) {
            InformationHandler.logException(_main, "MenuBarFragment", "onActivityCreate", e);
        }
    }

    protected void loadClock() {
        try {
            _time = _main.getClock();
            // Rebuilds the date from its fields to drop seconds and milliseconds, so 10:15:42.300
            // becomes 10:15:00.000, and writes that back as the host clock.
            _time = new Date(_time.getYear(), _time.getMonth(), _time.getDate(),
                    _time.getHours(), _time.getMinutes());
            _main.setClock(_time);

            final String time1 = ClockUtil.getPrettyTime(getActivity().getApplicationContext(), _time);
            final String date = getDate(_time);
            // The formatted time only differs once a new minute starts, so the text and the log
            // entry change at most once per minute.
            if (!time1.equals(_timeValue)) {
                _timeValue = time1;
                setClock(time1);
                _main.addLog("MenuBarFragment: loadClock: new minute");
            }
            if (!date.equals(_dateValue)) {
                _dateValue = date;
                _dateView.setText(date);
            }
            _clockView.setVisibility(View.VISIBLE);
            _dateView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            InformationHandler.logException(_main, "MenuBarFragment", "loadClock", e);
        }
    }

    /**
     * Subclasses can override this to change how the time text is shown.
     */
    protected void setClock(String time1) {
        _clockView.setText(time1);
    }

    protected String getDate(Date clock) {
        return ClockUtil.getPrettyDateFull(getActivity().getApplicationContext(), clock);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // A fragment that is not visible skips the refresh and keeps its cached strings until a
        // later notification arrives while it is visible.
        if (this.isVisible()) {
            loadClock();
        }
    }

    private void animateInteractView() {
        if (_interactView != null) {
            // Fades between 40 and 100 percent opacity over 1600 ms, then reverses, so one full
            // pulse takes 3200 ms and repeats forever.
            Animation anim = new AlphaAnimation(0.4f, 1.0f);
            anim.setDuration(1600);
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            _interactView.startAnimation(anim);
            _interactView.setVisibility(_hideMenuButton?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Exactly one of the two logos is visible: the minimized one when the setting is on, the full
     * one otherwise.
     */
    private void showLogos(){
        if(_logoMinimizedView != null){
            _logoMinimizedView.setVisibility(_minimizeLogo?View.VISIBLE:View.GONE);
        }
        if(_logoView != null){
            _logoView.setVisibility(_minimizeLogo?View.GONE:View.VISIBLE);
        }
    }

}
