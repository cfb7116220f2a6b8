/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A mailbox by its e-mail address. The stand-in server has no directory, so it knows no
 * display names: the name is "".
 */
package com.syterel.exchange;

public class Mailbox {
	private String emailAddress;
	private String name = "";

	public Mailbox(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getName() {
		return name;
	}
}
