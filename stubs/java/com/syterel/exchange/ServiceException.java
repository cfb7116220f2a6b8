/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A request the (stand-in) server refused; the message says why.
 */
package com.syterel.exchange;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
