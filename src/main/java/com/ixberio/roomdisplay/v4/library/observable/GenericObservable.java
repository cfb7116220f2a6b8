/*
 * Wraps java.util.Observable so one call marks the object changed and notifies every registered
 * observer; an exception thrown by an observer is logged and not passed on.
 */
package com.ixberio.roomdisplay.v4.library.observable;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.util.Observable;

public class GenericObservable extends Observable {

    private static final String TAG = "GenericObservable";

	public GenericObservable(){
		super();
	}
	
	/**
	 * Set changed and notify observers
	 */
	public void triggerChanged(){
		try{
			// setChanged must come first, because notifyObservers does nothing while the changed
			// flag is clear.
			setChanged();
			notifyObservers();
		} catch(Throwable e){
			InformationHandler.logException(null, TAG, "triggerChanged", e);
		}
	}
	
	
}
