/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The user a service impersonates.
 */
package com.syterel.exchange;

public class Identity {
	final String user;

	public Identity(String user) {
		this.user = user;
	}
}
