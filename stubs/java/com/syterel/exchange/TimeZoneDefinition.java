/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A time zone the server knows, by its display name, e.g. "(UTC+01:00) Europe/Berlin".
 */
package com.syterel.exchange;

public class TimeZoneDefinition {
	private String name;

	TimeZoneDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
