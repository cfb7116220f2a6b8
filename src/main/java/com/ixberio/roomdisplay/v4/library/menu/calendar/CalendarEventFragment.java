/*
 * Shows one calendar event as a row in a day list and, when editing is enabled, lets the user
 * delete it, end it early or extend it in place. The host must call setCalendarEvent,
 * setDayFragment, setCalendarWorker and setBookOnOther before the activity is created, because
 * onActivityCreated only builds the row when an event is present. Setup then runs loadSettings,
 * setupEvent and showEditButton in that order, so the flags and preferences are ready before any
 * listener reads them. Each confirmed action hides the edit panels, shows the save layout and
 * hands the event to the activity's EventHandler with this fragment as the Observer, whose update
 * reloads the day.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.EventHandler;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Passed to EventHandler calls as the Observer so that a finished delete or extend can refresh the
 * day view through update.
 */
public class CalendarEventFragment extends Fragment  implements Observer {
    //common event display elements
    private TextView _titleView;
    /**
     * Shows the organizer, or the title when title focus is on; for quick-booked events it holds
     * the no-title placeholder.
     */
    private TextView _organizerView;
    private TextView _timeView;
    private TextView _timeViewEdit;
    private TextView _extendMessageView;
    /**
     * When true, setupEvent swaps title and organizer text and loadSettings swaps the two show
     * flags to match.
     */
    private boolean _titleFocus;

    private LinearLayout _rowView;

    //date display
    private int _row;
    /**
     * Reference time from the arguments used to format the event's time span, for example to
     * decide how an all-day or multi-day event is labelled.
     */
    private Date _now;

    //shared recources
    private View _view;
    /**
     * Compact row shown by default; tapping it opens the edit layout when any edit action is
     * enabled.
     */
    protected LinearLayout _currentView;
    /**
     * Container of all edit panels; _editOptionView, _editDeleteView and _editExtendView inside it
     * are switched so that at most one is visible at a time.
     */
    protected LinearLayout _editView;
    protected LinearLayout _editIconView;
    private LinearLayout _editDeleteView;
    private LinearLayout _editExtendView;
    protected LinearLayout _editOptionView;
    /**
     * Confirm and decline buttons are shared by the delete and end-early prompts; only
     * _deleteTextView tells the two apart.
     */
    private LinearLayout _editButtonDeleteYesView;
    private LinearLayout _editButtonDeleteNoView;
    private LinearLayout _editButtonExtendCancelView;
    private LinearLayout _editButtonExtendUpdateView;
    private LinearLayout _editbuttonEndEarlyView;
    private TextView _deleteTextView;
    protected RelativeLayout _editButtonCancelView;
    private LinearLayout _editButtonExtendView;
    private LinearLayout _editButtonDeleteView;
    /**
     * These three hold views created by EventLengthUpdateView in loadExtend and are emptied again
     * when the extend panel is left without saving.
     */
    private LinearLayout _startSpinnerView;
    private LinearLayout _endSpinnerView;
    private LinearLayout _seekBarView;
    /**
     * Made visible once an action is sent to the EventHandler, replacing every other layout while
     * the result is pending.
     */
    private LinearLayout _saveView;

    //calendar event
    private CalendarEvent _event;

    //extend based on next event
    private EventLengthUpdateView _eventUpdateView;

    //settings
    protected boolean _bookOnOther = false;
    /**
     * Boxed and filled by loadSettings; setupEvent unboxes them, so loadSettings must run first.
     */
    private Boolean _eventTitleShow;
    private Boolean _eventOrgShow;
    protected boolean _enabledDelete;
    protected boolean _enabledExtend;
    protected boolean _enableEndEarly;
    /**
     * Passed to every TranslationUtils lookup together with a translation key and a fallback
     * resource string.
     */
    private Boolean _defaultTranslation;

    //strings
    private String _eventTime;

    protected MenuCalendarDayFragment _dayFrag;
    private MainV4Activity _main;
    private SharedPreferences _prefs;
    private ICalendarWorker _calendarWorker;
    /**
     * Taken from the arguments; when true the row opens directly in edit mode after setup.
     */
    private Boolean _selectedForEdit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it, and requestScrollFocus later
        // relies on its parent chain.
        _view = inflater.inflate(R.layout.v4_calendar_day_event_fragment, container, false);

