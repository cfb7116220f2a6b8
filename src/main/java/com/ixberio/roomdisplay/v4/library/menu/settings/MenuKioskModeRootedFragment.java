/*
 * Shows a fixed layout for rooted kiosk mode and, once the activity exists, asks the main activity
 * for a back button to the settings list; it holds no state and reads no preferences.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.v4.library.R;

/**
 * Settings page for kiosk mode on rooted devices. Its entry in the settings list is hidden, so the
 * page only shows its title and the back button.
 */
public class MenuKioskModeRootedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_menu_settings_kiosk_rooted_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        // Hosts that are not IMainActivity get no back button; the 2 is passed through unchanged,
        // the same value the other kiosk page uses.
        if (getActivity() instanceof IMainActivity) {
            ((IMainActivity) getActivity()).showBackButton(2, this, getString(R.string.text_menu_back_settings));
        }
    }
}
