/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Types of extended MAPI properties.
 */
package com.syterel.exchange;

public enum MapiPropertyType {
	STRING, BOOLEAN, BINARY, SYSTEM_TIME, INTEGER
}
