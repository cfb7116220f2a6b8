/*
 * Shows the warning overlay, its repair button and a progress indicator, and forwards the user's
 * taps to a WarningEvent. The event must be handed in with registerWarningEvent before
 * onActivityCreated, which looks up the views and then registers this fragment with the event.
 * Without that order, no event is wired to the overlay. Afterwards WarningEvent switches
 * visibility and text through the interface methods, and the hide and repair taps call back into
 * it.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.events.EventsFragment;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class WarningFragment extends Fragment implements WarningFragmentInterface {

    // Region - Member variables

    private SharedPreferences _prefs;

    /**
     * Kept so that onActivityCreated can look up child views after inflation.
     */
    private View _view;

    private FrameLayout _warningView;
    private TextView _warningMessage;
    private LinearLayout _hideWarningView;
    private TextView _repairWarningInfoView;
    private LinearLayout _repairWarningView;
    private LinearLayout _repairProgressView;

    private EventsFragment _eventsFragment;
    private WarningEvent _warningEvent;
    private GoGetActivity _main;

    // Region - Fragment Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the fragment manager adds the view to the container itself.
        _view = inflater.inflate(R.layout.v4_warning_fragment,container,false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(false);

        _main = getMain();
        _main.addLog("WarningFragment: onActivityCreated: start");

        _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));

        // Load in the views.
        _warningView = (FrameLayout)_view.findViewById(R.id.v4_events_layout_warning);
        _warningMessage = (TextView)_view.findViewById(R.id.v4_events_warning_text_message);
        _hideWarningView = (LinearLayout)_view.findViewById(R.id.v4_events_warning_layout_hide);
        _repairWarningView = (LinearLayout)_view.findViewById(R.id.v4_events_warning_layout_repair);
        _repairWarningInfoView = (TextView)_view.findViewById(R.id.v4_events_warning_text_repair_info);
        _repairProgressView = (LinearLayout)_view.findViewById(R.id.v4_events_warning_progress_repair);

        // Hands this fragment to the event, which reads getMain and subscribes to the observables.
        // An event passed in after this point is never registered.
        if (_warningEvent != null) { _warningEvent.registerWarningFragment(this); }

        _main.addLog("WarningFragment: onActivityCreated: done");
    }

    // Region - WarningFragmentInterface

    public void hideWarning() {
        _warningView.setVisibility(View.GONE);
    }

    public void showWarning() {
        // The listener is set on each show, replacing the previous one; a tap hides the overlay
        // and cleans the repair state through the event.
        _hideWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _warningEvent.hideWarning(true);
            }
        });

        _warningView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the repair button for the progress indicator while repair runs.
     */
    public void showProgress() {
        _repairWarningView.setVisibility(View.GONE);
        _repairProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the progress view; the repair button stays hidden until showRepairWarning runs.
     */
    public void hideProgress() {
        _repairProgressView.setVisibility(View.GONE);
    }

    public void setWarningText(String message) {
        _warningMessage.setText(message);
    }

    public String getWarningText() { return _warningMessage.getText().toString(); }

    public void showRepairWarning() {

        _repairWarningView.setVisibility(View.VISIBLE);
        _repairWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start flag is persisted before doRepair, so later warning updates take the
                // repair path in WarningEvent.showWarning.
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_start), true).apply();
                _warningEvent.doRepair();
            }
        });
    }

    public void hideRepairWarning() {
        // Also hides the repair info text.
        _repairWarningInfoView.setVisibility(View.GONE);
        _repairWarningView.setVisibility(View.GONE);
    }

    public GoGetActivity getMain() {
        // Caches the host activity on first use; the cast assumes the host is a GoGetActivity.
        if(_main == null) { _main = (GoGetActivity) getActivity(); }
        return _main;
    }

    public void registerWarningEvent(WarningEvent warningEvent) {
        _warningEvent = warningEvent;
    }

}
