/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Base of every property path; toString gives the path as EWS XML.
 */
package com.syterel.exchange;

public abstract class PropertyPath {

	@Override
	public abstract String toString();
}
