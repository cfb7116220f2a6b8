/*
 * Shows one free time slot of a calendar day as a row that can expand into a booking form. The
 * host must call setCalendarEvent, setCalendarWorker and setParentFragment before the activity is
 * created. onCreateView binds the views and reads the arguments bundle. onActivityCreated then
 * loads preferences, fills in the time text and row colours, wires the listeners and builds the
 * length picker. Saving validates the title and name fields, shows the saving view and passes
 * start, end and title to the activity's event handler along with this fragment. update() then
 * either hides the back button or reloads the parent day.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.roomdisplay.v4.library.views.QuicktimeButtons;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update() can react after a booking is handed to the event handler,
 * which receives this fragment as an argument.
 */
public class CalendarEventFreeFragment extends Fragment implements Observer {

	/* VIEWS */
	protected View _view;
	protected View _rowView;
	protected LinearLayout _addView;
	protected LinearLayout _bookTextView;	
	protected LinearLayout _bookView;
	protected LinearLayout _cancelLayout;
	protected LinearLayout _saveView;
	protected LinearLayout _savingView;
	protected TextView _timeView;
	
	protected LinearLayout _seekBarView;
	protected LinearLayout _startSpinnerView;
	protected LinearLayout _endSpinnerView;
	
	protected TextView _newEventTitleText;
	protected EditText _newEventTitle;
	protected TextView _newEventNameText;
	protected EditText _newEventName;
		
	protected TextView _noTitleView;
	protected TextView _noNameView;
	
	/* STATE */
	protected int _row;
	protected Date _now;
	private CalendarEvent _event;
	protected SharedPreferences _prefs;
	protected ICalendarWorker _calendarWorker;
	/**
	 * Taken from the "quickbook" argument; when true, the booking form opens at once instead of
	 * the add view.
	 */
	protected Boolean _quickBook;
	/**
	 * Set only when the "overrideQuickBook" argument is the exact string "true"; it then forces
	 * quick booking off for this row.
	 */
	private boolean _overrideQuickBook;
	protected EventLengthUpdateView _eventUpdateView;	
	protected MenuCalendarFragment _parentFragment;
	protected MainV4Activity _main;
	private Boolean _showName = true;
	private Boolean _requireName = true;
	private Boolean _showTitle;
	private Boolean _requireTitle;
	private boolean _defaultTranslation;
	/**
	 * Read from preferences in loadSettings and passed to EventLengthUpdateView as its
	 * instant-only flag.
	 */
	public boolean _instantOnlyBookingMode = false;
	
	private QuicktimeButtons _quickTime;
	
	/**
	 * Shared by all instances; only getUniqueId changes it.
	 */
	private static int fragmentId;
	
	private Boolean _quickbookEnabled;
	
