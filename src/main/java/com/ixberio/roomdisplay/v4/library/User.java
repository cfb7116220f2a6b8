/*
 * Holds one row of the RFID/PIN list as five read-only strings. The constructor fills them and
 * puts "" in place of any null, so the getters below never hand back null and callers can compare
 * fields directly.
 */
package com.ixberio.roomdisplay.v4.library;

/**
 * A user from the downloaded RFID/PIN list: the card id, e-mail, name, surname and PIN. The
 * e-mail ties the user to the organiser and attendees of events. Every value is kept as text and
 * a missing one as "", so the getters never return null.
 */
public class User {

    private String _uiid;
    private String _email;
    private String _name;
    private String _pin;
    private String _surname;

    /**
     * CSVHelper reads each row as name;pin;id;group;role;password and passes id, group, name, pin,
     * role, password: the group column holds the e-mail and the role column the surname. The
     * password is not used by the app.
     */
    public User(String uiid, String email, String name, String pin, String surname, String password) {
        // Each kept value falls back to "", so a row with a missing column still yields a usable
        // User with empty fields.
        _uiid = uiid != null ? uiid : "";
        _email = email != null ? email : "";
        _name = name != null ? name : "";
        _pin = pin != null ? pin : "";
        _surname = surname != null ? surname : "";
    }

    /**
     * Gets the card id, compared with the scanned tag id as lowercase hex.
     */
    public String getUiid() {
        return _uiid;
    }

    public String getEmail() {
        return _email;
    }

    public String getName() {
        return _name;
    }

    public String getSurname() {
        return _surname;
    }

    public String getPin() {
        return _pin;
    }
}