        _rowView = _view.findViewById(R.id.v4_calendardayevent_layout_row);
        _organizerView = _view.findViewById(R.id.v4_calendardayevent_text_organizer);
        _titleView = _view.findViewById(R.id.v4_calendardayevent_text_title);
        _timeView = _view.findViewById(R.id.v4_calendardayevent_text_time);
        _timeViewEdit = _view.findViewById(R.id.v4_calendardayevent_text_time_edit);
        _editExtendView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend);
        _editDeleteView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete);
        _editOptionView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_options);
        _deleteTextView = _view.findViewById(R.id.v4_calendarevent_delete_text_view);
        _editButtonCancelView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_cancel);
        _editButtonExtendView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_extend);
        _editButtonDeleteView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_button_delete);
        _editbuttonEndEarlyView = _view.findViewById(R.id.v6_calendardayevent_layout_edit_button_endearly);
        _editButtonDeleteYesView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete_yes);
        _editButtonDeleteNoView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_delete_no);
        _editButtonExtendUpdateView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend_update);
        _editButtonExtendCancelView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_extend_cancel);
        _extendMessageView = _view.findViewById(R.id.v4_calendardayevent_text_edit_extend);
        _editIconView = _view.findViewById(R.id.v4_calendardayevent_layout_edit_icon);
        _startSpinnerView = _view.findViewById(R.id.v4_calendardayevent_layout_book_start);
        _endSpinnerView = _view.findViewById(R.id.v4_calendardayevent_layout_book_end);
        _seekBarView = _view.findViewById(R.id.v4_calendardayevent_layout_adjust_bar);
        _saveView = _view.findViewById(R.id.v4_calendardayevent_layout_save);
        _currentView = _view.findViewById(R.id.v4_calendardayevent_layout_current);
        _editView = _view.findViewById(R.id.v4_calendardayevent_layout_edit);

        Bundle bundle = this.getArguments();
        // Without arguments _row stays 0, _now stays null and _selectedForEdit stays false.
        if (bundle != null && !bundle.isEmpty()) {
            _row = bundle.getInt("row");
            // The argument is epoch milliseconds, turned back into a Date here.
            _now = new Date(bundle.getLong("now"));
            _selectedForEdit = bundle.getBoolean("selectedforedit");
        }

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Not retained, so the setter-provided event, worker and day fragment are lost on
        // recreation and must be supplied again.
        this.setRetainInstance(false);

        if (_event != null) {//only set up when an event has been given
            // Preferences are read through an ObscuredSharedPreferences wrapper around the default
            // preferences, and every setting and translation lookup below uses this instance.
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
            _main = (MainV4Activity) getActivity();

            _main.addLog("CalendarEventFragment: onActivityCreated: has event");
            loadSettings();
            setupEvent();
            // Must follow loadSettings because the enable flags decide which buttons get listeners
            // and which are hidden.
            showEditButton();

            if (_selectedForEdit) {
                expandForEdit();
            }
        }
    }

    /**
     * Switches the row into edit mode: keyboard hidden, edit header filled, row scrolled into
     * view. If no action is enabled, only the header text and scrolling happen and the compact row
     * stays visible.
     */
    protected void expandForEdit(){
        if(_main instanceof Activity)
            SystemUtils.hideKeyboard(_main);

        if(_enabledDelete || _enabledExtend || _enableEndEarly){
            _currentView.setVisibility(View.GONE);
            _editView.setVisibility(View.VISIBLE);
            _editOptionView.setVisibility(View.VISIBLE);
        }
        _timeViewEdit.setText(_eventTime);

        _view.postInvalidate();
        requestScrollFocus();
    }

    /**
     * With at least one action enabled and _bookOnOther false, the edit icon is shown and tapping
     * the row opens edit mode; otherwise the icon is INVISIBLE, keeping its space, and no
     * listeners are attached.
     */
    protected void showEditButton(){
        if((_enabledDelete || _enabledExtend || _enableEndEarly) && !_bookOnOther){
            _editIconView.setVisibility(View.VISIBLE);
            _currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandForEdit();
                }
            });

            // On close edit layout.
            _editButtonCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel returns from the option list to the compact row without touching the
                    // delete or extend panels.
                    _currentView.setVisibility(View.VISIBLE);
                    _editView.setVisibility(View.GONE);
                    _editOptionView.setVisibility(View.GONE);
                }
            });
            // Order matters: showEndEarlyButton runs last, so its listeners on the shared yes and
            // no buttons replace the ones set by showDeleteButton; both sets do the same thing.
            showDeleteButton();
            showExtendButton();
            showEndEarlyButton();
        }
        else{
            _editIconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * End early reuses the delete confirmation panel with a different prompt; confirming it calls
     * deleteEvent in the same way as delete.
     */
    protected void showEndEarlyButton(){
        if(_enableEndEarly){
            _editbuttonEndEarlyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _editOptionView;
                    editLayout.setVisibility(View.GONE);

                    // Prompt text is computed when the button is tapped, so the time shown is the
                    // clock at that moment rather than at setup.
                    _deleteTextView.setText(getEndEearlyMsg());
                    _editDeleteView.setVisibility(View.VISIBLE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                }
            });

            _editButtonDeleteYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every panel is hidden and only the save layout stays visible until the
                    // EventHandler calls back through update.
                    LinearLayout editLayout = _currentView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _editView;
                    editLayout.setVisibility(View.GONE);
                    LinearLayout editOptionsLayout = _editOptionView;
                    editOptionsLayout.setVisibility(View.GONE);
                    LinearLayout editDeleteLayout = _editDeleteView;
                    editDeleteLayout.setVisibility(View.GONE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                    LinearLayout saveLayout = _saveView;
                    saveLayout.setVisibility(View.VISIBLE);

                    CalendarEvent calEvent = _event;
                    EventHandler callback = _main.getEventHandler();
                    // _bookOnOther is forwarded so the handler can treat the booking accordingly;
                    // update also checks it before triggering the activity observable.
                    callback.deleteEvent(calEvent, CalendarEventFragment.this, _calendarWorker, _bookOnOther);
                }
            });
            _editButtonDeleteNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining sets the option panel visible but hides its parent _editView, so
                    // the user lands back on the compact row and the options show up again on the
                    // next edit.
                    LinearLayout editLayout = _editOptionView;
                    editLayout.setVisibility(View.VISIBLE);
                    LinearLayout editDeleteLayout = _editDeleteView;
                    editDeleteLayout.setVisibility(View.GONE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                    editLayout = _editView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _currentView;
                    editLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        else
            _editbuttonEndEarlyView.setVisibility(View.GONE);
    }

    /**
     * Builds the confirmation text as the translated prompt, a space, the activity clock's time
     * formatted by ClockUtil, and a question mark.
     */
    private String getEndEearlyMsg(){
        Date date = _main.getClock();
        return TranslationUtils.getString(_prefs,"field_ut_text_6",getString(R.string.text_edit_endearly_message),_defaultTranslation) + " " + ClockUtil.getTime(getActivity().getApplicationContext(),date)+"?";
    }
    /**
     * Shows a confirmation panel with the translated delete prompt; yes sends the event to
     * deleteEvent and no returns to the compact row. When delete is disabled its button is removed
     * from layout with GONE.
     */
    protected void showDeleteButton(){
        if(_enabledDelete){

            _editButtonDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _editOptionView;
                    editLayout.setVisibility(View.GONE);

                    _deleteTextView.setText(TranslationUtils.getString(_prefs,"field_ut_text_4",getString(R.string.text_edit_delete_message),_defaultTranslation));
                    _editDeleteView.setVisibility(View.VISIBLE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                }
            });
            _editButtonDeleteYesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _currentView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _editView;
                    editLayout.setVisibility(View.GONE);
                    LinearLayout editOptionsLayout = _editOptionView;
                    editOptionsLayout.setVisibility(View.GONE);
                    LinearLayout editDeleteLayout = _editDeleteView;
                    editDeleteLayout.setVisibility(View.GONE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                    LinearLayout saveLayout = _saveView;
                    saveLayout.setVisibility(View.VISIBLE);

                    CalendarEvent calEvent = _event;
                    EventHandler callback = _main.getEventHandler();
                    callback.deleteEvent(calEvent, CalendarEventFragment.this, _calendarWorker, _bookOnOther);
                }
            });
            _editButtonDeleteNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _editOptionView;
                    editLayout.setVisibility(View.VISIBLE);
                    LinearLayout editDeleteLayout = _editDeleteView;
                    editDeleteLayout.setVisibility(View.GONE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                    editLayout = _editView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _currentView;
                    editLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        else
            _editButtonDeleteView.setVisibility(View.GONE);
    }

    /**
     * Extend opens a panel filled by loadExtend; update sends the chosen times to extendEvent and
     * cancel clears the generated views and returns to the compact row.
     */
    protected void showExtendButton(){
        if(_enabledExtend){

            // On open the calendar event extension slider.
            _editButtonExtendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _currentView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _editView;
                    editLayout.setVisibility(View.VISIBLE);
                    editLayout = _editDeleteView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _editOptionView;
                    editLayout.setVisibility(View.GONE);
                    // Called on every open, adding new seek bar and spinner views; cancel removes
                    // them so they do not pile up.
                    loadExtend();
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.VISIBLE);
                }
            });
            _editButtonExtendUpdateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Takes the save path only when the chosen end is after the current end;
                    // otherwise the generated views are cleared and the row returns to compact
                    // mode, yet extendEvent is still called in that branch too.
                    if(_event.getEnd().before(_eventUpdateView.getNewEnd())){
                        LinearLayout editLayout = _currentView;
                        editLayout.setVisibility(View.GONE);
                        editLayout = _editView;
                        editLayout.setVisibility(View.GONE);
                        editLayout = _editOptionView;
                        editLayout.setVisibility(View.GONE);
                        LinearLayout editExtenLayout = _editExtendView;
                        editExtenLayout.setVisibility(View.GONE);
                        LinearLayout saveLayout = _saveView;
                        saveLayout.setVisibility(View.VISIBLE);

                        CalendarEvent calEvent = _event;
                        EventHandler callback = _main.getEventHandler();
                        callback.extendEvent(calEvent, _eventUpdateView.getNewStart(), _eventUpdateView.getNewEnd(), CalendarEventFragment.this, _calendarWorker);
                    }
                    else{
                        LinearLayout editLayout = _editOptionView;
                        editLayout.setVisibility(View.VISIBLE);
                        LinearLayout editExtenLayout = _editExtendView;
                        editExtenLayout.setVisibility(View.GONE);
                        // Spinner and seek bar containers are emptied so the next loadExtend
                        // starts from an empty panel.
                        _seekBarView.removeAllViews();
                        _startSpinnerView.removeAllViews();
                        _endSpinnerView.removeAllViews();
                        editLayout = _editView;
                        editLayout.setVisibility(View.GONE);
                        editLayout = _currentView;
                        editLayout.setVisibility(View.VISIBLE);

                        CalendarEvent calEvent = _event;
                        EventHandler callback = _main.getEventHandler();
                        callback.extendEvent(calEvent, _eventUpdateView.getNewStart(), _eventUpdateView.getNewEnd(), CalendarEventFragment.this, _calendarWorker);
                    }
                }
            });
            _editButtonExtendCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout editLayout = _editOptionView;
                    editLayout.setVisibility(View.VISIBLE);
                    LinearLayout editExtenLayout = _editExtendView;
                    editExtenLayout.setVisibility(View.GONE);
                    // Same reset as the non-extending update branch, but without calling the
                    // EventHandler.
                    _seekBarView.removeAllViews();
                    _startSpinnerView.removeAllViews();
                    _endSpinnerView.removeAllViews();
                    editLayout = _editView;
                    editLayout.setVisibility(View.GONE);
                    editLayout = _currentView;
                    editLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        else
            _editButtonExtendView.setVisibility(View.GONE);
    }

    /**
     * Works out how far the event may grow. The bookable-until preference is read as seconds since
     * midnight and placed on the event's start day, then CalendarUtils returns the minutes until
     * the next event or that limit. With minutes available, an EventLengthUpdateView spanning
     * start to the furthest end is added; with zero, a no-time message is shown and the update
     * button is hidden.
     */
    private void loadExtend(){

        ArrayList<CalendarEvent> orderedEvents = _dayFrag.getTodaysEvents();
        // Default 61200 seconds divided by 60 gives 1020 minutes, so hours is 17 and minutes is 0,
        // a limit of 17:00.
        int minutesTotal = (int) (PreferenceWrapper.getLong(_prefs,getString(R.string.config_v4_booking_available_to), 61200L) / 60L);

        int minutes = minutesTotal % 60;
        int hours = minutesTotal / 60;

        // Copied from the start time so the limit uses the event's own date; seconds are zeroed so
        // the limit falls on a whole minute.
        Date availableTo = new Date(_event.getBegin().getTime());
        availableTo.setSeconds(0);
        availableTo.setMinutes(minutes);
        availableTo.setHours(hours);

        int timeToNext = CalendarUtils.getTimeToNextEvent(_event,orderedEvents,true,availableTo);
        if(timeToNext!=0){
            _extendMessageView.setText(TranslationUtils.getString(_prefs,"field_ut_text_8",getString(R.string.text_edit_extend_message),_defaultTranslation));
            // timeToNext is in minutes; for example 30 minutes after an end of 10:00 gives a
            // maximum new end of 10:30, and the multiplication is done in long to avoid int
            // overflow.
            Date newEnd = new Date(_event.getEnd().getTime()+timeToNext*60000L);
            // The view gets the event start, the maximum end and the current end, so the user can
            // pick any end between the current one and the maximum.
            _eventUpdateView = new EventLengthUpdateView(_main, _event.getBegin(), newEnd, _event.getEnd(),false,false,false);
            _eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner);
            _eventUpdateView.setupView();
            _seekBarView.addView(_eventUpdateView.getSeekBar());
            _startSpinnerView.addView(_eventUpdateView.getStartSpinner());
            _endSpinnerView.addView(_eventUpdateView.getEndSpinner());
        }
        else{
            _extendMessageView.setText(TranslationUtils.getString(_prefs,"field_ut_text_55",getString(R.string.text_edit_extend_no_time),_defaultTranslation));
            View extendTimeBar = _view.findViewById(R.id.v4_calendardayevent_timebar_edit_extend);
            // The time bar may be absent from some layouts, hence the null check.
            if(extendTimeBar!=null) extendTimeBar.setVisibility(View.GONE);
            LinearLayout extendB = _editButtonExtendUpdateView;
            extendB.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the action flags and display flags. In title-focus mode each show flag reads the other
     * preference key, since setupEvent then swaps the title and organizer text. Any exception is
     * only logged, which can leave later flags at their previous values.
     */
    private void loadSettings(){
        try {
            _enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
            _enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
            _enableEndEarly = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_endearly_enabled),true);
            _titleFocus = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_title_focus),false);
            if(_titleFocus){
                _eventTitleShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_organizer),false);
                _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), true);
            }
            else {
                _eventOrgShow = PreferenceWrapper.getBoolean(_prefs,getString(R.string.config_v4_show_organizer),true);
                _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
            }
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
        }catch (Exception ex){
            _main.addLog(ex);
        }
    }

    /**
     * Walks the view tree depth first and sets the text color of every GoGetTextView leaf; other
     * leaf views are not changed. Each group is invalidated after its children, and exceptions are
     * logged and stop the walk at that point.
     */
    private void recursiveSetColor(ViewGroup layout, int color, boolean background) {
        try {
            for (int i = 0; i < layout.getChildCount(); ++i) {
                View child = layout.getChildAt(i);
                if (child instanceof ViewGroup) {
                    recursiveSetColor((ViewGroup) child, color, background);
                } else if (child instanceof GoGetTextView) {
                    GoGetTextView text = (GoGetTextView) child;
                    text.setTextColor(color);
                    text.postInvalidate();
                }
            }
            layout.postInvalidate();
        } catch(Exception ex){
            InformationHandler.logException(_main, "CalendarEventFragment","recursiveSetColor",ex);
        }
    }
    /*
        Sets up all event information (date, time, title etc).
     */
    private void setupEvent(){
        _main.addLog("CalendarEventFragment: setupEvent: start");

        try {

            //row color on older app versions
            if(_main.getAppMajorVersion()<=5) {
                // Even rows get a gray background with white text, odd rows light gray with black
                // text; for example row 0 is gray and row 3 is light gray.
                if (_row % 2 == 0) {
                    _rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_gray));
                    if (_view instanceof ViewGroup) {
                        recursiveSetColor((ViewGroup) _view, getResources().getColor(R.color.v4_color_white), true);
                    }
                    _view.postInvalidate();
                } else {
                    _rowView.setBackgroundColor(getResources().getColor(R.color.v4_color_light_gray));
                    if (_view instanceof ViewGroup) {
                        recursiveSetColor((ViewGroup) _view, getResources().getColor(R.color.v4_color_black), false);
                    }
                    _view.postInvalidate();
                }
            }

            //timing
            _eventTime = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event, CalendarUtils.dateToCalendar(_now),TranslationUtils.getString(_prefs,"field_ut_text_46",getString(R.string.text_event_allday),_defaultTranslation),true);
            _timeView.setText(_eventTime);

            //title and organizer
            String organizer = _event.getOrganizer();
            String title = _event.getTitle();
            // In title-focus mode the values swap so that the title appears in the organizer slot
            // and the organizer in the title slot.
            if(_titleFocus){
                title = _event.getOrganizer();
                organizer = _event.getTitle();
            }

            // Quick-booked events always show the no-title placeholder in one slot. The title is
            // shown only when enabled and different from the placeholder, so the same text is not
            // printed twice.
            if(_event.isQuickBooked()){
                String notitle = TranslationUtils.getString(_prefs,"field_ut_text_57",_main.getString(R.string.text_event_notitle),_defaultTranslation);
                _organizerView.setText(notitle);
                // In title-focus mode _eventOrgShow comes from the show-title key, so this test
                // asks whether the title should be visible in the swapped layout.
                if(_eventTitleShow || (_titleFocus && _eventOrgShow)){
                    if(!_titleFocus){
                        _titleView.setText(_event.getTitle());
                    }
                    else{
                        _titleView.setText(notitle);
                        _organizerView.setText(_event.getTitle());
                    }

                    if(!notitle.equals(_event.getTitle()))
                        _titleView.setVisibility(View.VISIBLE);
                    else
                        _titleView.setVisibility(View.GONE);
                }
                else
                    _titleView.setVisibility(View.GONE);
                _organizerView.setVisibility(View.VISIBLE);
            }
            else {
                //organizer
                if(_eventOrgShow) {
                    _organizerView.setText(organizer);
                    _organizerView.setVisibility(View.VISIBLE);
                }
                else{
                    _organizerView.setVisibility(View.GONE);
                }
                //title
                if (_eventTitleShow && !title.equals(organizer)) {
                    _titleView.setText(title);
                    _titleView.setVisibility(View.VISIBLE);
                } else {
                    _titleView.setVisibility(View.GONE);
                }
            }

        }catch(Exception ex){
            // Errors are logged and the row is left partly filled instead of failing fragment
            // creation.
            InformationHandler.logException(_main, "CalendarEventFragment","setupEvent",ex);
        }
        _main.addLog("CalendarEventFragment: setupEvent: end");
    }

    @Override
    public void update(Observable o, Object event) {
        _dayFrag.reloadDay();
        if(!_bookOnOther)
            _main.triggerEventObservable();
    }

    public void setBookOnOther(boolean bookOnOther){
        _bookOnOther = bookOnOther;
    }

    public void setCalendarWorker(ICalendarWorker calendarWorker){
        _calendarWorker = calendarWorker;
    }

    /**
     * The cast means the argument must be a MenuCalendarDayFragment, whose getTodaysEvents and
     * reloadDay are used by loadExtend and update.
     */
    public void setDayFragment(Fragment frag){
        _dayFrag = (MenuCalendarDayFragment)frag;
    }

    /**
     * Must be called before onActivityCreated; without an event the fragment inflates its layout
     * but sets nothing up.
     */
    public void setCalendarEvent(CalendarEvent event){
        _event = event;
    }

    /**
     * Scrolls so this row becomes visible, but only when the view's grandparent is a ScrollView,
     * which is the case when rows sit in a container inside a scroll view. Focus is requested
     * along the chain, then the scroll view moves to the row's top offset within its container.
     */
    public void requestScrollFocus(){
        try {
            ViewParent parent = _view.getParent();
            if (parent != null && parent.getParent() != null && parent.getParent() instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) parent.getParent();
                parent.requestChildFocus(_view, _view);
                scrollView.requestChildFocus((View) parent, _view);
                scrollView.requestChildFocus(_view,_view);
                // getTop is relative to the immediate parent, so this lines up only when that
                // container begins at the top of the scroll view's content.
                scrollView.scrollTo(0, _view.getTop());
            }
        } catch(Exception ex){
            InformationHandler.logException(getActivity(),"CalendarEventFragment","requestScrollFocus",ex);
        }
    }
}
