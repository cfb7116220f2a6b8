/*
 * Shows the room's seat count in the menu bar and opens the main menu when tapped, or hides itself
 * when the seat setting is off. Settings are read once, after the activity is created, from
 * obscured default preferences. When amenities are enabled and at least one amenity button is
 * enabled, a tap stores "-amenities" under the go-to preference before opening the menu.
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
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesButtonInfo;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

public class MenubarSeatsFragment extends Fragment {
	private View _view;
	private GoGetActivity _main;
	private SharedPreferences _prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_menubar_seats, container, false);
		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		// _main stays null when the activity does not implement IMainActivity. The click handlers
		// then do nothing, because instanceof is false for null.
		if (getActivity() instanceof IMainActivity)	{ _main = (GoGetActivity) getActivity(); }
		loadSettings();
	}
	
	private void loadSettings()
	{
		try
		{
			if (_prefs != null)
			{
				boolean amenitiesAvailable = false;
				
				if (PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_enabled), false))
				{
					for (AmenitiesButtonInfo.AmenitiesButtons button: AmenitiesButtonInfo.AmenitiesButtons.values())
					{
						// Stops at the first enabled amenity button. With amenities switched off,
						// the loop is skipped and the flag stays false.
						amenitiesAvailable = amenitiesAvailable | button.getEnabled(_prefs, _main);
						if (amenitiesAvailable) break;
					}
				}
				
				// With the seat setting off, the whole bar item is hidden and no click handler is
				// set.
				if (!PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_enabled), false))
					_view.setVisibility(View.GONE);
				else
				{
					// Defaults to 6 seats when the setting is unset.
					int seatAmount = PreferenceWrapper.getInt(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_amount), 6);
					
					// "%,d" adds the locale's grouping separator, so 1200 shows as "1,200" under
					// an English locale.
					String seats = String.format(getResources().getConfiguration().locale, "%,d", seatAmount);
			        getRoomNumberView().setText(seats);
			        
			        if (amenitiesAvailable)
			        {
				        _view.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								if (_main instanceof MainV4Activity)
								{
									_prefs.edit().putString(getString(R.string.pref_v4_go_to), "-amenities").apply();
									((MainV4Activity) _main).showMenu();
								}
							}
						});
			        }
			        else
			        {
			        	_view.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								if (_main instanceof MainV4Activity)
								{
									((MainV4Activity) _main).showMenu();
								}
							}
						});
			        }
				}
			}
		}
		catch (Exception ex)
		{
			_main.addLog(ex);
		}
	}
	
	private TextView getRoomNumberView()
	{
		return (TextView) _view.findViewById(R.id.v4_menubar_seat_textview);
	}
}
