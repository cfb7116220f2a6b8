/*
 * Adapts the v5 main activity to v6 by supplying the v6 layout, night screen, setup, device-admin
 * and menu/booking fragments, plus the v6 update file names. When setupNfc runs, RFID users are
 * downloaded from a CSV only if RFID is enabled and a CSV URL is stored; otherwise the stored URL
 * is deleted. While the activity is resumed, NFC foreground dispatch sends scanned tags back here
 * through onNewIntent. There the tag id is hex-encoded and matched against the loaded users, the
 * match becomes the current user, and it is handed to the RFID confirmation fragment if that
 * fragment is ready to scan. Shared preferences hold the signed-in user flags, and setupActivity
 * resets them.
 */
package com.ixberio.roomdisplay.v6.library.main;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v5.library.helper.CSVHelper;
import com.ixberio.roomdisplay.v5.library.main.RD5LMainV5Activity;
import com.ixberio.roomdisplay.v5.library.view.BookOtherRoomsFragment;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.events.RD6EventHandler;
import com.ixberio.roomdisplay.v6.library.menu.RD6LMenuFragment;
import com.ixberio.roomdisplay.v6.library.menu.calendar.RD6MenuCalendarFragment;
import com.ixberio.roomdisplay.v6.library.nightscreen.RD6LNightScreenFragmentActivity;
import com.ixberio.roomdisplay.v6.library.security.RD6LScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v6.library.setup.RD6LSetup2Activity;
import com.ixberio.roomdisplay.v6.library.util.RfidConfirmationFragment;
import com.ixberio.roomdisplay.v6.library.view.RD6LBookOtherRoomsFragment;

import java.io.IOException;
import java.util.ArrayList;

public class RD6LMainActivity extends RD5LMainV5Activity
{
	// ============================================================
	// CONSTANTS
	// ============================================================
	
	private static final String TAG = "RD6MActivity";
	/**
	 * Read from preferences in setupNfc, and reset to empty when RFID is disabled or no URL is
	 * stored.
	 */
	protected String csvUrl;
	
	/**
	 * Stays null unless the CSV download and load both succeed; getRfidUsers returns it unchanged,
	 * so callers must handle null.
	 */
	private ArrayList<User> users;
	
	/**
	 * Static and assigned only in setupAutoUpdate, so it is null until that method has run.
	 */
	public static String ROOM_DISPLAY_6_FILE;

	// ============================================================
	// FRAGMENTS
	// ============================================================
	
	protected RfidConfirmationFragment rfidconfirmationFrag;
	/**
	 * Cached calendar fragment, filled lazily by getOrCreateCalendarFragment.
	 */
	protected MenuCalendarFragment _calendarFrag;
	
	private Fragment _eventsFrag;
	
	// ============================================================
	// VARIABLES
	// ============================================================
	protected NfcAdapter mNfcAdapter;
	/**
	 * Created in setupNfc; findRfidUser reads users through it, so setupNfc must run before a tag
	 * intent is handled.
	 */
	protected CSVHelper csvhlp;
	
	/**
	 * Re-delivers tag intents to this activity with SINGLE_TOP, so they arrive in onNewIntent
	 * instead of starting a new instance.
	 */
	protected PendingIntent pendingIntent;
	protected IntentFilter[] mIntentFilters;
	protected String[][] mTechLists;
	
	// shared preferences
	protected SharedPreferences.Editor editor;
	
