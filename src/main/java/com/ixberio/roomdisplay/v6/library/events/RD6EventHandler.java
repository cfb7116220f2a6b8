/*
 * Gates each booking operation (adding, deleting, extending in two forms and ending early) behind
 * an RFID confirmation when an RFID preference is on and the main activity reports major version
 * 6. In that case the shared RfidConfirmationFragment is given a mode, the event to match, a title
 * and an instruction, then shown. Its listener either reloads the calendar view on a failed match
 * or passes the scanned result to the inherited ...Caller method. Otherwise deletes and extensions
 * defer to the superclass, while adding handles the PIN prompt itself. Except when adding,
 * loadUserPin first copies an organizer's pin from the RFID user list onto the event.
 */
package com.ixberio.roomdisplay.v6.library.events;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.EventHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.util.RfidConfirmationFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * Class intended to handle the logic that performs various event operations
 */
public class RD6EventHandler extends EventHandler {

    /**
     * Holds the last list returned by _main.getRfidUsers(), replaced on every loadUserPin call
     * that gets past its checks; nothing else in this class reads it.
     */
    private ArrayList<User> users;

    /**
     * The _main activity and _prefs preferences used throughout are inherited fields, and this
     * constructor passes both to the EventHandler constructor.
     */
    public RD6EventHandler(MainV4Activity main, SharedPreferences prefs) {
        super(main, prefs);
    }

    @Override
    public void addEvent(final ICalendarWorker calendarWorker, final Date startDate,
                         final Date endDate, final String eventTitle, final Observer caller, final Boolean isOnline)
    {
        // Both conditions must hold for the RFID path; with RFID enabled on a different major
        // version, the PIN branch below runs instead. No loadUserPin call is made here because
        // there is no existing event to fill.
        if (rfidEnabled() && _main.getAppMajorVersion() == 6) {
            RfidConfirmationFragment rfidConfirmationFragment =
                    (RfidConfirmationFragment) _main.getRfidConfirmationFragment();

            // Adding mode is set and, unlike the other operations, no event to match is given.
            rfidConfirmationFragment.setIsAddingEvent(true);
            rfidConfirmationFragment.setReadyToScan(true);
            rfidConfirmationFragment.setHeaderTitle(_main.getString(R.string.text_menu_quickbook));
            rfidConfirmationFragment.setPinInstruction(_main.getString(R.string.v6_rfid_instructions_add));

            // Only an already added fragment reloads its settings; one not yet added is shown
            // without this call.
            if (rfidConfirmationFragment.isAdded()) {
                rfidConfirmationFragment.loadSettings();
            }

            FragmentUtil.showFragment((FragmentActivity) _main, rfidConfirmationFragment, 0);

            // On a failed scan nothing is booked and the calendar view reloads; on success the
            // scan result is passed as the pin argument to addEventCaller.
            rfidConfirmationFragment.setPinEventListener(new IPinEventListener() {
                @Override
                public void onPinFinished(String result, boolean isCorrect) {
                    if (!isCorrect) {
                        _main.reloadCalenderView();
                    }
                    else {
                        addEventCaller(calendarWorker, startDate, endDate, eventTitle, caller,
                                result, isOnline);
                    }
                }
            });
        }
        else {
            // PIN path: the PinFragment gets NEW_EVENT state, an empty expected pincode and the
            // caller as abort observer, then the listener forwards whatever was entered without
            // looking at isCorrect.
            if (_isPinProtected) {
                _main.getPinFragment().setState(PinFragment.NEW_EVENT);
                _main.getPinFragment().setUserPincode("");
                _main.getPinFragment().setAbortObserver(caller);
                _main.getPinFragment().setPinEventListener(new IPinEventListener() {
                    @Override
                    public void onPinFinished(String result, boolean isCorrect) {
                        addEventCaller(calendarWorker, startDate, endDate, eventTitle, caller,
                                result, isOnline);
                    }
                });
                _main.showPin();
            }
            else {
                // Without RFID or PIN protection the event is added straight away with an empty
                // pin.
                super.addEventCaller(calendarWorker, startDate, endDate, eventTitle, caller, "",
                        isOnline);
            }
        }
    }

