/*
 * Binds the version 6 menu bar layout to the view fields of the inherited menu bar and chooses
 * which extra icons it shows. onCreateView only inflates the layout and keeps its root. loadViews
 * looks up the clock, date, logo and interaction views, picks the interaction view for the running
 * app's major version, and sets the license notice, the RFID hand icon and the screen-lock icon
 * from preference values. The feature checks read booleans that default to off.
 */
package com.ixberio.roomdisplay.v6.library.menubar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.menubar.MenuBarFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v6.library.R;

public class RD6LMenuBarFragment extends MenuBarFragment {

	private ImageView ivRfidHand;
	private ImageView _screenLock;
	public ImageView _newMessage;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle data)
	{
		// The stored root is what loadViews searches, so it must be inflated before any lookups
		// run.
		_view = inflater.inflate(R.layout.v6_menubar_fragment, group, false);
		return _view;
	}
	
	@Override	
	protected void loadViews()
	{
		try
		{
			_interact			= (FrameLayout) _view.findViewById(R.id.v6_menu_linearlayout_menu);

			_clockView		= (TextView) _view.findViewById(R.id.v6_menu_text_clock);
			_dateView		= (TextView) _view.findViewById(R.id.v6_menu_text_date);
			// A radius-5 black shadow with zero offset draws a halo around the clock and date
			// text.
			_clockView.setShadowLayer(5, 0, 0, Color.BLACK);
			_dateView.setShadowLayer(5,0,0,Color.BLACK);
			ivRfidHand		= (ImageView) _view.findViewById(R.id.v6_menu_image_rfid_hand);
			_screenLock 		= (ImageView) _view.findViewById(R.id.v6_screen_lock_icon);
			_newMessage 		= (ImageView) _view.findViewById(R.id.v6_new_message);

			// The menu bar button is the default interaction target. An app with a major version
			// below 5, for example 4, uses the interact text view instead.
			int id = R.id.v6_menu_menubar_button;

			if(getActivity() instanceof IMainActivity)
			{
				if(((GoGetActivity) getActivity()).getAppMajorVersion() < 5)
					{ id = R.id.v6_menu_text_interact; }
			}

			// When the license flag is set, the icon pulses between 40% and full opacity, 1600 ms
			// each way after a 20 ms offset, with no end, and a tap shows a short warning toast.
			// Otherwise the icon takes no layout space.
			if (_prefs.getBoolean("showLicenseExpFlag", false)){
				_newMessage.setVisibility( View.VISIBLE);

				final Animation animation = new AlphaAnimation(0.4f, 1.0f);
				animation.setDuration(1600);
				animation.setStartOffset(20);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setRepeatCount(Animation.INFINITE);

				_newMessage.startAnimation(animation);

				_newMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast myToast = Toast.makeText(_main, _main.getString(com.ixberio.v4.library.R.string.v6_new_message_warning), Toast.LENGTH_SHORT);
						myToast.show();
					}
				});
			} else {
				_newMessage.setVisibility( View.GONE);
			}
			_interactView	= _view.findViewById(id);
			_logoView		= (ImageView) _view.findViewById(R.id.v6_menu_image_logo);
			_logoMinimizedView	= (ImageView) _view.findViewById(R.id.v6_menu_image_logo_minimized);
			
		}
		catch(Exception e)
		{
			// Lookup failures are logged instead of thrown, and the icon toggles below still run.
			InformationHandler.logException(_main, "MenuBarFragment", "onCreateView", e);
		}

		// The RFID and screen-lock icons show only when their settings are true; a missing setting
		// hides them.
		if(isRFIDEnabled())
		{ ivRfidHand.setVisibility(View.VISIBLE); }
		else
		{ ivRfidHand.setVisibility(View.GONE); }
		
		
		if(screenLockEnabled())
		{ _screenLock.setVisibility(View.VISIBLE); }
		else
		{ _screenLock.setVisibility(View.GONE); }
		

	}

	private boolean isRFIDEnabled()
	{
		return PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v6_rfid_enabled), false);
	}

	private boolean screenLockEnabled()
	{
		return PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_screen_lock_enabled), false);
	}

}
