/*
 * Runs the settings menu screen: it can gate the menu behind a stored PIN, then opens one of
 * several settings sub-screens as fragments in the main activity's content area. onCreateView
 * inflates the layout and caches its views, and onActivityCreated loads the preferences, creates
 * the sub-fragments, wires the row listeners and then picks either the PIN pad or the menu. The
 * shared fields _prefs, _pinCode and the fragment references must be set in that order, because
 * the PIN check and checkGoTo both read them. checkGoTo consumes one-shot "go to" markers stored
 * in preferences to jump straight into a kiosk sub-screen.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * All four menu rows share one rule: a sub-screen is added only while none of the four
 * sub-fragments is added. Repeated taps therefore never stack screens.
 */
public class MenuSettingsFragment extends Fragment
{
    /**************************************************************************************************
     * CLASS VARIABLES
     *************************************************************************************************/
    // General Variables
    private   GoGetActivity _main;
    /**
     * Root of the inflated layout. setupPin looks up its keypad views here, so it must not be
     * called before onCreateView.
     */
    private   View _view;
    /**
     * Set in onActivityCreated and read by loadSettings and checkGoTo, so neither may run before
     * it is assigned.
     */
    private   SharedPreferences _prefs;
    /**
     * Expected PIN from preferences; an empty value means no PIN is required.
     */
    private   String _pinCode;

    // Enter Pin Elements
    private LinearLayout _enterPinView;
    /**
     * Holds the digits entered so far. It is filled only through addPinKey and cleared by the
     * clear key and by every done press.
     */
    private EditText     _pinView;
    /**
     * Shown only after a wrong PIN, and hidden again by clear or by a correct PIN.
     */
    private TextView     _pinErrorView;

    // Settings List Elements
    private LinearLayout _settingsStartView;
    /**
     * Menu rows; each opens one sub-fragment when tapped.
     */
    private LinearLayout _kioskView;
    /**
     * Hidden in onCreateView and never made visible here. From this screen the rooted kiosk
     * fragment is therefore reached only through checkGoTo.
     */
    private LinearLayout _kioskRootedView;
    private LinearLayout _rdcView;
    private LinearLayout _deviceView;

    // Header Elements
    private ImageView _headerImageView;
    /**
     * Header views in this fragment's layout, restyled by checkGoTo to match the sub-screen it
     * opens.
     */
    private TextView  _headerTextView;
    private LinearLayout _headerLayoutView;

    // Fragments
    private MenuKioskModeFragment       _kioskFragment;
    /**
     * Kept as fields, not locals, because checkGoTo adds these two instances outside
     * onActivityCreated.
     */
    private MenuKioskModeRootedFragment _kioskRootedFragment;

