/*
 * Sends blocking GET, POST and DELETE requests through one shared OkHttpClient, so every call
 * waits on the calling thread for the network. GET swallows every failure and returns null. POST
 * and DELETE let IOException reach the caller, and turn HTTP 401 into an IOException before the
 * body or code is read. Both take an optional header map, which addHeaders applies to the request
 * builder.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain HTTP calls, run on the calling thread.
 */
public class HTTPUtils {

    private static final String TAG = "HTTPUtils";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client serves the whole process, so every request shares OkHttp's connection pool
     * instead of opening new connections each time.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Gets the trimmed body of a GET, or null when the call fails.
     */
    public static String doHTTP(String url) {
        Request request = new Request.Builder().url(url).build();

        // try-with-resources closes the response, which releases the connection even when the
        // status check throws.
        try (Response response = client.newCall(request).execute()) {
            // Turning a non-2xx status into an IOException lets the one catch below log it and
            // fall through to return null, the same as a network failure.
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " for " + url);

            return response.body().string().trim();
        } catch (IOException e) {
            Log.e(TAG, "doHTTP", e);
        }

        return null;
    }

    /**
     * Posts the JSON body and gets the response body. An expired token (HTTP 401) throws with a
     * message containing "Value error", which tells the callers to refresh the token and retry.
     */
    public static String doHTTPPost(String url, Map<String, String> headers, JSONObject body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON));
        addHeaders(builder, headers);

        // Only 401 becomes an exception here; any other status, 500 included, returns its body as
        // the result.
        try (Response response = client.newCall(builder.build()).execute()) {
            checkAuthorized(response);
            return response.body().string();
        }
    }

    /**
     * Sends a DELETE and gets the status code as text; "204" means deleted. HTTP 401 throws as in
     * doHTTPPost.
     */
    public static String doHTTPDEL(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).delete();
        addHeaders(builder, headers);

        try (Response response = client.newCall(builder.build()).execute()) {
            checkAuthorized(response);
            return String.valueOf(response.code());
        }
    }

    /**
     * A null map adds nothing. header() replaces an earlier value for the same name rather than
     * adding a second one.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null)
            return;

        for (Map.Entry<String, String> header : headers.entrySet())
            builder.header(header.getKey(), header.getValue());
    }

    private static void checkAuthorized(Response response) throws IOException {
        if (response.code() == 401)
            throw new IOException("Value error: HTTP 401 unauthorized");
    }
}
