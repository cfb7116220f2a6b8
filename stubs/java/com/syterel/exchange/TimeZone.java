/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An Exchange 2007 meeting time zone: a name and a base offset in hours (the bias, so UTC+2
 * is -2).
 */
package com.syterel.exchange;

public class TimeZone {
	private int offset;
	private String name;

	public TimeZone(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
