/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The time zones a GetServerTimeZones request returned.
 */
package com.syterel.exchange;

import java.util.List;

public class GetServerTimeZonesResponse {
	private List<TimeZoneDefinition> timeZoneDefinitions;

	GetServerTimeZonesResponse(List<TimeZoneDefinition> timeZoneDefinitions) {
		this.timeZoneDefinitions = timeZoneDefinitions;
	}

	public List<TimeZoneDefinition> getTimeZoneDefinitions() {
		return timeZoneDefinitions;
	}
}
