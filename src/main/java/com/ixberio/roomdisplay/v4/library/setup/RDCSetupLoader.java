/*
 * Runs the two network steps of setup on worker threads and reports each outcome to Observers
 * through a Handler. doLoginAndFetch fetches a map of units, which getUnits returns sorted by
 * value. doLoadSettings registers a chosen key, loads its settings and records the registration in
 * preferences. After each notification, observers read hasErrors, hasCredentionalError and
 * isLaststep to learn which step ended and how.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActions;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalLicenseManager;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.v4.library.R;

import de.timroes.axmlrpc.XMLRPCServerException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class RDCSetupLoader extends Observable {
	
	private SharedPreferences _prefs;
	private Setup2Activity _setup;
	private Map<String, String> _units;
	private Thread _thread;
	/**
	 * Set only by the handler: message 0 clears it and message 1 sets it.
	 */
	private boolean _hasError;
	private boolean _hasCredError = false;
	/**
	 * False while the login step runs and true for the settings step, so observers can tell which
	 * step a notification belongs to.
	 */
	private boolean _lastStep;
	public RDCSetupLoader(Setup2Activity setup, SharedPreferences prefs){
		_prefs = prefs;
		_setup = setup;
		_lastStep = false;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the loader, so
	 * observers are called on that thread and not on the worker.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
			case 0 : 
				_hasError = false;
				break;
			case 1 :
				_hasError = true;
				break;
			}
			// Without setChanged, Observable.notifyObservers skips every observer.
			setChanged();
			notifyObservers();
			
		}
	};
	
	public void doLoginAndFetch(){
		_hasError = false;
		_hasCredError = false;
		_lastStep = false;
		_thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	
		    	// Gives the worker thread a Looper; loop() is never called, so the thread still
		    	// ends when run returns.
		    	Looper.prepare();
				try {
					// _units is written before the message is sent, so observers can read it once
					// notified.
					_units = DrupalActions.retriveKeys(_prefs, _setup, false);
					handler.sendMessage(Message.obtain(handler, 0));
				} catch (XMLRPCServerException e) {
					// Only an HTTP 401 sets the credential flag; the next login clears it.
					if(e.getErrorNr() == 401)
						_hasCredError = true;
					handler.sendMessage(Message.obtain(handler, 1));
				}catch(Exception e){
					handler.sendMessage(Message.obtain(handler, 1));
				}
		    	
		    }
		});
		// Only Throwables that escape both catches reach this handler, and it just logs them, so
		// observers are not notified.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    @Override
		    public void uncaughtException(Thread th, Throwable ex) {
		        Log.e("RDCSetupLoader", "doLoginAndFetch", ex);
		    }
		});
		_thread.start();
	};
	
	public void doLoadSettings(final String key){
		_hasError = false;
		_lastStep = true;
		_thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	Looper.prepare();
				// Registration, settings load and the preference writes run in this order; the
				// flags are written only when both steps succeed. _lastStep stays set, so a failure
				// reaches observers as a last-step error; the next login clears it.
				if (DrupalLicenseManager.doRegistration(_prefs, _setup, key, false).equals("success")){
					if (DrupalSettingsStorer.loadSettings(_setup, _prefs, key)){
						// Three separate edits, each applied on its own.
						_prefs.edit().putBoolean(_setup.getString(R.string.app_registered), true).apply();
						_prefs.edit().putString(_setup.getString(R.string.app_licensekey), key).apply();
						_prefs.edit().putBoolean(_setup.getString(R.string.settings_updated), true).apply();
						handler.sendMessage(Message.obtain(handler, 0));
						}else{
							handler.sendMessage(Message.obtain(handler, 1));	
						}
				}else{
						handler.sendMessage(Message.obtain(handler, 1));
						
					}					    	
				}
			});
		// Nothing in run catches exceptions, so any throw from registration or settings loading
		// ends here; it is logged and observers get no notification.
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    @Override
		    public void uncaughtException(Thread th, Throwable ex) {
		        Log.e("RDCSetupLoader", "doLoginAndFetch", ex);
		    }
		});
		_thread.start();
	}	
	
	/**
	 * Call only after a successful fetch; before that _units is null and sortByValues fails on it.
	 */
	public Map<String, String> getUnits(){
		
		return sortByValues(_units);
	}	
	public boolean hasCredentionalError(){
		return _hasCredError;
	}
	public boolean hasErrors(){
		return _hasError;
	}	
	public boolean isLaststep(){
		return _lastStep;
	}	
	/**
	 * Copies the entries into a list, sorts them by value with the stable Collections.sort, and
	 * reinserts them in that order. For example, {a="Room B", b="Room A"} returns b then a, and
	 * entries with equal values keep their input order.
	 */
	public static <K extends Comparable,V extends Comparable> Map<K,V> sortByValues(Map<K,V> map){
		List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());
	 
		Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {
			@Override
			public int compare(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
				return entry1.getValue().compareTo(entry2.getValue());
			}
		});
	 
		//LinkedHashMap will keep the keys in the order they are inserted
		//which is currently sorted on natural ordering
		Map<K,V> sortedMap = new LinkedHashMap<K,V>();
	 
		// Insertion into the LinkedHashMap keeps the sorted order for iteration.
		for(Map.Entry<K,V> entry: entries){
			sortedMap.put(entry.getKey(), entry.getValue());
		}
	 
		return sortedMap;
	}
}
