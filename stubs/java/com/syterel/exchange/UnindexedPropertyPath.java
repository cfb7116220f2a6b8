/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A property named by its field URI, e.g. "calendar:End".
 */
package com.syterel.exchange;

public class UnindexedPropertyPath extends PropertyPath {
	final String uri;

	UnindexedPropertyPath(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return "<t:FieldURI FieldURI=\"" + uri + "\" />";
	}
}
