/*
 * Popup window that shows an amenity request in one of three panels (not-sent, sent, not-enabled)
 * and reports a send through an optional Handler. The constructor wires the send, cancel and ok
 * buttons and starts on the not-sent panel, which showAtLocation and setMailInfo restore. Pressing
 * send, once mail info is set, posts a message carrying it, then startHideTimer switches to the
 * sent panel and schedules an automatic dismiss. _hasSent and _sentId are shared between the send
 * path and the delayed dismiss, so only the latest timer can close the popup.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesMailInfo;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

/**
 * Popup to show amenity information and send an email about it.
 * 
 * Popup can show 3 different variations including not-sent, is-sent and not-enabled.
 * Is able to run handler calls.
 *
 */
public class AmenitiesPopup extends PopupWindow implements IHideViewAction {
	
	// State used by the delayed hide timer
	public boolean _hasSent			= false;
	/**
	 * Raised on every send or not-enabled display. Each delayed dismiss captures the value and
	 * acts only if it is still current.
	 */
	public long		_sentId			= 0;
	
	// Constants
	public static final int IS_AVAILABLE 	= 0;
	/**
	 * Type codes for startHideTimer. Any other value changes no panel but still schedules a 3000
	 * ms dismiss.
	 */
	public static final int NOT_AVAILABLE 	= 1;
	
