/*
 * Holds a calendar's id and display name as a mutable pair. AndroidCalendarWorker builds one per
 * provider row and uses the id in its event queries.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

public class Calendar
{
    private String _id;
    private String _displayName;

    public Calendar(String id, String displayName)
    {
        _id = id;
        _displayName = displayName;
    }

    public String getId()
    {
        return _id;
    }
    public void setId(String id) {this._id = id;}

    public String getDisplayName()
    {
        return _displayName;
    }
    public void setDisplayName(String displayName) {this._displayName = displayName;}
}