    /**************************************************************************************************
     * CREATION METHODS
     *************************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _view = inflater.inflate(R.layout.v4_menu_settings_fragment, container, false);

        // Pin elements
        _enterPinView = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_pin);
        _pinView      = (EditText)     _view.findViewById(R.id.v4_menusettings_edit_pin);

        // Container for the menu rows. It and _enterPinView are toggled so that only one of them
        // is visible at a time.
        _settingsStartView = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_start);
        _pinErrorView      = (TextView)     _view.findViewById(R.id.v4_menusettings_text_pin_error);

        // List elements
        _kioskView      = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_kioskmode);
        _kioskRootedView = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_kioskmode_root);
        _rdcView        = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_rdc);
        _deviceView     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_layout_device);

        // Header elements
        _headerImageView  = (ImageView)     _view.findViewById(R.id.v4_menusubsettings_image_header);
        _headerTextView   = (TextView)      _view.findViewById(R.id.v4_menusubsettings_text_header);
        _headerLayoutView = (LinearLayout)  _view.findViewById(R.id.v4_menusubsettings_layout_header);

        // The rooted kiosk row starts hidden no matter what preferences say.
        _kioskRootedView.setVisibility(View.GONE);

        return _view;
    }

    /**
     * Order matters here: _prefs before loadSettings, _main before loadSettings (its catch logs
     * through _main), and the fragments before the PIN branch, since checkGoTo may add them at
     * once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        // The fragment is not retained across configuration changes, so this whole setup runs
        // again on recreation.
        setRetainInstance(false);

        // Load Preferences
        _prefs = new ObscuredSharedPreferences(this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()));

        // Set main activity
        _main = (GoGetActivity) getActivity();

        // Load Settings
        loadSettings();

        // References to fragments
        _kioskFragment      = getMenuKioskModeFragment();
        // Unlike its siblings, it is created directly and not through an overridable factory
        // method.
        _kioskRootedFragment      = new MenuKioskModeRootedFragment();
        // These two stay local, captured by the click listeners below. The same instances are
        // reused, so isAdded() reflects whether that exact screen is showing.
        final MenuRDCFragment rdcFragment        = getMenuRDCFragment();
        final MenuDeviceFragment deviceFragment     = getMenuDeviceFragment();

        ((IMainActivity) _main).showBackButton(1, this);
        
        // Setup buttons
        _kioskView.setOnClickListener(new View.OnClickListener() 
        {
            // Every listener repeats the same four-way isAdded() guard, so a tap does nothing
            // while any sub-screen is open.
            @Override
            public void onClick(View v) 
            {
                // Check if a fragment is currently shown, if not show selected path
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded())
                    FragmentUtil.addFragment(getActivity(), _kioskFragment, "MenuSettingsKioskMode", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            }
        });
        
        // Reachable only if the row is shown, which the code here never does.
        _kioskRootedView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Check if a fragment is currently shown, if not show selected path
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded())
                    FragmentUtil.addFragment(getActivity(), _kioskRootedFragment, "MenuSettingsKioskModeRooted", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            }
        });

        // Opens the RDC sub-screen under the tag "MenuSettingsRDC" with the same slide-in
        // animation as the other rows.
        _rdcView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Check if a fragment is currently shown, if not show selected path
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded())
                    FragmentUtil.addFragment(getActivity(), rdcFragment, "MenuSettingsRDC", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            }
        });

        _deviceView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Check if a fragment is currently shown, if not show selected path
                if(!_kioskFragment.isAdded() && !_kioskRootedFragment.isAdded() && !rdcFragment.isAdded() && !deviceFragment.isAdded())
                    FragmentUtil.addFragment(getActivity(), deviceFragment , "MenuSettingsDevice", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            }
        });

        // Show Views
        String remoteUsername = _prefs.getString(getString(R.string.pref_v4_remote_username), "");

        // If no pin code is set or the remote user is the admin account, skip the pin pad
        if(_pinCode.equals("") || remoteUsername.equals("admin@vendor.example"))
        {
            // With no PIN to enter, any pending redirect runs immediately. In the other branch it
            // waits for a correct PIN.
            checkGoTo();

            // The PIN is skipped when it is empty or when the stored remote username equals one
            // fixed account name.
            _enterPinView.setVisibility(View.GONE);
            _settingsStartView.setVisibility(View.VISIBLE);
        }
        else
            setupPin();
    }

    /**************************************************************************************************
     * CREATE FEATURE FRAGMENTS
     *************************************************************************************************/
    protected MenuKioskModeFragment getMenuKioskModeFragment()
    {
        // Protected factory methods let a subclass supply its own fragment subtypes. Each call
        // returns a new instance, and onActivityCreated keeps the one it gets.
        return new MenuKioskModeFragment();
    }

    protected MenuDeviceFragment getMenuDeviceFragment()
    {
        return new MenuDeviceFragment();
    }

    protected MenuRDCFragment getMenuRDCFragment()
    {
        return new MenuRDCFragment();
    }

