package com.ixberio.roomdisplay.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the local light service of the signage players that LedUtilsSignBoard drives
 * (http://127.0.0.1:8080/v2/). POST oauth2/token with the admin password grant issues a token;
 * POST hardware/light?access_token=<token> with {name, brightness, color} sets the named light
 * and is recorded as "name brightness color"; an unknown token gets 401.
 */
public class LedLightServer {

    private final HttpServer _server;
    private final List<String> _tokens = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> _lights = Collections.synchronizedList(new ArrayList<String>());

    public LedLightServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/v2/", this::handle);
        _server.start();
    }

    /** The light settings received, in order, as "name brightness color". */
    public List<String> getLights() {
        return new ArrayList<>(_lights);
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        int code = 404;
        String answer = "{}";
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/v2/oauth2/token")) {
                code = 400;
                if ("password".equals(body.optString("grant_type")) && "admin".equals(body.optString("username"))) {
                    String token = UUID.randomUUID().toString();
                    _tokens.add(token);
                    answer = new JSONObject().put("access_token", token).put("token_type", "bearer").toString();
                    code = 200;
                }
            } else if (path.equals("/v2/hardware/light")) {
                code = 401;
                if (query != null && query.startsWith("access_token=") && _tokens.contains(query.substring(13))) {
                    _lights.add(body.getString("name") + " " + body.getString("brightness") + " " + body.getString("color"));
                    code = 200;
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
