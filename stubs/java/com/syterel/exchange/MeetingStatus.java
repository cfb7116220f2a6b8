/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Meeting status of a calendar item.
 */
package com.syterel.exchange;

public enum MeetingStatus {
	NON_MEETING, MEETING, RECEIVED, CANCELED
}
