/*
 * Controls a frame light through an HTTP API on the local device. init creates the OkHttp client
 * and posts a password grant to the token endpoint from a worker thread. When that call succeeds,
 * the thread signals the Handler, which reads the saved response and enables the LED only if a
 * non-empty access token came back. Until then, setColor only remembers the colour and turnOff
 * does nothing. Later colour and off requests add the token to the light URL and are also posted
 * from new threads, and any failure sets the error flag instead of throwing.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LedUtilsSignBoard implements ILedUtils {
    /**
     * Created in init, and sendReqest uses it on every call, so init must run before any request.
     */
    private OkHttpClient _client;

    private int _lastColor;

    /**
     * Body of the latest response, written by worker threads and read by the Handler to extract
     * the token.
     */
    private String _response;

    private String _accessToken;

    private String _baseURL = "http://127.0.0.1:8080/v2/";
    private boolean _hasLed = false;

    private boolean _hasError = false;

    public static boolean isCurrentModel() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        // True when the brand and device are among the listed models and the manufacturer is
        // iadea, or when the device is "hawk" whatever the brand. Brand and device are checked
        // separately, so brand WRP-1000-A with device XDS-1072 also matches.
        return ((brand.equals("XDS-1078") || brand.equals("XDS-1072") || brand.equals("XDS-1078-A9") ||
                brand.equals("WRP-1000-A") || brand.equals("WRP-1000-H") || brand.equals("WRP-1000-L")) && manufacturer.equals("iadea") && (device.equals("XDS-1078") || device.equals("XDS-1072") || device.equals("XDS-1078-A9") || device.equals("WRP-1000-A") || device.equals("WRP-1000-H") || device.equals("WRP-1000-L"))) ||
                device.equals("hawk");
    }

    public void init() {
        _hasError = false;

        _client = new OkHttpClient();
        setAccessToken();
    }

    public boolean hasLed() {
        return _hasLed;
    }
    public boolean hasError() { return _hasError; }
    public String getUnitBrand() {
        return "iadea";
    }

    public void refresh() {
        setColor(_lastColor);
    }

    public void turnOff() {
        if(_hasLed) {
            sendTurnOff();
        }
    }

    /**
     * Only exactly RED, GREEN or YELLOW send a request; any other value is stored for refresh but
     * nothing is sent. The XDS-1078-A9 branch needs both DEVICE and MODEL to match before its own
     * hex strings are used instead of the other shades.
     */
    public void setColor(int color) {
        _lastColor = color;

        if(_hasLed) {
            if(color == Color.RED) {
                if(android.os.Build.DEVICE.equals("XDS-1078-A9") && android.os.Build.MODEL.equals("XDS-1078-A9")) {
                    sendColor("#ff0000");
                } else {
                    sendColor("#F10302");
                }
            } else if(color == Color.GREEN) {
                if(android.os.Build.DEVICE.equals("XDS-1078-A9") && android.os.Build.MODEL.equals("XDS-1078-A9")) {
                    sendColor("#00FF00");
                } else {
                    sendColor("#00CC33");
                }
            } else if(color == Color.YELLOW) {
                if(android.os.Build.DEVICE.equals("XDS-1078-A9") && android.os.Build.MODEL.equals("XDS-1078-A9")) {
                    sendColor("#ffff00");
                } else {
                    sendColor("#F7FE2E");
                }
            }
        }
    }

    private void setAccessToken() {
        try {
            String url = _baseURL + "oauth2/token";

            JSONObject jSONObject = new JSONObject();

            jSONObject.put("grant_type", "password");
            jSONObject.put("username", "admin");
            jSONObject.put("password", "");

            // true marks this as the token call, so its success or failure is passed on to the
            // Handler.
            sendReqest(url, jSONObject.toString(), true);
        } catch (Exception e) {
            _hasError = true;
        }
    }

    private void sendColor(String color) {
        try {
            String url = _baseURL + "hardware/light?access_token=" + _accessToken;

            JSONObject jSONObject = new JSONObject();

            jSONObject.put("name", "frame");
            jSONObject.put("brightness", "1");
            jSONObject.put("color", color);

            sendReqest(url, jSONObject.toString(), false);
        } catch (Exception e) {
            _hasError = true;
        }
    }

    private void sendTurnOff() {
        try {
            String url = _baseURL + "hardware/light?access_token=" + _accessToken;

            JSONObject jSONObject = new JSONObject();

            jSONObject.put("name", "frame");
            jSONObject.put("brightness", "0");
            jSONObject.put("color", "#000000");

            sendReqest(url, jSONObject.toString(), false);
        } catch (Exception e) {
            _hasError = true;
        }
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private void sendReqest(final String url, final String json, final boolean getToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                RequestBody body = RequestBody.create(JSON, json);

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                try {
                    Response response = _client.newCall(request).execute();
                    _response = response.body().string();

                    if(getToken) {
                        // The Handler runs on the thread whose Looper was current when this object
                        // was built, so the token is parsed there and not on this worker.
                        handler.sendMessage(Message.obtain(handler, 1));
                    }

                } catch (Exception e) {
                    _hasError = true;
                    if(getToken) {
                        // No case in handleMessage handles what 0, so a failed token request
                        // leaves _hasLed as it was, and only _hasError reports the failure.
                        handler.sendMessage(Message.obtain(handler, 0));
                    }

                }
            }
        }).start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(_response);

                        // getString throws if the key is absent, and the catch turns that into
                        // _hasLed false.
                        _accessToken = jsonObject.getString("access_token");
                        if(!_accessToken.equals("")) {
                            _hasLed = true;
                        }
                    } catch (Exception e) {
                        _hasLed = false;
                    }
                    break;
            }
        }
    };
}
