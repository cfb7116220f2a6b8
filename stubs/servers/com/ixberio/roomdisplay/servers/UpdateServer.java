package com.ixberio.roomdisplay.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the update server, which can't be reached here: a plain HTTP file server on
 * 127.0.0.1:8080, the port GoGetUpdater uses for a strict-offline unit
 * (http://&lt;config_offline_hostname&gt;:8080/). It serves the files it is given, such as the version
 * file (version6.txt) and the package (RoomDisplay6.apk), answers 404 to any other path, and keeps
 * the paths it was asked for.
 */
public class UpdateServer {

    public static final int PORT = 8080;

    private final HttpServer _server;
    private final Map<String, byte[]> _files = new HashMap<>();
    private final List<String> _requests = new ArrayList<>();

    public UpdateServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Serves the given content under /name from now on. */
    public synchronized void put(String name, byte[] content) {
        _files.put("/" + name, content);
    }

    public synchronized void put(String name, String content) {
        put(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The paths asked for so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(_requests);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        _requests.add(path);
        byte[] content = _files.get(path);
        exchange.sendResponseHeaders(content == null ? 404 : 200, content == null || content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }
}
