/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The body of an item, as plain text.
 */
package com.syterel.exchange;

public class Body {
	final String text;

	public Body(String text) {
		this.text = text;
	}
}
