/*
 * Runs the shared calendar flows of CalendarJobsTest for the gcalapi source against a
 * GoogleCalendarStandIn server. Each test first calls setUp with the refresh token the app should
 * hold; setUp starts the server and points the settings at its URLs. The test then starts the app
 * and waits on the screen or on the server's state. standInEvents hands the server's events back
 * to the base class as millisecond pairs, and tearDown stops the server after every test.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixberio.roomdisplay.servers.GoogleCalendarStandIn;
import com.ixberio.v4.library.R;

import org.junit.After;
import org.junit.Test;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The Google Calendar source (config_v4_calendar_source "gcalapi") through the running app,
 * against the stand-in calendar API and token server.
 */
public class GoogleCalendarJobsTest extends CalendarJobsTest {

    private static final String CAL = "room1@example.com";
    private GoogleCalendarStandIn _server;

    private void setUp(String refreshToken) throws Exception {
        _server = new GoogleCalendarStandIn("rt-room1");
        // commit writes the four settings synchronously, so they are in place before the app is
        // started.
        settings("gcalapi").putString(key(R.string.config_v4_gcalapi_calendarid), CAL)
                .putString(key(R.string.config_v4_gcalapi_token), refreshToken)
                .putString(key(R.string.config_v4_gcalapi_root_url), _server.getRootUrl())
                .putString(key(R.string.config_v4_gcalapi_token_url), _server.getTokenUrl())
                .commit();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Override
    protected List<long[]> standInEvents() {
        // Reports the server's events for CAL to the base class, one [start, end] pair of epoch
        // milliseconds per event, in the order getEvents returns them.
        List<long[]> times = new ArrayList<>();
        for (JsonObject event : _server.getEvents(CAL)) {
            times.add(new long[] {time(event, "start"), time(event, "end")});
        }
        return times;
    }

    private static long time(JsonObject event, String field) {
        // Reads the event's start or end dateTime as an RFC 3339 string with an offset; for
        // example 10:00:00+02:00 becomes the instant 08:00 UTC, returned as epoch milliseconds.
        return OffsetDateTime.parse(event.getAsJsonObject(field).get("dateTime").getAsString()).toInstant().toEpochMilli();
    }

    @Test
    public void mainScreenShowsTodaysMeetings() throws Exception {
        setUp("rt-room1");
        // Floors to the whole minute, so 125,000 ms gives 120,000. The offsets are then 10, 20, 30
        // and 60 minutes, so the first meeting is running now and the screen must show Occupied.
        long now = System.currentTimeMillis() / 60000 * 60000;
        _server.addEvent(CAL, "Board meeting", now - 600000, now + 1200000);
        _server.addEvent(CAL, "Design review", now + 1800000, now + 3600000);
        start();
        until(() -> screen().contains("Board meeting"));
        assertTrue(screen(), screen().contains("Occupied"));
        assertTrue(screen(), screen().contains("Board meeting"));
        assertTrue(screen(), screen().contains(span(now - 600000, now + 1200000)));
        assertTrue(screen(), screen().contains(span(now + 1800000, now + 3600000)));
    }

    @Test
    public void quickBookExtendAndDeleteChangeTheCalendar() throws Exception {
        setUp("rt-room1");
        bookExtendDelete();
    }

    @Test
    public void watchChannelIsRegisteredAndStoppedOnUnregister() throws Exception {
        setUp("rt-room1");
        start();
        // Starting the app registers exactly one watch channel; its id starts with goget= and
        // carries the source type.
        assertEquals(1, _server.getChannels().size());
        String id = _server.getChannels().keySet().iterator().next();
        assertTrue(id, id.startsWith("goget=") && id.contains("=type=gcalapi="));

        // The unregister push comes from the roomdisplay settings; the channel is stopped later,
        // so the test waits for the server to hold none.
        push("roomdisplay", "unregister", "settings");
        until(() -> _server.getChannels().isEmpty());
        assertTrue(_server.getChannels().isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheLoadRetried() throws Exception {
        setUp("rt-room1");
        start();
        // Access tokens are expired only after start, so the first load succeeded and the next one
        // meets a rejected token.
        _server.expireAccessTokens();
        long now = System.currentTimeMillis() / 60000 * 60000;
        _server.addEvent(CAL, "Late booking", now + 600000, now + 1200000);
        push("gcalapi", "sync", "calendar");
        until(() -> screen().contains(span(now + 600000, now + 1200000)));
        assertTrue(screen(), screen().contains(span(now + 600000, now + 1200000)));
        // The load itself refreshed and retried: the worker's setup did not run again.
        assertEquals(1, setups("GoogleCalendarWorker"));
    }

    @Test
    public void refusedRefreshShowsTheWorkersError() throws Exception {
        setUp("rt-revoked");
        // With the revoked refresh token the app's start fails, and the error it shows carries the
        // 401 status.
        String error = refusedStartError("Google Calendar");
        assertTrue(error, error.contains("401"));
    }
}
