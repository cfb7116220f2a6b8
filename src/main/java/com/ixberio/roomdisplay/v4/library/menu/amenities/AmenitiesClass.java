/*
 * Fragment that shows the room's amenity buttons and wires each one to a shared popup.
 * onCreateView inflates the screen. onActivityCreated then loads preferences and the SMTP and
 * receiver settings, builds one AmenitiesPopup sized to its own content, and walks every
 * AmenitiesButtons constant. Enabled amenities are shown and get a click listener; disabled ones
 * are collapsed, and their equipment slots are refilled by later visible items from another
 * parent. When the matching receiver is configured, a click fills an AmenitiesMailInfo for the
 * popup; otherwise the popup only appears briefly.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.roomdisplay.v4.library.views.AmenitiesPopup;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AmenitiesClass extends Fragment
{
    /**
     * These hold the same numbers as AmenitiesButtons.EQUIPMENT and SERVICE, and AmenitiesMailInfo
     * compares button types against them.
     */
    public static final int EQUIPMENT = 1;
    public static final int SERVICE = 2;

	private View _view;
    private SharedPreferences _prefs;
    /**
     * Held weakly, so the transport can be collected; each click reads it again and skips setting
     * the handler when it is gone.
     */
    private WeakReference<SmtpTransport> _smtp;

    private MainV4Activity _main;

	private TextView _room_name;

    /**
     * Set by loadSettings; each is true when a receiver address is stored for that category, and
     * it selects each button's click behaviour.
     */
    private boolean _equipmentEnabled;
    private boolean _serviceEnabled;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _view = inflater.inflate(R.layout.v4_amenities_fragment, container, false);
        _room_name = (TextView) _view.findViewById(R.id.v4_amenities_room_name);
        
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        
        // Every preference read on this screen goes through this ObscuredSharedPreferences wrapper
        // around the default store: loadSettings and the per-button enabled checks. It must
        // therefore be created before either of them runs.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        // _main must be set before loadSettings, which passes it to the SMTP lookup.
        _main = (MainV4Activity) getActivity();
        _main.addLog("AmenitiesClass: onActivityCreated: start");

        loadSettings();
        
        LayoutInflater inflater = (LayoutInflater) _main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.v4_amenities_popup, (ViewGroup) _view, false);

        // Measuring with UNSPECIFIED lets the popup layout report its natural size, which becomes
        // the popup's fixed width and height.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final AmenitiesPopup pw = new AmenitiesPopup(layout, layout.getMeasuredWidth(), layout.getMeasuredHeight(), false);

        // The same popup instance is handed to the activity here and reused by every button's
        // listener below.
        _main.registerHideCallbacks(pw);

        // Queue, oldest first, of equipment item containers hidden so far; service items are never
        // queued.
        final List<LinearLayout> hidden = new ArrayList<LinearLayout>();

        boolean showService = false;
        boolean showEquipment = false;
        
        // Constants are visited in declaration order, which is also the order in which hidden
        // slots get refilled.
        for (final AmenitiesButtonInfo.AmenitiesButtons butt : AmenitiesButtonInfo.AmenitiesButtons.values())
        {
            if (butt.getEnabled(_prefs, _main))
            {
                // Once a category has one enabled button, its flag stays true; the flags decide
                // section visibility after the loop.
                if (!showService && (butt.getType() == AmenitiesButtonInfo.AmenitiesButtons.SERVICE))
                {
                    showService = true;
                }
                
                if (!showEquipment && (butt.getType() == AmenitiesButtonInfo.AmenitiesButtons.EQUIPMENT))
                {
                    showEquipment = true;
                }

                LinearLayout item = (LinearLayout) _view.findViewById(butt.getItemId());
                
                if (item != null)
                {
                    item.setVisibility(View.VISIBLE);
                    
                    // Refills the oldest hidden equipment slot when it sits under a different
                    // parent; within the same parent, GONE already closes the gap. For example, if
                    // item_2 is hidden and item_5 is the next enabled equipment item under another
                    // parent, the views swap parents and item_2 leaves the queue. Service items
                    // never trigger a swap.
                    if (hidden.size() > 0)
                    {
                        if (!((LinearLayout)hidden.get(0)).getParent().equals(item.getParent()) && (butt.getType() != AmenitiesButtonInfo.AmenitiesButtons.SERVICE))
                        {
                            switchChild(item, hidden.get(0));
                            hidden.remove(0);
                        }
                    }
                }
                
                // The button is looked up from the whole fragment view rather than from its item,
                // so it is still found after a swap.
                TextView but = (TextView) _view.findViewById(butt.getButtonId());

                // The mail path is used only when a receiver is configured for this button's
                // category.
                if (((butt.getType() == AmenitiesButtonInfo.AmenitiesButtons.SERVICE) && _serviceEnabled) || ((butt.getType() == AmenitiesButtonInfo.AmenitiesButtons.EQUIPMENT) && _equipmentEnabled))
                {
                    but.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View arg0)
                        {
                            // A click while the popup is already open is ignored.
                            if (!pw.isShowing())
                            {
                                AmenitiesMailInfo info = new AmenitiesMailInfo();

                                // Title and organizer come from the current event when there is
                                // one; otherwise they stay empty and AmenitiesMailInfo leaves
                                // those lines out.
                                if (_main.getCurrentEvent() != null)
                                {
                                    info.setMeetingTitle(_main.getCurrentEvent().getTitle());
                                    info.setOrganizer(_main.getCurrentEvent().getOrganizer());
                                }

                                info.setRoomName(_main.getRoomName());
                                
                                info.setMailInfo(butt);
                                
                                pw.setMailInfo(info);

                                SmtpTransport trans = _smtp.get();

                                if (trans != null)
                                {
                                    pw.setHandler(trans.getHandler());
                                }

                                pw.showAtLocation((View) _main.findViewById(R.id.v4_main_start), Gravity.CENTER, 0, 0);
                            }
                        }
                    });
                }
                else
                {
                    but.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View arg0)
                        {
                            if (!pw.isShowing())
                            {
                                pw.showAtLocation((View) _main.findViewById(R.id.v4_main_start), Gravity.CENTER, 0, 0);
                                // With no receiver for this category, the popup is shown without
                                // setting mail info here, and a hide timer is started with an
                                // argument of 1.
                                pw.startHideTimer(1);
                            }
                        }
                    });
                }
            }
            else
            {
                // For a disabled amenity, the item is collapsed, and equipment items are queued so
                // a later visible item can take their place.
                LinearLayout item = (LinearLayout) _view.findViewById(butt.getItemId());

                if (item != null)
                {
                    item.setVisibility(View.GONE);

                    if (butt.getType() != AmenitiesButtonInfo.AmenitiesButtons.SERVICE)
                    {
                        hidden.add(item);
                    }
                }
            }
        }

        LinearLayout callback = (LinearLayout) _view.findViewById(R.id.v4_amenities_service_layout);

        if (callback != null)
        {
            // INVISIBLE rather than GONE keeps the section's space in the layout when none of its
            // buttons is enabled.
            callback.setVisibility(showService ? View.VISIBLE : View.INVISIBLE);
        }
        
        LinearLayout equipment = (LinearLayout) _view.findViewById(R.id.v4_amenities_equipment_layout);

        if (equipment != null)
        {
            equipment.setVisibility(showEquipment ? View.VISIBLE : View.INVISIBLE);
        }

        _room_name.setText(_main.getRoomName());
        
        _main.showBackButton(1, this);
        _main.addLog("AmenitiesClass: onActivityCreated: done");
    }

    /**
     * Looks up the SMTP transport and treats a category as enabled when its receiver preference is
     * non-empty. A missing preference reads as empty, so that category falls back to the
     * popup-only click.
     */
    private void loadSettings()
    {
        _smtp = new WeakReference<SmtpTransport>(InformationHandler.getSmtpTransporter(_main, _prefs));

        _equipmentEnabled = !PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_amenities_smtp_equipment_receiver), "").equals("");
        _serviceEnabled = !PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_amenities_smtp_service_receiver), "").equals("");
    }

    /**
     * Swaps two views between their parents. The caller only passes views whose parents differ.
     */
    private void switchChild(View v1, View v2)
    {
        // just a swap. 2 replaces 1 and 1 replaces 2

        ViewGroup parent1 = (ViewGroup) v1.getParent();
        ViewGroup parent2 = (ViewGroup) v2.getParent();

        // Both views are removed before either is added, because a view can have only one parent
        // at a time.
        parent1.removeView(v1);
        parent2.removeView(v2);

        // addView without an index appends, so each moved view ends up last in its new parent
        // rather than at the other view's old position.
        parent1.addView(v2);
        parent2.addView(v1);
    }
}
