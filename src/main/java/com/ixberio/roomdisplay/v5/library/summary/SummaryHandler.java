/*
 * Keeps a row of up to eight quarter-hour slot buttons in the summary panel current for the main
 * activity. The handler observes the activity's event and clock observables and repaints on each
 * update; it resets to the current clock slot when the remembered start has fallen behind it. Each
 * repaint labels every slot with its time. It then colors the slot by whether the configured
 * booking hours allow it and whether the event list shows it free, and adds a quick-book click to
 * free slots when allowed. The arrows page through slots, and paging starts a one-minute timer
 * that snaps the panel back to the current time.
 */
package com.ixberio.roomdisplay.v5.library.summary;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v5.library.R;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Summary handler
 * Handling and showing information in summary panel
 */
public class SummaryHandler implements Observer{

    private Timer _resetTimer;
    private GoGetActivity _main;
    private SharedPreferences _prefs;
    /**
     * Slot view ids in display order; getSize counts how many exist in the current layout and
     * stops at the first missing one.
     */
    private final int[] _buttons = {R.id.v4_summary_slot_1, R.id.v4_summary_slot_2, R.id.v4_summary_slot_3, R.id.v4_summary_slot_4, R.id.v4_summary_slot_5, R.id.v4_summary_slot_6, R.id.v4_summary_slot_7, R.id.v4_summary_slot_8};
    /**
     * First slot shown; it is null until the first paint and is changed in place by paging.
     */
    private Date _currentDate = null;
    /**
     * Width of one slot: 900000 ms.
     */
    private final long _milliTo15min = 1000 * 60 * 15;
    /**
     * Delay after paging before the panel returns to the current time: 60000 ms.
     */
    private final long _resetInterval = 1000 * 60;

    /**
     * Construct
     * @param main Main GoGetActivity
     * @param prefs Shared Preferences
     */
    public SummaryHandler(GoGetActivity main, SharedPreferences prefs){
        // Both observables registered below call update, so event changes and clock ticks each
        // cause a repaint.
        _main = main;
        _prefs = prefs;

        ((RD5LMainV5Activity)main).getEventObservable().addObserver(this);
        ((RD5LMainV5Activity)_main).getClockObservable().addObserver(this);
    }

