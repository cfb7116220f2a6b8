/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Standard MAPI property sets.
 */
package com.syterel.exchange;

public enum StandardPropertySet {
	COMMON, TASK
}
