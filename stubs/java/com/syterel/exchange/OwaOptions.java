/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The web-access options of a mailbox: its time zone id.
 */
package com.syterel.exchange;

public class OwaOptions {
	private String timeZone;

	OwaOptions(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeZone() {
		return timeZone;
	}
}
