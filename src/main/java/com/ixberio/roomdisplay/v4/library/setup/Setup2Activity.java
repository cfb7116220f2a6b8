/*
 * Runs the first-run setup screen of the display. The user can start a demo mode, open the Wi-Fi
 * settings, go offline (only when the major version is 5), or log in to fetch the display units
 * and pick one of them. onStart finds the views and wires the click listeners. The work is then
 * done by two observed helpers: RDCSetupLoader handles login, unit fetching and settings loading,
 * and GoGetUpdater handles app updates. Both report through the one Observer callback update,
 * which uses the source of the call and the loader's last-step flag to tell an update result, a
 * login result and a settings result apart. A successful last step, or entering demo mode,
 * schedules MainV4Activity and ends the process.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixberio.roomdisplay.v4.library.adapter.FragmentArrayAdapter;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.FontUtils;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TextSizeUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The setup steps are panels of one layout that are shown and hidden with setVisibility. The login
 * and select panels are swapped by the click handlers and by update.
 */
public class Setup2Activity extends GoGetActivity implements Observer {

    /**
     * Static, and assigned only in setupAutoUpdate, so it is null until some instance of this
     * activity has run onStart far enough to call it.
     */
    public static String ROOM_DISPLAY_5_FILE;

    private static final String TAG = "Setup2Activity";
    private LinearLayout _demoModeView;
    private LinearLayout _wifiModeView;
    private LinearLayout _guideDemoView;
    private LinearLayout _guideBackView;
    private LinearLayout _setupDemoView;
    private LinearLayout _loginView;
    private LinearLayout _loginButtonView;
    private LinearLayout _selectView;
    private LinearLayout _goBackView;
    private LinearLayout _goNoUnitsBackView;
    private LinearLayout _noUnitsView;
    private LinearLayout _selectUnitsView;
    private ProgressBar _progressView;
    private ProgressBar _progressLoadSettingsView;
    private EditText _usernameView;
    private EditText _passwordView;
    private TextView _errorView;
    protected GoGetUpdater _gogetUpdater;
    private View _updateView;
    /**
     * Refers to this activity so the anonymous listeners can call _setup.getApplicationContext().
     * It is set at the start of onStart.
     */
    private Setup2Activity _setup;
    /**
     * Created in onStart from the preferences built there, with this activity as its observer, so
     * its results arrive through update.
     */
    private RDCSetupLoader _rdcSetupLoader;
    /**
     * Units from the loader, used by loadUnitsFragment with the license key as map key and the
     * room name as value. It is replaced after each successful login.
     */
    private Map<String, String> _units;
    /**
     * Passed to _adapter when the adapter is built. loadUnitsFragment appends one
     * DisplayItemFragment per unit here.
     */
    private ArrayList<Fragment> _items;
    private FragmentArrayAdapter<Fragment> _adapter;
    private ListView _itemsView;
    private CheckBox _cbSaveCredentials;


