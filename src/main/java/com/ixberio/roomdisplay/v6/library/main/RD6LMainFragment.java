/*
 * Drives the v6 main screen's screen lock and idle content, using settings read once after the
 * activity is created. With screen lock on, a touch layer covers the screen, and a tap shows the
 * PIN fragment in screen-lock mode. If no PIN is finished within 120 s, the PIN is hidden and the
 * layer returns; after a finished PIN, the layer comes back 120 s later. When the idle screen or
 * covid mode is on, a 120 s timer fades in an image or web-view overlay, and touching it fades the
 * overlay out and runs the same touch handling. A menu-button observer hides the PIN early. A
 * license-expiry flag in preferences controls a menu-bar message icon.
 */
package com.ixberio.roomdisplay.v6.library.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainFragment;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.events.RD6LEventsFragment;
import com.ixberio.roomdisplay.v6.library.menubar.RD6LMenuBarFragment;
import com.ixberio.roomdisplay.v6.library.util.HtmlContentFragment;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class RD6LMainFragment extends MainFragment
{
	// ============================================================
	// FRAGMENTS
	// ============================================================
	
	private HtmlContentFragment _htmlContentFrag;
	private PinFragment _pinFrag;
	
	// ============================================================
	// ANDROID WIDGETS
	// ============================================================
	
	private View _globalTouchLayout;
	private View _htmlContentLayout;
	private ImageView _idleImage;
	/**
	 * The countdown timers are static, so every instance of this fragment shares them, and a timer
	 * started by one instance can be cancelled by another.
	 */
	private static CountDownTimer _removeTimer; 
	private static CountDownTimer _touchTimer;
	private static CountDownTimer _htmlContentTimer;
	/**
	 * Registered with the menu-button observable only while the PIN is shown, and removed when the
	 * PIN finishes, on timeout, or when the menu is pressed.
	 */
	private Observer _menuButtonObserver;
	private WebView _webView;

	
	// ============================================================
	// VARIABLES
	// ============================================================
	private long timer = 120000; 
	private boolean _covidmode;
	private boolean _idleScreenEnabled;
	protected boolean _screenLockEnabled;
	protected String _screenLockPin;
	private boolean _isImage;


	
	// ============================================================
	// OVERRIDE
	// ============================================================
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Get the layout of this fragment
		_view = inflater.inflate(R.layout.v6_main_fragment, container, false);
		// Used as the tap target for idle handling when screen lock is off.
		_backgroundView = _view.findViewById(R.id.v6_main_layout_events);
		
		_globalTouchLayout = _view.findViewById(R.id.v6_global_touch_layout);
		_htmlContentLayout = _view.findViewById(R.id.v6_html_content_layout);
		return _view;
	}

	@Override
	protected void addEventsFragment( )
	{
		_eventsFrag = new RD6LEventsFragment();
	}

	@Override
	protected void addMenuBarFragment( )
	{
		_menubarFrag = new RD6LMenuBarFragment();
	}
	
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		// Settings must load first, because setupHtmlContentDisplay and the branches below read
		// the flags it sets.
		loadRD6Settings();
		setupHtmlContentDisplay();
	
		if (_screenLockEnabled == true)
		{
			
			// The observable is fetched only in lock mode; globalTouch and removePinScreen use it
			// only on lock paths.
			_menuButtonObservable = (GenericObservable) ((IMainActivity) _main).getMenuButtonObservable();
			
			// Creating the observer for the menu button clicked
	        _menuButtonObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data)
				{
					_globalTouchLayout.setVisibility(View.VISIBLE);
					_menuButtonObservable.deleteObserver(this);
					((IMainActivity) _main).hidePin(0);
				}
	        };

			_globalTouchLayout.setVisibility(View.VISIBLE);
			_globalTouchLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					globalTouch();
					
				}
			});
			
			if(_idleScreenEnabled || _covidmode)
			{
				startHtmlcontentTimer();
			}
		}
		else
		{
			if(_idleScreenEnabled || _covidmode)
			{
				// Without screen lock there is no touch layer, so taps on the events background
				// reset the idle timer instead.
				_backgroundView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						globalTouch();
					}
				});
				startHtmlcontentTimer();
			}
			else
			{
				// With neither lock nor idle content, the touch layer is removed so taps reach the
				// views below.
				_globalTouchLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	public void globalTouch()
	{
		// Cancels the pending remove and touch countdowns, but not the idle-content timer, which
		// is restarted at the end of this method.
		stopTimers();
		
		if (_screenLockEnabled == true)
		{
			// The PIN fragment is reconfigured for screen-lock mode on every tap, and its listener
			// is replaced each time.
			_pinFrag = ((IMainActivity) _main).getPinFragment();
			_pinFrag.setState(PinFragment.SCREEN_LOCK);
			_pinFrag.setUserPincode(_screenLockPin);
			_pinFrag.setScreenLock(_screenLockEnabled);
			_pinFrag.setPinEventListener(new IPinEventListener() {
				@Override
				public void onPinFinished(String pincode, boolean isCurrentOwnerPin)
				{
					removePinScreen(pincode);
				}
			});
			
			// Show the pin in the full screen mode
			((IMainActivity) _main).showPin("", 0);
			// Hidden while the PIN is shown; the timeout, the menu observer or the unlock timer
			// brings it back.
			_globalTouchLayout.setVisibility(View.GONE);
			
			// Add the observer back
			_menuButtonObservable.addObserver(_menuButtonObserver);
			
			// Reset the timer
			_removeTimer = new CountDownTimer(timer, 1000) 
			{
				@Override
				public void onTick(long millisUntilFinished) {
					// nothing to do
				}
	
				@Override
				public void onFinish() 
				{
					_menuButtonObservable.deleteObserver(_menuButtonObserver);
					((IMainActivity) _main).hidePin(0);
					_globalTouchLayout.setVisibility(View.VISIBLE);
				
					stopTimers();
				}
			}.start();
		}
		
		// Each touch pushes the idle overlay back by a full 120 s.
		if(_idleScreenEnabled || _covidmode)
		{
			startHtmlcontentTimer();
		}
	
			
	}

	/**
	 * Runs when the PIN fragment reports a finished PIN: it detaches the listener and observer,
	 * cancels the pending timeout, and unlocks the screen for 120 s.
	 */
	private void removePinScreen(String pincode)
	{
		_pinFrag.setPinEventListener(null);
		_menuButtonObservable.deleteObserver(_menuButtonObserver);
		if(_removeTimer != null)
		{
			_removeTimer.cancel();
		}
		_globalTouchLayout.setVisibility(View.GONE);
		((IMainActivity) _main).hidePin(0);
		_touchTimer = new CountDownTimer(timer, 1000) 
		{
			@Override
			public void onTick(long millisUntilFinished) {
				// nothing to do
			}

			@Override
			public void onFinish() 
			{
				// After the unlock period the lock layer returns, followed by the idle overlay if
				// that is enabled.
				_globalTouchLayout.setVisibility(View.VISIBLE);
				if (_idleScreenEnabled || _covidmode)
				{
					fadeInHtmlContent();
				}
				
				_removeTimer = null;
			}
		}.start();
	}
	
	// ============================================================
	// INNER METHODS
	// ============================================================
	private void loadRD6Settings( )
	{
		// Defaults leave lock, idle screen, covid mode and image mode all off.
		_screenLockEnabled = PreferenceWrapper.getBoolean(
			_prefs, getString(R.string.config_v6_screen_lock_enabled), false
		);
		
		_screenLockPin = PreferenceWrapper.getString(
			_prefs, getString(R.string.config_v6_screen_lock_pin), "1111"
		);

		_idleScreenEnabled = PreferenceWrapper.getBoolean(
			_prefs, getString(R.string.config_v6_idle_screen_enabled), false
		);
		
		_covidmode = PreferenceWrapper.getBoolean(
				_prefs, getString(R.string.config_v6_covid_mode_enabled), false);
		
		_isImage = PreferenceWrapper.getBoolean(
			_prefs, getString(R.string.config_v6_idle_screen_is_image), false
		);

	}
	
	/**
	 * Leaves _htmlContentTimer running; cancelHtmlContentTimer is the only place that stops it.
	 */
	@Override
	protected void stopTimers()
	{
		if(_touchTimer != null)
		{
			_touchTimer.cancel();
		}
		if(_removeTimer != null)
		{
			_removeTimer.cancel();
		}
	}

	protected void setupHtmlContentDisplay( )
	{
	
		if(_idleScreenEnabled || _covidmode)
		{
			// Covid mode always uses the image, even when image mode is off; only a plain idle
			// screen with image mode off uses the web view.
			if (_isImage || _covidmode)
			{
				_idleImage = (ImageView) _htmlContentLayout.findViewById(R.id.v6_idle_imageView);
				_idleImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// A single tap on the image is enough to fade it out and run the normal
						// touch handling.
						fadeOutHtmlContent();
						globalTouch();
						
					}
				});
			}
			else
			{
				_webView = (WebView) _htmlContentLayout.findViewById(R.id.v6_idle_webView);
				_webView.setOnTouchListener(new View.OnTouchListener()
				{	
					// Press length in milliseconds that separates a tap from a long press.
					private static final int MAX_CLICK_DURATION = 200;
			        private long startClickTime;
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:{
								//User pressed down
								startClickTime = Calendar.getInstance().getTimeInMillis();
								// Returning false lets the WebView still handle the press, for
								// example for scrolling.
								return false;
							}
							
							case MotionEvent.ACTION_UP:{
								//User let go of screen
								long pressDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

								// A 150 ms press only shows the hint, and a 300 ms press exits; a
								// press of exactly 200 ms matches neither branch and does nothing.
								if(pressDuration < MAX_CLICK_DURATION)
								{
									// too short for a long press, so only hint the user
									Toast.makeText(_main, "Long Press to Exit", Toast.LENGTH_SHORT).show();
								}
								else if(pressDuration > MAX_CLICK_DURATION)
								{
									// long press leaves the idle screen
									fadeOutHtmlContent();
									globalTouch();
									return true;
								}
								
							}
						}
						
						return false;
					}
				});
			}	

		}
	}
	
	/**
	 * Cancelling first keeps at most one idle countdown pending.
	 */
	private void startHtmlcontentTimer()
	{
			cancelHtmlContentTimer();
			_htmlContentTimer = new CountDownTimer(timer, 1000) 
			{
				@Override
				public void onTick(long millisUntilFinished) 
				{
					// nothing to do
				}
	
				@Override
				public void onFinish() 
				{
					// The flags are checked again when the timer fires.
					if (_idleScreenEnabled || _covidmode)
					{
						
						fadeInHtmlContent();
					}
					
				}
			}.start();
		
		
	}
	
	private void cancelHtmlContentTimer()
	{
		if (_htmlContentTimer != null)
		{
			_htmlContentTimer.cancel();
		}
	}
	
	/**
	 * If the surrounding layout is GONE, the overlay is not shown and the countdown is restarted
	 * to try again in 120 s; otherwise the overlay becomes visible and its alpha animates to 1
	 * over 400 ms.
	 */
	private void fadeInHtmlContent()
	{
		if (_view.findViewById(R.id.v6_html_content_surrounding_layout) != null)
		{
			if (_view.findViewById(R.id.v6_html_content_surrounding_layout).getVisibility() == View.GONE)
			{
				if(_idleScreenEnabled || _covidmode)
				{
						startHtmlcontentTimer();
				}
			}
			else
			{
		        _htmlContentLayout.setVisibility(View.VISIBLE);
		        _htmlContentLayout.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) 
                {
                	super.onAnimationEnd(animation);
                }
				});
			}
			
		}
	}
	
	
	/**
	 * Reloads the page in the content fragment found by id among the child fragments, then fades
	 * the overlay to 0 over 400 ms before hiding it.
	 */
	private void fadeOutHtmlContent()
	{
		
        _htmlContentFrag = (HtmlContentFragment) getChildFragmentManager().findFragmentById(R.id.v6_html_content_frag);
        _htmlContentFrag.reloadwebPage();
        
       _htmlContentLayout.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) 
                {
                	super.onAnimationEnd(animation);
	                _htmlContentLayout.setVisibility(View.GONE);
	                // Clears the end listener so a later animation on the same view does not hide
	                // the overlay again.
	                _htmlContentLayout.animate().setListener(null);

                }
		});

	}

	
	/**
	 * Container id for the RFID confirmation view within this layout.
	 */
	public int getFrameLayoutId()
	{
		return R.id.rfid_confirmation_frameLayout;
	}

	/**
	 * Stores only the flag; checkLicenseMessage reads it to show or hide the icon.
	 */
	@Override
	public void showMessageIcon(boolean control)
	{
		
		SharedPreferences.Editor editor;
		
		editor = _prefs.edit();
		editor.putBoolean("showLicenseExpFlag", control);
		editor.apply();
	}
	
	@Override
	public void checkLicenseMessage()
	{
		// The menu bar fragment may not have its view yet, and then nothing is updated.
		if(_menubarFrag.getView() != null)
		{
			if(_prefs.getBoolean("showLicenseExpFlag", false))
			{
				_menubarFrag.getView().findViewById(R.id.v6_new_message).setVisibility(View.VISIBLE);
			}
			else
			{
				_menubarFrag.getView().findViewById(R.id.v6_new_message).setVisibility(View.GONE);
			}
		}
	}




}