	/**
	 * Create new popup window to be presented.
	 *
	 * @param contentView Content view
	 * @param width Popup view width
	 * @param height Popup view height
	 * @param focusable If popup can be focused
	 */
	public AmenitiesPopup(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		
		setOutsideTouchable(true);  
		setTouchable(true);

		// Bind master touch listener
		getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are relative to the content view. For example, in a popup 400 wide
				// an x of -5 or 400 is outside, so the event is consumed. Anything inside returns
				// false and gets normal handling.
				int _x	= (int) event.getX();
				int _y	= (int) event.getY();
				
				if (_x < 0 || _x >= AmenitiesPopup.this.getWidth() || _y < 0 || _y >= AmenitiesPopup.this.getHeight()) {
					return true;
				}
				
				return false;
			}
			
		});
		
		// A missing button or panel id throws inside this block. The exception is only logged, so
		// the popup is still built with whatever listeners were bound before the failure.
		try {
			// Bind popup buttons to action commands
			getContentView().findViewById(R.id.amenities_popup_button_send).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Send does nothing until setMailInfo has supplied info. The Handler is
					// optional: without one the sent panel is still shown and the timer still
					// armed.
					if (_mailinfo != null) {						
						if (_handler != null) {
							// arg1 and arg2 are always 1 and 2, and obj carries the mail info. The
							// receiving Handler decides what these mean.
							Message m = new Message();
							m.arg1 = 1;
							m.arg2 = 2;
							m.obj = _mailinfo;
							_handler.sendMessage(m);
						}
						
						// The flag is set and the id raised before the timer is armed, so the
						// timer captures this send's id.
						_hasSent = true;
						_sentId++;
						startHideTimer(IS_AVAILABLE);
					}
				}
			});
			
			getContentView().findViewById(R.id.amenities_popup_button_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			
			getContentView().findViewById(R.id.amenities_popup_button_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
					
			// Start on the not-sent panel. The other two panels are GONE, so they take no layout
			// space.
			getContentView().findViewById(R.id.popup_not_sent).setVisibility(View.VISIBLE);
			getContentView().findViewById(R.id.amenities_popup_not_enabled).setVisibility(View.GONE);
			getContentView().findViewById(R.id.amenities_popup_sent_layout).setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("AmenitiesPopup", "Derp with buttons!");
		}
	}

	/**
	 * Show popup at provided X and Y
	 *
	 * @param anchor Parent
	 * @param gravity What gravity to use
	 * @param x X position
	 * @param y Y position
	 */
	public void showAtLocation(View anchor, int gravity, int x, int y) {
		// Every show returns to the not-sent panel, whichever panel was visible at the last
		// dismiss. _hasSent is not cleared here; setMailInfo does that.
		super.showAtLocation(anchor, gravity, x, y);
		getContentView().findViewById(R.id.popup_not_sent).setVisibility(View.VISIBLE);
		getContentView().findViewById(R.id.amenities_popup_not_enabled).setVisibility(View.GONE);
		getContentView().findViewById(R.id.amenities_popup_sent_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Start task timer which will hide various views depending on type passed.
	 *
	 * @param type Type of initialization we need to do, can be either:
	 * Not Available (shows the not-enabled view)
	 * Is Available (shows the sent view)
	 */
	public void startHideTimer(int type) {
		// The sent panel closes after 3000 ms; the not-enabled case raises this to 10000 ms.
		int delay = 3000;
		
		switch(type) {
			case IS_AVAILABLE:
				getContentView().findViewById(R.id.popup_not_sent).setVisibility(View.GONE);
				getContentView().findViewById(R.id.amenities_popup_not_enabled).setVisibility(View.GONE);
				
				// Start animation
				getContentView().findViewById(R.id.amenities_popup_sent_layout).setAlpha(0.0f);
				getContentView().findViewById(R.id.amenities_popup_sent_layout).setVisibility(View.VISIBLE);
				getContentView().findViewById(R.id.amenities_popup_sent_layout).animate().setDuration(400).alpha(1.0f).setListener(new AnimatorListenerAdapter() {							
					public void onAnimationEnd(Animator animation) {						
						super.onAnimationEnd(animation);
						
						getContentView().findViewById(R.id.amenities_popup_not_enabled).animate().setListener(null);
					}
				});
				
				// Tapping the sent panel closes the popup at once instead of waiting for the
				// timer. The isShowing check skips a popup that is already closed.
				getContentView().findViewById(R.id.amenities_popup_sent_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isShowing()) {
							dismiss();
						}
					}
				});
				break;
			case NOT_AVAILABLE:
				delay = 10000;
				
				// Unlike the send path, this case sets the flag and raises the id itself, so a
				// caller only needs startHideTimer(NOT_AVAILABLE).
				_hasSent = true;
				_sentId++;
				
				getContentView().findViewById(R.id.popup_not_sent).setVisibility(View.GONE);
				getContentView().findViewById(R.id.amenities_popup_sent_layout).setVisibility(View.GONE);
				
				// Start animation
				getContentView().findViewById(R.id.amenities_popup_not_enabled).setAlpha(0.0f);
				getContentView().findViewById(R.id.amenities_popup_not_enabled).setVisibility(View.VISIBLE);
				getContentView().findViewById(R.id.amenities_popup_not_enabled).animate().setDuration(400).alpha(1.0f).setListener(new AnimatorListenerAdapter() {							
					@Override
					public void onAnimationEnd(Animator animation, boolean isReverse) {						
						super.onAnimationEnd(animation);
						
						getContentView().findViewById(R.id.amenities_popup_not_enabled).animate().setListener(null);
					}
				});
				
				// Bind on click to allow dismissal
				getContentView().findViewById(R.id.amenities_popup_not_enabled).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isShowing()) {
							dismiss();
						}
					}
				});
				break;
		}
		
		// Set hide timer
		final long target_id = _sentId;
		getContentView().postDelayed(new Runnable() {
			public void run() {
				if (isShowing() && _hasSent && _sentId == target_id) {
					dismiss();
				}
			}			
		}, delay);
	}
	
	/**
	 * Supplied by setMailInfo; while it is null, send is ignored.
	 */
	private AmenitiesMailInfo _mailinfo;
	
	/**
	 * Store @{link AmenitiesMailInfo} model for building email later
	 * 
	 * @param info Entered contextual data
	 */
	public void setMailInfo(AmenitiesMailInfo info) {
		// Clearing _hasSent disarms any pending hide timer, because the timer checks the flag when
		// it fires.
		_mailinfo = info;
		_hasSent = false;
		
		// Fade the not-sent panel in over 400 ms. The not-enabled panel's visibility is left as it
		// was.
		getContentView().findViewById(R.id.popup_not_sent).setAlpha(0.0f);
		getContentView().findViewById(R.id.popup_not_sent).setVisibility(View.VISIBLE);
		getContentView().findViewById(R.id.popup_not_sent).animate().setDuration(400).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				
				getContentView().findViewById(R.id.popup_not_sent).animate().setListener(null);
			}
		});
		
		getContentView().findViewById(R.id.amenities_popup_sent_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Optional receiver of send messages; may stay null.
	 */
	private Handler _handler;
	
	/**
	 * Set Handler to be used for sending the mail info when send is pressed.
	 * 
	 * @param handler Handler receiving the send message
	 */
	public void setHandler(Handler handler) {
		_handler = handler;
	}

	@Override
	public void onViewHideAction() {
		// After this dismiss, any pending timer finds isShowing false and does nothing.
		this.dismiss();
	}	
}
