package com.ixberio.roomdisplay.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the licence and settings server (XML-RPC) that the string resources rdc_drupal_url,
 * rdc_drupal_url_test and staging_drupal_url point at: http://127.0.0.1:18181/xmlrpc.php. It is a
 * licence server, so it ALWAYS refuses. It parses each methodCall it is sent and keeps the method
 * and its parameters (getCalls). The calls whose callers read a result struct (create, ping,
 * push_register, remove) get {result "refused", code "4", message naming the key sent}; every
 * other call (retrieve_keys, retrieve, statistics_add_batch, ...) gets an XML-RPC fault 401, which
 * setup reads as bad credentials. Run alone: java com.ixberio.roomdisplay.servers.LicenceServer
 */
public class LicenceServer {

    public static final int PORT = 18181;

    private static final List<String> RESULT_CALLS = Arrays.asList("create", "ping", "push_register", "remove");

    private final HttpServer _server;
    private final List<Object[]> _calls = new ArrayList<>();

    public LicenceServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        _server.createContext("/xmlrpc.php", this::handle);
        _server.start();
    }

    public static void main(String[] args) throws IOException {
        new LicenceServer();
        System.out.println("LicenceServer: http://127.0.0.1:" + PORT + "/xmlrpc.php, refuses every call");
    }

    public void stop() {
        _server.stop(0);
    }

    /** The calls received so far, each {method, param 1, param 2, ...}. */
    public synchronized List<Object[]> getCalls() {
        return new ArrayList<>(_calls);
    }

    /** The methods received so far, without their namespace. */
    public synchronized List<String> getMethods() {
        List<String> out = new ArrayList<>();
        for (Object[] call : _calls) {
            out.add((String) call[0]);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ex.getRequestBody()).getDocumentElement();
            String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
            method = method.substring(method.lastIndexOf('.') + 1);
            List<Object> params = new ArrayList<>();
            params.add(method);
            for (Element param : children(first(call, "params"))) {
                params.add(value(first(param, "value")));
            }
            synchronized (this) {
                _calls.add(params.toArray());
            }
            if (RESULT_CALLS.contains(method)) {
                reply = "<params><param><value><struct>" + member("result", "refused") + member("code", "4")
                        + member("message", "Licence refused: " + (params.size() > 1 ? params.get(1) : ""))
                        + "</struct></value></param></params>";
            } else {
                reply = fault(401, "Unauthorized: " + method + " refused");
            }
        } catch (Exception e) {
            reply = fault(400, "Bad request: " + e);
        }
        byte[] body = ("<?xml version=\"1.0\"?><methodResponse>" + reply + "</methodResponse>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String fault(int code, String text) {
        return "<fault><value><struct><member><name>faultCode</name><value><int>" + code + "</int></value></member>"
                + member("faultString", text) + "</struct></value></fault>";
    }

    private static String member(String name, String value) {
        return "<member><name>" + name + "</name><value><string>" + value.replace("&", "&amp;").replace("<", "&lt;")
                + "</string></value></member>";
    }

    /** An XML-RPC value as Java: struct a Map, array a List, everything else its text. */
    private static Object value(Element v) {
        List<Element> typed = children(v);
        if (typed.isEmpty()) {
            return v.getTextContent();
        }
        Element t = typed.get(0);
        if (t.getTagName().equals("struct")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Element m : children(t)) {
                map.put(first(m, "name").getTextContent(), value(first(m, "value")));
            }
            return map;
        }
        if (t.getTagName().equals("array")) {
            List<Object> list = new ArrayList<>();
            for (Element item : children(first(t, "data"))) {
                list.add(value(item));
            }
            return list;
        }
        return t.getTextContent();
    }

    private static Element first(Element e, String tag) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(tag)) {
                return c;
            }
        }
        return null;
    }

    private static List<Element> children(Element e) {
        if (e == null) {
            return Collections.emptyList();
        }
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