    @Override
    public void deleteEvent(final CalendarEvent _current, final Observer caller,
                            final ICalendarWorker worker, final boolean bookother)
    {
        // Runs before the branch, so the event's pin may be filled from the RFID user list even
        // when the superclass path is taken, for example with RFID enabled on a version other than
        // 6.
        loadUserPin(_current);
        if (rfidEnabled() && _main.getAppMajorVersion() == 6) {
            RfidConfirmationFragment rfidConfirmationFragment =
                    (RfidConfirmationFragment) _main.getRfidConfirmationFragment();

            rfidConfirmationFragment.setIsAddingEvent(false);
            // The event whose pin loadUserPin may just have filled is handed to the fragment, and
            // deletion only proceeds through the listener below when it reports a correct match.
            rfidConfirmationFragment.setEventToMatch(_current);
            rfidConfirmationFragment.setReadyToScan(true);
            rfidConfirmationFragment.setHeaderTitle(_main.getString(R.string.v6_rfid_delete_meeting));
            rfidConfirmationFragment.setPinInstruction(_main.getString(R.string.v6_rfid_instructions_delete));

            if (rfidConfirmationFragment.isAdded()) {
                rfidConfirmationFragment.loadSettings();
            }

            FragmentUtil.showFragment((FragmentActivity) _main, rfidConfirmationFragment, 0);

            rfidConfirmationFragment.setPinEventListener(new IPinEventListener() {
                @Override
                public void onPinFinished(String result, boolean isCorrect) {
                    if (!isCorrect) {
                        _main.reloadCalenderView();
                    }
                    else {
                        // The scan result is forwarded as the pin, together with the original
                        // caller, worker and bookother flag.
                        deleteEventCaller(_current, caller, result, worker, bookother);
                    }
                }
            });
        }
        else {
            super.deleteEvent(_current, caller, worker, bookother);
        }
    }

    @Override
    public void extendEvent(final CalendarEvent _current, Date date, final Date endDate, final Observer observer,
                            final ICalendarWorker worker)
    {
        loadUserPin(_current);
        // The date parameter is only used on the superclass path; the RFID path below takes the
        // start from _current.getBegin().
        if (rfidEnabled() && _main.getAppMajorVersion() == 6) {
            RfidConfirmationFragment rfidConfirmationFragment =
                    (RfidConfirmationFragment) _main.getRfidConfirmationFragment();

            rfidConfirmationFragment.setIsAddingEvent(false);
            rfidConfirmationFragment.setEventToMatch(_current);
            rfidConfirmationFragment.setReadyToScan(true);
            rfidConfirmationFragment.setHeaderTitle(_main.getString(R.string.v6_rfid_extend_meeting));
            rfidConfirmationFragment.setPinInstruction(_main.getString(R.string.v6_rfid_instructions_extend));

            if (rfidConfirmationFragment.isAdded()) {
                rfidConfirmationFragment.loadSettings();
            }

            FragmentUtil.showFragment((FragmentActivity) _main, rfidConfirmationFragment, 0);

            rfidConfirmationFragment.setPinEventListener(new IPinEventListener() {
                @Override
                public void onPinFinished(String result, boolean isCorrect) {
                    if (!isCorrect) {
                        _main.reloadCalenderView();
                    }
                    else {
                        // The original start is kept, so only the end moves; the received observer
                        // and worker are passed on.
                        extendEventCaller(_current, _current.getBegin(), endDate, observer, result,
                                worker);
                    }
                }
            });
        }
        else {
            super.extendEvent(_current, date, endDate, observer, worker);
        }
    }

