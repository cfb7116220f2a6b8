/*
 * Fragment that shows the configured seat count, or hides its own view when seat support is turned
 * off. The layout is inflated and kept in onCreateView. Then onActivityCreated builds the
 * preference reader and reads the settings once, so the view always exists before loadSettings
 * runs.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class AmenitiesSeatsFragment extends Fragment {
	private View						_view;
	/**
	 * Set only when the host activity is a GoGetActivity; otherwise stays null.
	 */
	private GoGetActivity				_main;
	private SharedPreferences 			_prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (_view = inflater.inflate(R.layout.v4_amenities_seats, container, false));
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		
		// Settings are read through an ObscuredSharedPreferences wrapper over the default shared
		// preferences, always via PreferenceWrapper.
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		if (getActivity() instanceof GoGetActivity) {
			_main = (GoGetActivity) getActivity();
		}
		
		loadSettings();
	}

	
	private void loadSettings() {
		try {						
			if (_prefs != null) {
				// Enable seat support
				if (!PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_enabled), false)) {
					// INVISIBLE rather than GONE, so the fragment still takes its space in the
					// layout.
					_view.setVisibility(View.INVISIBLE);
				} else {
					// Load seat quantity from preferences
					int amount = PreferenceWrapper.getInt(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_amount), 6);
					// "%,d" with the device locale adds digit grouping. For example, 1200 becomes
					// "1,200" under an English locale; an unset value shows the default of 6.
					String val = String.format(getResources().getConfiguration().locale, "%,d", amount);
					
					getRoomNumberView().setText(val);
				}
			}
		} catch (Exception e) {
			_main.addLog(e);
		}
    }
	
	
	/**
	 * Get room amenities seat number view.
	 * 
	 * @return @{link TextView} Seat Number View
	 */
	private TextView getRoomNumberView() {
		return (TextView) _view.findViewById(R.id.v4_amenities_seat_textview);
	}
}
