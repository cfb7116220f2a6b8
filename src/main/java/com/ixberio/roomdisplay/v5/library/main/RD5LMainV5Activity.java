/*
 * Specializes the base main activity for this app variant. It supplies its own layout, night
 * screen, setup, device-admin and restart targets, and adds statistics, a book-other-rooms panel
 * and a summary view. Meeting changes reported through the flag methods and setCurrentEvent are
 * encoded as bit flags and stored through StatisticsDBHelper, while startFirstActivity schedules
 * an hourly broadcast to StatisticsReceiver. setupActivity creates the SummaryHandler that
 * hideMenu and setCurrentEvent later use, so it must run before them. The book fragment is cached
 * in _bookFrag and looked up by its "showBook" tag when that field is empty.
 */
package com.ixberio.roomdisplay.v5.library.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.helper.RoomHelper;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v5.library.R;
import com.ixberio.roomdisplay.v5.library.nightscreen.RD5LNightScreenFragmentActivity;
import com.ixberio.roomdisplay.v5.library.security.RD5LScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v5.library.setup.RD5LSetup2Activity;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsDBHelper;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsEvent;
import com.ixberio.roomdisplay.v5.library.statistics.StatisticsReceiver;
import com.ixberio.roomdisplay.v5.library.summary.SummaryHandler;
import com.ixberio.roomdisplay.v5.library.view.BookOtherRoomsFragment;

import java.util.Random;

public class RD5LMainV5Activity extends MainV4Activity {

    private static final String TAG                 = "RD5LMainV5Activity";
    /**
     * Bit flags that can be combined with OR; sendEvents splits eventType into one 0/1 value per
     * bit, and an eventType of 0 records an event with no bit set.
     */
    public static final  int    EVENT_EXTENDED      = 0b001;
    public static final  int    EVENT_CANCELED      = 0b010;
    public static final  int    EVENT_EXPIRED       = 0b100;
    protected            BookOtherRoomsFragment _bookFrag;
    private              RoomHelper             _roomHelper;
    private              SummaryHandler         _summary;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour between statistics broadcasts.
     */
    private final        long                   _statSenderInterval = 60 * 60 * 1000;

