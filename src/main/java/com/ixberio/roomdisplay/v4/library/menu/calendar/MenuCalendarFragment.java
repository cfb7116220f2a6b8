/*
 * Shows a room calendar one day at a time: a header date label, previous and next arrows, and a
 * child day fragment that lists the day's content. onActivityCreated reads the instant-only
 * booking mode from obscured preferences and picks the first day, either from the activity clock
 * or from a "start_time" argument. It wires the arrows and calls loadDay. loadDay rebuilds the
 * child fragment each time the day changes, writing the date and flags into this fragment's own
 * argument bundle and passing that bundle on. _current holds the shown day and is shared by the
 * arrow handlers, the start-up code and reloadDay. setBookOnOther only has an effect if called
 * before onActivityCreated, and setCalendarWorker only if called before the next loadDay.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MenuCalendarFragment extends Fragment{

    private static final String TAG = "MenuCalendarFragment";

    /**
     * Replaces the header text only when _bookOnOther is set and the header view exists.
     */
    protected String _calendarName;

    private SharedPreferences _prefs;
    private View _view;

    private ImageView _nextView;
    private ImageView _prevView;
    private TextView  _dayView;
    private TextView  _titleView;

    private MenuCalendarDayFragment _dayFragment;
    private MainV4Activity _main;
    /**
     * The day being shown. The arrows move it by one day, and reloadDay shows it again.
     */
    private Date _current;
    private String _selectedEventID;
    /**
     * Boxed, but filled from Bundle.getBoolean, which yields false for a missing key, so it is
     * non-null after onActivityCreated.
     */
    private Boolean _quickBook;
    private boolean _bookOnOther = false;
    private boolean _BackToBookOnOther = false;
    private ICalendarWorker _calendarWorker;
    private String[] _currentRoomServiceMail;
    /**
     * When true, the arrows are hidden and never get listeners, so only the starting day can be
     * shown.
     */
    private boolean _instantOnlyBookingMode = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _view = inflater.inflate(R.layout.v4_menu_calendar_fragment, container, false);

        _prevView  = (ImageView) _view.findViewById(R.id.v4_menucalendar_image_prev);
        _nextView  = (ImageView) _view.findViewById(R.id.v4_menucalendar_image_next);
        _dayView   = (TextView)  _view.findViewById(R.id.v4_menucalendar_text_day);
        _titleView = (TextView)  _view.findViewById(R.id.v4_menucalendar_textview_header);
        
        // Consume touches so they don't pass through to the views below
        _view.setClickable(true);
        
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setRetainInstance (false);
        
        // Preferences go through ObscuredSharedPreferences and are read with PreferenceWrapper, as
        // in the edit fragment.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        _instantOnlyBookingMode = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_instant_only_booking_mode), false);

        _main = (MainV4Activity) getActivity();

        _main.addLog("MenuCalendarFragment: onActivityCreated: start");

        try {
            loadSettings();
            // Show the back button depending on whether we're in a book other screen
            if (!_bookOnOther || _main.getAppMajorVersion() < 6)
                _main.showBackButton(1, this);

            // The starting day comes from the activity's clock rather than directly from system
            // time, so day navigation follows that clock.
            _current = _main.getClock();

            // The arguments bundle is dereferenced without a null check. A missing "quickbook"
            // gives false and a missing "selectedeventid" gives null.
            Bundle args = getArguments();
            _quickBook       = args.getBoolean("quickbook");
            _selectedEventID = args.getString("selectedeventid");

            if(!_instantOnlyBookingMode){
                _nextView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        try{
                            // Moving forward always leaves an earlier day to return to, so the
                            // previous arrow is shown again.
                            _prevView.setVisibility(View.VISIBLE);


                            //To fix the DST change time between hours. we is set
                            // hours and mintes for avoid to add or remove a day on change dst
                            _current.setHours(0);
                            _current.setMinutes(0);
                            // The copy keeps the day-of-month from before the 24-hour step, so the
                            // check below can tell whether the step actually reached a new date.
                            Date dateBeforeChangeDay = new Date(_current.getTime());
                            //Change the Day to next Day
                            _current = new Date(_current.getTime() + 24L * 60L * 60L * 1000L);

                            // (a DST change) -> change day and hours, as a result the date don't change.
                            // as a exemple: if we change DST in the morning, when the date hit by 24h, the time go for
                            // 1 hour, in this case: 2h59am -> 3h59am but the date is the same,
                            // this ignore condition add one hour to time (4h59am for my exemple) for define that the date change
                            if(dateBeforeChangeDay.getDate() == _current.getDate() ){
                                // On a 25-hour day, 00:00 plus 24 h lands at 23:00 on the same
                                // date, so the extra hour moves it to 00:00 on the next date.
                                _current = new Date(_current.getTime() + 60L * 60L * 1000L);
                            }

                            //we set hour and minutes to 0 to fix calendar display
                            _current.setHours(0);
                            _current.setMinutes(0);
                            // Arrow navigation always loads without quick book and with an empty
                            // event id, so no event is preselected.
                            loadDay(_current, false, "");
                        } catch (Exception e){
                            InformationHandler.logException(_main, TAG, "_nextView.onClick", e);
                        }
                    }
                });

                _prevView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        try{
                            //To fix the DST change time between hours. we is set
                            // hours and mintes for avoid to add or remove a day on change dst
                            _current.setHours(0);
                            _current.setMinutes(0);

                            //Change the Day to prev Day
                            _current = new Date(_current.getTime() - 24L * 60L * 60L * 1000L);

                            //we set hour and minutes to 0 to fix calendar display
                            _current.setHours(0);
                            _current.setMinutes(0);
                            // Stepping back may not go into the past. For example, if tomorrow
                            // 00:00 is shown, one step gives today 00:00, which is before now, so
                            // the current clock time is shown and the previous arrow is hidden.
                            Date now = _main.getClock();
                            if (_current.before(now) || ClockUtil.isToday(now, _current))
                            {
                                // A separate Date object, so that later setHours and setMinutes
                                // calls on _current act on their own copy.
                                _current = new Date(now.getTime());
                                _prevView.setVisibility(View.INVISIBLE);
                            }

                            loadDay(_current, false, "");
                        } catch (Exception e){
                            InformationHandler.logException(_main, TAG, "_prevView.onClick", e);
                        }
                    }
                });
            } else {
                // Instant-only mode: both arrows are hidden and no listeners are set.
                _prevView.setVisibility(View.INVISIBLE);
                _nextView.setVisibility(View.INVISIBLE);
            }

            // In quick-book mode the exact start time is kept. Otherwise the time is cut to local
            // midnight, and the previous arrow appears only when that midnight is still ahead of
            // the clock, i.e. a future day.
            if (args.containsKey("start_time"))
            {
                Calendar cal = new GregorianCalendar();
                Date selectDay = new Date(args.getLong("start_time"));
                if (_quickBook)
                {
                    _current = selectDay;
                    loadDay(selectDay, _quickBook, "");
                } else
                {
                    cal.setTime(selectDay);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    Date time = cal.getTime();

                    // For example, a start_time on tomorrow gives tomorrow 00:00, which is after
                    // now, so the previous arrow is shown; today's midnight has already passed, so
                    // the arrow stays as laid out.
                    if (_main.getClock().before(time))
                        _prevView.setVisibility(View.VISIBLE);

                    _current = time;

                    loadDay(time, false, "");
                }
            } else
                loadDay(_current, _quickBook, _selectedEventID);


            // Show the "Book Other" button or replace the back button if applicable
            if (_main.getAppMajorVersion() < 6)
            {
                // The book-other back and book-other buttons are handled only for app major
                // versions below 6, and only when nearby rooms exist.
                if (_bookOnOther && _main.hasRoomsNearby())
                    _main.showBookOtherBackButton();

                if (!_bookOnOther && _main.hasRoomsNearby())
                    _main.showBookOtherButton();
            }

            if (_bookOnOther && _calendarName != null && _titleView != null)
                _titleView.setText(_calendarName);
        } catch(Exception e){
            InformationHandler.logException(_main, TAG, "onActivityCreate", e);
        }

        _main.addLog("MenuCalendarFragment: onActivityCreated: end");
    }

    /**
     * Hides the keyboard, clears the old day fragment's children, and updates the date label. It
     * then writes date, quickbook and selectedeventid into this fragment's own argument bundle,
     * which is also handed to the new child. Exceptions are logged and not rethrown, so a failed
     * load leaves the previous screen in place.
     */
    private void loadDay(Date selectDay, boolean quickDay, String selectedEventID){

        _main.addLog("MenuCalendarFragment: loadDay: start");

        try{
            if(_main instanceof Activity)
                SystemUtils.hideKeyboard(_main);

            // _dayFragment is null on the first load, so there is nothing to clear.
            if (_dayFragment != null)
                _dayFragment.removeAllFragments();

            _view.postInvalidate();

            _dayView.setText(ClockUtil.getPrettyDateFullNoYear(getActivity(), selectDay));

            Bundle args = getArguments();
            // A fresh bundle is used only when this fragment has no arguments; otherwise the same
            // object is reused and its values persist across calls.
            if (args == null)
                args = new Bundle();

            args.putLong("date", selectDay.getTime());
            args.putBoolean("quickbook", quickDay);
            args.putString("selectedeventid", selectedEventID);
            // The booking window keys reach the day fragment only when they hold non-zero values;
            // zero or missing means they are simply absent.
            if( args.getLong("bookingFrom", 0) != 0 ) {
                args.putLong("bookingFrom", args.getLong("bookingFrom"));
            }
            if( args.getLong("bookingTo", 0) != 0 ) {
                args.putLong("bookingTo", args.getLong("bookingTo"));
            }
            // The key is always written, defaulting to false when absent, so the day fragment
            // always finds it.
            args.putBoolean("quickBookEnabled", args.getBoolean("quickBookEnabled"));

            // Goes through the overridable factory. Whatever it returns must be a
            // MenuCalendarDayFragment, or the cast throws and is logged.
            _dayFragment = (MenuCalendarDayFragment) getMenuCalendarDayFragment();
            _dayFragment.setMenuCalendarFragment(this);
            _dayFragment.setArguments(args);
            _dayFragment.setCustomCalendarFetcher(_calendarWorker);
            _dayFragment.setBookOtherScreen(_bookOnOther);

            // The child fragment manager ties the day fragment to this fragment's lifecycle, and
            // replace drops the previous day fragment from the container.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.v4_menucalendar_layout_day, _dayFragment, "MenuCalendarDay");
            ft.commit();

        }catch (Exception e){
            InformationHandler.logException(getActivity(), TAG, "loadDay", e);
        }

        _main.addLog("MenuCalendarFragment: loadDay: end");
    }

    /**
     * Factory for the day fragment, so a subclass can supply its own day view.
     */
    protected Fragment getMenuCalendarDayFragment()
    {
        return new MenuCalendarDayFragment();
    }

    public void setCalendarWorker(ICalendarWorker calendarWorker)
    {
        _calendarWorker = calendarWorker;
    }

    private void loadSettings(){

    }

    public void setBookOnOther(boolean bookOtherScreen){
        _bookOnOther = bookOtherScreen;
    }

    public void setBackToBook(boolean backToBook){
        _BackToBookOnOther = backToBook;
    }

    /**
     * Fires the activity's clock observable, then reloads _current without quick book. Any
     * Throwable is logged.
     */
    public void reloadDay()
    {
        try
        {
            _main.triggerClockObservable("MenuCalendarFragment: reloadDay");
            loadDay(_current, false, "");

        } catch (Throwable e)
        {
            InformationHandler.logException(this.getActivity(), TAG, "reloadDay", e);
        }
    }

    public void setCalendarName(final String name)
    {
        _calendarName = name;
    }

    public String getCalendarName()
    {
        return _calendarName;
    }

    public String[] getRoomServiceMail()
    {
        return _currentRoomServiceMail;
    }

    public void setRoomServiceMail(String[] mail)
    {
        _currentRoomServiceMail = mail;
    }
}
