/*
 * Lets the user switch kiosk mode with one toggle whose state is kept in the preferences.
 * onCreateView inflates the layout and keeps its root, which onActivityCreated then needs to find
 * the toggle, so the two must run in that order. Switching on stores the flag, resets two temp
 * flags and asks for admin rights only when they are missing. Switching off stores false and gives
 * up the admin rights.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * Settings page for kiosk mode. Turning it on asks for device-admin rights for the receiver of
 * getDeviceAdminComponent(); the main activity then locks the screen on resume (onResumeFix).
 */
public class MenuKioskModeFragment extends Fragment {

    /**
     * Root view from onCreateView; onActivityCreated looks up the toggle in it.
     */
    private View _view;
    private SharedPreferences _prefs;
    protected GoGetActivity _main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_menu_settings_kiosk_fragment, container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        // Reads and writes both go through this one ObscuredSharedPreferences wrapper around the
        // app's default preferences, so the toggle shows the value that a click stored.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        // The hosting activity must be a GoGetActivity, otherwise this cast throws.
        _main = (GoGetActivity) getActivity();

        if (_main instanceof IMainActivity) {
            ((IMainActivity) _main).showBackButton(2, this, getString(R.string.text_menu_back_settings));
        }

        final ToggleButton kioskToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingskiosk_toggle_enabled);
        // With no stored value the toggle starts off.
        kioskToggle.setChecked(PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false));

        kioskToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before it calls the click listener, so
                // this is already the new state.
                if (kioskToggle.isChecked()) {
                    _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), true).apply();
                    _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_restart), false).apply();
                    _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), false).apply();

                    // The result of the request (102) restarts the main activity, which then locks.
                    if (!ScreenDeviceAdmin.isAdmin(_main, getDeviceAdminComponent())) {
                        // Skipped when the receiver is already an admin, so switching on again
                        // does not ask twice.
                        ScreenDeviceAdmin.startDeviceAdminRequest(_main, getDeviceAdminComponent(), getString(R.string.text_menusettings_kioskmode));
                    }
                } else {
                    _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();
                    // Admin rights are dropped on every switch off, whether or not they were
                    // granted.
                    ScreenDeviceAdmin.removeDeviceAdmin(_main, getDeviceAdminComponent());
                }
            }
        });
    }

    /**
     * Builds a new ComponentName from _main on each call, so it only works after onActivityCreated
     * has set _main; being protected, a subclass can override it to name another receiver.
     */
    protected ComponentName getDeviceAdminComponent() {
        return new ComponentName(_main, ScreenDeviceAdminReceiver.class);
    }
}
