/*
 * Shows a hidden offline-setup screen where the operator enters a server hostname. It builds a
 * settings URL from that hostname and the device MAC address, downloads the settings on a
 * background thread and applies the parsed configuration. onActivityCreated wires the back and
 * connect buttons, finding views through the hosting GoGetActivity held in a weak reference. Every
 * outcome becomes an integer code sent to a main-looper Handler. The handler either resets the
 * form and returns the host Setup2Activity from offline mode, or asks it to restart after a
 * successful download. The chosen hostname is saved in obscured preferences, and
 * GoGetUpdater.getBaseUrl reads that key in strict offline mode.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.ConfigData;
import com.ixberio.roomdisplay.v4.library.settings.ConfigDataFactory;
import com.ixberio.roomdisplay.v4.library.settings.OfflineSettingsFetcher;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;

public class SetupOfflineFragment extends Fragment {
    private static final String TAG = "SetupOfflineFragment";

    /**
     * Message codes for _handler; handleMessage compares each one as a whole value in its switch
     * and never tests them as bit flags.
     */
    private static final int NO_HOST_TEXT = 4;
    private static final int GO_BACK = 8;
    private static final int NO_SETTINGS_TEXT = 16;
    private static final int DOWNLOADED_SETTINGS = 64;

    /**
     * Obscured wrapper over the default shared preferences, created in onActivityCreated and
     * written from the download thread only after settings were applied.
     */
    private SharedPreferences _prefs;
    /**
     * Set only when the host activity is a GoGetActivity; every later lookup of buttons, text and
     * layouts goes through it.
     */
    private WeakReference<GoGetActivity> _weakMain;

    private View _view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root starts GONE, and nothing in this class ever sets it VISIBLE; the handler only
        // hides it again.
        _view = inflater.inflate(R.layout.v4_setup_offline, container, false);
        _view.setVisibility(View.GONE);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is not retained, so after a configuration change a new instance wires fresh
        // listeners and a fresh handler.
        setRetainInstance(false);
        try {
            // Built from the application context, so the preferences object does not depend on
            // this activity instance.
            _prefs = new ObscuredSharedPreferences(
                    getActivity().getApplicationContext(), PreferenceManager.
                    getDefaultSharedPreferences(getActivity().getApplicationContext()));

            if (getActivity() instanceof GoGetActivity) {
                _weakMain = new WeakReference<>((GoGetActivity) getActivity());
            }

            GoGetActivity main = _weakMain.get();
            if (main != null) {
                main.addLog("CalendarEventFragment: onActivityCreated: has event");

                // Fills in the MAC instruction text before the buttons are wired, so the user sees
                // the identifier the server path will use.
                applyMacAddressToText(main);

                // Buttons are looked up in the activity's hierarchy rather than in _view; a button
                // that is not found is skipped without error.
                View v = main.findViewById(R.id.v4_setup_offline_button_back);
                if (v != null) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Back is routed through the handler so it follows the same
                            // main-thread reset path as the other outcomes.
                            _handler.sendEmptyMessage(GO_BACK);
                        }
                    });
                }

                v = main.findViewById(R.id.v4_setup_offline_button_connect);
                if (v != null) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Switches to the loading layout; the post is queued, so it runs
                                // after this click handler has returned and the worker thread has
                                // started.
                                _view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_view != null) {
                                            try {
                                                _view.findViewById(R.id.v4_setup_offline_loading_layout).setVisibility(View.VISIBLE);
                                                _view.findViewById(R.id.v4_setup_offline_input_layout).setVisibility(View.GONE);
                                            } catch (Throwable t) {
                                                InformationHandler.logException(_view.getContext(), TAG, "run", t);
                                            }
                                        }
                                    }
                                });

                                // URL stays empty when the hostname field is empty, which leads
                                // straight to the NO_HOST_TEXT branch below.
                                String URL = "";
                                EditText text = main.findViewById(R.id.v4_setup_offline_edit_input_hostname);
                                if (text != null) {
                                    final String hostname = text.getText().toString();
                                    if (!StringUtils.isEmpty(hostname)) {
                                        String mac = NetworkUtils.getMAC(getContext());
                                        URL = String.format("http://%s:8080/node/settings/%s", hostname, mac);
                                    }

                                    if (!StringUtils.isEmpty(URL)) {
                                        final String finalURL = URL;
                                        // The download runs on its own thread because Android
                                        // rejects network access on the main thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the activity has been collected, the thread
                                                // ends without sending any message, so the loading
                                                // layout stays shown.
                                                GoGetActivity activity = _weakMain.get();
                                                if (activity != null) {
                                                    try {
                                                        String response = OfflineSettingsFetcher.downloadSettings(finalURL);
                                                        // A body of exactly "404" means the server has no
                                                        // settings for this unit; any other body is parsed
                                                        // as JSON.
                                                        if (!StringUtils.isEmpty(response) && response.equals("404")) {
                                                            _handler.sendEmptyMessage(NO_SETTINGS_TEXT);
                                                        } else {
                                                            // A null ConfigData and any thrown exception both
                                                            // end in NO_HOST_TEXT, so a wrong host and an
                                                            // unparsable body look the same to the user.
                                                            ConfigData configData = ConfigData.fromJson(response);
                                                            if (configData != null) {
                                                                ConfigDataFactory.processConfigData(activity, configData);
                                                                // The hostname is saved only after processConfigData
                                                                // returns, and before DOWNLOADED_SETTINGS triggers
                                                                // the restart that depends on it.
                                                                _prefs.edit().putString(getString(R.string.config_offline_hostname), hostname).apply();
                                                                _handler.sendEmptyMessage(DOWNLOADED_SETTINGS);
                                                            } else {
                                                                _handler.sendEmptyMessage(NO_HOST_TEXT);
                                                            }
                                                        }
                                                    } catch (Throwable t) {
                                                        Log.e(TAG, "showMenu", t);
                                                        _handler.sendEmptyMessage(NO_HOST_TEXT);
                                                    }
                                                }
                                            }
                                        }).start();
                                    } else {
                                        // Reached when the hostname was empty; the loading layout
                                        // posted above is then replaced by the error path.
                                        _handler.sendEmptyMessage(NO_HOST_TEXT);
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "showMenu", t);
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            InformationHandler.logException(getActivity(), TAG, "onActivityCreate", e);
        }
    }

    /**
     * Overload for callers without an activity at hand; it does nothing once the activity has been
     * collected.
     */
    public void applyMacAddressToText() {
        GoGetActivity activity = _weakMain.get();
        if (activity != null) {
            applyMacAddressToText(activity);
        }
    }

    /**
     * Formats the MAC into the string resource's placeholder. getResources() and getContext()
     * require the fragment to be attached when this is called.
     */
    public void applyMacAddressToText(GoGetActivity activity) {
        String mac = NetworkUtils.getMAC(getContext());
        String status = String.format(getResources().getString(R.string.text_setup_guide_setup_offline_1_info), mac);
        TextView text = activity.findViewById(R.id.v4_text_setup_guide_setup_offline_1_textfield);
        text.setText(status);
    }

    /**
     * Bound to the main looper, so messages sent from the download thread are handled on the UI
     * thread.
     */
    final Handler _handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NO_HOST_TEXT:
                    // Error path: hides the fragment and calls backFromOffline, then resets the
                    // form to input mode for the next visit and shows a long toast. This happens
                    // only when the host is a Setup2Activity; otherwise the view is hidden and the
                    // form stays in loading mode.
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            _view.setVisibility(View.GONE);
                            FragmentActivity activity = getActivity();
                            if (activity instanceof Setup2Activity) {
                                Setup2Activity setupActivty = ((Setup2Activity) activity);
                                setupActivty.backFromOffline();

                                // This code already runs on the main thread, so runOnUiThread
                                // executes the block immediately rather than queueing it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoGetActivity main = _weakMain.get();
                                        if (main != null) {
                                            try {
                                                View v = main.findViewById(R.id.v4_setup_offline_loading_layout);
                                                v.setVisibility(View.GONE);

                                                v = main.findViewById(R.id.v4_setup_offline_input_layout);
                                                v.setVisibility(View.VISIBLE);
                                            } catch (Throwable t) {
                                                InformationHandler.logException(main, TAG, "run", t);
                                            }
                                        }

                                        android.widget.Toast.makeText(activity,
                                                "Error occured while fetching settings. Please make sure that hostname and/or " +
                                                        "connection is correct.",
                                                android.widget.Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    break;
                // Unlike the error cases, the form is reset even when the host is not a
                // Setup2Activity, and no toast is shown.
                case GO_BACK:
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            GoGetActivity activity = _weakMain.get();
                            if (activity != null) {
                                try {
                                    View v = activity.findViewById(R.id.v4_setup_offline_loading_layout);
                                    v.setVisibility(View.GONE);

                                    v = activity.findViewById(R.id.v4_setup_offline_input_layout);
                                    v.setVisibility(View.VISIBLE);
                                } catch (Throwable t) {
                                    InformationHandler.logException(activity, TAG, "run", t);
                                }
                            }
                            _view.setVisibility(View.GONE);
                            FragmentActivity activity1 = getActivity();
                            if (activity1 instanceof Setup2Activity) {
                                ((Setup2Activity) activity1).backFromOffline();
                            }
                        }
                    });
                    break;
                // Same sequence as NO_HOST_TEXT; only the toast text differs, telling the user the
                // server answered but had no settings.
                case NO_SETTINGS_TEXT:
                    _view.post(new Runnable() {
                        @Override
                        public void run() {
                            _view.setVisibility(View.GONE);
                            FragmentActivity activity = getActivity();
                            if (activity instanceof Setup2Activity) {
                                Setup2Activity setupActivty = ((Setup2Activity) activity);
                                setupActivty.backFromOffline();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoGetActivity main = _weakMain.get();
                                        if (main != null) {
                                            try {
                                                View v = main.findViewById(R.id.v4_setup_offline_loading_layout);
                                                v.setVisibility(View.GONE);

                                                v = main.findViewById(R.id.v4_setup_offline_input_layout);
                                                v.setVisibility(View.VISIBLE);
                                            } catch (Throwable t) {
                                                InformationHandler.logException(main, TAG, "run", t);
                                            }
                                        }

                                        android.widget.Toast.makeText(activity,
                                                "The server were unable to locate any settings for this unit.",
                                                android.widget.Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    break;
                // Handled directly without resetting the form, because the host restarts its first
                // activity to load the new configuration.
                case DOWNLOADED_SETTINGS:
                    FragmentActivity activity1 = getActivity();
                    if (activity1 instanceof Setup2Activity) {
                        ((Setup2Activity) activity1).restartFirstActivity();
                    }
                    break;
            }
        }
    };
}
