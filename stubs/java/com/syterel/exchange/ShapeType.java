/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Base shape of a request: which item properties the server returns.
 */
package com.syterel.exchange;

public enum ShapeType {
	ID
}
