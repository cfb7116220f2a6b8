/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A property path with the value an UpdateItem request sets it to.
 */
package com.syterel.exchange;

public class Property {
	final PropertyPath path;
	final Object value;

	public Property(PropertyPath path, Object value) {
		this.path = path;
		this.value = value;
	}
}