    /**
     * Paint summary panel
     * @param forceReset is  we need to reset panel e.g. clock changed to the past based on current date or clock stopped at past clock time?
     */
    public void paintSummary( boolean forceReset){

        try {
            LinearLayout panel = (LinearLayout)((RD5LMainV5Activity)_main).findViewById(R.id.v4_events_summary);

            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
                // A working copy of the start, advanced by 15 minutes after each slot.
                Date date = getCurrentDate(forceReset);
                if(forceReset) {
                    // A forced reset already returns to the current time, so a pending snap-back
                    // timer is cancelled.
                    stopResetTimer();
                }
                for (int i = 0; i < getSize(); i++) {
                    final TextView button = (TextView) ((RD5LMainV5Activity) _main).findViewById(_buttons[i]);
                    button.setText(ClockUtil.getTime(((RD5LMainV5Activity)_main).getApplicationContext(), date));

                    // Slots outside booking hours show a dash and take no clicks.
                    if(!isOkToBook(date)){
                        button.setBackgroundResource(R.drawable.transparent_border);
                        button.setOnClickListener(null);
                        button.setText("—");
                    }else if(!CalendarUtils.isFree(date, ((RD5LMainV5Activity) _main).getEventList())){
                        // A busy slot gets the red border only when the room is currently free or
                        // pending, or the busy custom color is on; otherwise its border is
                        // transparent.
                        if(((RD5LMainV5Activity) _main).isFree() || ((RD5LMainV5Activity) _main).isPending() || InformationHandler.isBusyCustomColor((RD5LMainV5Activity) _main, _prefs)) {
                            button.setBackgroundResource(R.drawable.red_white_border);
                        }else{
                            button.setBackgroundResource(R.drawable.transparent_border);
                        }
                        button.setOnClickListener(null);
                    }else{
                        // A free slot gets the green border only when the room is currently busy
                        // or pending, or the available custom color is on.
                        if(!((RD5LMainV5Activity) _main).isFree() || ((RD5LMainV5Activity) _main).isPending() || InformationHandler.isAvailableCustomColor((RD5LMainV5Activity) _main, _prefs)) {
                            button.setBackgroundResource(R.drawable.green_white_border);
                        }else{
                            button.setBackgroundResource(R.drawable.transparent_border);
                        }

                        // Each listener keeps its own copy, because date keeps moving on to later
                        // slots.
                        final Date temp_now = new Date(date.getTime());

                        if(isQuickbookOk()) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The click stores the go-to action and the slot start time
                                    // before opening the menu.
                                    _prefs.edit().putString(((RD5LMainV5Activity) _main).getString(R.string.pref_v4_go_to), "-book_timeslot").apply();
                                    _prefs.edit().putLong(((RD5LMainV5Activity) _main).getString(R.string.pref_v4_go_to_time), temp_now.getTime()).apply();
                                    ((RD5LMainV5Activity) _main).showMenu();
                                }
                            });
                        }else{
                            button.setOnClickListener(null);
                        }
                    }

                    // Example: with a start of 10:00 and eight slots, the labels run 10:00, 10:15,
                    // and so on up to 11:45.
                    date.setTime(date.getTime() + _milliTo15min);
                }

                TextView next = (TextView)((RD5LMainV5Activity) _main).findViewById(R.id.v4_summary_next_arrow);

                // Either arrow may be missing from the layout, so each is wired only if found.
                if(next != null){
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nextPage();
                        }
                    });
                }

                TextView prev = (TextView)((RD5LMainV5Activity) _main).findViewById(R.id.v4_summary_prev_arrow);

                if (prev != null){
                    prev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prevPage();
                        }
                    });
                }
            }

        } catch (Exception ex) {
            // Any failure is logged, and slots painted before it keep their new state.
            _main.addLog(ex);
        }
    }

    /**
     * Click next button
     */
    public void nextPage() {

        // isOkToNext checks the current slots and the first slot of the next page. If any is not
        // bookable, the start stays put, but the panel still repaints and the timer still
        // restarts.
        if(isOkToNext()) {
            // Example: with eight slots starting at 10:00, the new start is the 15-minute slot
            // that findCloses15 returns for 12:00.
            _currentDate.setTime(CalendarUtils.findCloses15(new Date(_currentDate.getTime() + _milliTo15min * getSize())).getTime());
        }

        paintSummary(false);
        startResetTimer();
    }

    /**
     * Click prev button
     */
    public void prevPage() {

        // Example: with eight slots starting at 12:00, this gives 10:00. If that is before the
        // current clock slot, or at or before booking start, the panel resets to the current time
        // instead.
        Date date = CalendarUtils.findCloses15(new Date(_currentDate.getTime() - _milliTo15min * getSize()));

        if(date.before(getCurrent15()) || isBeforeBookingFrom(date)){
            paintSummary(true);
        }else {
            _currentDate.setTime(date.getTime());

            paintSummary(false);
            startResetTimer();
        }
    }

    /**
     * Requested to paint based on current date
     * @param forceReset force to paint for current date instead of remembered current date
     * @return date
     */
    private Date getCurrentDate(boolean forceReset){

        if(forceReset || _currentDate == null) {
            _currentDate = getCurrent15();
        }

        // A start at or before the booking-from time is moved onto that time of the same day.
        if(isBeforeBookingFrom(_currentDate)) {
            setToBookingFrom(_currentDate);
        }

        // Returns a copy so that advancing it in paintSummary leaves _currentDate unchanged.
        return new Date(_currentDate.getTime());
    }

    /**
     * Get current clock time at the closest 15 minute slot
     * @return date
     */
    private Date getCurrent15(){
        return CalendarUtils.findCloses15(new Date(((RD5LMainV5Activity) _main).getClock().getTime()));
    }

    /**
     * Request refresh
     */
    public void refresh(){
        paintSummary(true);
    }

    /**
     * Check is it ok to show next timeslots
     * @return true/false okay to show next or not
     */
    private boolean isOkToNext(){
        boolean result = true;

        for(int i = 0; i < getSize()+1; i++){
            if(!isOkToBook(new Date(_currentDate.getTime()+(i * _milliTo15min)))){
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Check if booking is available based on configured limits
     * @param date date check
     * @return booking allowed
     */
    public boolean isOkToBook(Date date){
        try {
            // Config values are seconds since midnight; the defaults are 28800 for 08:00 and 61200
            // for 17:00. Example: 28800 / 60 = 480 minutes, which gives hour 8 and minute 0.
            int minutes_from = (int) (PreferenceWrapper.getLong(_prefs, ((RD5LMainV5Activity) _main).getString(R.string.config_v4_booking_available_from), 28800) / 60);
            int hours_from = minutes_from / 60;
            minutes_from = minutes_from % 60;

            // The window is built on the same day as date, so each slot is checked against its own
            // day's hours.
            Date tempFrom = new Date(date.getTime());
            tempFrom.setSeconds(0);
            tempFrom.setMinutes(minutes_from);
            tempFrom.setHours(hours_from);

            int minutes_to = (int) (PreferenceWrapper.getLong(_prefs, ((RD5LMainV5Activity) _main).getString(R.string.config_v4_booking_available_to), 61200) / 60);
            int hours_to = minutes_to / 60;
            minutes_to = minutes_to % 60;

            Date tempTo = new Date(date.getTime());
            tempTo.setSeconds(0);
            tempTo.setMinutes(minutes_to);
            tempTo.setHours(hours_to);

            // The slot at exactly the start hour and minute is bookable. Later slots must be after
            // the start and strictly before the end, so a slot at 17:00 is refused.
            if(date.getHours() == tempFrom.getHours() && date.getMinutes() == tempFrom.getMinutes()) {//show first slot
                return true;
            }else if (date.after(tempFrom)) {
                if (date.before(tempTo)) {
                    return true;
                }
            }

            return false;
        }catch(Exception ex){
            _main.addLog(ex);
            // A failure treats the slot as not bookable.
            return false;
        }
    }

    /**
     * Set date to booking from if date before booking from time
     * @param date date set
     */
    private void setToBookingFrom(Date date){
        int minutes_from = (int)(PreferenceWrapper.getLong(_prefs, ((RD5LMainV5Activity) _main).getString(R.string.config_v4_booking_available_from), 28800) / 60);
        int hours_from = minutes_from / 60;
        minutes_from = minutes_from % 60;

        date.setHours(hours_from);
        date.setMinutes(minutes_from);
    }

    /**
     * Check if time is before booking from time
     * @param date date booked
     * @return should or shouldn't.
     */
    private boolean isBeforeBookingFrom(Date date){
        int minutes_from = (int)(PreferenceWrapper.getLong(_prefs, ((RD5LMainV5Activity) _main).getString(R.string.config_v4_booking_available_from), 28800) / 60);
        int hours_from = minutes_from / 60;
        minutes_from = minutes_from % 60;

        // The exact start time also counts as before. With 08:00: 07:45 and 08:00 give true, and
        // 08:15 gives false.
        if(date.getMinutes() <= minutes_from && date.getHours() == hours_from) {
            return true;
        }else if (date.getHours() < hours_from) {
            return true;
        }

        return false;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // If the clock has moved past the remembered start, the panel resets to the current slot;
        // otherwise the paged position is kept.
        if(_currentDate != null && _currentDate.before(getCurrent15())){
            paintSummary(true);
        }else{
            paintSummary(false);
        }
    }

    /**
     * Get size of slots known
     * @return size
     */
    private int getSize(){
        // Counts consecutive slots from the first. If looking up an id throws, the error is logged
        // and that id is skipped uncounted.
        int size = 0;
        for(int id : _buttons){
            try {
                TextView button = (TextView) ((RD5LMainV5Activity) _main).findViewById(id);
                if(button == null){
                    break;
                }
                size++;
            } catch (Exception ex) {
                _main.addLog(ex);
            }
        }

        return size;
    }

    /**
     * Stop reset timer
     */
    public void stopResetTimer() {
        if (_resetTimer != null) {
            _resetTimer.cancel();
        }
    }

    /**
     * Start reset timer
     */
    public void startResetTimer() {
        // Cancelling first keeps only one snap-back pending. A cancelled Timer cannot schedule
        // again, so a new one is made each time.
        stopResetTimer();
        _resetTimer = new Timer();
        _resetTimer.schedule(new ResetTimer(), _resetInterval);
    }

    /**
     * Reset timer
     */
    class ResetTimer extends TimerTask {
        public ResetTimer() {
        }

        /**
         * TimerTask runs on the timer's thread, so refresh is posted to the UI thread before it
         * touches views.
         */
        public void run() {
            ((RD5LMainV5Activity)_main).runOnUiThread(new Runnable(){
                public void run(){
                    refresh();
                }
            });
        }
    }

    private String getString(int id){
        return _main.getResources().getString(id);
    }

    private boolean isQuickbookOk(){
        // Quick booking is offered when the config flag is on or the activity is in demo mode.
        return _prefs.getBoolean(getString(R.string.config_v4_quickbook_enabled), false) || ((IMainActivity)_main).isInDemo();
    }
}
