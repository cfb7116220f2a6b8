/*
 * Asks the user to confirm one edit on a calendar event, chosen by the "action" argument: delete,
 * end early, or extend. The event arrives through the constructor. Without it, onActivityCreated
 * does nothing past the superclass call. Each loader sets the message from translated strings and
 * wires the yes and no areas. Yes hands the event to the activity's event handler; no hides the
 * level-2 back button. Extend first works out how long the event can grow before the next event or
 * a configured end of the booking day, then embeds a length editor's seek bar and spinners.
 */
package com.ixberio.roomdisplay.v4.library.menu.edit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.EventLengthUpdateView;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;

public class MenuEditActionFragment extends Fragment{
    
    private View _view;
    private TextView _messageView;
    private LinearLayout _yesView;
    private TextView _yesTextView;
    private LinearLayout _noView;
    private TextView _noTextView;
    private CalendarEvent _event;
    private LinearLayout _seekBarView;
    private LinearLayout _startSpinnerView;
    private LinearLayout _endSpinnerView;
    private LinearLayout _extenView;
    private LinearLayout _parentExtenView;
    private LinearLayout _actionView;

    private GoGetActivity _main;
    
    private boolean _defaultTranslation;
    private SharedPreferences _prefs;
    private EventLengthUpdateView _eventUpdateView;
    
    /**
     * Leaves _event null, so onActivityCreated skips all setup.
     */
    public MenuEditActionFragment(){
        
    }
    
