/*
 * Holds one room node's calendar connection settings: general display fields, EWS server, account
 * and impersonation settings, O365 token, resource and tenant, and a Google calendar id with its
 * refresh token. Values come from explicit constructor arguments, from SharedPreferences keys
 * scoped to the node, or from the demo factory, which also switches on demo mode. Apart from the
 * demo flag, every field is set only in a constructor and then read through getters. equals and
 * hashCode decide when two providers count as the same configuration.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.v4.library.R;

public class CalendarProvider {
    // GENERAL
    private String _licenseKey;
    private String _nodeId;
    private String _roomName;
    private int _direction;
    private String _calendarSource;
    private String _calendarId;
    private String _refreshToken;
    private boolean _showOrganiser;
    private boolean _showTitle;

    // EWS
    private String _ewsDomain = "";
    private String _ewsServerURL = "";
    private String _ewsServiceAccount = "";
    private String _ewsServiceAccountPassword = "";
    private String _ewsResourceEmail = "";
    private boolean _ewsUseHTTP = false;
    private boolean _ewsUse2007 = false;
    private String _ewsImpUser = "";
    private Boolean _ewsImpEnabled = false;

    // O365
    private String _o365token;

    /**
     * Returns the value read from the room-tag preference, or the last argument of the explicit
     * constructor; the demo provider sets it to "First Floor".
     */
    public String getRfNavigationText() {
        return _rfNavigationText;
    }

    private String _o365resource;
    private String _o365tenant;
    private String _rfNavigationText;

    // DEMO
    private boolean _isDemoMode = false;

    /**
     * Stores every argument exactly as given, with no trimming or defaults, so null arguments are
     * kept as null. This is the only constructor that sets showOrganiser and showTitle.
     */
    public CalendarProvider(String licenseKey, String nodeId, String roomName,
                            int direction, String calendarSource, boolean showOrganiser,
                            boolean showTitle, String calendarId, String refreshToken,
                            String o365token, String o365resource, String o365tenant,
                            String ewsDomain, String ewsServerUrl, String ewsServiceAccount,
                            String ewsServiceAccountPassword, String ewsResourceEmail,
                            boolean ewsUseHttp, boolean ewsUse2007,
                            boolean ewsImpEnabled, String ewsImpUser, String rfNavigationText) {

        _licenseKey = licenseKey;
        _nodeId = nodeId;
        _roomName = roomName;
        _direction = direction;
        _calendarSource = calendarSource;
        _showOrganiser = showOrganiser;
        _showTitle = showTitle;
        _ewsDomain = ewsDomain;
        _ewsServerURL = ewsServerUrl;
        _ewsServiceAccount = ewsServiceAccount;
        _ewsServiceAccountPassword = ewsServiceAccountPassword;
        _ewsResourceEmail = ewsResourceEmail;
        _ewsUseHTTP = ewsUseHttp;
        _ewsUse2007 = ewsUse2007;
        _ewsImpEnabled = ewsImpEnabled;
        _ewsImpUser = ewsImpUser;
        _calendarId = calendarId;
        _refreshToken = refreshToken;
        _o365resource = o365resource;
        _o365token = o365token;
        _o365tenant = o365tenant;
        _rfNavigationText = rfNavigationText;
    }

    /**
     * Every key is "wf_" + nodeId + "_" + a string resource, so each node keeps its own copy of
     * the settings; for node "3" all keys start with "wf_3_". Missing strings become "", missing
     * booleans false and a missing direction 0. showOrganiser and showTitle are not read here, so
     * they stay false.
     */
    public CalendarProvider(String nodeId, GoGetActivity activity, SharedPreferences prefs) {
        String nodeIdPrefix = "wf_" + nodeId + "_";

        _licenseKey = prefs.getString(nodeIdPrefix + activity.getString(R.string.app_licensekey),"");
        _nodeId = nodeId;
        _roomName = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_roomname), "");
        _calendarSource = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_calendar_source), "");

        _ewsDomain = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_domain), "");
        // Only this value is trimmed, so leading or trailing spaces saved with the URL are
        // dropped; all other strings are kept verbatim.
        _ewsServerURL = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_url), "").trim();
        _ewsServiceAccount = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_username), "");
        _ewsServiceAccountPassword = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_password), "");
        _ewsResourceEmail = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_resource_email), "");
        _ewsUseHTTP = prefs.getBoolean(nodeIdPrefix + activity.getString(R.string.config_v4_ews_http), false);
        _ewsUse2007 = prefs.getBoolean(nodeIdPrefix + activity.getString(R.string.config_v4_ews_2007), false);
        _calendarId = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_gcalapi_calendarid), "");
        _refreshToken = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_gcalapi_token), "");

        _o365resource = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_o365_resource), "");
        _o365token = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_o365_token), "");
        _o365tenant = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_o365_tenant), "");

        _ewsImpUser = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v4_ews_impersonated_user), "");
        _ewsImpEnabled = prefs.getBoolean(nodeIdPrefix + activity.getString(R.string.config_v4_ews_impersonation_enabled), false);

        _rfNavigationText = prefs.getString(nodeIdPrefix + activity.getString(R.string.config_v6_room_tag), "");

        _direction = prefs.getInt(nodeIdPrefix + activity.getString(R.string.rf_direction), 0);
    }

    public String getLicenseKey() {
        return _licenseKey;
    }

    public String getNodeId() {
        return _nodeId;
    }

    public String getRoomName() {
        return _roomName;
    }

    public int getDirection() {
        return _direction;
    }

    public String getCalendarSource() { return _calendarSource; }

    public boolean showOrganiser() { return _showOrganiser; }

    public boolean showTitle() { return _showTitle; }

    public String getCalendarId() {
        return _calendarId;
    }

    public String getRefreshToken() { return _refreshToken; }

    public String getO365token() { return _o365token; }
    public String getO365resource() { return _o365resource; }
    public String getO365tenant() {return _o365tenant; }

    public String getEwsDomain() {
        return _ewsDomain;
    }

    public String getEwsServerURL() {
        return _ewsServerURL;
    }

    public String getEwsServiceAccount() {
        return _ewsServiceAccount;
    }

    public String getEwsServiceAccountPassword() {
        return _ewsServiceAccountPassword;
    }

    public String getEwsResourceEmail() {
        return _ewsResourceEmail;
    }

    public boolean isEwsUseHTTP() {
        return _ewsUseHTTP;
    }

    public boolean isEwsUse2007() {
        return _ewsUse2007;
    }

    public boolean isEwsImpEnabled() {
        return _ewsImpEnabled;
    }
    public String getEwsImpUser() {
        return _ewsImpUser;
    }

    public boolean isDemoMode() {
        return _isDemoMode;
    }
    public void setIsDemoMode(boolean isDemoMode) {
        this._isDemoMode = isDemoMode;
    }

    /**
     * nodeId must be a decimal integer, or Integer.parseInt throws NumberFormatException. For
     * nodeId "0" the room is "Test room 1" and the license key "lic - 0". Source "demo", calendar
     * id "random123" and refresh token "123" are fixed, and organiser and title are shown.
     */
    public static CalendarProvider getDemoCalendarProvider(String nodeId)
    {
        String roomName = "Test room " + Integer.toString(Integer.parseInt(nodeId) + 1);

        String licenseKey = "lic - " + nodeId;;

        // Positional order after the refresh token: O365 token, resource and tenant, then EWS
        // domain, URL, account, password and resource email (all ""), then use-HTTP, use-2007 and
        // impersonation flags (all false), impersonated user "" and navigation text.
        CalendarProvider cp = new CalendarProvider(licenseKey, nodeId, roomName, 0,
                "demo", true, true, "random123","123",
                "","","","",
                "","","","",
                false,false,false,"","First Floor");

        cp.setIsDemoMode(true);

        return cp;
    }

    /**
     * Compares node id, room name, license key, source, calendar id, all EWS fields and the O365
     * tenant and resource. Direction, the show flags, refresh token, O365 token, navigation text
     * and demo flag are not compared, so providers that differ only in these are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CalendarProvider)) {
            return false;
        }

        // Tenant and resource use TextUtils.equals, which accepts null on either side. The other
        // strings call equals on this object's value, so a null there throws NullPointerException;
        // a null only in the other object gives false.
        return getNodeId().equals(((CalendarProvider) obj).getNodeId()) &&
                getRoomName().equals(((CalendarProvider) obj).getRoomName()) &&
                getLicenseKey().equals(((CalendarProvider) obj).getLicenseKey()) &&
                getCalendarSource().equals(((CalendarProvider) obj).getCalendarSource()) &&
                getCalendarId().equals(((CalendarProvider) obj).getCalendarId()) &&
                getEwsDomain().equals(((CalendarProvider) obj).getEwsDomain()) &&
                getEwsServerURL().equals(((CalendarProvider) obj).getEwsServerURL()) &&
                getEwsServiceAccount().equals(((CalendarProvider) obj).getEwsServiceAccount()) &&
                getEwsServiceAccountPassword().equals(((CalendarProvider) obj).getEwsServiceAccountPassword()) &&
                getEwsResourceEmail().equals(((CalendarProvider) obj).getEwsResourceEmail()) &&
                isEwsUseHTTP() == ((CalendarProvider) obj).isEwsUseHTTP() &&
                isEwsUse2007() == ((CalendarProvider) obj).isEwsUse2007() &&
                TextUtils.equals(getO365tenant(), ((CalendarProvider) obj).getO365tenant()) &&
                TextUtils.equals(getO365resource(), ((CalendarProvider) obj).getO365resource()) &&
                isEwsImpEnabled() == ((CalendarProvider) obj).isEwsImpEnabled() &&
                getEwsImpUser().equals(((CalendarProvider) obj).getEwsImpUser());
    }

    /**
     * Joins node id, license key, source and calendar id with ":". For example, "2", "k", "demo"
     * and "c" give the hash of "2:k:demo:c". All four are compared in equals, so equal providers
     * hash alike. String concatenation turns a null into "null", so this never throws on null
     * fields.
     */
    @Override
    public int hashCode() {
        return (getNodeId() + ":" + getLicenseKey()+ ":" + getCalendarSource() + ":" + getCalendarId()).hashCode();
    }
}