	/**
	 * Foreground dispatch is only valid while the activity is in the foreground, so it is enabled
	 * here and disabled in onPause.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		// The adapter is null on devices without NFC, and then no dispatch is set up.
		if(mNfcAdapter != null)
		{
			// Passing null filters and null tech lists makes every discovered tag dispatch to this
			// activity.
			mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if(mNfcAdapter != null)
		{
			// Android requires dispatch to be disabled before the activity leaves the foreground.
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}
	
	// ============================================================
	// GETTERS AND SETTERS
	// ============================================================
	
	@Override
	public PinFragment getPinFragment( )
	{
		return _pinFrag;
	}

	// ============================================================
	// UPDATING
	// ============================================================
	
	@Override
	public void setupAutoUpdate()
	{
		ROOM_DISPLAY_6_FILE = "RoomDisplay6.apk";
		// The updater reads the version from the named text file and fetches the v6 APK; this
		// activity observes it for update notifications.
		_gogetUpdater = new GoGetUpdater(this, _prefs, "version6.txt", ROOM_DISPLAY_6_FILE);
		_gogetUpdater.addObserver(this);
	}

	// ============================================================
	// OVERRIDE CONTEXT METHODS
	// ============================================================
	
	@Override
	protected void setThisContentView( )
	{
		setContentView(R.layout.v4_main_activity);
	}
	
	@Override
	protected Intent getNightScreen( )
	{
		return new Intent().setClass(getApplicationContext(), RD6LNightScreenFragmentActivity.class);
	}
	
	@Override
	protected Intent getIntent( Context context )
	{
		return new Intent(context, RD6LMainActivity.class);
	}

	@Override
	protected Intent getSetupIntent( Context context )
	{
		return new Intent(context, RD6LSetup2Activity.class);
	}
	
	@Override
	public ComponentName getDeviceAdminComponent( )
	{
		return new ComponentName(this, RD6LScreenDeviceAdminReceiver.class);
	}
	
	// ============================================================
	// OVERRIDE FRAGMENT METHODS
	// ============================================================
	
	@Override
	protected void addMainFragment( )
	{
		// Only creates the v6 main fragment and stores it in _mainFrag.
		_mainFrag = new RD6LMainFragment();
	}

	@Override
	protected MenuFragment loadMenuFragment( )
	{
		return new RD6LMenuFragment();
	}

	@Override
	protected BookOtherRoomsFragment getBookFragment( )
	{
		return new RD6LBookOtherRoomsFragment();
	}
	
	/* Sets up NFC foreground dispatch and loads the RFID users from the configured CSV
	 * 
	 * */
	@Override
	protected void setupNfc()
	{
		// Returns null when the device has no NFC hardware; onResume and onPause guard on this.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);  
	    pendingIntent = PendingIntent.getActivity(
	        this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);  
	    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);  
	    mIntentFilters = new IntentFilter[] {  
	            ndef,  
	    };  
	  
