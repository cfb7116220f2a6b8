/*
 * Builds a linked editor for changing an event's time range: a range seek bar plus a start spinner
 * and an end spinner, all tied to one ordered list of candidate slot times between the original
 * start and end. setupView builds the slots, their offsets from the original start and the spinner
 * labels, then wires listeners. Moving the bar updates both spinners; changing a spinner moves the
 * bar and, when needed, the other spinner. Every listener writes the chosen range into _newStart
 * and _newEnd. setupView must run before the view getters, setValue, increaseValue or
 * decreaseValue are used, since the views are null until then.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.RangeSeekBar;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventLengthUpdateView
{
    private GoGetActivity _main;
    private RangeSeekBar<Integer> _seekBar;
    private Context _context;

    private Spinner _startSpinnerView;
    private Spinner _endSpinnerView;

    /**
     * -1 means unset; setupView then uses the built-in timeslot spinner layout.
     */
    private int _spinnerTextResource = -1;

    private Date _newStart;
    private Date _newEnd;

    private Date _orgStart;
    private Date _orgEnd;

    /**
     * The span from the original start to end as measured by CalendarUtils.getMeetingLength; it is
     * the seek bar's maximum, in the same unit as the slot offsets.
     */
    private int _length;
    private boolean _disableStart;
    private boolean _disableEnd;

    /**
     * When true, end times earlier than _firstEnd are left out of the end spinner, and the bar
     * pulls the end back up to _firstEnd.
     */
    private boolean _firstEndMin;
    /**
     * An end time added as its own slot even when it is off the slot grid; it is also the initial
     * end selection.
     */
    private Date _firstEnd;

    /**
     * Start and end are copied, so later changes to the caller's Date objects do not move the
     * range. firstEnd must be non-null, because the initial _newEnd always takes its time.
     */
    public EventLengthUpdateView(GoGetActivity main, Date start, Date end, Date firstEnd, boolean disableStart, boolean disableEnd, boolean firstEndMin)
    {
        _main = main;
        _context = main;

        _orgStart = new Date(start.getTime());
        _orgEnd = new Date(end.getTime());

        _length = CalendarUtils.getMeetingLength(start, end);

        _newStart = new Date(start.getTime());

        _disableStart = disableStart;
        _disableEnd = disableEnd;
        _firstEnd = firstEnd;
        _firstEndMin = firstEndMin;

        _newEnd = new Date(end.getTime());

        if(!_newEnd.equals(firstEnd))
        {
            _newEnd = new Date(_firstEnd.getTime());
        }
    }

    public void setSpinnerTextResource(int resource)
    {
        _spinnerTextResource = resource;
    }

    public RangeSeekBar<Integer> getSeekBar()
    {
        return _seekBar;
    }

    public Spinner getStartSpinner()
    {
        return _startSpinnerView;
    }

    public Spinner getEndSpinner()
    {
        return _endSpinnerView;
    }

    public Date getNewStart()
    {
        return _newStart;
    }

    public Date getNewEnd()
    {
        return _newEnd;
    }

    /**
     * Adds firstEnd as the slot at the given index, with its offset from _orgStart, and returns the next index.
     */
    private int addFirstEnd(Map<Date, Integer> slots, Map<Integer, Integer> betterSlots, List<Date> slotsList, int index)
    {
        Date event = new Date(_firstEnd.getTime());
        int t = CalendarUtils.getMeetingLength(_orgStart, event);
        slots.put(event, t);
        betterSlots.put(index, t);
        slotsList.add(event);
        return index + 1;
    }

    /**
     * Keeps three parallel structures: slots maps each time to its offset from the original start,
     * better_slots maps list position to that offset, and slotsArrayList holds the times in order.
     * List position k therefore always has offset better_slots.get(k).
     */
    public void setupView()
    {
        if(_spinnerTextResource == -1)
        {
            _spinnerTextResource = R.layout.v4_timeslot_spinner;
        }

        Date current = new Date(_orgStart.getTime());
        Date end = new Date(_orgEnd.getTime());

        final Map<Date, Integer> slots = new LinkedHashMap<Date, Integer>();
        final Map<Integer, Integer> better_slots = new LinkedHashMap<Integer, Integer>();

        int pos = 0;
        int index = 0;

        final ArrayList<Date> slotsArrayList = new ArrayList<Date>();

        // pos sums the lengths between consecutive slots, so it is each slot's offset. Example: if
        // each step measures 15, slots 10:00, 10:15, 10:30 get offsets 0, 15, 30.
        while (!current.after(end))
        {
            // firstEnd goes in just before the first grid slot after it, which keeps the list in
            // time order. A firstEnd equal to end is left for the end slot below, and containsKey
            // stops a second insertion.
            if(_firstEnd.before(current) && !_firstEnd.equals(end) && !slots.containsKey(_firstEnd))
            {
                index = addFirstEnd(slots, better_slots, slotsArrayList, index);
            }

            Date event = new Date(current.getTime());
            slots.put(event, pos);
            better_slots.put(index, pos);
            slotsArrayList.add(event);
            current = CalendarUtils.findCloses15(new Date(current.getTime() + 15 * DateUtils.MINUTE_IN_MILLIS));
            pos = pos + CalendarUtils.getMeetingLength(event, current);
            ++index;
        }

        // A firstEnd between the last grid slot and end is inserted before end.
        if(_firstEnd.before(end) && !slots.containsKey(_firstEnd))
        {
            index = addFirstEnd(slots, better_slots, slotsArrayList, index);
        }

        // end is added last unless it fell on the grid; it takes the running pos reached after the
        // final step.
        if(!slots.containsKey(end))
        {
            Date event = new Date(end.getTime());
            slots.put(event, pos);
            better_slots.put(index, pos);
            slotsArrayList.add(event);
        }

        final ArrayList<String> slotItemsStartT = new ArrayList<String>();
        for(Date event : slotsArrayList)
        {
            slotItemsStartT.add(ClockUtil.getPrettyTime(_context, event));
        }

        // The last slot cannot be a start, so start position k is slot k.
        slotItemsStartT.remove(slotItemsStartT.size() - 1);
        final String[] slotItemsStart = slotItemsStartT.toArray(new String[slotItemsStartT.size()]);

        final ArrayList<String> slotItemsEndT = new ArrayList<String>();
        for(Date event : slotsArrayList)
        {
            if(_firstEndMin)
            {
                if(!event.before(_firstEnd))
                {
                    slotItemsEndT.add(ClockUtil.getPrettyTime(_context, event));
                }
            }
            else
            {
                slotItemsEndT.add(ClockUtil.getPrettyTime(_context, event));
            }
        }

        // The first kept slot cannot be an end. Without _firstEndMin this makes end position k
        // slot k + 1, which is why the listeners use get(i + 1).
        slotItemsEndT.remove(0);
        final String[] slotItemsEnd = slotItemsEndT.toArray(new String[slotItemsEndT.size()]);

        _startSpinnerView = new Spinner(_context);

        if(_disableStart)
        {
            _startSpinnerView.setEnabled(false);
        }

        _endSpinnerView = new Spinner(_context);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16)
        {
            _startSpinnerView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.spinner_fix));
            _endSpinnerView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.spinner_fix));
        }
        else
        {
            _startSpinnerView.setBackground(_context.getResources().getDrawable(R.drawable.spinner_fix));
            _endSpinnerView.setBackground(_context.getResources().getDrawable(R.drawable.spinner_fix));
        }

        if(_disableEnd)
        {
            _endSpinnerView.setEnabled(false);
        }

        _seekBar = new RangeSeekBar<>(0, _length, _context);

        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        seekBarParams.gravity = Gravity.CENTER;

        _seekBar.setLayoutParams(seekBarParams);

        _seekBar.setNotifyWhileDragging(true);
        _seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
            {
                if(_main instanceof Activity)
                {
                    SystemUtils.hideKeyboard(_main);
                }

                Date start = findClosesed(slots, minValue);

                // A disabled side is pinned: its thumb is pushed back to 0 or _length, whatever
                // was dragged.
                if(_disableStart)
                {
                    start = findClosesed(slots, 0);
                    _seekBar.setSelectedMinValue(0);
                }

                Date end = findClosesed(slots, maxValue);

                if(_disableEnd)
                {
                    end = findClosesed(slots, _length);
                    _seekBar.setSelectedMaxValue(_length);
                }

                if(_firstEndMin && end.before(_firstEnd))
                {
                    end = findClosesed(slots, slots.get(_firstEnd));
                    _seekBar.setSelectedMaxValue(slots.get(_firstEnd));
                }

                // A zero-length range is widened by snapping to a point 15 past the bar's range.
                if(start.equals(end))
                {
                    end = findClosesed(slots, _length + 15);
                    _seekBar.setSelectedMaxValue(_length);
                }

                _newStart = start;
                _newEnd = end;

                // Positions are found by label text, so the first item with the same formatted
                // time wins.
                int startPos = slotItemsStartT.indexOf(ClockUtil.getPrettyTime(_context, _newStart));
                int endPos = slotItemsEndT.indexOf(ClockUtil.getPrettyTime(_context, _newEnd));

                // The last slot is not in the start list, so it falls back to the last start item
                // and the thumb moves to that slot.
                if(startPos == -1)
                {
                    startPos = slotItemsStart.length - 1;
                    _seekBar.setSelectedMinValue(slots.get(slotsArrayList.get(startPos)));
                }

                // An end missing from the end list falls back to end item 0, and the thumb moves
                // to the offset of slot 1.
                if(endPos == -1)
                {
                    endPos = 0;
                    _seekBar.setSelectedMaxValue(slots.get(slotsArrayList.get(endPos + 1)));
                }

                // Start position s is slot s and end position e is slot e + 1, so s == e + 1 means
                // both name the same slot. Example: start and end both at slot 3 give startPos 3
                // and endPos 2, and the end becomes slot 4.
                if(startPos == endPos + 1)
                {
                    ++endPos;
                    _newEnd = slotsArrayList.get(endPos + 1);
                    _seekBar.setSelectedMaxValue(slots.get(slotsArrayList.get(endPos + 1)));
                }

                _startSpinnerView.setSelection(startPos);
                _endSpinnerView.setSelection(endPos);
            }
        });

        ArrayAdapter<String> dataAdapterStart = new ArrayAdapter<String>
                (_context, _spinnerTextResource, slotItemsStart);

        dataAdapterStart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _startSpinnerView.setAdapter(dataAdapterStart);

        _startSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // If the start is now at or past the end slot, the end moves silently to end item
                // i, which is slot i + 1. The count check keeps i a valid end position.
                _newStart = slotsArrayList.get(i);

                if(_startSpinnerView.getSelectedItemPosition() > _endSpinnerView.getSelectedItemPosition() && i < _endSpinnerView.getCount())
                {
                    setSpinnerSelectionWithoutCallingListener(_endSpinnerView, i);
                    _seekBar.setSelectedMaxValue(better_slots.get(i + 1));
                    _newEnd = slotsArrayList.get(i + 1);
                }

                _seekBar.setSelectedMinValue(better_slots.get(_startSpinnerView.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Set without the listener, so setup does not feed back into the bar.
        setSpinnerSelectionWithoutCallingListener(_startSpinnerView, 0);

        ArrayAdapter<String> dataAdapterEnd = new ArrayAdapter<String>
                (_context, _spinnerTextResource, slotItemsEnd);

        dataAdapterEnd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _endSpinnerView.setAdapter(dataAdapterEnd);

        _endSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // End item i is slot i + 1; a start at or past it moves silently to slot i, one
                // slot before the end.
                _newEnd = slotsArrayList.get(i + 1);

                if(_startSpinnerView.getSelectedItemPosition() >= _endSpinnerView.getSelectedItemPosition() + 1)
                {
                    setSpinnerSelectionWithoutCallingListener(_startSpinnerView, i);
                    _seekBar.setSelectedMinValue(better_slots.get(i));
                    _newStart = slotsArrayList.get(i);
                }

                _seekBar.setSelectedMaxValue(better_slots.get(_endSpinnerView.getSelectedItemPosition() + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Initially the bar's max thumb sits at firstEnd's offset, and the end spinner shows
        // firstEnd's label.
        _seekBar.setSelectedMaxValue(slots.get(_firstEnd));

        int endIndex = slotItemsEndT.indexOf(ClockUtil.getPrettyTime(_context, _firstEnd));
        setSpinnerSelectionWithoutCallingListener(_endSpinnerView, endIndex);
    }

    /**
     * Returns the slot nearest to index by walking entries in time order. Each entry's threshold
     * is its offset minus half the gap to the previous offset, and the walk advances while index
     * reaches the threshold. Example: offsets 0, 15, 30 give thresholds 0, 8, 23, so 7 gives the 0
     * slot, 8 the 15 slot and 40 the 30 slot. An empty map or a negative index returns null.
     */
    private Date findClosesed(Map<Date, Integer> slots, int index)
    {
        Date current = null;

        Map.Entry<Date, Integer> last = null;

        for (Map.Entry<Date, Integer> entry : slots.entrySet())
        {
            int lastValue = 0;

            if(last != null)
            {
                lastValue = last.getValue();
            }

            int currentValue = entry.getValue();

            if(index >= currentValue - (int) Math.floor((currentValue - lastValue) / 2))
            {
                last = entry;
            }
            else
            {
                if(last != null)
                {
                    current = last.getKey();
                }

                break;
            }
        }

        if(current == null && last != null)
        {
            current = last.getKey();
        }

        return current;
    }

    /**
     * The listener is detached, the selection is set in a posted runnable, and the listener is
     * restored in a second runnable posted from it. The new selection therefore lands with no
     * listener attached and takes effect only after this call returns.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection)
    {
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();

        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.setSelection(selection);
                spinner.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }

    /**
     * Picks the first end item at least value minutes after the selected start, otherwise the last
     * item. Labels are parsed back with the device time format, so only times of day are compared;
     * a parse failure is logged and leaves the end unchanged. Example: start 10:00, ends 10:15,
     * 10:30, 10:45 and value 20 select 10:30. The end listener then updates _newEnd and the bar.
     */
    public void setValue(int value)
    {
        try
        {
            String startStr = (String) _startSpinnerView.getSelectedItem();
            Date start = DateFormat.getTimeFormat(_context).parse(startStr);
            boolean found = false;

            for (int positionslot = 0; positionslot < _endSpinnerView.getCount(); ++positionslot)
            {
                String endStr = (String) _endSpinnerView.getItemAtPosition(positionslot);
                Date end = DateFormat.getTimeFormat(_context).parse(endStr);
                long diff = (end.getTime() - start.getTime()) / DateUtils.MINUTE_IN_MILLIS;

                if (diff >= value)
                {
                    _endSpinnerView.setSelection(positionslot);
                    _endSpinnerView.invalidate();
                    found = true;

                    break;
                }
            }

            if(!found)
            {
                _endSpinnerView.setSelection(_endSpinnerView.getCount() - 1);
            }
        }
        catch (Exception ex)
        {
            Log.e("EventLenghtUpdateView", "setValue", ex);
        }
    }

    /**
     * Does nothing at the last end item; otherwise the end listener updates _newEnd and the bar.
     */
    public void increaseValue()
    {
        try
        {
            int index = _endSpinnerView.getSelectedItemPosition() + 1;

            if(index < _endSpinnerView.getCount())
            {
                _endSpinnerView.setSelection(index);
            }
        }
        catch (Exception ex)
        {
            Log.e("EventLenghtUpdateView", "increaseValue", ex);
        }
    }

    /**
     * End position e is slot e + 1 and start position s is slot s, so requiring e >= s keeps the
     * end at least one slot after the start.
     */
    public void decreaseValue()
    {
        try
        {
            int index = _endSpinnerView.getSelectedItemPosition() - 1;

            if(index >= _startSpinnerView.getSelectedItemPosition())
            {
                _endSpinnerView.setSelection(index);
            }
        }
        catch (Exception ex)
        {
            Log.e("EventLenghtUpdateView", "decreaseValue", ex);
        }
    }
}