    private Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Log.i("Room Display Foundation", TAG + ": onCreate: Start");
        try
        {
            // Strict mode is switched on in developer mode and explicitly off otherwise, so each
            // creation sets the policy one way or the other.
            if (isDeveloperMode()) {
                SystemUtils.enableStrictModeDevelopment();
            } else {
                SystemUtils.disableStrictMode();
            }

            // Only a request to the runtime to collect garbage; nothing that follows depends on it
            // having run.
            Runtime.getRuntime().gc();

            setContentView(R.layout.v4_setup2_activity);

            // Runs before onStart. A failure here is logged by the catch below and creation still
            // continues.
            PermissionHandler.requestPermissions(this);


        }
        catch(Exception ex)
        {
            InformationHandler.logException(this, TAG, "onCreate", ex);
        }
        Log.i("Room Display Foundation", TAG + ": onCreate: end");
    }


    /**
     * Reads the version from string resources. parseInt throws NumberFormatException if the
     * major-number string is not a plain integer. In that case onStart's first block logs the
     * error and skips every step after this call, including setupAutoUpdate and creating the
     * loader.
     */
    protected void setVersionInformation() {
        setAppVersion(getString(R.string.app_version_number));
        setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));

    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Room Display Foundation", TAG + ": onStart: Start");
        try
        {
            // Set first so the anonymous listeners created below can reach the activity through
            // _setup.
            _setup = this;


                // Use shared preferences
                _prefs = new ObscuredSharedPreferences(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

                // Four separate try blocks follow, so a failure in one is logged without skipping
                // the later ones. The later blocks still use fields set by the earlier ones, so an
                // early failure can leave those fields null for them.
                try {

                    InformationHandler.registerWeakMainActivity(this);

                    // Must run before the listener block, which checks getAppMajorVersion to
                    // decide whether the offline option is shown.
                    setVersionInformation();

                    SystemUtils.muteDevice(_prefs, this);

                    resetDebug();

                    addMessage(TAG + ": onStart: start");

                    setupAutoUpdate();

                    // The loader is given the _prefs instance created just above, and the login
                    // handler later writes the username and password into that same instance.
                    _rdcSetupLoader = new RDCSetupLoader(this, _prefs);
                    _rdcSetupLoader.addObserver(this);
                    FontUtils.setCustomFont(findViewById(R.id.v4_setup_layout_main), getFonts());

                    // Phones get smaller text
                    if(!ScreenUtils.isTablet(this))
                    {
                        TextSizeUtils.setCustomSize(findViewById(R.id.v4_setup_layout_main), 0.8f, getApplicationContext());
                    }
                } catch (Throwable ex) {
                        InformationHandler.logException(this, TAG, "onStart", ex);
                }

                // Looks up the panels and controls by id. These fields must be bound before the
                // listener block and the prefill block below can use them.
                try {


                    _demoModeView = (LinearLayout) findViewById(R.id.v4_setup_layout_demo);
                    _wifiModeView = (LinearLayout) findViewById(R.id.v4_setup_layout_wifi);
                    _guideDemoView = (LinearLayout) findViewById(R.id.v4_setup_layout_guide_demo);
                    _guideBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_guide_back);
                    _setupDemoView = (LinearLayout) findViewById(R.id.v4_setup_layout_setupdemo);
                    _loginView = (LinearLayout) findViewById(R.id.v4_setup_layout_login);
                    _selectView = (LinearLayout) findViewById(R.id.v4_setup_layout_select);
                    _goBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_select_back);
                    _goNoUnitsBackView = (LinearLayout) findViewById(R.id.v4_setup_layout_select_nounits_back);
                    _progressView = (ProgressBar) findViewById(R.id.v4_setup_progress_login);
                    _usernameView  = (EditText) findViewById(R.id.v4_setup_edit_input_username);
                    _passwordView  = (EditText) findViewById(R.id.v4_setup_edit_input_password);
                    _loginButtonView = (LinearLayout) findViewById(R.id.v4_setup_layout_login_do);
                    _errorView = (TextView) findViewById(R.id.v4_setup_text_login_error);
                    _noUnitsView = (LinearLayout)  findViewById(R.id.v4_setup_layout_no_units);
                    _selectUnitsView = (LinearLayout)  findViewById(R.id.v4_setup_layout_select_units);
                    _itemsView = (ListView) findViewById(R.id.v4_setup_list_select_items);
                    _updateView = findViewById(R.id.v4_setup_update);
                    _progressLoadSettingsView = (ProgressBar) findViewById(R.id.v4_setup_progress_load_settings);

                    // The save-credentials checkbox is optional. It is bound only when the layout
                    // contains it, so _cbSaveCredentials stays null on layouts without it.
                    if(findViewById(R.id.v6_save_credentials) != null)
                    {
                        _cbSaveCredentials = (CheckBox) findViewById(R.id.v6_save_credentials);
                        // Restores the last stored choice, or leaves the box unchecked when the
                        // key was never written.
                        _cbSaveCredentials.setChecked(_prefs.getBoolean("saveCredentials", false));
                    }

                } catch (Throwable ex) {
                    InformationHandler.logException(this, TAG, "onStart", ex);
                }
                try {

                    _updateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(getApplicationContext(), getString(R.string.text_setup_start), Toast.LENGTH_LONG).show();
                            // Starts a check the user asked for. The outcome comes back through
                            // update, which shows a found or not-found toast and starts the update
                            // when one is available.
                            _gogetUpdater.checkForUpdate(true, true, false);

                        }
                    });


                    _loginView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Tapping anywhere on the login panel hides the keyboard, using the
                            // root layout's window token, and leaves full screen.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);

                            ScreenUtils.setFullScreen(Setup2Activity.this,false);

                        }
                    });

                    // The offline panel stays hidden unless the major version read from resources
                    // is exactly 5.
                    if(getAppMajorVersion() == 5)
                    {
                        LinearLayout _offlineModeView = (LinearLayout) findViewById(R.id.v4_setup_layout_offline);
                        _offlineModeView.setVisibility(View.VISIBLE);

                        _offlineModeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The container is shown before the fragment is looked up. The MAC
                                // text is filled in only when the fragment there is a
                                // SetupOfflineFragment, and the login panel is hidden last through
                                // goToOffline.
                                findViewById(R.id.v4_setup_offline_fragment).setVisibility(View.VISIBLE);

                                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.v4_setup_offline_fragment);
                                if(frag instanceof SetupOfflineFragment)
                                {
                                    ((SetupOfflineFragment) frag).applyMacAddressToText();
                                }

                                goToOffline();
                            }
                        });
                    }


                    _demoModeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);

                            // The demo guide takes the place of the login panel. _guideBackView
                            // below reverses exactly these two visibility changes.
                            _setupDemoView.setVisibility(View.VISIBLE);
                            _loginView.setVisibility(View.GONE);
                            ScreenUtils.setFullScreen(Setup2Activity.this,false);
                        }
                    });

                    _guideBackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _setupDemoView.setVisibility(View.GONE);
                            _loginView.setVisibility(View.VISIBLE);

                        }
                    });

                    _guideDemoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Rebuilds the preferences wrapper from the application context before
                            // DemoMode writes the demo configuration. The process is then
                            // restarted so the main activity starts with those settings.
                            _prefs = new ObscuredSharedPreferences(_setup.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_setup.getApplicationContext()));
                            new DemoMode(_setup, _prefs).setupPreferences();
                            restartFirstActivity();
                        }
                    });


                    _wifiModeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                            intent.putExtra("only_access_points", true);
                            intent.putExtra("extra_prefs_show_button_bar", true);
                            intent.putExtra("wifi_enable_next_on_connect", true);
                            // Opens the system Wi-Fi settings with the extras above. Request code
                            // 1 tags the result.
                            startActivityForResult(intent, 1);
                        }
                    });

                    _loginButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)  {
                            try {

                                ScreenUtils.setFullScreen(Setup2Activity.this,false);

                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(findViewById(R.id.v4_setup_layout_main).getWindowToken(), 0);

                                _errorView.setVisibility(View.GONE);

                                // Only the username is lower-cased: for example "  Alice@Site "
                                // becomes "alice@site". The password is only trimmed, so its case
                                // is kept.
                                String username = _usernameView.getText().toString().trim().toLowerCase();
                                String password = _passwordView.getText().toString().trim();

                                // Both fields must be non-empty after trimming. A field of only
                                // spaces counts as empty, shows the empty-input error and does not
                                // reach the loader.
                                if(!username.equals("") && !password.equals(""))
                                {
                                    _loginButtonView.setVisibility(View.GONE);
                                    _progressView.setVisibility(View.VISIBLE);
                                    _errorView.setVisibility(View.INVISIBLE);

                                    // The checkbox value is stored on every valid login, and false
                                    // is stored when the checkbox is absent, so onStart can
                                    // restore the choice next time.
                                    if(_cbSaveCredentials != null && _cbSaveCredentials.isChecked())
                                    {
                                        _prefs.edit().putBoolean("saveCredentials", true).apply();
                                    }
                                    else
                                    {
                                        _prefs.edit().putBoolean("saveCredentials", false).apply();
                                    }

                                    // The username and password are written to the preferences
                                    // before the fetch is started.
                                    _prefs.edit().putString(getString(R.string.pref_v4_remote_username), username).apply();
                                    _prefs.edit().putString(getString(R.string.pref_v4_remote_password), password).apply();

                                    // The result is delivered through update's final branch. That
                                    // branch either shows an error and brings back the login
                                    // button, or opens the select panel.
                                    _rdcSetupLoader.doLoginAndFetch();
                                }
                                else
                                {
                                    _errorView.setText(R.string.text_setup_error_empty);
                                    _errorView.setVisibility(View.VISIBLE);
                                    _loginButtonView.setVisibility(View.VISIBLE);
                                    _progressView.setVisibility(View.GONE);
                                }
                            }
                            catch (Exception ex)
                            {
                                InformationHandler.logException(Setup2Activity.this, TAG, "_loginButtonView.onClick", ex);
                            }
                        }
                    });

                    // Returns from the select panel to the login panel and resets the error,
                    // button and progress views to their idle state. The no-units back button
                    // below does the same.
                    _goBackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)  {
                            _errorView.setVisibility(View.INVISIBLE);
                            _loginButtonView.setVisibility(View.VISIBLE);
                            _progressView.setVisibility(View.GONE);
                            _loginView.setVisibility(View.VISIBLE);
                            _selectView.setVisibility(View.GONE);
                        }
                    });

                    _goNoUnitsBackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)  {
                            _errorView.setVisibility(View.INVISIBLE);
                            _loginButtonView.setVisibility(View.VISIBLE);
                            _progressView.setVisibility(View.GONE);
                            _loginView.setVisibility(View.VISIBLE);
                            _selectView.setVisibility(View.GONE);
                        }
                    });
                } catch (Throwable ex) {
                    InformationHandler.logException(this, TAG, "onStart", ex);
                }

                try {

                    // Prefills the fields from the stored preferences, with "" as the default when
                    // nothing is stored.
                    String username = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
                    _usernameView.setText(username);
                    String password = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_password), "");
                    _passwordView.setText(password);

                    // A fresh list is passed to the adapter. loadUnitsFragment fills it later and
                    // is followed by notifyDataSetChanged.
                    _items = new ArrayList<Fragment>();
                    _adapter = new FragmentArrayAdapter<Fragment>(getBaseContext(), _itemsView.getId(), _items);
                    _itemsView.setAdapter(_adapter);
                    _itemsView.setClickable(true);
                    // Picking a unit hides the back button and the list behind a progress bar and
                    // asks the loader for that unit's settings by license key. The outcome comes
                    // back through update once the loader reports its last step.
                    _itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            try
                            {
                                _goBackView.setVisibility(View.INVISIBLE);
                                _itemsView.setVisibility(View.GONE);
                                _progressLoadSettingsView.setVisibility(View.VISIBLE);

                                // The entries are the DisplayItemFragments added in
                                // loadUnitsFragment, which is what this cast expects.
                                DisplayItemFragment item = (DisplayItemFragment)  _itemsView.getItemAtPosition(position);
                                String licensekey = item.getLicenseKey();
                                _rdcSetupLoader.doLoadSettings(licensekey);
                            }
                            catch (Exception ex)
                            {
                                InformationHandler.logException(Setup2Activity.this, TAG, "_itemsView.onItemClick", ex);
                            }
                        }
                    });
                 } catch (Throwable ex) {
                    InformationHandler.logException(this, TAG, "onStart", ex);
                }

        addMessage(TAG + ": onStart: End");
        }
        catch(Exception ex)
        {
            InformationHandler.logException(this, TAG, "onStart", ex);
        }
        Log.i("Room Display Foundation", TAG + ": onStart: End");
    }


    /**
     * Points the updater at "version5.txt" and the "RoomDisplay5.apk" file, both fixed here, and
     * registers this activity for its results.
     */
    public void setupAutoUpdate() {
        try {
            ROOM_DISPLAY_5_FILE = "RoomDisplay5.apk";
            _gogetUpdater = new GoGetUpdater(this, _prefs, "version5.txt", ROOM_DISPLAY_5_FILE);
            _gogetUpdater.addObserver(this);

        } catch (Exception ex) {
            InformationHandler.logException(this, TAG, "setupAutoUpdate", ex);
        }
    }

    private void loadUnitsFragment(){
        try {
            // One transaction adds all unit fragments without a container view, each tagged
            // "Display-" plus its license key.
            FragmentTransaction ftr = getSupportFragmentManager().beginTransaction();

            // The list order is the map's own iteration order. update calls this method only when
            // the map is non-empty.
            for (Map.Entry<String, String> item : _units.entrySet()) {
                DisplayItemFragment itemFrag = new DisplayItemFragment(this);
                Bundle args = new Bundle();
                args.putString("licensekey", item.getKey());
                args.putString("roomname", item.getValue());
                itemFrag.setArguments(args);
                ftr.add(itemFrag, "Display-"+item.getKey());
                _items.add(itemFrag);
            }

            // executePendingTransactions runs the commit at once, so the fragments are attached
            // before the caller's notifyDataSetChanged redraws the list.
            ftr.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        catch(Exception ex)
        {
            InformationHandler.logException(this, TAG, "loadUnitsFragment", ex);
        }
    }

    /**
     * Restarts the app by scheduling the start intent and then ending the process. The catch only
     * logs, so a failure before System.exit leaves this screen running.
     */
    public void restartFirstActivity() {
        try {
            // getIntent can be overridden to relaunch a different activity. NEW_TASK with
            // CLEAR_TASK starts a fresh task without this setup screen beneath it.
            Intent mStartActivity = getIntent(getApplicationContext());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 together with FLAG_ONE_SHOT means the pending intent can be sent only
            // once.
            int mPendingIntentId = 0;

            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // RTC uses wall-clock time, so the launch is set 500 ms ahead. For example, called at
            // 10 000 ms it fires at 10 500 ms, which leaves time for the exit below.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);

            // Ends the process with status 2. The alarm is held by the system alarm service, so
            // the scheduled launch is not tied to this process.
            System.exit(2);
        }
        catch(Exception ex)
        {
            InformationHandler.logException(this, TAG, "restartFirstActivity", ex);
        }
    }

    /**
     * Hook that chooses which activity restartFirstActivity launches.
     */
    protected Intent getIntent(Context context){
        return new Intent(context, MainV4Activity.class);
    }

    /**
     * Single callback for both helpers. A login result comes from the loader with isLaststep false
     * and goes to the final branch. A settings result after choosing a unit comes with isLaststep
     * true and goes to the middle branch. Updater results always take the first inner branch.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable.equals(_gogetUpdater) || _rdcSetupLoader.isLaststep()) {
            if (observable.equals(_gogetUpdater)) {
                try
                {
                    // An update is started only when one is found and none is already running. In
                    // every other case, including while an update is running, the no-update toast
                    // is shown.
                    if (_gogetUpdater.hasUpdate() && !_gogetUpdater.isUpdating()) {
                        // The toasts are posted with runOnUiThread so they show on the UI thread
                        // whichever thread delivered the notification.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.text_setup_update_found), Toast.LENGTH_LONG).show();
                            }
                        });
                        _gogetUpdater.doUpdate();
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.text_setup_no_update), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG, "update", ex);
                }
            } else {
                try
                {
                    // A failed settings load brings back the unit list and its back button, then
                    // returns to the login panel with the settings-load error and hides the select
                    // panel.
                    if (_rdcSetupLoader.hasErrors()) {
                        _errorView.setText(R.string.text_setup_error_loading_settings);
                        _goBackView.setVisibility(View.VISIBLE);
                        _itemsView.setVisibility(View.VISIBLE);
                        _progressLoadSettingsView.setVisibility(View.GONE);
                        _errorView.setVisibility(View.VISIBLE);
                        _loginButtonView.setVisibility(View.VISIBLE);
                        _progressView.setVisibility(View.GONE);
                        _loginView.setVisibility(View.VISIBLE);
                        _selectView.setVisibility(View.GONE);
                    } else {
                        // Success on the last step ends setup by restarting into the main
                        // activity.
                        restartFirstActivity();
                    }
                } catch (Exception ex) {
                    InformationHandler.logException(this, TAG, "update", ex);
                }

            }
        }
        else
        {
            try
            {
                // Login failures show a bad-credentials message or a connection message, then the
                // login panel, button and error are shown again.
                if (_rdcSetupLoader.hasErrors()) {
                    if(_rdcSetupLoader.hasCredentionalError())
                    {
                        _errorView.setText(R.string.text_setup_error_bad_credentials);
                    }
                    else
                    {
                        _errorView.setText(R.string.text_setup_error_connection);
                    }

                    _errorView.setVisibility(View.VISIBLE);
                    _loginButtonView.setVisibility(View.VISIBLE);
                    _progressView.setVisibility(View.GONE);
                    _loginView.setVisibility(View.VISIBLE);
                    _selectView.setVisibility(View.GONE);
                } else {
                    _adapter.clear();
                    _adapter.notifyDataSetChanged();

                    _progressView.setVisibility(View.GONE);
                    _loginView.setVisibility(View.GONE);
                    _selectView.setVisibility(View.VISIBLE);
                    _units = _rdcSetupLoader.getUnits();
                    // Zero units shows the no-units panel with its own back button. Otherwise the
                    // unit list is built and redrawn.
                    if(_units.size() == 0)
                    {
                        _noUnitsView.setVisibility(View.VISIBLE);
                        _selectUnitsView.setVisibility(View.GONE);
                    }
                    else
                    {
                        _noUnitsView.setVisibility(View.GONE);
                        _selectUnitsView.setVisibility(View.VISIBLE);
                        loadUnitsFragment();
                        _adapter.notifyDataSetChanged();
                    }
                }

            }
            catch(Exception ex)
            {
                InformationHandler.logException(this, TAG, "update", ex);
            }
        }
    }

    /**
     * Called from the offline option. It only hides the login panel and leaves the offline
     * container as the click handler set it.
     */
    public void goToOffline()
    {
        _loginView.setVisibility(View.GONE);
    }

    /**
     * Counterpart of goToOffline. It shows the login panel again and leaves the offline
     * container's visibility unchanged.
     */
    public void backFromOffline()
    {
        _loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the root layout id, the same view this class uses for fonts, text size and hiding
     * the keyboard.
     */
    @Override
    public int getMainContentView()
    {
        return R.id.v4_setup_layout_main;
    }

}