	@Override
	public void onPause() {
		// Stores the keyboard-open-fix flag as true on every pause, through the obscured
		// preferences created in onActivityCreated.
		_prefs.edit().putBoolean(this.getString(R.string.app_keyboard_open_fix), true).apply();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_calendar_day_event_free_fragment, container, false);
		_rowView = _view.findViewById(R.id.v4_calendardayeventfree_layout_row);
		_timeView = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_time);
		_bookView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_bookview);
		_bookTextView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_text);
		_addView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_addview);
		_startSpinnerView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_book_start);
		_endSpinnerView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_book_end);
		_seekBarView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_adjust_bar);
		_saveView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_book_save);
		_cancelLayout = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_book_cancel);
		_savingView = (LinearLayout)_view.findViewById(R.id.v4_calendardayeventfree_layout_save);
		_newEventTitle = (EditText)_view.findViewById(R.id.v4_calendardayeventfree_edit_title);
		_newEventTitleText = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_title);
		_newEventName = (EditText)_view.findViewById(R.id.v4_calendardayeventfree_edit_name);
		_newEventNameText = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_name);
		_noTitleView = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_notitle);
		_noNameView = (TextView)_view.findViewById(R.id.v4_calendardayeventfree_text_noname);
				
		setBundleValues();
		return _view;
	}
	
	/**
	 * Reads the row index, the reference time "now" (epoch milliseconds) and the quick-book flags.
	 * A missing or empty bundle leaves them at their defaults; _quickBook then stays null.
	 */
	protected void setBundleValues() {
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			_row = args.getInt("row");
			_now = new Date(args.getLong("now"));
			_quickBook = args.getBoolean("quickbook");
			// The override arrives as a string, not a boolean. Any value other than "true",
			// including the "noValue" default, leaves _overrideQuickBook unchanged.
			String override = args.getString("overrideQuickBook", "noValue");
			if(override.equals("true")) {
				_overrideQuickBook = true;				
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		
		// Every setting read later goes through this wrapper around the application's default
		// SharedPreferences.
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));			

		// Setup only runs once an event has been set. Without an event, _main stays null and no
		// listeners are attached, so setCalendarEvent must come before the activity is created.
		if(_event!=null) {
						
			_main = (MainV4Activity)getActivity();
			_main.addLog("CalendarEventFreeFragment: CalendarEventFreeFragment: hasevent");
			
			loadSettings();
			setupEvent();
			// The override is applied after loadSettings so that it wins over the stored
			// quickbook-enabled preference.
			if (_overrideQuickBook){
				_quickbookEnabled = false;
			}
			// With quick booking disabled, the "book" text is hidden and the add view gets no
			// click listener, so the form cannot be opened from this row.
			if(_quickbookEnabled) {
				_bookTextView.setVisibility(View.VISIBLE);
				_addView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						
						if (_main instanceof Activity){					
		 					SystemUtils.hideKeyboard(_main);
		 				}
						
						_addView.setVisibility(View.GONE);
						_bookView.setVisibility(View.VISIBLE);
						// Scrolls the enclosing ScrollView so the expanded form is in view.
						requestScrollFocus();
					}
				});
			} else {
				_bookTextView.setVisibility(View.GONE);
			}
			
			_bookView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					
					if (_main instanceof Activity){					
	 					SystemUtils.hideKeyboard(_main);
	 				} 
					
				}
			});
			_newEventTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus && _main instanceof Activity) {
		            	SystemUtils.showKeyboard(_main);
		            	
		            }
		        }
		    });
			_newEventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		        	
		            if (hasFocus && _main instanceof Activity) {
		            	SystemUtils.showKeyboard(_main);
		            }
		        }
		    });
			
			_saveView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					if (_main instanceof Activity){					
	 					SystemUtils.hideKeyboard(_main);
	 				} 
					// Validation also toggles the "no title" and "no name" hints, so a failed save
					// shows the user what is missing.
					if(isOkToSaveEvent()){
						_savingView.setVisibility(View.VISIBLE);
						_bookView.setVisibility(View.GONE);
						_addView.setVisibility(View.GONE);						
						// The start and end come from the length picker rather than the free slot,
						// so the booking can be shorter than the gap.
						_main.getEventHandler().addEvent(_calendarWorker, _eventUpdateView.getNewStart(), _eventUpdateView.getNewEnd(), getEventTitle(), CalendarEventFreeFragment.this, false);
					}
				}
			});
			_cancelLayout.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					if (_main instanceof Activity){					
	 					SystemUtils.hideKeyboard(_main);
	 				} 
					_bookView.setVisibility(View.GONE);
					_addView.setVisibility(View.VISIBLE);
				}
			});
			
			setupBook();
			// A quick-book row opens straight into the form, but only if quick booking is still
			// enabled after preferences and the override.
			if(_quickBook && _quickbookEnabled) {
				_addView.setVisibility(View.GONE);
				
				_bookView.setVisibility(View.VISIBLE);
				_view.postInvalidate();

				requestScrollFocus();
			} else {
				_addView.setVisibility(View.VISIBLE);
				_bookView.setVisibility(View.GONE);
			}				
		}
	}
	
	/**
	 * A field passes when it is not required, or when it is shown and its trimmed text is
	 * non-empty. For example, with the title required and shown, an input of "   " trims to empty,
	 * so the title fails and its hint becomes visible.
	 */
	protected boolean isOkToSaveEvent(){
		boolean isOkToSave = true;
		boolean titleOkToSave = (!_requireTitle || (_showTitle && !StringUtils.isEmpty(_newEventTitle.getText().toString().trim())));
		boolean nameOkToSave = (!_requireName || (_showName && !StringUtils.isEmpty(_newEventName.getText().toString().trim())));
		
		_noTitleView.setVisibility(titleOkToSave ? View.GONE : View.VISIBLE);
		_noNameView.setVisibility(nameOkToSave ? View.GONE : View.VISIBLE);
		
		if (titleOkToSave && nameOkToSave){
			isOkToSave = true;
		} else if (!titleOkToSave || !nameOkToSave){
			isOkToSave = false;
		}		
		// True only when both the title and the name pass.
		return isOkToSave;
	}
	
	/**
	 * Joins the title and the name when names are shown. "Review" and "Team A" give "Review - Team
	 * A". An empty title with the name "Team A" gives "Team A". If the name is empty, the title is
	 * returned alone, possibly empty.
	 */
	protected String getEventTitle(){
		String eventTitle = _newEventTitle.getText().toString().trim();			
		
		if (_showName){
			String eventName = _newEventName.getText().toString().trim();
			
			if (!StringUtils.isEmpty(eventTitle) && !StringUtils.isEmpty(eventName)){
				eventTitle = String.format("%s - %s", eventTitle, eventName);
			} else if (StringUtils.isEmpty(eventTitle) && !StringUtils.isEmpty(eventName)){
				eventTitle = eventName;
			}
		
		}		
		return eventTitle;
	}
	
	/**
	 * Any exception is logged through _main, which is set just before this call. Fields read
	 * before the failure keep their new values, and the rest keep their earlier ones.
	 */
	private void loadSettings() {
		try {
			_instantOnlyBookingMode = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v6_instant_only_booking_mode), false);
			_defaultTranslation = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_translation_default), true);
			_showTitle = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_showinput), false);
			_requireTitle = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_requireinput), false);
			_showName = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_show_inputname), false);
			_requireName = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_require_inputname), false);
			// A hidden field can never be required, so isOkToSaveEvent cannot block on input the
			// user cannot see.
			if (!_showName){
				_requireName = false;
			}
			_quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_quickbook_enabled), true);
			if (!_showTitle) {
				_requireTitle = false;
			}
		} catch (Exception e) {
			_main.addLog(e);
		}
	}
	
	/**
	 * Requires _event and _main to be set, which happens only inside the event branch of
	 * onActivityCreated.
	 */
	private void setupBook() {
		_main.addLog("CalendarEventFreeFragment: setupBook: start");
		
		if(_showTitle) {
			_newEventTitle.setVisibility(View.VISIBLE);
			_newEventTitleText.setVisibility(View.VISIBLE);
			
			_newEventTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						if (_main instanceof Activity) {
							SystemUtils.hideKeyboard(_main);
						}
						return true;
					}
					return false;
				}
			});
		} else {
			_newEventTitle.setVisibility(View.GONE);
			_newEventTitleText.setVisibility(View.GONE);
		}
		// Appends an asterisk to the label of a required field. Running this twice on the same
		// view would add a second one.
		if(_requireTitle) {
			String title = _newEventTitleText.getText().toString();
			title += "*";
			_newEventTitleText.setText(title);
		}
		
		if(_showName) {
			_newEventName.setVisibility(View.VISIBLE);
			_newEventNameText.setVisibility(View.VISIBLE);
			_newEventName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						if (_main instanceof Activity) {
							SystemUtils.hideKeyboard(_main);
						}
						return true;
					}
					return false;
				}
			});
		} else {
			_newEventName.setVisibility(View.GONE);
			_newEventNameText.setVisibility(View.GONE);
		}
		if(_requireName) {
			String name = _newEventNameText.getText().toString();
			name += "*";
			_newEventNameText.setText(name);
		}
		
		// Starts from the slot begin plus 30 minutes (two 15-minute steps of 900,000 ms each),
		// passed through CalendarUtils.findCloses15. If the result lies after the slot's end, the
		// end is used instead, so the default never runs past the free slot.
		Date defaultEndTimeTemp = CalendarUtils.findCloses15(new Date(_event.getBegin().getTime() + (15 * 60 * 1000) * 2));
		Date defaultEndTime;

		if(defaultEndTimeTemp.after(_event.getEnd()))
			defaultEndTime = _event.getEnd();
		else
			defaultEndTime = defaultEndTimeTemp;
			
		// The picker is limited to the slot's begin and end. Its seek bar and both spinners are
		// then placed into the containers from the layout.
		_eventUpdateView = new EventLengthUpdateView(_main, _event.getBegin(), _event.getEnd(), defaultEndTime, _instantOnlyBookingMode, false, false);
		_eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner_free);
		_eventUpdateView.setupView();
		_seekBarView.addView(_eventUpdateView.getSeekBar());
		_startSpinnerView.addView(_eventUpdateView.getStartSpinner());
		_endSpinnerView.addView(_eventUpdateView.getEndSpinner());
		// Looks up the quick-time child fragment by id. If it is absent or of another type, the
		// exception is logged and the buttons do nothing, but the picker still works.
		try {
			((QuicktimeButtons)getChildFragmentManager().findFragmentById(R.id.v4_calendardayeventfree_quick_time)).setOnButtonPressListener(new QuicktimeButtons.IButtonPressListener() {			
				@Override
				public void onButtonValuePress(int value) {
					_eventUpdateView.setValue(value);				
				}			
				@Override
				public void onButtonIncreasePress() {
					_eventUpdateView.increaseValue();				
				}			
				@Override
				public void onButtonDecreasePress() {
					_eventUpdateView.decreaseValue();				
				}
			});
		} catch (Exception e) {
			InformationHandler.logException(_main, "CalendarEventFreeFragment", "setupBook", e);
		}	
		
		_main.addLog("CalendarEventFreeFragment: setupBook: end");
	}
	
	/**
	 * Walks the view tree depth first and sets the text colour only on GoGetTextView leaves.
	 * Despite its name, "id" carries a colour value. When exclude is true, the adjust layout and
	 * everything below it is skipped.
	 */
	private void recursiveSetColor(ViewGroup layout, int id, boolean exclude) {
		try {
			if(layout.getId() == R.id.v4_calendardayeventfree_layout_adjust && exclude)
				return;
			for(int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if(child instanceof ViewGroup) {
					recursiveSetColor((ViewGroup)child, id, exclude);
				} else {
					if(child instanceof GoGetTextView) {
						((GoGetTextView)child).setTextColor(id);
						_view.postInvalidate();
					}
				}			
			}
		} catch(Exception e) {
			InformationHandler.logException(_main, "CalendarEventFreeFragment", "recursiveSetColor", e);
		}
	}
	
	/**
	 * Failures are logged, not thrown, so a bad event leaves the time text empty while the rest of
	 * setup continues.
	 */
	private void setupEvent() {
		try {
			setupRowColor();
		
			// Formats the slot relative to _now, using a translated "all day" text that falls back
			// to the string resource.
			String timeSpan = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event, CalendarUtils.dateToCalendar(_now), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation), true);
			_timeView.setText(timeSpan);
		} catch(Exception e) {
			InformationHandler.logException(_main, "CalendarEventFreeFragment", "setupEvent", e);
		}
	}
	
	private void setupRowColor() {
		// Only app major versions up to 5 get alternating row styling. Even rows get gray with
		// white text, leaving the adjust area untouched. Odd rows get light gray with black text
		// everywhere, including the adjust area.
		if(_main.getAppMajorVersion() <= 5) {
			if(_row % 2 == 0) {
				_rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_gray));
				if(_view instanceof ViewGroup) {
					recursiveSetColor((ViewGroup)_view, getResources().getColor(R.color.v4_color_white), true);
				}
				_view.postInvalidate();
			} else {
				_rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_light_gray));
				if(_view instanceof ViewGroup) {
					recursiveSetColor((ViewGroup)_view, getResources().getColor(R.color.v4_color_black), false);
				}
				_view.postInvalidate();
			}
		}		
	}

	/**
	 * Sets the add view's height from the slot length divided by 15, clamped between 2 and 3, at
	 * 100 px each. For example, 60 gives 4, capped at 3, for 300 px; 15 gives 1, raised to 2, for
	 * 200 px.
	 */
	private void setFixedSize() {
		ViewGroup.LayoutParams params = _addView.getLayoutParams();
		int defaultNumCards = 3;
		float numCards = Math.max(Math.min(defaultNumCards, CalendarUtils.getMeetingLength( _event.getBegin(), _event.getEnd()) / 15),2); 		
		params.height = (int)(numCards * 100.0F);
		_addView.setLayoutParams(params);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// In quick-book mode only the back button is hidden. Otherwise the parent day is reloaded,
		// which needs setParentFragment to have been called.
		if(_quickBook)
			_main.hideBackButton(0);
		else
			_parentFragment.reloadDay();
	}	
	
	public void setParentFragment(MenuCalendarFragment f) {
		_parentFragment = f;
	}
	
	public void setCalendarWorker(ICalendarWorker c){
		_calendarWorker = c;
	}
	
	/**
	 * Must be called before onActivityCreated; otherwise no setup happens and every listener stays
	 * unattached.
	 */
	public void setCalendarEvent(CalendarEvent e) {
		_event = e;
	}

	/**
	 * Pre-increments, so the first call returns 1 and each later call returns one more, across all
	 * instances.
	 */
	public static int getUniqueId(){
		return ++fragmentId;
	}
	
	/**
	 * Acts only when the fragment view's grandparent is a ScrollView. It then requests focus up
	 * the chain and scrolls to the view's top, which is measured relative to its direct parent.
	 * Any other layout leaves the scroll position unchanged.
	 */
	public void requestScrollFocus() {
		try {
			ViewParent parent = _view.getParent();
			if(parent != null && parent.getParent() != null && parent.getParent() instanceof ScrollView)  {
				ScrollView parentScroll = (ScrollView)parent.getParent();
				
				parent.requestChildFocus(_view, _view);
				parentScroll.requestChildFocus((View)parent, _view);
				parentScroll.requestChildFocus(_view, _view);
				parentScroll.scrollTo(0, _view.getTop());
			}		
		} catch (Exception e) {
			InformationHandler.logException(getActivity(), "CalendarEventFreeFragment", "requestScrollFocus", e);
		}
	}
}
