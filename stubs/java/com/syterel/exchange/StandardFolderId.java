/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A well-known folder of a mailbox; no mailbox means the one the service acts as.
 */
package com.syterel.exchange;

public class StandardFolderId {
	final StandardFolder folder;
	final Mailbox mailbox;

	public StandardFolderId(StandardFolder folder, Mailbox mailbox) {
		this.folder = folder;
		this.mailbox = mailbox;
	}
}
