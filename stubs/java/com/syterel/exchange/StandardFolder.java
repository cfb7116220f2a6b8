/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Well-known folders of a mailbox.
 */
package com.syterel.exchange;

public enum StandardFolder {
	CALENDAR
}
