/*
 * Shows one license key and room name, read from the fragment's arguments under "licensekey" and
 * "roomname". Once the activity exists, it applies the owning setup activity's fonts to the view
 * and scales the text on non-tablet screens. Styling happens only when the one-argument
 * constructor supplied that activity.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.utils.FontUtils;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.TextSizeUtils;
import com.ixberio.v4.library.R;

public class DisplayItemFragment extends Fragment {

	private Setup2Activity _setup;
	private View _view;
	private String _licenseKey;
	private String _roomName;
	
	/**
	 * With this constructor _setup stays null, so onActivityCreated skips all font and size
	 * styling.
	 */
	public DisplayItemFragment(){}
		
	public DisplayItemFragment(Setup2Activity output){		
		_setup = output;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		_view = inflater.inflate(R.layout.v4_displayitem_fragment, container, false);
		// Arguments must be set before the view is created, because getArguments returns null
		// otherwise and the getString call then fails.
		_licenseKey = this.getArguments().getString("licensekey");
		_roomName = this.getArguments().getString("roomname");

		TextView textLicenseKey = (TextView) _view.findViewById(R.id.v4_displayitem_text_licensekey);
		TextView textRoomName = (TextView) _view.findViewById(R.id.v4_displayitem_text_roomname);

		textLicenseKey.setText(_licenseKey);
		textRoomName.setText(_roomName);
		
		return _view;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		/*
		 
		 Initialise the fragment and set the font.
		 
		 */
		if(_setup != null) {
			FontUtils.setCustomFont(_view, _setup.getFonts());
		
			// Only non-tablet screens get the 0.8 size factor applied to the whole view.
			if (!ScreenUtils.isTablet(_setup))
				TextSizeUtils.setCustomSize(_view, 0.8f, _setup.getApplicationContext());
		}
		
	}
	/**
	 * Returns null until onCreateView has read the arguments.
	 */
	public String getLicenseKey(){
		return _licenseKey;
	}
	
	
}
