/*
 * Rows come from the caller's list, which the constructor may sort by begin, and getView fills one
 * recycled row layout per position. The icon and the line are sized from the row's dp values. The
 * time span is formatted relative to now with a translated all-day label. The text depends on the
 * free flag and on the title focus and show settings kept from the constructor.
 */
package com.ixberio.roomdisplay.v6.library.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v6.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Shows the timeline rows in list order: the icon, the time span and the text of each row. Free
 * rows show the free text; meetings show title and organizer as the main screen does.
 */
public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {

    /**
     * The same list object is passed to super, so the sort below also orders what the adapter
     * reports.
     */
    private ArrayList<TimelineRow> _rows;
    private boolean _titleFocus;
    private boolean _showTitle;
    private boolean _showOrganizer;
    private String _freeText;
    private String _noTitleText;
    private SharedPreferences _prefs;

    public TimelineViewAdapter(Context context, int resource, ArrayList<TimelineRow> rows, boolean orderTheList, boolean titleFocus,
                               boolean showTitle, String freeText, boolean showOrganizer, String noTitleText, SharedPreferences prefs) {
        super(context, resource, rows);
        _rows = rows;
        _titleFocus = titleFocus;
        _showTitle = showTitle;
        _freeText = freeText;
        _showOrganizer = showOrganizer;
        _noTitleText = noTitleText;
        _prefs = prefs;

        // This sorts the caller's list in place, so every row needs an event with a begin.
        if (orderTheList) {
            Collections.sort(_rows, new Comparator<TimelineRow>() {
                @Override
                public int compare(TimelineRow a, TimelineRow b) {
                    return a.getEvent().getBegin().compareTo(b.getEvent().getBegin());
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused, and its fields are set again below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.v6_timeline_row, parent, false);
        }

        TimelineRow row = _rows.get(position);
        CalendarEvent event = row.getEvent();

        ImageView icon = (ImageView) view.findViewById(R.id.v6_timeline_row_image);
        View line = view.findViewById(R.id.v6_timeline_row_line);
        TextView timeView = (TextView) view.findViewById(R.id.v6_timeline_row_time);
        TextView titleView = (TextView) view.findViewById(R.id.v6_timeline_row_title);
        TextView organizerView = (TextView) view.findViewById(R.id.v6_timeline_row_organizer);

        // For example, 40 dp at density 2.0 gives 80 px; the cast drops any fraction.
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, row.getImageSize(), getContext().getResources().getDisplayMetrics());
        icon.getLayoutParams().width = imageSize;
        icon.getLayoutParams().height = imageSize;
        icon.setImageBitmap(row.getImage());
        if (row.getBellowLineColor() != -1) {
            line.setBackgroundColor(row.getBellowLineColor());
        }
        line.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, row.getBellowLineSize(), getContext().getResources().getDisplayMetrics());

        // The all-day label comes from the translation settings, with the resource text as
        // fallback.
        boolean defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getContext().getString(com.ixberio.v4.library.R.string.config_v4_translation_default), true);
        String allday = TranslationUtils.getString(_prefs, "field_ut_text_46", getContext().getString(com.ixberio.v4.library.R.string.text_event_allday), defaultTranslation);
        // The span is formatted against the current time on each call.
        timeView.setText(ClockUtil.getPrettyTimeSpan(getContext(), event, CalendarUtils.dateToCalendar(new Date()), allday, false));

        if (row.isFree()) {
            titleView.setText(_freeText);
            organizerView.setVisibility(View.GONE);
            // Free rows stop here, so the title, the organizer and the show settings are not used
            // for them.
            return view;
        }

        String title = event.getTitle() == null || event.getTitle().equals("") ? _noTitleText : event.getTitle();
        String organizer = event.getOrganizer() == null ? "" : event.getOrganizer();

        // With title focus, the title and the organizer swap places, as on the main screen.
        String first = _titleFocus ? title : organizer;
        String second = _titleFocus ? organizer : title;
        boolean showFirst = _showOrganizer;
        // The second text is hidden when it equals the first, so one name never shows twice.
        boolean showSecond = _showTitle && !second.equals(first);

        // For example, with title focus on, title "Sync", organizer "Ann" and both show settings
        // on, the title view shows "Sync" and the organizer view "Ann". With show organizer off,
        // the title view shows "Ann" alone and the organizer view is gone.
        titleView.setText(showFirst ? first : second);
        titleView.setVisibility(showFirst || showSecond ? View.VISIBLE : View.GONE);
        organizerView.setText(second);
        organizerView.setVisibility(showFirst && showSecond ? View.VISIBLE : View.GONE);

        return view;
    }
}