	    mTechLists = new String[][] { new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() } };  
		
	    
		// Read the RFID users from the csv
	    
		csvhlp = new CSVHelper(this);
		// Defaults to an empty string when the key is absent.
		csvUrl = PreferenceWrapper.getString(_prefs, getString(R.string.config_v6_rfid_csv_url), "");
		
		// With RFID disabled, even a stored URL is dropped, so re-enabling RFID later requires the
		// URL to be configured again.
		if (csvUrl.isEmpty() || !rfidEnabled()) //removes the stored csv url
		{	
			csvUrl = "";
			_prefs.edit().remove(getString(R.string.config_v6_rfid_csv_url)).apply();
		}
		else //Download users from online
		{
			try
			{	
				// Download csv file from csvUrl
				if(csvhlp.downloadFileTo(csvUrl, csvhlp.getRFIDFilePath()))
				{
					csvhlp.loadUsersFromCSV(csvhlp.getRFIDFilePath()); //Turn CSV file into Users stored in an array containing contact details
					users = csvhlp.getUsers(); 
				}
			}
			catch(IOException e)
			{
				// An I/O failure is logged, and the activity continues without RFID users.
				InformationHandler.logException(this, TAG, "setupNfc", e);
			}
		}
	}
	
	/**
	 * Encodes each byte as two lowercase hex digits, high nibble first; for example {0x04,
	 * (byte)0xA1} gives "04a1". Null or empty input returns null.
	 */
	protected String bytesToHexString(byte[] src) 
	{  
	    StringBuilder stringBuilder = new StringBuilder();  
	    if(src == null || src.length <= 0) 
	    {  
			return null;  
	    }  
		char[]buffer = new char[2];  
		for(int i=0;i<src.length;i++) 
		{  
			// The byte is sign-extended to an int before the shift, so the 0x0F mask is what keeps
			// only the high nibble; for 0xA1 this gives 0xA, which becomes 'a'.
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);;  
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);; 
			// Also prints each digit pair to standard output.
			System.out.println(buffer);  
			stringBuilder.append(buffer);
		}  
		return stringBuilder.toString();  
		
	}
	
	@Override
	public void setupActivity()
	{
		// The superclass setup runs first, so _prefs is ready before the editor is taken from it.
		super.setupActivity();
		
		
		this.editor = _prefs.edit();
		
		// Clears any user left signed in from a previous run.
		removePrefUser();
		
		// Replaces whatever event handler the superclass setup assigned with the v6 handler.
		_eventHandler = new RD6EventHandler(this, _prefs);
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		
		super.onNewIntent(intent);
		
		if(intent.getAction() != null)
		{
			try
			{
				if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) ||
					intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) 
				{
					Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// The tag id is compared as lowercase hex against each user's uiid.
					String tagId = bytesToHexString(tag.getId());
					// Looked up under the same tag that setRfidConfirmationFragment uses when
					// adding it.
					rfidconfirmationFrag = (RfidConfirmationFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationPinFrag");
					if(findRfidUser(tagId))
					{				
						// The current user is already set by findRfidUser; it is passed on only
						// when the confirmation fragment exists and is waiting for a scan.
						if(rfidconfirmationFrag != null &&  rfidconfirmationFrag.getIsReadyToScan())
						{
							rfidconfirmationFrag.rfidScan(getCurrentUser());
						}
					}
					else
					{
						// Unknown tags produce a short toast that ends with the scanned hex id.
						Toast.makeText(this, getString(com.ixberio.v4.library.R.string.rfid_not_in_database_msg) + " " + tagId, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
			catch(Exception e)
			{
				// Any failure, such as a missing tag extra, is logged instead of crashing the
				// activity.
				InformationHandler.logException(this, TAG, "setupNfc", e);
			}
		}
	}
	
	/**
	 * Linear scan with no early exit, so if several users share the tag id, the last match becomes
	 * the current user.
	 */
	private boolean findRfidUser( String tagId )
	{
		boolean isRfidUser = false;
		
		for (int i = 0; i < csvhlp.getUsers().size(); i++)
		{
			if(csvhlp.getUsers().get(i).getUiid().equals(tagId))
			{
				setCurrentUser(csvhlp.getUsers().get(i));
				isRfidUser = true;
			}
		}
		
		return isRfidUser;
	}
	
	/**
	 * RFID stays off unless the preference is explicitly set to true.
	 */
	protected boolean rfidEnabled()
	{
		return PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_rfid_enabled), false);
	}
	
	/**
	 * apply writes asynchronously, so the cleared flags reach disk in the background.
	 */
	protected void removePrefUser()
	{
		editor.putBoolean("userOnline", false);
		editor.putBoolean("isRd6User",false);
		editor.remove("currentUserEmail");
		editor.remove("currentUserName");
		editor.apply();
	}
	 
	/**
	 * Requires a non-null current user; commit writes synchronously, and the stored name is the
	 * first name and surname joined by a space.
	 */
	protected void addUserToPrefs()
	{
		editor.putBoolean("userOnline", true);
		editor.putBoolean("isRd6User",true);
		editor.putString("currentUserEmail", getCurrentUser().getEmail());
		editor.putString("currentUserName", getCurrentUser().getName() + " " + getCurrentUser().getSurname());
		editor.commit();
	}

	// ============================================================
	// INNER FRAGMENT METHODS
	// ============================================================

	protected void setRfidConfirmationFragment( )
	{
		rfidconfirmationFrag = new RfidConfirmationFragment();

		// Added under the "ConfirmationPinFrag" tag into the PIN view container, the same tag that
		// onNewIntent and getRfidConfirmationFragment search for.
		FragmentUtil.addFragment(
			this,
			rfidconfirmationFrag,
			"ConfirmationPinFrag",
			com.ixberio.v4.library.R.id.v4_pin_view,
			0,
			false
		);
	}
	
	@Override
	public Fragment getRfidConfirmationFragment( )
	{
		FragmentManager fm = getSupportFragmentManager();
		
		// Reuses an existing fragment found by tag, and adds a new one only when none is found.
		rfidconfirmationFrag = (RfidConfirmationFragment) fm.findFragmentByTag("ConfirmationPinFrag");
		
		if (rfidconfirmationFrag == null)
		{
			setRfidConfirmationFragment();
		}
		
		return rfidconfirmationFrag;
	}
	


	@Override
	public void reloadCalenderView( )
	{	
		_calendarFrag = getOrCreateCalendarFragment();
		_calendarFrag.reloadDay();
	}

	/**
	 * Prefers the cached field, then a fragment registered under "MenuCalendar", and otherwise
	 * creates a new RD6 calendar fragment without adding it to the manager.
	 */
	private MenuCalendarFragment getOrCreateCalendarFragment( )
	{
		FragmentManager fm = getSupportFragmentManager();
		if (_calendarFrag == null)
		{
			_calendarFrag = (RD6MenuCalendarFragment) fm.findFragmentByTag("MenuCalendar");
		}

		if(_calendarFrag == null)
		{
		 _calendarFrag = new RD6MenuCalendarFragment();
		}
		return _calendarFrag;
	}


	
	@Override
	public ArrayList<User> getRfidUsers()
	{
		return users;
	}
	
}
