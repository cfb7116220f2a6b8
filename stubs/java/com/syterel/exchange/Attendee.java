/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An attendee of a meeting. Meeting requests come from mail clients, not from the app, so the
 * stand-in server holds no item with attendees.
 */
package com.syterel.exchange;

public class Attendee {
	private Mailbox mailbox;
	private ResponseType responseType;

	public Mailbox getMailbox() {
		return mailbox;
	}

	public ResponseType getResponseType() {
		return responseType;
	}
}
