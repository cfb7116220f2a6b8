package com.ixberio.roomdisplay.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Office 365 services (the tenant token endpoint and the Graph calls that
 * Office365CalendarWorker and Office365CalendarWatcher make): a plain in-memory HTTP server on
 * 127.0.0.1. It issues access tokens, with a rotated refresh token, for its one tenant and the
 * refresh tokens it knows (400 otherwise), answers 401 to any other bearer, and stores the events
 * and subscriptions it is sent and answers from them. Point the settings
 * config_v4_o365_graph_url and config_v4_o365_login_url at getUrl().
 */
public class Office365Server {

    private static final Pattern TOKEN = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern VIEW = Pattern.compile(".*/users/([^/]+)/calendarView");
    private static final Pattern EVENTS = Pattern.compile(".*/users/([^/]+)/events(?:/([^/]+))?");
    private static final Pattern SUBSCRIPTIONS = Pattern.compile(".*/subscriptions(?:/([^/]+))?");

    private final HttpServer _server;
    private final String _tenant;
    private final Set<String> _refreshTokens = new HashSet<>();
    private final Set<String> _accessTokens = new HashSet<>();
    private final Map<String, Map<String, JSONObject>> _events = new HashMap<>();
    private final Map<String, JSONObject> _subscriptions = new LinkedHashMap<>();
    private int _next;

    public Office365Server(String tenant, String refreshToken) throws IOException {
        _tenant = tenant;
        _refreshTokens.add(refreshToken);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Stores an event for a mailbox as a POST to its events would. */
    public synchronized JSONObject putEvent(String resource, JSONObject event) throws Exception {
        int n = ++_next;
        event.put("id", "ev-" + n).put("changeKey", "ck-" + n).put("iCalUId", "ical-" + n);
        event.put("organizer", new JSONObject().put("emailAddress", new JSONObject().put("name", resource).put("address", resource)));
        if (event.has("body")) {
            // The preview is the body content copied whole, markup included, where Graph gives a
            // plain-text excerpt.
            event.put("bodyPreview", event.getJSONObject("body").optString("content"));
        }
        mailbox(resource).put(event.getString("id"), event);
        return event;
    }

    public synchronized List<JSONObject> getEvents(String resource) {
        return new ArrayList<>(mailbox(resource).values());
    }

    public synchronized Map<String, JSONObject> getSubscriptions() {
        return new LinkedHashMap<>(_subscriptions);
    }

    /** Makes every access token issued so far invalid, so the next call gets a 401. */
    public synchronized void expireTokens() {
        _accessTokens.clear();
    }

    private Map<String, JSONObject> mailbox(String resource) {
        return _events.computeIfAbsent(resource.toLowerCase(Locale.US), k -> new LinkedHashMap<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;
        try {
            if ((m = TOKEN.matcher(path)).matches() && method.equals("POST")) {
                Map<String, String> form = query(body);
                // Only the tenant in the path and the refresh token are checked; grant_type,
                // client_id and scope are ignored, though the real token endpoint validates them
                // all.
                if (!m.group(1).equals(_tenant) || !_refreshTokens.contains(form.get("refresh_token"))) {
                    send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                    return;
                }
                int n = ++_next;
                // Unlike real tokens, these never lapse on their own; only expireTokens ends them.
                _accessTokens.add("at-" + n);
                _refreshTokens.add("rt-" + n);
                send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("access_token", "at-" + n)
                        .put("expires_in", 3600).put("refresh_token", "rt-" + n));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // A header holding the bare token without the Bearer scheme passes too, while Graph
            // requires the scheme.
            if (auth == null || !_accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")));
                return;
            }
            if ((m = VIEW.matcher(path)).matches() && method.equals("GET")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                // Start and end are read as UTC whatever their timeZone field says, and all
                // matches come in one unpaged reply. Graph converts times by the Prefer
                // outlook.timezone header and pages with @odata.nextLink.
                long start = parse(query.get("startDateTime"));
                long end = parse(query.get("endDateTime"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject event : mailbox(m.group(1)).values()) {
                    if (parse(event.getJSONObject("start").getString("dateTime")) < end
                            && parse(event.getJSONObject("end").getString("dateTime")) > start) {
                        found.add(event);
                    }
                }
                found.sort((a, b) -> a.optJSONObject("start").optString("dateTime")
                        .compareTo(b.optJSONObject("start").optString("dateTime")));
                send(exchange, 200, new JSONObject().put("value", new JSONArray(found)));
            } else if ((m = EVENTS.matcher(path)).matches()) {
                Map<String, JSONObject> mailbox = mailbox(m.group(1));
                JSONObject event = m.group(2) == null ? null : mailbox.get(m.group(2));
                if (m.group(2) == null && method.equals("POST")) {
                    send(exchange, 201, putEvent(m.group(1), new JSONObject(body)));
                } else if (event == null) {
                    send(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "ErrorItemNotFound")));
                } else if (method.equals("PATCH")) {
                    JSONObject changes = new JSONObject(body);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        event.put(key, changes.get(key));
                    }
                    event.put("changeKey", "ck-" + (++_next));
                    send(exchange, 200, event);
                } else if (method.equals("DELETE")) {
                    mailbox.remove(m.group(2));
                    send(exchange, 204, null);
                } else {
                    send(exchange, 405, null);
                }
            } else if ((m = SUBSCRIPTIONS.matcher(path)).matches()) {
                // Graph calls the notificationUrl to validate it before creating the subscription,
                // later posts change notifications to it, and caps the expiration. Here that URL
                // is never called and any expiration asked for is kept.
                if (m.group(1) == null && method.equals("POST")) {
                    JSONObject subscription = new JSONObject(body);
                    // Answered as the service does: UTC with seven fraction digits.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    subscription.put("id", "sub-" + (++_next))
                            .put("expirationDateTime", format.format(parse(subscription.getString("expirationDateTime"))));
                    _subscriptions.put(subscription.getString("id"), subscription);
                    send(exchange, 201, subscription);
                } else if (method.equals("DELETE") && _subscriptions.remove(m.group(1)) != null) {
                    send(exchange, 204, null);
                } else {
                    // A PATCH to renew a subscription ends here with 404, while Graph accepts it.
                    send(exchange, 404, null);
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            // Graph nests errors as an object with code and message; here error is a plain string.
            send(exchange, 400, new JSONObject(Collections.singletonMap("error", String.valueOf(e))));
        }
    }

    /** Reads "yyyy-MM-ddTHH:mm:ss" in UTC, ignoring any fraction and zone letter after it. */
    private static long parse(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    private static Map<String, String> query(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                values.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
