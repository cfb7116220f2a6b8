/*
 * Carries one amenity request from a button click to the popup: the pressed button plus room name,
 * organizer and meeting title. getSubject and getMail turn it into mail text, an error report for
 * equipment buttons and a service request otherwise. The Parcelable members let it be written to a
 * Parcel and rebuilt from one. setMailInfo must be called before getMail or writeToParcel, since
 * both use the button.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.os.Parcel;
import android.os.Parcelable;

public class AmenitiesMailInfo implements Parcelable {
    private AmenitiesButtonInfo.AmenitiesButtons _buttondata;
    private String _roomname;
    private String _organizer;
    private String _meetingtitle;
    
    /**
     * Reads the fields in the order writeToParcel writes them: the button's numeric value, then
     * room name, organizer and meeting title. The value indexes values(), which works only while
     * each constant's value equals its position.
     */
    public AmenitiesMailInfo(Parcel parcel)
    {
        _buttondata = AmenitiesButtonInfo.AmenitiesButtons.values()[parcel.readInt()];
        _roomname = parcel.readString();
        _organizer = parcel.readString();
        _meetingtitle = parcel.readString();
    }

    /**
     * The strings start empty so getMail's length checks can skip unset lines; the button stays
     * null until setMailInfo is called.
     */
    public AmenitiesMailInfo()
    {
        _roomname = "";
        _organizer = "";
        _meetingtitle = "";
    }

    public void setRoomName(String value)
    {
        _roomname = value;
    }

    public void setOrganizer(String value)
    {
        _organizer = value;
    }

    public void setMeetingTitle(String value)
    {
        _meetingtitle = value;
    }

    public void setMailInfo(AmenitiesButtonInfo.AmenitiesButtons button)
    {
        _buttondata = button;
    }

    // <editor-fold defaultstate="collapsed" desc="gets">
    public String getMail()
    {
        // Room, organizer and title lines appear only when non-empty. For example, room "Room A",
        // no event and COFFEE give the service-request text with "Room Name: Room A" followed by
        // "Message: Coffee button pressed".
        if ((_buttondata != null) && (_buttondata.getType() == AmenitiesClass.EQUIPMENT))
        {
            StringBuilder message = new StringBuilder();
            message.append("Hello!\nAn error report has been sent from the following meeting rooms:\t\n\t\n");
            message.append((_roomname.length() > 0 ? String.format("Room Name: %s\t\n\t\n", _roomname) : ""));
            message.append((_organizer.length() > 0 ? String.format("Organizer: %s\t\n", _organizer) : ""));
            message.append((_meetingtitle.length() > 0 ? String.format("Meeting title: %s\t\n", _meetingtitle) : ""));
            message.append(String.format("Error report for equipment type: %s\t\n", _buttondata.toString()));
            message.append("Requesting immediate room assistance please.\t\n\t\n");
            message.append("Please consider as urgent!");

            return message.toString();
        }
        else
        {
            StringBuilder message = new StringBuilder();
            message.append("Hello!\nA service request has been sent from the following meeting rooms:\t\n\t\n");
            message.append((_roomname.length() > 0 ? String.format("Room Name: %s\t\n\t\n", _roomname) : ""));
            message.append((_organizer.length() > 0 ? String.format("Organizer: %s\t\n", _organizer) : ""));
            message.append((_meetingtitle.length() > 0 ? String.format("Meeting title: %s\t\n", _meetingtitle) : ""));
            message.append(String.format("Message: %s button pressed\t\n", _buttondata.toString()));
            message.append("Requesting immediate room assistance please.\t\n\t\n");
            message.append("Please consider as urgent!");

            return message.toString();
        }
    }

    public String getSubject()
    {
        // Uses the same category test as getMail, so the subject and the body describe the same
        // kind of request.
        if ((_buttondata != null) && (_buttondata.getType() == AmenitiesClass.EQUIPMENT))
        {
            return "Error report from meeting room";
        }
        else
        {
            return "Service request from meeting room";
        }
    }
    
    public AmenitiesButtonInfo.AmenitiesButtons getMailInfo()
    {
        return _buttondata;
    }
    // </editor-fold>

    //region Parcelable implementation
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of these four writes must match the reads in the Parcel constructor, which
        // uses this int as an index into values().
        out.writeInt(_buttondata.getValue());
        out.writeString(_roomname);
        out.writeString(_organizer);
        out.writeString(_meetingtitle);
    }

    /**
     * Raw Creator whose createFromParcel delegates to the Parcel constructor and whose newArray
     * returns a typed AmenitiesMailInfo array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public Object createFromParcel(Parcel source)
        {
            return new AmenitiesMailInfo(source);
        }

        @Override
        public Object[] newArray(int size)
        {
            return new AmenitiesMailInfo[size];
        }

    };
    //endregion          
}
