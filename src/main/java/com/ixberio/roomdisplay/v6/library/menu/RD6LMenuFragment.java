package com.ixberio.roomdisplay.v6.library.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v5.library.menu.RD5LMenuFragment;
import com.ixberio.roomdisplay.v6.library.menu.calendar.RD6MenuCalendarFragment;
import com.ixberio.roomdisplay.v6.library.menu.settings.RD6LMenuSettingsFragment;
import com.ixberio.v4.library.R;

/**
 * Menu fragment that inflates the shared menu layout but looks up its entries by the v6 library
 * ids, and supplies v6 settings and calendar fragments to the base menu.
 */
public class RD6LMenuFragment extends RD5LMenuFragment
{
    public RD6LMenuFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle)
    {
        // The layout comes from the v4 library while the ids below come from the v6 library; each
        // lookup returns null unless that id exists in this layout.
        _view = inflater.inflate(R.layout.v4_menu_fragment, container, false);

        _editView = (LinearLayout)_view.
            findViewById(com.ixberio.roomdisplay.v6.library.R.id.v6_menustart_layout_edit);

        _calendarView = (LinearLayout)_view.
            findViewById(com.ixberio.roomdisplay.v6.library.R.id.v4_menustart_layout_calendar);

        _quickBookView = (LinearLayout)_view.
            findViewById(com.ixberio.roomdisplay.v6.library.R.id.v4_menustart_layout_quickbook);
        
        _settingsView = (LinearLayout)_view.
            findViewById(com.ixberio.roomdisplay.v6.library.R.id.v4_menustart_layout_settings);

        _amenetiesView = (LinearLayout)_view.
            findViewById(com.ixberio.roomdisplay.v6.library.R.id.v4_menustart_layout_amenities);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // The fragment is not kept across configuration changes, so the cached child fragments are
        // looked up again after the activity is recreated.
        setRetainInstance(false);

        // The nearby-rooms entry is handled only for major versions 5 and 6; INVISIBLE keeps its
        // space in the row so the other entries do not shift.
        if (_main.getAppMajorVersion() == 6 || _main.getAppMajorVersion() == 5)
        {
            if (!_main.hasRoomsNearby())
            {
                _editView.setVisibility(View.INVISIBLE);
            }
            else // rooms nearby are available
            {
                _editView.setVisibility(View.VISIBLE);
            }
        }

        // The book fragment is taken from the activity on every activity creation rather than kept
        // from an earlier instance.
        _bookFrag = _main.getLoadedBookFragment();

        //create this within the first load for V6
        getOrCreateCalendarFragment();
    }

    /**
     * Gets an instance of the menu settings fragment and return it. If the
     * fragment has not been instantiated then one will be created before
     * returning the fragment object.
     */
    @Override
    protected MenuSettingsFragment getMenuSettingsFragment()
    {
        if (_settingsFrag == null)
        {
            // Reusing a fragment already registered under this tag avoids adding a second settings
            // fragment after recreation. The cast fails if that tag holds a fragment of another
            // type.
            _settingsFrag = ((RD6LMenuSettingsFragment)getActivity().
                getSupportFragmentManager().
                findFragmentByTag("MenuSettings"));
        }

        if (_settingsFrag == null)
        {
            // The new fragment is only created here; adding it under the "MenuSettings" tag is
            // left to the caller.
            _settingsFrag = new RD6LMenuSettingsFragment();
        }

        return _settingsFrag;
    }

    /**
     * Gets an instance of the menu calendar fragment and return it. If the
     * fragment has not been instantiated then one will be created before
     * returning the fragment object.
     */
    @Override
    protected MenuCalendarFragment getOrCreateCalendarFragment()
    {
        if (_calendarFrag == null)
        {
            // Reusing a fragment already registered under this tag avoids a duplicate calendar
            // fragment; the cast requires the tag to hold an RD6MenuCalendarFragment.
            _calendarFrag = ((RD6MenuCalendarFragment)getActivity().
                getSupportFragmentManager().
                findFragmentByTag("MenuCalendar"));
        }

        if (_calendarFrag == null)
        {
            _calendarFrag = (RD6MenuCalendarFragment)new RD6MenuCalendarFragment();
        }

        return _calendarFrag;
    }
}