    @Override
    protected void startFirstActivity() {

        super.startFirstActivity();

        try {
            // No statistics alarm is scheduled in strict offline or demo mode.
            if (!isStrictOfflineMode() && !isInDemo()) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent statSender = new Intent(this, StatisticsReceiver.class);
                // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating
                // this one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, statSender, PendingIntent.FLAG_CANCEL_CURRENT);
                // A trigger time of 0 on the elapsed-realtime clock is already past, so the first
                // broadcast is due at once and then roughly hourly; the WAKEUP type lets it wake
                // the device.
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, _statSenderInterval, alarmIntent);
            }
        }//try
        catch (Throwable e) {
            InformationHandler.logException(this, TAG, "startFirstActivity", e);
        }//catch
    }//startFirstActivity

    public RD5LMainV5Activity() {
    }//RD5LMainV5Activity

    @Override
    public void setupActivity() {

        super.setupActivity();
        // Called for its side effect of seeding the demo room list.
        hasRoomsNearby();

        //setup roomhelper
        getRoomHelper();

        // hideMenu and setCurrentEvent call _summary, so they rely on this line having run.
        _summary = new SummaryHandler(this, _prefs);
    }//setupActivity

    //Deal with version information
    @Override
    protected void setVersionInformation() {
        //Current version
        setAppVersion(getString(R.string.app_version_number));
        // Integer.parseInt throws NumberFormatException if the resource is not a whole number.
        setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
    }//setVersionInformation

    @Override
    protected void setThisContentView() {
        this.setContentView(R.layout.v4_main_activity);
    }//setThisContentView

    @Override
    protected Intent getNightScreen() {
        return new Intent().setClass(this.getApplicationContext(), RD5LNightScreenFragmentActivity.class);
    }//nightscreen

    @Override
    protected Intent getIntent(Context context){
        return new Intent(context, RD5LMainV5Activity.class);
    }

     @Override
    protected Intent getSetupIntent(Context context) {
        return new Intent(context, RD5LSetup2Activity.class);
    }//getSetupIntent

    @Override
    public ComponentName getDeviceAdminComponent() {
        return new ComponentName(this, RD5LScreenDeviceAdminReceiver.class);
    }//getDeviceAdminComponent

    @Override
    protected void extraDestroy() {
        if (_roomHelper != null) {
            //clear up room helper
            _roomHelper.clear();
        }//if
    }//extraDestroy

    //grab the menu screen
    @Override
    public void showMenu() {
        super.showMenu();
    }//showMenu

    public void sendEvents(CalendarEvent event, int eventType) {

        try {
            // Statistics are only stored outside demo and strict offline modes.
            if (!isInDemo() && !isStrictOfflineMode()) {
                // The unit id is the license key preference, or "" when it is unset.
                final String unitId = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
                final StatisticsDBHelper db = new StatisticsDBHelper(getApplicationContext());

                final StatisticsEvent statEvent = new StatisticsEvent();
                statEvent.setUnitId(unitId);
                statEvent.setEventId(event.getEventID());
                statEvent.setTimestamp(System.currentTimeMillis());
                statEvent.setTimestampBegin(event.getBegin().getTime());
                statEvent.setTimestampEnd(event.getEnd().getTime());
                // Example: EVENT_CANCELED (0b010) gives extended (2&1)>>0 = 0, canceled (2&2)>>1 =
                // 1 and expired (2&4)>>2 = 0.
                statEvent.setEventExtended((eventType & (1 << 0)) >> 0);
                statEvent.setEventCanceled((eventType & (1 << 1)) >> 1);
                statEvent.setEventExpired((eventType & (1 << 2)) >> 2);
                // A new DB helper is opened and closed for each event.
                db.createEvent(statEvent);

                db.close();
            }
        }//try
        catch (Throwable e) {
            InformationHandler.logException(this, TAG, "sendEvents", e);
        }//catch
    }//sendEvents

    @Override
    public void flagExtendedMeeting(CalendarEvent event) {
        sendEvents(event, EVENT_EXTENDED);
    }//flagExtendedMeeting

    @Override
    public void flagCanceledMeeting(CalendarEvent event) {
        sendEvents(event, EVENT_CANCELED);
    }//flagCanceledMeeting

    @Override
    public void flagExpiredMeeting(CalendarEvent event) {
        sendEvents(event, EVENT_EXPIRED);
    }//flagExpiredMeeting

    @Override
    public void flagDeletedMeeting(CalendarEvent event) {

        try {
            // Unlike sendEvents, deletion does not check demo or offline mode.
            final StatisticsDBHelper db = new StatisticsDBHelper(getApplicationContext());
            db.deleteEvent(event);
            db.close();
        }//try
        catch (Exception e) {
            InformationHandler.logException(this, TAG, "flagDeletedMeeting", e);
        }//catch
    }//flagDeletedMeeting


    @Override
    public void hideMenu(boolean resetAdmin) {
        super.hideMenu(resetAdmin);
        // Closing the menu also removes the book panel and refreshes the summary.
        hideBook();
        _summary.refresh();

    }//hideMenu

    //show current bookings in the empty rooms near the user
    @Override
    public void showBook() {
        try {
            // Without nearby rooms the panel is never shown.
            if (!hasRoomsNearby()) return;

            // An existing hidden fragment is re-added as it is; otherwise loadBookFragment
            // supplies one first. Both paths add it under the same "showBook" tag.
            if ((_bookFrag != null) && _bookFrag.getHiddenState()) {
                FragmentUtil.addFragment(this, _bookFrag, "showBook", getMainContentView(), R.anim.v4_slide_in_left, true);
            } else {
                loadBookFragment();
                FragmentUtil.addFragment(this, _bookFrag, "showBook", getMainContentView(), R.anim.v4_slide_in_left, true);
            }//else
        }//try
        catch (Throwable e) {
            InformationHandler.logException(this, TAG, "showBook", e);
        }//catch
    }//showBook

    //load the book fragment
    private void loadBookFragment() {

        // Reuses a fragment already registered under the tag before creating a new one through the
        // overridable getBookFragment.
        if (_bookFrag == null)
            _bookFrag = (BookOtherRoomsFragment) getSupportFragmentManager().findFragmentByTag("showBook");
        if (_bookFrag == null)
            _bookFrag = getBookFragment();
    }//loadBookFragment

    //get overiddable class
    protected BookOtherRoomsFragment getBookFragment(){
        return new BookOtherRoomsFragment();
    }//getBookFragment

    //returns book fragment
    @Override
    public Fragment getLoadedBookFragment() {

        if (_bookFrag == null)
           loadBookFragment();

        return _bookFrag;
    }//getLoadedBookFragment

    //hides and removes book fragment
    public void hideBook() {

        try {
            // Falls back to the tag lookup, so a fragment added before _bookFrag was set can still
            // be removed.
            if (_bookFrag == null)
                _bookFrag = (BookOtherRoomsFragment) getSupportFragmentManager().findFragmentByTag("showBook");

            if (_bookFrag != null) {
                FragmentUtil.removeFragment(this, _bookFrag, R.anim.v4_slide_out_bottom);
            }//if
        }//try
        catch (Throwable e) {
            InformationHandler.logException(this, TAG, "hideBook", e);
        }//catch

    }//hideBook

    //grab back button being hidden
    @Override
    public void hideBackButton(int ID) {
        try {
            // Errors from the base class are only logged, so the book fragment is still handled.
            super.hideBackButton(ID);
        } catch (Exception e) {
            addLog(e);
        }//catch

        // Only ID 1 forwards the back action to the book fragment.
        if (ID == 1) {
            try {
                if (_bookFrag != null) {
                    _bookFrag.backPressed();
                }
            }//try
            catch (Exception e) {
                addLog(e);
            }//catch
        }//if
    }//hideBackButton


    @Override
    public void setCurrentEvent(CalendarEvent event) {

        try {
            super.setCurrentEvent(event);

            // Records a statistics event with no flags once the current event has begun by the
            // activity clock; sendEvents itself also skips strict offline mode.
            if ((event != null) && !isInDemo() && event.getBegin().before(getClock())) {
                sendEvents(event, 0);
            }//if
        }//try
        catch (Exception e) {
            InformationHandler.logException(this, TAG, "setCurrentEvent", e);
        }//catch

        // Kept in a separate try, so a statistics failure does not block repainting the summary.
        try {
            _summary.paintSummary(false);
        }//try
        catch (Exception e) {
            InformationHandler.logException(this, TAG, "setCurrentEvent", e);
        }//catch
    }//setCurrentEvent

    //Check if we have any rooms nearby
    @Override
    public boolean hasRoomsNearby() {

        try {
            // Room nodes are stored as one ';'-separated string.
            final String room_nodes = _prefs.getString("wf_room_nodes", "");

            if (isInDemo() && room_nodes.isEmpty()) {
                Random rand = new Random();

                // nextInt(21) + 6 gives 6 to 26 rooms. Example: n = 6 builds ";0;1;2;3;4;5", and
                // dropping the leading ';' stores "0;1;2;3;4;5".
                int n = rand.nextInt(21) + 6;

                String data = "";
                for (int i = 0; i < n; i++) {
                    data += ";" + i;
                }//for

                data = data.substring(1, data.length());

                _prefs.edit().putString("wf_room_nodes", data).apply();
            }//if

            // True whenever the stored string is non-empty; outside demo mode nothing is
            // generated, so an empty preference means no rooms.
            return !_prefs.getString("wf_room_nodes", "").isEmpty();
        }//try
        catch (NullPointerException npe) {
            return false;
        }//catch
    }//hasRoomsNearby

    /**
     * Finishing an event triggers nothing in this activity.
     */
    @Override
    public void eventFinished(CalendarEvent eventFinished) {
    }//eventFinished

}//RD5LMainV5Activity
