/*
 * Hosts five quick-time buttons and binds their taps to a listener according to each button's
 * label. setOnButtonPressListener inspects the first child of each button: a "+" or "-" label maps
 * to increase or decrease, and any other label is parsed as an integer that is passed on each tap.
 * It reads the view inflated in onCreateView, so it must be called after that.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;

public class QuicktimeButtons extends Fragment {
	private View _view;
	private MainV4Activity _main;
	private SharedPreferences _prefs;
	private TextView _clockView;
	private TextView _dateView;
	private TextView _interactView;
	private ImageView _logoView;
	private ImageView _logoMinimizedView;
	private Date _time;
	private String _timeValue = "";
	private String _dateValue = "";
	private boolean _minimizeLogo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_quicktime_buttons, container, false);
		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		// The hosting activity must be a MainV4Activity, or this cast throws.
		_main = (MainV4Activity) getActivity();
		loadSettings();
	}
	
	private void loadSettings()
	{
	}

	public interface IButtonPressListener
	{
		void onButtonDecreasePress();
		void onButtonIncreasePress();
		void onButtonValuePress(int value);
	}

	public void setOnButtonPressListener(final IButtonPressListener _buttonPressListener)
	{
		LinearLayout tmp;
		// Each button's first child holds "+", "-" or a time value
		int[] buttons={R.id.v4_quick_button_1,R.id.v4_quick_button_2,R.id.v4_quick_button_3,R.id.v4_quick_button_4,R.id.v4_quick_button_5};
		for (int x=0;x<buttons.length;x++)
		{
			tmp=(LinearLayout)_view.findViewById(buttons[x]);
			// Buttons with no children, or whose first child is not a TextView, get no listener.
			if(tmp.getChildCount()>=1)
			{
				try{
					if(tmp.getChildAt(0) instanceof TextView) {
						// The label is read once here, so later text changes do not affect the
						// value already bound.
						String val = ((TextView) (tmp.getChildAt(0))).getText().toString();
						if (val.equals("+")) {
							tmp.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									_buttonPressListener.onButtonIncreasePress();
								}
							});
						} else if (val.equals("-")) {
							tmp.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									_buttonPressListener.onButtonDecreasePress();
								}
							});
						} else {
							// For example, a label of "15" makes each tap call
							// onButtonValuePress(15). A label that is not an integer throws
							// NumberFormatException, which is logged; that button gets no new
							// listener, and the loop goes on to the next button.
							final int value = Integer.valueOf(val);
							tmp.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									_buttonPressListener.onButtonValuePress(value);
								}
							});
						}
					}
				}catch ( Exception e)
				{
					InformationHandler.logException(_main,"QuicktimeButtons","setOnButtonPressListener",e);
				}
			}
		}

	}
}