    /**************************************************************************************************
     * LOAD SETTINGS FUNCTION
     *************************************************************************************************/
    private void loadSettings()
    {
        try
        {
            // An empty default means a missing key leaves the menu unlocked.
            _pinCode = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_settings_pin), "");
        }
        catch (Exception e)
        {
            // Failures are only logged, and _pinCode keeps whatever value it already had.
            _main.addLog(e);
        }
    }

    /**************************************************************************************************
     * SETUP PIN PAD FUNCTION
     *************************************************************************************************/
    private void setupPin()
    {
        // Remove settings from display so user can only access settings from pin enter
        _enterPinView.setVisibility(View.VISIBLE);
        // The menu stays hidden until the done key accepts the PIN.
        _settingsStartView.setVisibility(View.GONE);

        // Initialise pin pad elements
        LinearLayout key0View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_0);
        // Each digit key appends one character through addPinKey, so the entry grows left to right
        // in tap order.
        LinearLayout key1View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_1);
        LinearLayout key2View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_2);
        LinearLayout key3View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_3);
        LinearLayout key4View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_4);
        LinearLayout key5View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_5);
        LinearLayout key6View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_6);
        LinearLayout key7View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_7);
        LinearLayout key8View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_8);
        LinearLayout key9View     = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_9);
        LinearLayout clearKeyView = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_clear);
        LinearLayout doneKeyView  = (LinearLayout) _view.findViewById(R.id.v4_menusettings_text_key_done);

        // Setup pin pad
        key0View.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                addPinKey("0");
            }
        });

        key1View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("1");
            }
        });

        key2View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("2");
            }
        });

        key3View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("3");
            }
        });

        key4View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("4");
            }
        });

        key5View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("5");
            }
        });

        key6View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("6");
            }
        });

        key7View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("7");
            }
        });

        key8View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("8");
            }
        });

        key9View.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                addPinKey("9");
            }
        });

        // Clearing also hides any earlier error, so the user can start again without a stale
        // message.
        clearKeyView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Clear the current pin
                _pinView.setText("");

                // Remove error message
                _pinErrorView.setVisibility(View.GONE);
            }
        });

        doneKeyView.setOnClickListener(new View.OnClickListener() 
        {
            // The entry is trimmed, then compared exactly with the stored PIN. With a PIN of
            // "4821", entering "482" shows the error and clears the field.
            @Override
            public void onClick(View v) 
            {
                // Check pin number
                if(_pinView.getText().toString().trim().equals(_pinCode))
                {
                    // Remove previous issues
                    _pinErrorView.setVisibility(View.GONE);
                    // The field is emptied after a correct PIN too, so reopening the pad never
                    // shows old digits.
                    _pinView.setText("");

                    // Pin correct show settings
                    _enterPinView.setVisibility(View.GONE);
                    // Redirects run only after the menu is visible, matching the no-PIN path.
                    _settingsStartView.setVisibility(View.VISIBLE);

                    // Check where to be redirected to
                    checkGoTo();
                }
                else
                {
                    // Clear entered pin
                    _pinView.setText("");

                    // Show error message
                    _pinErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Function for adding to pin code
    private void addPinKey(String key)
    {
        // Concatenates the Editable's text with the key, e.g. "12" + "3" gives "123". There is no
        // length limit.
        _pinView.setText(_pinView.getText() + key);
    }

    /**
     * Reads the go-to preference and handles at most one kiosk marker per call, removing that
     * marker from the stored string before opening the matching fragment. Other markers stay for
     * later consumers.
     */
    private void checkGoTo()
    {
        // Get goto details if any exist
        String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");

        // Kiosk Mode ("-kioskmoderoot" also contains "-kioskmode", so exclude it here)
        if(goTo.contains("-kioskmode") && !goTo.contains("-kioskmoderoot"))
        {
            // Every occurrence is removed. For example, "-kioskmode-rdc" becomes "-rdc", which is
            // written back.
            String remainingGoTo = goTo.replace("-kioskmode", "");

            // Remove goto
            _prefs.edit().putString(getString(R.string.pref_v4_go_to), remainingGoTo).apply();

            // It uses the same slide-in as the menu rows, but a different tag from the row
            // listener, and it skips the isAdded() guard.
            FragmentUtil.addFragment(this.getActivity(), _kioskFragment, "MenuSettingsSubKiosk", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            // The header is restyled after the fragment is added, to show which kiosk screen was
            // opened.
            _headerImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_kiosk));
            _headerTextView.setText(R.string.text_menusettings_kioskmode);
            _headerLayoutView.setBackgroundColor(getResources().getColor(R.color.v4_color_pink));
        }
        else if(goTo.contains("-kioskmoderoot")){
            // For "-kioskmoderoot-kioskmode" this branch runs first and leaves "-kioskmode"
            // stored, so the next call opens the plain kiosk screen.
            String remainingGoTo = goTo.replace("-kioskmoderoot", "");

            // Remove goto
            _prefs.edit().putString(getString(R.string.pref_v4_go_to), remainingGoTo).apply();

            // This is the only path in this class that adds the rooted kiosk fragment.
            FragmentUtil.addFragment(this.getActivity(), _kioskRootedFragment, "MenuSettingsSubKioskRooted", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
            _headerImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_kiosk));
            _headerTextView.setText(R.string.text_menusettings_kioskmode_rooted);
            // Purple, where the plain kiosk branch uses pink, so the two headers can be told
            // apart.
            _headerLayoutView.setBackgroundColor(getResources().getColor(R.color.v4_color_purple));
        }
    }
}
