/*
 * Builds the room display's start menu. It inflates a layout of tappable rows for edit, calendar,
 * quick book, settings and amenities. Once the host activity exists, it reads feature switches
 * from an obscured preference store, decides which rows are shown and wires each row to open a
 * child fragment into the activity's main content view. Each row handler first checks that none of
 * the child fragments is already added, so the menu never opens a second child panel on top of one
 * that is attached. The calendar and quick book rows share one MenuCalendarFragment and differ
 * only in its "quickbook" argument. On app major versions other than 7, a stored "go to" command
 * string is then consumed to jump straight into a child panel, and a timer hides the back button
 * after five minutes.
 */
package com.ixberio.roomdisplay.v4.library.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesButtonInfo;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesClass;
import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;
import com.ixberio.roomdisplay.v4.library.menu.edit.MenuEditFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class MenuFragment extends Fragment {
	/**
	 * Root view inflated in onCreateView; onActivityCreated later looks up the amenities icon and
	 * label inside it.
	 */
	protected View _view;

	protected MenuEditFragment _editFrag;
	protected LinearLayout _editView;

	protected MenuCalendarFragment _calendarFrag;
	protected LinearLayout _calendarView;
    protected LinearLayout _amenetiesView;

	/**
	 * Every click guard allows this to be null and then treats it as not added.
	 */
	protected Fragment _bookFrag;
	protected LinearLayout _quickBookView;

	protected MenuSettingsFragment _settingsFrag;
	protected LinearLayout _settingsView;

	protected MainV4Activity _main;
	protected GoGetActivity _mainGoget;
	/**
	 * Created in onActivityCreated by wrapping the default shared preferences, so every preference
	 * read or write in this class must happen after that point.
	 */
	protected SharedPreferences _prefs;

	protected static final String TAG = "MenuFragment";
	
	/**
	 * Set by loadSettings with a default of true. The edit row stays visible and the -editevent
	 * command is honoured only while at least one of them is true.
	 */
	private boolean _enabledExtend, _enabledEndEarly, _enabledDelete;
	/**
	 * Set by loadSettings with a default of true. It decides whether the quick book row is wired
	 * or hidden and whether the -quickbook go-to command is honoured.
	 */
	private Boolean _quickbookEnabled;

	/**
	 * Created only when the app major version is not 7, and also handed to the activity through
	 * setHideMenuTimer.
	 */
	private Timer _hideMenuTimer;
	private HideMenuTimerTask _hideMenuTimerTask;

	protected AmenitiesClass _ameneties;
	/**
	 * Token looked for in the stored go-to string. checkGoTo tests for it last.
	 */
	public static final String AMENITIES_COMMAND = "-amenities";
	/**
	 * Defaults to false, unlike the other switches. On major version 5 or later, the amenities row
	 * also needs at least one enabled amenities button.
	 */
	private boolean _amenetiesEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		_view = inflater.inflate(R.layout.v4_menu_fragment, container, false);

		// The calendar, quick book, settings and amenities rows below are looked up the same way.
		// Some of them are null-checked before use.
		_editView = (LinearLayout) _view.findViewById(R.id.v4_menustart_layout_edit);

		_calendarView = (LinearLayout) _view.findViewById(R.id.v4_menustart_layout_calendar);

		_quickBookView = (LinearLayout) _view.findViewById(R.id.v4_menustart_layout_quickbook);

		_settingsView = (LinearLayout) _view.findViewById(R.id.v4_menustart_layout_settings);

        _amenetiesView = (LinearLayout) _view.findViewById(R.id.v4_menustart_layout_amenities);

		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With instance retention off, a new fragment instance is built with the activity, so this
		// method runs again and re-creates listeners, fragments and the timer.
		setRetainInstance(false);

		// Obtain our preference references
		_prefs = new ObscuredSharedPreferences(this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()));
		// These casts sit outside the try block. If the host activity is not both a MainV4Activity
		// and a GoGetActivity, the ClassCastException leaves this method.
		_main = (MainV4Activity) this.getActivity();
		_mainGoget = (GoGetActivity) this.getActivity();
		_main.addLog("MenuFragment: onActivityCreated: start");
		try {
			// Must run first: the flags it sets decide which rows are wired below and which go-to
			// commands checkGoTo accepts.
			loadSettings();
			_editFrag = new MenuEditFragment();

			// Calendar and settings fragments are reused by tag when the fragment manager already
			// holds one, while the amenities fragment is always created fresh.
			_calendarFrag = getOrCreateCalendarFragment();

			_settingsFrag = getMenuSettingsFragment();

            _ameneties = new AmenitiesClass();


			//if there are no room nearby the edit view will be hidden temporarily. 
			boolean _enableEdit = !((_main.hasRoomsNearby() == false) && (_main.getAppMajorVersion()  >= 6));
            // On major version 7 the edit row gets no click listener here, and its visibility is
            // decided only by the switch check further down.
            if(_main.getAppMajorVersion() != 7) {
                if (_enableEdit == true) {
                    _editView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // From major version 6 on, the edit row opens the book fragment
                                // under the tag "showBook" instead of the edit fragment.
                                if (_main.getAppMajorVersion() >= 6) {
                                    if (!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded())) {
                                        // Second guard, using the fragment manager: if a fragment
                                        // with this tag is already present, only a message is
                                        // logged instead of adding another.
                                        if (_main.getSupportFragmentManager().findFragmentByTag("showBook") == null) {
                                            FragmentUtil.addFragment(getActivity(), _bookFrag, "showBook", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
                                        } else {
                                            _main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, "showBook"));
                                        }
                                    }
                                } else {
                                    if (!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded())) {
                                        if (_main.getSupportFragmentManager().findFragmentByTag("MenuEdit") == null) {
                                            FragmentUtil.addFragment(getActivity(), _editFrag, "MenuEdit", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
                                        } else {
                                            _main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, "MenuEdit"));
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                InformationHandler.logException(_main, TAG, "onClick", e);
                            }
                        }
                    });
                    _editView.setVisibility(View.VISIBLE);
                }
                else{
                    _editView.setVisibility(View.GONE);
                }

            }

			_settingsView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						if(!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded())){
							if(_main.getSupportFragmentManager().findFragmentByTag("MenuSettings") == null){
								FragmentUtil.addFragment(
										getActivity(), _settingsFrag, "MenuSettings", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
							}
							else{
								_main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, "MenuSettings"));
							}
						}
					}
					catch(Exception e){
						InformationHandler.logException(getActivity(), TAG, "_settingsView.onClick", e);
					}
				}
			});


            // Amenities setup has its own try block, so a failure here is logged and the calendar,
            // quick book, edit-visibility and timer setup below still runs.
            try {
                //If we are running 5.0 or later also add Amenities
                if (_main.getAppMajorVersion() >= 5) {

                    boolean enabled = false;
                    // enabled becomes true as soon as any button reports enabled and then stays
                    // true. For example, with only the second of three buttons enabled, the result
                    // is true.
                    for(AmenitiesButtonInfo.AmenitiesButtons button : AmenitiesButtonInfo.AmenitiesButtons.values()) {
                        if(enabled == true || (button.getEnabled(_prefs,_main) == true)){
                            enabled = true;
                        }
                    }
                    // All three conditions must hold. Otherwise the row is made INVISIBLE, which
                    // keeps its space in the layout, rather than GONE.
                    if (_amenetiesEnabled == true && enabled == true && _amenetiesView != null) {
                        _amenetiesView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded())) {
                                    FragmentUtil.addFragment(getActivity(), _ameneties, "MenuAmeneties", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
                                }
                            }
                        });
                    }
                    else{
                        if(_amenetiesView != null){
                            _amenetiesView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else{

                    // Below major version 5, the amenities row is reused as the settings entry. It
                    // opens the settings fragment, the real settings row is hidden, and the row's
                    // icon and label are swapped.
                    _amenetiesView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try{
                                if(!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded())){
                                    if(_main.getSupportFragmentManager().findFragmentByTag("MenuSettings") == null){
                                        FragmentUtil.addFragment(
                                                getActivity(), _settingsFrag, "MenuSettings", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
                                    }
                                    else{
                                        _main.addMessage(String.format("%s: Trying to add an already existing fragment. Tag: %s", TAG, "MenuSettings"));
                                    }
                                }
                            }
                            catch(Exception e){
                                InformationHandler.logException(getActivity(), TAG, "_settingsView.onClick", e);
                            }
                        }
                    });

                    _settingsView.setVisibility(View.GONE);

                    ImageView ameneties = (ImageView) _view.findViewById(R.id.v4_menustart_image_amenities);
                    if(ameneties!= null) {
                        ameneties.setImageResource(R.drawable.icon_settings_old);
                    }



                    // The translation switch defaults to true and is passed to TranslationUtils,
                    // together with a fallback string resource for the label.
                    boolean translate = PreferenceWrapper.getBoolean(
                            _prefs,
                            getActivity().getString(R.string.config_v4_translation_default),
                            true);

                    GoGetTextView amenetiesText = (GoGetTextView) _view.findViewById(R.id.v4_menustart_text_amenities);
                    if(amenetiesText != null) {
                        amenetiesText.setText(TranslationUtils.getString(_prefs, "field_ut_text_15", getActivity().getString(R.string.text_menu_settings),translate ));

                    }

                }
            }
            catch(Exception ex) {
                InformationHandler.logException(_main, TAG, "onActivityCreate",ex);

            }





			if(_calendarView != null) {
				_calendarView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if ((!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded()))) {
								// The calendar row passes quickbook false and the quick book row
								// passes true to the same fragment instance, so its arguments are
								// replaced before each add.
								Bundle bundle = new Bundle();
								bundle.putBoolean("quickbook", false);
								_calendarFrag.setArguments(bundle);
								FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
							}
						} catch (Throwable e) {
							InformationHandler.logException(_main, TAG, "onClick", e);
						}
					}
				});
			}

			// When quick book is switched off, its row is removed from the layout instead of being
			// wired.
			if(_quickbookEnabled) {
				if(_quickBookView != null) {
					_quickBookView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								if ((!_editFrag.isAdded() && !_calendarFrag.isAdded() && !_settingsFrag.isAdded() && !_ameneties.isAdded() && (_bookFrag == null || !_bookFrag.isAdded()))) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("quickbook", true);
									_calendarFrag.setArguments(bundle);
									FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
								}
							} catch (Throwable e) {
								InformationHandler.logException(_main, TAG, "onClick", e);
							}
						}
					});
				}
			}
			else{
				_quickBookView.setVisibility(View.GONE);
			}

			// Runs after the version-specific edit branch above, so on every version its result is
			// the final visibility of the edit row.
			if(!_enabledDelete && !_enabledEndEarly && !_enabledExtend){
				if(_editView != null) {
					_editView.setVisibility(View.GONE);
				}
			}
			else{
				if(_editView != null) {
					_editView.setVisibility(View.VISIBLE);
				}
			}

			// On major version 7 the back button, the hide timer and go-to handling are all
			// skipped, so a stored go-to command is left untouched.
			if(_main.getAppMajorVersion() != 7){
				_main.showBackButton(0, this);
				
				_hideMenuTimer = new Timer();
				_hideMenuTimerTask = new HideMenuTimerTask();
				
				// The delay is 300000 ms, which is 5 × 60 × 1000, and the task runs once.
				_hideMenuTimer.schedule(_hideMenuTimerTask, 300000); //hide back button after 5 minutes
				_main.setHideMenuTimer(_hideMenuTimer);
				
				// Called only after every child fragment and feature flag is set up, because the
				// command branches add those fragments directly.
				checkGoTo();
				_main.addLog("MenuFragment: onActivityCreated: done");
			}
		}
		catch(Exception e){
			InformationHandler.logException(_main, TAG, "onActivityCreate", e);
		}
	}

	/**
	 * Returns the cached field if set. Otherwise it looks for an existing fragment tagged
	 * "MenuCalendar" and creates a new one only if none is found. The result is stored in the
	 * field, so later calls return the same instance.
	 */
	protected MenuCalendarFragment getOrCreateCalendarFragment() {
		if(_calendarFrag == null) {
			_calendarFrag = (MenuCalendarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MenuCalendar");
		}
		if(_calendarFrag == null) {
			_calendarFrag = new MenuCalendarFragment();
		}
		return _calendarFrag;
	}

	/**
	 * Tests the stored go-to string for command tokens in a fixed order, and only the first match
	 * acts. That branch removes its token and writes the remainder back before opening a panel, so
	 * the same command does not fire again. A string with no known token leaves the preference and
	 * the UI unchanged.
	 */
	private void checkGoTo() {
		try{
			String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");

			_main.addLog("MenuFragment: checkGoTo: " + goTo);
			if(goTo.contains("-viewcalendar")) {
				goTo =  goTo.replace("-viewcalendar","");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				Bundle bundle = new Bundle();
				bundle.putBoolean("quickbook", false);
				bundle.putString("selectedeventid", getEventIDGoTo());

				_calendarFrag.setArguments(bundle);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
			else if(_quickbookEnabled && goTo.contains("-quickbook")){
				goTo =  goTo.replace("-quickbook", "");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				Bundle bundle = new Bundle();
				bundle.putBoolean("quickbook", true);
				bundle.putString("selectedeventid", "");
				_calendarFrag.setArguments(bundle);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
			//if received next meeting then navigate to calendar based on next time
			else if(_main.getEventList() != null && goTo.contains("-nextmeeting")) {
				long datetime = 0;
				if(_main.getEventList().size() > 1) {
					datetime = ((CalendarEvent) _main.getEventList().get(1)).getBegin().getTime();
				}else if(_main.getEventList().size() == 1) {
					datetime = ((CalendarEvent) _main.getEventList().get(0)).getBegin().getTime();
				}

				goTo = goTo.replace("-nextmeeting","");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				Bundle bundle = new Bundle();
				bundle.putBoolean("quickbook", false);
				bundle.putString("selectedeventid", "");

				if(datetime != 0) {
					bundle.putLong("start_time", datetime);
				}

				_calendarFrag.setArguments(bundle);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
			else if(goTo.contains("-book_timeslot")) {

				// The slot time comes from a separate preference with a default of 0. A value of 0
				// means start_time is left out of the arguments.
				long datetime = _prefs.getLong(getString(R.string.pref_v4_go_to_time), 0);

				goTo = goTo.replace("-book_timeslot","");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				Bundle bundle = new Bundle();
				bundle.putBoolean("quickbook", true);
				bundle.putString("selectedeventid", "");

				if(datetime != 0) {
					bundle.putLong("start_time", datetime);
				}

				_calendarFrag.setArguments(bundle);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
			else if((_enabledDelete || _enabledEndEarly || _enabledExtend) && goTo.contains("-editevent")) {
				goTo = goTo.replace("-editevent","");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				Bundle bundle = new Bundle();
				bundle.putBoolean("quickbook", false);
				bundle.putString("selectedeventid", getEventIDGoTo());
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();

				_calendarFrag.setArguments(bundle);
				FragmentUtil.addFragment(getActivity(), _calendarFrag, "MenuCalendar", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
			else if(goTo.contains("-settings")){
				goTo = goTo.replace("-settings","");
				_prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
				FragmentUtil.addFragment(getActivity(), _settingsFrag, "MenuSettings", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
			}
            else if(goTo.contains(AMENITIES_COMMAND)){
                goTo = removeCommand(goTo, AMENITIES_COMMAND);
                _prefs.edit().putString(getString(R.string.pref_v4_go_to), goTo).apply();
                FragmentUtil.addFragment(getActivity(), _ameneties, "MenuAmeneties", _main.getMainContentView(), R.anim.v4_slide_in_right, true);
            }
		}
		catch(Throwable e){
			InformationHandler.logException(_main, TAG, "checkGoTo", e);
		}
	}
	
	/**
	 * Reads the stored go-to value and removes every '-' to form the event id. For example,
	 * "-12-34" becomes "1234". A non-empty value is then cleared from the preferences, while an
	 * empty one returns "" without any write.
	 */
	private String getEventIDGoTo() {
		String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");
		String eventID = "";
		if(!goTo.isEmpty()){
			eventID = goTo.replace("-", "");
			// the stored go-to value is cleared once the event id has been read
			_prefs.edit().putString(getString(R.string.pref_v4_go_to), "").apply();
		}
		return eventID;
	}

    /**
     * Loops because removing one occurrence can join the surrounding text into a new one. For
     * example, "-amen-amenitiesities" first becomes "-amenities" and then becomes "".
     */
    private String removeCommand(String goTo, String command){
        while(goTo.contains(command)) {
            goTo = goTo.replace(command,"");
        }
        return goTo;
    }
	/**
	 * Same reuse order as getOrCreateCalendarFragment: cached field first, then the fragment
	 * tagged "MenuSettings", then a new instance.
	 */
	protected MenuSettingsFragment getMenuSettingsFragment() {
		if(_settingsFrag == null){
			_settingsFrag = (MenuSettingsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MenuSettings");
		}
		if(_settingsFrag == null){
			_settingsFrag = new MenuSettingsFragment();
		}
		return _settingsFrag;
	}

	/**
	 * Every switch defaults to true except amenities, which defaults to false. If a read fails,
	 * the error is logged and any flag not yet assigned keeps its earlier value.
	 */
	private void loadSettings(){
		try{
			_enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
			_enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
			_enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
			_quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
            _amenetiesEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v5_amenities_enabled), false);

		}
		catch(Exception e){
			_main.addLog(e);
		}
	}
	
	/**
	 * Timer runs this task on its own background thread, so hiding the back button is posted to
	 * the activity's UI thread.
	 */
	class HideMenuTimerTask extends TimerTask {
		public void run() {
			_main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_main.hideBackButton(0);
				}
			});
		}
	}
}
