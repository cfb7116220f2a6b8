/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An attendee's answer to a meeting request.
 */
package com.syterel.exchange;

public enum ResponseType {
	UNKNOWN, ORGANIZER, TENTATIVE, ACCEPTED, DECLINED, NO_RESPONSE_RECEIVED
}
