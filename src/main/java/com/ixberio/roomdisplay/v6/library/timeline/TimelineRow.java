/*
 * Value holder filled once by the constructor and read only through getters, mostly by
 * TimelineViewAdapter.getView.
 */
package com.ixberio.roomdisplay.v6.library.timeline;

import android.graphics.Bitmap;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;

/**
 * One row of the timeline: a meeting or a free gap, with the icon and the line drawn beside it.
 * The title, organizer and background arguments are taken by the adapter instead.
 */
public class TimelineRow {

    private CalendarEvent _event;
    private Bitmap _image;
    /**
     * A color of -1 leaves the line's color as the layout has it.
     */
    private int _bellowLineColor;
    /**
     * The sizes are in dp; the adapter converts them to pixels for the display.
     */
    private int _bellowLineSize;
    private int _imageSize;
    private boolean _isFree;

    public TimelineRow(int id, CalendarEvent event, boolean titleFocus, boolean showOrganizer, boolean showTitle, Bitmap image,
                       int bellowLineColor, int bellowLineSize, int imageSize, int backgroundColor, int backgroundSize, boolean isFree) {
        // The event is kept for free rows as well, since the adapter sorts by its begin and shows
        // its time span.
        _event = event;
        _image = image;
        _bellowLineColor = bellowLineColor;
        _bellowLineSize = bellowLineSize;
        _imageSize = imageSize;
        _isFree = isFree;
    }

    public CalendarEvent getEvent() {
        return _event;
    }

    public boolean isFree() {
        return _isFree;
    }

    public Bitmap getImage() {
        return _image;
    }

    public int getBellowLineColor() {
        return _bellowLineColor;
    }

    public int getBellowLineSize() {
        return _bellowLineSize;
    }

    public int getImageSize() {
        return _imageSize;
    }
}
