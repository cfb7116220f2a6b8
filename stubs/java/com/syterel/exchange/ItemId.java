/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The id and change key of an item in a mailbox.
 */
package com.syterel.exchange;

public class ItemId extends Id {

	public ItemId(String id, String changeKey) {
		this.id = id;
		this.changeKey = changeKey;
	}

	public String getId() {
		return id;
	}
}
