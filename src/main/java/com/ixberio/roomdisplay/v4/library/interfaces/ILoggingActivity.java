package com.ixberio.roomdisplay.v4.library.interfaces;

import com.ixberio.roomdisplay.v4.library.log.Logging;

/**
 * Interface that allow the application log to some activity like logger.
 * **/

public interface ILoggingActivity {
	/**
	 * Implemented by screens that keep an in-app log; InformationHandler.logException calls the
	 * addMessage overloads.
	 */
	public void addMessage(String message);
	public void addMessage(String message, Exception e);
	public void addLog(String message);
	public void addLog(String level, Exception e);
	public void addLog(Exception ex);
	public Logging getLogger();
	
}
