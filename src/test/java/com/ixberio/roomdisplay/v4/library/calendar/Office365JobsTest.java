/*
 * Runs the shared calendar flows for the o365 source against an Office365Server that serves both
 * the token endpoint and the Graph API. setUp starts the server for tenant1 with refresh token
 * rt-room1 and points both the Graph and login URLs at it. Tests add events through addEvent,
 * start the app, then check the screen, the server's subscriptions or the stored token. Event
 * times go to and come from the server as UTC strings through utc(), and standInEvents turns the
 * server's events into millisecond pairs for the base class.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixberio.roomdisplay.servers.Office365Server;
import com.ixberio.v4.library.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Office 365 source (config_v4_calendar_source "o365") through the running app, against the
 * stand-in token endpoint and Graph API.
 */
public class Office365JobsTest extends CalendarJobsTest {

    private static final String ROOM = "room1@example.com";
    private Office365Server _server;

    @Before
    public void setUp() throws Exception {
        // The server accepts tenant1 and rt-room1; the refused-refresh test changes the tenant to
        // make the token request fail.
        _server = new Office365Server("tenant1", "rt-room1");
        settings("o365").putString(key(R.string.config_v4_o365_tenant), "tenant1")
                .putString(key(R.string.config_v4_o365_token), "rt-room1")
                .putString(key(R.string.config_v4_o365_resource), ROOM)
                .putString(key(R.string.config_v4_o365_graph_url), _server.getUrl())
                .putString(key(R.string.config_v4_o365_login_url), _server.getUrl())
                .commit();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private static SimpleDateFormat utc() {
        // Each call makes a new formatter because SimpleDateFormat keeps mutable parse and format
        // state. The pattern has whole seconds and no offset, and the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private JSONObject addEvent(String subject, long begin, long end) throws Exception {
        // Builds Graph-style times: whole seconds from utc(), a seven-digit zero fraction and an
        // explicit UTC zone, so 12:05:00 becomes 12:05:00.0000000. The method returns what
        // putEvent gives back, and the first test adds a PIN property to that object.
        return _server.putEvent(ROOM, new JSONObject().put("subject", subject)
                .put("start", new JSONObject().put("dateTime", utc().format(new Date(begin)) + ".0000000").put("timeZone", "UTC"))
                .put("end", new JSONObject().put("dateTime", utc().format(new Date(end)) + ".0000000").put("timeZone", "UTC")));
    }

    @Override
    protected List<long[]> standInEvents() {
        List<long[]> times = new ArrayList<>();
        try {
            for (JSONObject event : _server.getEvents(ROOM)) {
                // parse(String) stops where the pattern ends and ignores the trailing fraction, so
                // 12:05:00.0000000 reads as 12:05:00. The tests' whole-minute times lose nothing.
                times.add(new long[] {utc().parse(event.getJSONObject("start").getString("dateTime")).getTime(),
                        utc().parse(event.getJSONObject("end").getString("dateTime")).getTime()});
            }
        } catch (Exception e) {
            // The override cannot throw checked exceptions, so a parse failure fails the test as
            // an AssertionError.
            throw new AssertionError(e);
        }
        return times;
    }

    @Test
    public void mainScreenShowsTodaysMeetings() throws Exception {
        long now = System.currentTimeMillis() / 60000 * 60000;
        // Board meeting carries a PIN as a single-value extended property named pin with the value
        // 1234.
        addEvent("Board meeting", now - 600000, now + 1200000).put("singleValueExtendedProperties",
                new JSONArray().put(new JSONObject().put("id", "String {pin} Name pin").put("value", "1234")));
        addEvent("Design review", now + 1800000, now + 3600000);
        start();
        until(() -> screen().contains("Board meeting"));
        // The meeting's PIN is read under the push and PIN source name, "o365api".
        assertEquals("1234", _c.get().getEventList().get(0).getPin());
        assertTrue(screen(), screen().contains("Occupied"));
        assertTrue(screen(), screen().contains("Board meeting"));
        assertTrue(screen(), screen().contains(span(now - 600000, now + 1200000)));
        assertTrue(screen(), screen().contains(span(now + 1800000, now + 3600000)));
    }

    @Test
    public void quickBookExtendAndDeleteChangeTheCalendar() throws Exception {
        bookExtendDelete();
    }

    /** The source is set as "o365"; the subscription and the pushes it brings say "o365api". */
    @Test
    public void subscriptionPushReachesTheWorkerAndUnregisterRemovesIt() throws Exception {
        start();
        // Start registers the subscription later, so the test waits until the server holds exactly
        // one.
        until(() -> _server.getSubscriptions().size() == 1);
        JSONObject subscription = _server.getSubscriptions().values().iterator().next();
        // The subscription watches the room's events collection, and its clientState names o365api
        // rather than the configured o365.
        assertEquals("/users/" + ROOM + "/events", subscription.getString("resource"));
        assertTrue(subscription.getString("clientState").contains("=type=o365api="));

        // Now only a push makes the app load again.
        until(() -> !_c.get().syncNow());
        assertTrue(_c.get().getCalendarFetcher().isPush());
        long now = System.currentTimeMillis() / 60000 * 60000;
        addEvent("Late booking", now + 600000, now + 1200000);
        // The push names o365api, the name the subscription carries; only this push makes the
        // worker load the new Late booking.
        push("o365api", "sync", "calendar");
        until(() -> screen().contains("Late booking"));
        assertTrue(screen(), screen().contains(span(now + 600000, now + 1200000)));

        push("roomdisplay", "unregister", "settings");
        until(() -> _server.getSubscriptions().isEmpty());
        assertTrue(_server.getSubscriptions().isEmpty());
    }

    @Test
    public void refusedRefreshShowsTheWorkersError() throws Exception {
        // @Before has already set tenant1. Overwriting it with tenant9, which the server does not
        // serve, makes the first token request fail with status 400.
        prefs().edit().putString(key(R.string.config_v4_o365_tenant), "tenant9").commit();
        String error = refusedStartError("Office 365");
        assertTrue(error, error.startsWith("Token request failed: 400"));
    }

    @Test
    public void unauthorizedCallRefreshesTheTokenOnceAndRetries() throws Exception {
        start();
        // Start has already exchanged the configured refresh token, so the stored token now
        // differs from rt-room1.
        String token = prefs().getString(key(R.string.config_v4_o365_token), "");
        assertNotEquals("rt-room1", token);
        // With the access tokens expired, the push-triggered load first gets refused. It must
        // refresh and retry within the same load, so the worker's setup count stays at 1.
        _server.expireTokens();
        long now = System.currentTimeMillis() / 60000 * 60000;
        addEvent("Late booking", now + 600000, now + 1200000);
        push("o365api", "sync", "calendar");
        until(() -> screen().contains("Late booking"));
        assertTrue(screen(), screen().contains(span(now + 600000, now + 1200000)));
        assertEquals(1, setups("Office365CalendarWorker"));
        // The rotated refresh token is kept for the next start.
        assertNotEquals(token, prefs().getString(key(R.string.config_v4_o365_token), ""));
    }
}
