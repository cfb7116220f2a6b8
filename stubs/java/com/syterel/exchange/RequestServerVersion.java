/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The Exchange version the requests are written for.
 */
package com.syterel.exchange;

public enum RequestServerVersion {
	EXCHANGE_2007, EXCHANGE_2010
}
