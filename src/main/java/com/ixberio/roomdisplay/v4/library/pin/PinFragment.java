/*
 * Shows a numeric pin pad and decides, according to its current mode, whether the entered pin
 * completes the step. A caller sets the mode with setState, and for event authentication the event
 * with setCalendarEvent, then calls show, which repaints the titles for that mode. On Done,
 * donePress checks the input against the admin pin from obscured preferences, the screen lock pin,
 * a per-user pin and the pins held by PinDBHelper and PinPropertyHelper. It then reports to the
 * IPinEventListener and asks MainV4Activity to hide the pad. An optional abort observer lets the
 * host undo pending work once through abortActions.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

public class PinFragment extends Fragment{

	/**
	 * Modes held in _state; every accepted pin resets the mode to NOTHING, so a mode must be set
	 * again before each use.
	 */
	public static final int NOTHING = 0;
	public static final int AUTH_EVENT = 1;
	public static final int NEW_EVENT = 2;
	public static final int SCREEN_LOCK = 3;


	protected int _state;
	/**
	 * _userPin holds the text read on Done; _userPinCode is an extra pin accepted only in
	 * SCREEN_LOCK mode.
	 */
	protected String _userPin;
	protected String _userPinCode;
	
	private boolean _showing = false;
	private boolean screenLock = false;
	protected SharedPreferences _prefs;
	protected IMainActivity _main;

	protected View _view;

	protected IPinEventListener _pinListener;

	protected PinObservable _pinObservable = new PinObservable();
	
	/**
	 * Admin pin read once in loadSettings; AUTH_EVENT compares against this copy, while the other
	 * modes reread preferences through getAdminPin.
	 */
	private String _pinCode;

	private IPin _pinDbHelper;
	private IPin _pinPropertyHelper;

	private CalendarEvent _calendarEvent;
	private Observer _abortObserver;

	/**
	 * Ordered so that the array index equals the digit, which loadSettings appends on each key
	 * press.
	 */
	private final int[] buttons = new int[] {R.id.v4_pin_text_key_0,
			R.id.v4_pin_text_key_1, R.id.v4_pin_text_key_2,
			R.id.v4_pin_text_key_3, R.id.v4_pin_text_key_4,
			R.id.v4_pin_text_key_5, R.id.v4_pin_text_key_6,
			R.id.v4_pin_text_key_7, R.id.v4_pin_text_key_8,
			R.id.v4_pin_text_key_9 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_pin_fragment, container, false);

		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(false);
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

		// The host activity must implement IMainActivity and, because of the casts in this class,
		// also be a MainV4Activity.
		_main = (IMainActivity) getActivity();
		// Runs after onCreateView, so _view is already inflated when the views are looked up.
		loadSettings();

	}

	private void loadSettings() {

		EditText pass = (EditText)_view.findViewById(R.id.v4_pin_edit);
		pass.setTransformationMethod(new PassTransformation());

		// pin pad buttons
		for (int i = 0; i < buttons.length; i++) {
			View pinButton = _view.findViewById(buttons[i]);
			if (pinButton != null) {
				// Copied into a final local so each listener keeps its own digit.
				final int bNumber = i;

				pinButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addPinKey(Integer.toString(bNumber));
					}
				});
			}
		}

		_pinDbHelper = new PinDBHelper(((MainV4Activity)_main).getApplicationContext());
		_pinPropertyHelper = new PinPropertyHelper();

		LinearLayout doneBtn = (LinearLayout) _view
				.findViewById(R.id.v4_pin_text_key_done);
		LinearLayout cancelBtn = (LinearLayout) _view
				.findViewById(R.id.v4_pin_text_key_clear);

		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				donePress();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearField(); // Clears only the Pin
				cancelPin(); // Hides the pin view
				// In screen lock mode, cancelling also hides the main buttons and leaves that
				// mode.
				if(getScreenLock()){
					_main.hideAllbuttons();
					setScreenLock(false);
				}
			}
		});

		_pinCode = PreferenceWrapper
				.getString(_prefs, getString(R.string.config_v4_settings_pin), "");
	}

	private void addPinKey(String n) {
		EditText pass = (EditText)_view.findViewById(R.id.v4_pin_edit);
		pass.append(n);
	}




	protected void donePress() {
	
		_userPin = ((EditText)_view.findViewById(R.id.v4_pin_edit)).getText().toString();
		// In NEW_EVENT mode this branch and the next together accept any input, including an empty
		// one, and report it with authenticated set to false.
		if (_state == NEW_EVENT
				&& (_userPin.length() > 0 || getAdminPin().equals(_userPin))
				) {
			clearField();
			if (_pinListener != null) {
				_pinListener.onPinFinished(_userPin, false);
			}
			_view.findViewById(
					R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
			_state = NOTHING;
		} else if(_state == NEW_EVENT && _userPin.length() == 0){
			clearField();
			if (_pinListener != null) {
				_pinListener.onPinFinished(_userPin, false);
			}
			_view.findViewById(
					R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
			_state = NOTHING;
		} else if (_state == AUTH_EVENT
				&& ((_userPin.length() > 0 && _pinCode.equals(_userPin))
						|| (_userPin.length() == 0 && _pinCode.length()== 0 && _pinDbHelper.isPinNull(_calendarEvent) && _pinPropertyHelper.isPinNull(_calendarEvent))
						|| ((!_pinDbHelper.isPinNull(_calendarEvent) || !_pinPropertyHelper.isPinNull(_calendarEvent)) && (_pinDbHelper
								.checkPin(_calendarEvent, _userPin) || _pinPropertyHelper.checkPin(_calendarEvent, _userPin))) 
								)) {
			// AUTH_EVENT accepts the cached admin pin; or an empty entry when there is no admin
			// pin and neither helper holds a pin for the event; or a pin that either helper
			// confirms while at least one of them holds one. Example: with no admin pin and
			// PinDBHelper holding the hash of "1234", entering 1234 makes the database isPinNull
			// false and its checkPin true, so this branch runs.
			clearField();
			if (_pinListener != null) {
				_pinListener.onPinFinished(_userPin, true);
			}
			_view.findViewById(
					R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
			_state = NOTHING;
		} else if (_state == SCREEN_LOCK &&
				((
				(_userPin.length() > 0 && getAdminPin().equals(_userPin)) || _userPin.equals(getScreenLockPin()) || _userPin.equals(_userPinCode)))) {
			// SCREEN_LOCK accepts a non-empty admin pin, the stored screen lock pin or the pin set
			// through setUserPincode.
			clearField();
			if (_pinListener != null) {
				_pinListener.onPinFinished(_userPin, true);
			}
			_view.findViewById(
					R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
			_state = NOTHING;
			Log.d("SCREENLOCK", "TRIGGEREDSC");
		} else {
			// A rejected pin shows the error, empties the field and keeps the current mode so the
			// user can try again.
			_view.findViewById(
					R.id.v4_pin_error_text).setVisibility(View.VISIBLE);
			clearField(); // Clears the pin
		}

		// Reached only after an accepted pin: the pending abort observer is dropped without being
		// called, and the pad is hidden.
		if (_state == NOTHING) {
			_abortObserver = null;
			_view.findViewById(R.id.v4_pin_error_text).setVisibility(
					View.INVISIBLE);
			clearField(); // Clears the pin, so next event clicked can have a pin
			((MainV4Activity)_main).hidePin();
		}
	}

	protected void clearField() {
		((EditText)_view
				.findViewById(R.id.v4_pin_edit)).setText("");
	}
	
	private void cancelPin() {
		((MainV4Activity)_main).hidePin();
	}

	/**
	 * Calls the stored abort observer at most once. The field is cleared before update, so a
	 * reentrant call finds null and does nothing. The observer receives a fresh Observable and a
	 * null argument.
	 */
	public void abortActions() {
			if (_abortObserver != null) {
				try {
					Observer abort = _abortObserver;
					_abortObserver = null;
					abort.update(new Observable(), null);
				} catch (Exception e) {
					InformationHandler.logException(_main, "PinFragment", "abortActions", e);
				}
				_abortObserver = null;
	
			}
	}
	
	public void setAbortObserver(Observer listener) {
		_abortObserver = listener;
	}


	public void hide() {
		_showing = false;
		_view.setVisibility(View.GONE);
	}

	/**
	 * paintTitle reads _state, so setState has to be called before show for the titles to match
	 * the mode.
	 */
	public void show() {
		_showing = true;
		_view.findViewById(R.id.v4_pin_error_text).setVisibility(View.INVISIBLE);
		clearField();
		_view.setVisibility(View.VISIBLE);
		paintTitle();
	}

	public boolean isShowing() {
		return _showing;
	}

	public void setShowing(boolean flag) {
		_showing = flag;
	}

	public void setState(int val) {
		_state = val;
	}
	
	public int getState(){
		return _state;
	}

	public String getUserPincode() {
		return _userPinCode;
	}

	public void setUserPincode(String pin) {
		this._userPinCode = pin;
	}

	public CalendarEvent getCalendarEvent() {
		return _calendarEvent;
	}

	public void setCalendarEvent(CalendarEvent mCurrentEvent) {
		this._calendarEvent = mCurrentEvent;
	}

	// ######### Observer ###########
	class PinObservable extends Observable {
		private Object _state;

		/**
		 * setChanged is needed before notifyObservers, which otherwise skips notification;
		 * observers receive the new value as the argument.
		 */
		public void setState(Object value) {
			_state = value;
			setChanged();
			notifyObservers(_state);
		}
	}

	public Observable getPinObservable() {
		return _pinObservable;
	}

	public void setPinEventListener(IPinEventListener listener) {
		_pinListener = listener;
	}

	/**
	 * True when a non-empty admin pin is stored; it reads preferences on each call rather than
	 * using _pinCode.
	 */
	public boolean hasAdminPin() {
		return !"".equals(PreferenceWrapper
				.getString(_prefs, getString(R.string.config_v4_settings_pin), ""));
	}

	protected String getAdminPin() {
		return PreferenceWrapper
				.getString(_prefs, getString(R.string.config_v4_settings_pin), "");
	}
	
	protected String getScreenLockPin(){
		return PreferenceWrapper
				.getString(_prefs, getString(R.string.config_v6_screen_lock_pin), "");
	}
	
	/**
	 * Set this flag to true indicate that the pin is on screen lock mode
	 * @param screenLock
	 */
	public void setScreenLock(boolean screenLock){
		this.screenLock = screenLock;
	}
	
	/**
	 * Returns of the pin is on screen lock mode
	 * @return
	 */
	public boolean getScreenLock(){
		return screenLock;
	}

	/**
	 * Shows the title views for AUTH_EVENT, NEW_EVENT or SCREEN_LOCK and hides the rest; in
	 * NOTHING mode the views keep whatever visibility they had.
	 */
	private void paintTitle() {
		try {
			if (_state == AUTH_EVENT) {
				_view.findViewById(
						R.id.v5_pin_locked_label)
						.setVisibility(View.VISIBLE);
				_view.findViewById(
						R.id.v5_pin_locked_title)
						.setVisibility(View.VISIBLE);
				_view.findViewById(
						R.id.v5_pin_is_unlock_label)
						.setVisibility(View.VISIBLE);
				
				_view.findViewById(R.id.v5_pin_new_lock_title)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_is_new_label)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v6_pin_scren_locked_label)
						.setVisibility(View.GONE);
				
			} else if (_state == NEW_EVENT) {
				_view.findViewById(R.id.v5_pin_locked_label)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_locked_title)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_new_lock_title)
						.setVisibility(View.VISIBLE);
				_view.findViewById(R.id.v5_pin_is_new_label)
						.setVisibility(View.VISIBLE);
				_view.findViewById(
						R.id.v5_pin_is_unlock_label)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v6_pin_scren_locked_label)
						.setVisibility(View.GONE);
			} else if(_state == SCREEN_LOCK){
				_view.findViewById(R.id.v5_pin_locked_label)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_locked_title)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_new_lock_title)
						.setVisibility(View.GONE);
				_view.findViewById(R.id.v5_pin_is_new_label)
						.setVisibility(View.GONE);
				_view.findViewById(
						R.id.v5_pin_is_unlock_label)
						.setVisibility(View.GONE);

				_view.findViewById(R.id.v6_pin_scren_locked_label)
						.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			InformationHandler.logException(_main, "PinFragment", "paintTitle", e);
		}
	}
	
	/**
	 * Password transformation class for the handling of the pin characters
	 *
	 */
	class PassTransformation extends PasswordTransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PassSequence(source);
		}

		/**
		 * Masks only what is displayed: length and subSequence come from the source, while every
		 * charAt returns DOT, so the EditText still holds the real digits.
		 */
		private class PassSequence implements CharSequence {
			private CharSequence mSource;
			private final char DOT = 0x2022;

			public PassSequence(CharSequence source) {
				mSource = source;
			}

			@Override
			public int length() {
				return mSource.length();
			}

			@Override
			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end);
			}

			@Override
			public char charAt(int index) {
				return DOT;
			}
		}

	}
}
