package com.ixberio.roomdisplay.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Calendar API (v3) and Google's OAuth token endpoint, which can't be
 * reached here. An HTTP server on 127.0.0.1 serving the calls GoogleCalendarWorker and
 * GoogleCalendarWatcher make: events list (timeMin/timeMax), insert, patch, delete and watch,
 * channels stop, and the refresh-token grant at /token. It keeps the events it is sent per
 * calendar and answers lists from them; it issues access tokens only for the refresh token it
 * was given and answers 401 to other refresh tokens and to unknown access tokens.
 * Point the settings config_v4_gcalapi_root_url at getRootUrl() and config_v4_gcalapi_token_url
 * at getTokenUrl().
 */
public class GoogleCalendarStandIn {

    private final HttpServer _server;
    private final String _refreshToken;
    private final Set<String> _accessTokens = new HashSet<>();
    private final Map<String, Map<String, JsonObject>> _calendars = new HashMap<>();
    private final Map<String, String> _channels = new HashMap<>();
    private int _next;

    public GoogleCalendarStandIn(String refreshToken) throws IOException {
        _refreshToken = refreshToken;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    public String getTokenUrl() {
        return getRootUrl() + "token";
    }

    public void stop() {
        _server.stop(0);
    }

    /** Makes every access token issued so far invalid, as if it had expired. */
    public synchronized void expireAccessTokens() {
        _accessTokens.clear();
    }

    /** Stores an event as if a calendar user had booked it; returns its id. */
    public synchronized String addEvent(String calendarId, String summary, long startMs, long endMs) {
        JsonObject event = new JsonObject();
        event.addProperty("summary", summary);
        event.add("start", dateTime(startMs));
        event.add("end", dateTime(endMs));
        return store(calendarId, event).get("id").getAsString();
    }

    public synchronized List<JsonObject> getEvents(String calendarId) {
        return new ArrayList<>(events(calendarId).values());
    }

    /** Registered push channels: channel id to resource id. */
    public synchronized Map<String, String> getChannels() {
        return new HashMap<>(_channels);
    }

    private static JsonObject dateTime(long ms) {
        JsonObject time = new JsonObject();
        time.addProperty("dateTime", OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        return time;
    }

    private Map<String, JsonObject> events(String calendarId) {
        return _calendars.computeIfAbsent(calendarId, k -> new LinkedHashMap<>());
    }

    private JsonObject store(String calendarId, JsonObject event) {
        int n = ++_next;
        event.addProperty("id", "ev" + n);
        event.addProperty("etag", "\"" + n + "\"");
        event.addProperty("iCalUID", "ev" + n + "@standin");
        event.addProperty("status", "confirmed");
        if (!event.has("organizer")) {
            JsonObject organizer = new JsonObject();
            organizer.addProperty("email", calendarId);
            event.add("organizer", organizer);
        }
        events(calendarId).put("ev" + n, event);
        return event;
    }

    private static long millis(JsonObject time) {
        if (time.has("dateTime")) {
            return OffsetDateTime.parse(time.get("dateTime").getAsString()).toInstant().toEpochMilli();
        }
        // All-day dates count from midnight UTC here, while the real API places them in the
        // calendar's time zone.
        return LocalDate.parse(time.get("date").getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) {
                method = ex.getRequestMethod();
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath();

            if (path.equals("/token")) {
                Map<String, String> form = query(body);
                // Only the refresh token is checked, not client_id or client_secret, and a bad
                // grant gets 401 where Google's token endpoint answers 400.
                if ("refresh_token".equals(form.get("grant_type")) && _refreshToken.equals(form.get("refresh_token"))) {
                    String token = "at-" + (++_next);
                    // These tokens never lapse on their own, since expires_in is not enforced;
                    // only expireAccessTokens ends them, unlike real tokens, which expire after an
                    // hour.
                    _accessTokens.add(token);
                    send(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
                } else {
                    send(ex, 401, "{\"error\":\"invalid_grant\"}");
                }
                return;
            }

            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !_accessTokens.contains(auth.substring(7))) {
                send(ex, 401, error(401, "Invalid Credentials"));
                return;
            }

            // calendar/v3/calendars/{calendarId}/events[/{eventId}|/watch] or calendar/v3/channels/stop
            String[] parts = path.substring(1).split("/");
            if (parts.length == 4 && parts[2].equals("channels") && parts[3].equals("stop")) {
                JsonObject channel = JsonParser.parseString(body).getAsJsonObject();
                String id = channel.get("id").getAsString();
                if (channel.get("resourceId").getAsString().equals(_channels.get(id))) {
                    _channels.remove(id);
                    send(ex, 204, null);
                } else {
                    send(ex, 404, error(404, "Channel not found"));
                }
                return;
            }
            if (parts.length < 5 || !parts[2].equals("calendars") || !parts[4].equals("events")) {
                send(ex, 404, error(404, "Not Found"));
                return;
            }
            String calendarId = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            // Any calendar id gets an empty calendar here, where the real API answers 404 for a
            // calendar it doesn't know.
            Map<String, JsonObject> events = events(calendarId);

            if (parts.length == 5 && method.equals("GET")) {
                // Only timeMin and timeMax are read, and both are required (a missing one ends in
                // 400). The real API treats them as optional and also honours paging, syncToken
                // and orderBy, so here every match comes back in one page with no nextPageToken.
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                long min = OffsetDateTime.parse(q.get("timeMin")).toInstant().toEpochMilli();
                long max = OffsetDateTime.parse(q.get("timeMax")).toInstant().toEpochMilli();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject event : events.values()) {
                    if (millis(event.getAsJsonObject("end")) > min && millis(event.getAsJsonObject("start")) < max) {
                        found.add(event);
                    }
                }
                found.sort(Comparator.comparingLong(e -> millis(e.getAsJsonObject("start"))));
                JsonArray items = new JsonArray();
                found.forEach(items::add);
                JsonObject reply = new JsonObject();
                reply.addProperty("kind", "calendar#events");
                reply.add("items", items);
                send(ex, 200, reply.toString());
            } else if (parts.length == 5 && method.equals("POST")) {
                // Insert always replaces any id, iCalUID, etag and status the client sent, though
                // the real API keeps a client-chosen id and iCalUID.
                send(ex, 200, store(calendarId, JsonParser.parseString(body).getAsJsonObject()).toString());
            } else if (parts.length == 6 && parts[5].equals("watch") && method.equals("POST")) {
                JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
                long ttl = Long.parseLong(sent.getAsJsonObject("params").get("ttl").getAsString());
                JsonObject channel = new JsonObject();
                channel.addProperty("kind", "api#channel");
                channel.add("id", sent.get("id"));
                channel.addProperty("resourceId", "res-" + (++_next));
                channel.add("token", sent.get("token"));
                channel.addProperty("expiration", String.valueOf(System.currentTimeMillis() + ttl * 1000));
                _channels.put(sent.get("id").getAsString(), channel.get("resourceId").getAsString());
                send(ex, 200, channel.toString());
            } else if (parts.length == 6 && events.containsKey(parts[5])) {
                if (method.equals("PATCH")) {
                    JsonObject event = events.get(parts[5]);
                    for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                        event.add(field.getKey(), field.getValue());
                    }
                    // The etag stays the same after a patch, while the real API gives the event a
                    // new one.
                    send(ex, 200, event.toString());
                } else if (method.equals("DELETE")) {
                    events.remove(parts[5]);
                    send(ex, 204, null);
                } else {
                    send(ex, 405, error(405, "Method Not Allowed"));
                }
            } else {
                send(ex, 404, error(404, "Not Found"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(400, String.valueOf(e)));
        }
    }

    private static String error(int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error.toString();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