    public MenuEditActionFragment(CalendarEvent event){
        _event = event;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _view       = inflater.inflate(R.layout.v4_menu_edit_action_fragment, container, false);
        _messageView = (TextView) _view.findViewById(R.id.v4_menueditaction_text_message);
        _yesView    = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_yes);
        _yesTextView = (TextView) _view.findViewById(R.id.v4_menueditaction_text_yes);
        _noView     = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_no);
        _noTextView  = (TextView) _view.findViewById(R.id.v4_menueditaction_text_no);
        _startSpinnerView = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_book_start);
        _endSpinnerView   = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_book_end);
        _seekBarView      = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_adjust_bar);
        _extenView        = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_adjust);
        _parentExtenView  = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_adjust_parent);
        _actionView       = (LinearLayout) _view.findViewById(R.id.v4_menueditaction_layout_action);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setRetainInstance (false);
        
        if(_event != null){
            _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

            // The field is typed GoGetActivity, but the value is cast to MainV4Activity, and the
            // loaders cast it to MainV4Activity or IMainActivity as needed.
            _main = (MainV4Activity) getActivity();
            _main.addLog("MenuEditActionFragment: onActivityCreated: hasEvent");
            // Must run after _prefs is set and before any translation lookup, since every lookup
            // passes _defaultTranslation.
            loadSettings();

            ((IMainActivity)_main).showBackButton(2, this,
                    TranslationUtils.getString(_prefs, "field_ut_text_11", getString(R.string.text_menu_edit), _defaultTranslation));

            Bundle args = this.getArguments();
            // "action" must be present, or equals throws. An unknown value leaves the layout as
            // inflated, with only the back button shown.
            String action = args.getString("action");
            
            if(action.equals("delete")){
                loadDelete();
            } else if(action.equals("endearly")){
                loadEndEarly();
            } else if(action.equals("extend")){
                loadExtend();
            }
        }
    }
    
    private void loadExtend(){
        _main.addLog("MenuEditActionFragment: loadExtend");

        ArrayList<CalendarEvent> events = ((MainV4Activity) _main).getEventList();
        // The limit is stored in seconds since midnight. The default of 61200 s becomes 1020
        // minutes, which is hour 17 and minute 0, i.e. 17:00.
        long start = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_to), 61200L)/60L;
        int minute =  (int) (start) % 60;
        int hour   =  (int) (start/60L);
        // The latest allowed end falls on the event's start date, at the configured limit time
        // with seconds cleared.
        Date maxTime = new Date(_event.getBegin().getTime());
        maxTime.setSeconds(0);
        maxTime.setMinutes(minute);
        maxTime.setHours(hour);
        // Minutes the event can grow. 0 means there is no room, so the buttons are hidden.
        int extenTime = CalendarUtils.getTimeToNextEvent(_event, events, true, maxTime);
        
        if(extenTime != 0){
            _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_8", getString(R.string.text_edit_extend_message), _defaultTranslation));
            // For example, an event ending at 10:00 with 30 free minutes gives a furthest end of
            // 10:30 (30 × 60000 ms).
            Date newEnd = new Date(_event.getEnd().getTime() + (extenTime * 60000l));

            // The view takes the event start, the furthest allowed end and the current end. Its
            // seek bar and spinners go into the layout containers, which are then made visible.
            _eventUpdateView = new EventLengthUpdateView(_main, _event.getBegin(), newEnd, _event.getEnd(), true, false, false);
            _eventUpdateView.setSpinnerTextResource(R.layout.v4_timeslot_spinner);
            _eventUpdateView.setupView();
            _seekBarView.addView(_eventUpdateView.getSeekBar());
            _startSpinnerView.addView(_eventUpdateView.getStartSpinner());
            _endSpinnerView.addView(_eventUpdateView.getEndSpinner());
            _extenView.setVisibility(View.VISIBLE);

            _yesTextView.setText(TranslationUtils.getString(_prefs, "field_ut_text_56", getString(R.string.text_edit_extend_update), _defaultTranslation));
            // The chosen end is read from the length editor at click time, not from newEnd.
            _yesView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((IMainActivity)_main).hideBackButton(2);
                    ((MainV4Activity)_main).getEventHandler().extendEvent(_event, _eventUpdateView.getNewEnd(), null);
                }
            });
            
            _noTextView.setText(TranslationUtils.getString(_prefs, "field_ut_text_31", getString(R.string.text_calendardayeventfree_book_cancel), _defaultTranslation));
            _noView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((IMainActivity)_main).hideBackButton(2);
                }
            });
        } else{
            // With no free time, only the explanatory message remains.
            _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_55", getString(R.string.text_edit_extend_no_time), _defaultTranslation));
            _yesView.setVisibility(View.GONE);
            _noView.setVisibility(View.GONE);
        }
    }
    
    private void loadDelete(){
        
        _main.addLog("MenuEditActionFragment: loadDelete");
        
        _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_4", getString(R.string.text_edit_delete_message), _defaultTranslation));

        // Captured so the click listener can remove this fragment.
        final MenuEditActionFragment _this = this;
        
        _yesView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This fragment is removed with a slide-out animation before the delete is handed
                // to the event handler.
                FragmentUtil.removeFragment(getActivity(), _this, R.anim.v4_slide_out_left);
                ((MainV4Activity) _main).getEventHandler().deleteEvent(_event, null);
            }
        });
        
        _noView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((IMainActivity)_main).hideBackButton(2);
            }
        });
    }
    
    private void loadEndEarly(){
        _main.addLog("MenuEditActionFragment: loadEndEarly");

        // The end time is captured once, when the screen loads, and yes uses that time rather than
        // the time of the click.
        final Date endTime = _main.getClock();
        final CalendarEvent current = _event;

        // Ending early is offered only if the event is running at that captured time.
        if(CalendarUtils.isCurrent(current, endTime)){
            String message =       TranslationUtils.getString(_prefs, "field_ut_text_6", getString(R.string.text_edit_endearly_message), _defaultTranslation);
            // The message gets the captured time appended, followed by a question mark.
            message = message + " " + ClockUtil.getTime(getActivity().getApplicationContext(), endTime) + "?";
            _messageView.setText(message);
            _yesView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((MainV4Activity) _main).getEventHandler().endEventEarly(current, endTime);
                }
            });
            _noView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((IMainActivity)_main).hideBackButton(2);
                }
            });
            // Both buttons are made visible explicitly for the running-event case.
            _yesView.setVisibility(View.VISIBLE);
            _noView.setVisibility(View.VISIBLE);
            
        } else{
            _messageView.setText(TranslationUtils.getString(_prefs, "field_ut_text_7", getString(R.string.text_edit_endearly_message_no_meeting), _defaultTranslation));
            _yesView.setVisibility(View.GONE);
            _noView.setVisibility(View.GONE);
        }
    }
    
    private void loadSettings(){
        try{
            // Defaults to true when unset. If the read throws, the error is logged and the field
            // keeps its Java default of false.
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
            
        } catch (Exception e) {
            _main.addLog(e);
        }
    }
}