    /**
     * Three-argument form: same RFID flow as the overload above, but the extension is made with a
     * null worker and the back button is hidden afterwards.
     */
    @Override
    public void extendEvent(final CalendarEvent _current, final Date endDate, final Observer caller) {
        loadUserPin(_current);
        if (rfidEnabled() && _main.getAppMajorVersion() == 6) {
            RfidConfirmationFragment rfidConfirmationFragment =
                    (RfidConfirmationFragment) _main.getRfidConfirmationFragment();

            rfidConfirmationFragment.setIsAddingEvent(false);
            rfidConfirmationFragment.setEventToMatch(_current);
            rfidConfirmationFragment.setReadyToScan(true);
            rfidConfirmationFragment.setHeaderTitle(_main.getString(R.string.v6_rfid_extend_meeting));
            rfidConfirmationFragment.setPinInstruction(_main.getString(R.string.v6_rfid_instructions_extend));

            if (rfidConfirmationFragment.isAdded()) {
                rfidConfirmationFragment.loadSettings();
            }

            FragmentUtil.showFragment((FragmentActivity) _main, rfidConfirmationFragment, 0);

            rfidConfirmationFragment.setPinEventListener(new IPinEventListener() {
                @Override
                public void onPinFinished(String result, boolean isCorrect) {
                    if (!isCorrect) {
                        _main.reloadCalenderView();
                    }
                    else {
                        extendEventCaller(_current, _current.getBegin(), endDate, caller, result,
                                null);
                        // Runs only after a correct scan, once extendEventCaller has returned; on
                        // a failed scan this call is skipped.
                        _main.hideBackButton(0);
                    }
                }
            });
        }
        else {
            super.extendEvent(_current, endDate, caller);
        }
    }

    @Override
    public void endEventEarly(final CalendarEvent _current, final Date endTime) {
        loadUserPin(_current);
        // endTime is captured unchanged for endEventEarlyCaller; the scan result is the only extra
        // value passed.
        if (rfidEnabled() && _main.getAppMajorVersion() == 6) {
            RfidConfirmationFragment rfidConfirmationFragment =
                    (RfidConfirmationFragment) (_main.getRfidConfirmationFragment());

            rfidConfirmationFragment.setIsAddingEvent(false);
            rfidConfirmationFragment.setEventToMatch(_current);
            rfidConfirmationFragment.setReadyToScan(true);
            rfidConfirmationFragment.setHeaderTitle(_main.getString(R.string.v6_rfid_end_early_meeting));
            rfidConfirmationFragment.setPinInstruction(_main.getString(R.string.v6_rfid_instructions_end_early));

            if (rfidConfirmationFragment.isAdded()) {
                rfidConfirmationFragment.loadSettings();
            }

            FragmentUtil.showFragment((FragmentActivity) _main, rfidConfirmationFragment, 0);

            rfidConfirmationFragment.setPinEventListener(new IPinEventListener() {
                @Override
                public void onPinFinished(String result, boolean isCorrect) {
                    if (!isCorrect) {
                        _main.reloadCalenderView();
                    }
                    else {
                        endEventEarlyCaller(_current, endTime, result);
                    }
                }
            });
        }
        else {
            super.endEventEarly(_current, endTime);
        }
    }

    /*
    ADDITIONAL FUNCTIONALITY
     */

    protected boolean rfidEnabled() {
        // Reads the boolean stored under the key named by config_v6_rfid_enabled and treats a
        // missing value as false; it does not check the major version, which callers test
        // separately.
        return PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v6_rfid_enabled), false);
    }

    private void addPinToEvent(CalendarEvent event, User user) {
        event.setPin(user.getPin());
    }

    /**
     * Scans the whole list without breaking, so the last user whose email equals the event's
     * organizer email wins: with emails a, b, a and organizer a, the third user is returned. With
     * no match, a User built from six empty strings is returned rather than null.
     */
    private User findEventUser(ArrayList<User> users, CalendarEvent event) {
        User foundUser = new User("", "", "", "", "" ,"");

        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getEmail().equals(event.getOrganizerEmail())) {
                foundUser = users.get(i);
            }
        }

        return foundUser;
    }

    private void loadUserPin(CalendarEvent calendarEvent) {
        // Only events with an empty pin are looked up, so a pin already present is never replaced;
        // the major version is not checked here.
        if (rfidEnabled() && calendarEvent.getPin().equals("")) {
            users = new ArrayList<>();
            users = _main.getRfidUsers();
            User foundUser = findEventUser(users, calendarEvent);

            // Only a non-empty pin is copied; otherwise the event keeps its empty pin.
            if (!foundUser.getPin().equals("")) {
                addPinToEvent(calendarEvent, foundUser);
            }
        }
    }
}
