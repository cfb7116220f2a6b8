/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An attendee of a meeting. Meeting requests come from mail clients, not from the app; the
 * stand-in server keeps the attendees of an item that is created with them.
 */
package com.syterel.exchange;

public class Attendee {
	private Mailbox mailbox;
	private ResponseType responseType;

	public Attendee(Mailbox mailbox, ResponseType responseType) {
		this.mailbox = mailbox;
		this.responseType = responseType;
	}

	public Mailbox getMailbox() {
		return mailbox;
	}

	public ResponseType getResponseType() {
		return responseType;
	}
}
