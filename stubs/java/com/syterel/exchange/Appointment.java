/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * A calendar item. The stand-in server (see Service) fills the item id, organizer and meeting
 * status when it stores one, and keeps the required attendees it is given; nothing in the app
 * makes private, all-day or cancelled items, so those stay false.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointment {
	ItemId itemId;
	String subject;
	Body body;
	Date startTime;
	Date endTime;
	TimeZoneDefinition startTimeZone;
	TimeZoneDefinition endTimeZone;
	TimeZone meetingTimeZone;
	Mailbox organizer;
	MeetingStatus meetingStatus;
	List<Attendee> requiredAttendees = new ArrayList<Attendee>();
	boolean isPrivate;
	boolean allDayEvent;
	boolean cancelled;

	public Appointment() {

	}

	/**
	 * A copy that shares no changeable object with this one (dates, id and lists are copied).
	 */
	Appointment copy() {
		Appointment copy = new Appointment();
		copy.itemId = itemId != null ? new ItemId(itemId.getId(), itemId.getChangeKey()) : null;
		copy.subject = subject;
		copy.body = body;
		copy.startTime = startTime != null ? new Date(startTime.getTime()) : null;
		copy.endTime = endTime != null ? new Date(endTime.getTime()) : null;
		copy.startTimeZone = startTimeZone;
		copy.endTimeZone = endTimeZone;
		copy.meetingTimeZone = meetingTimeZone;
		copy.organizer = organizer;
		copy.meetingStatus = meetingStatus;
		copy.requiredAttendees = new ArrayList<Attendee>(requiredAttendees);
		copy.isPrivate = isPrivate;
		copy.allDayEvent = allDayEvent;
		copy.cancelled = cancelled;
		return copy;
	}

	public ItemId getItemId() {
		return itemId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public String getBodyPlainText() {
		return body != null ? body.text : null;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setStartTimeZone(TimeZoneDefinition startTimeZone) {
		this.startTimeZone = startTimeZone;
	}

	public void setEndTimeZone(TimeZoneDefinition endTimeZone) {
		this.endTimeZone = endTimeZone;
	}

	public void setMeetingTimeZone(TimeZone meetingTimeZone) {
		this.meetingTimeZone = meetingTimeZone;
	}

	public Mailbox getOrganizer() {
		return organizer;
	}

	public MeetingStatus getMeetingStatus() {
		return meetingStatus;
	}

	public List<Attendee> getRequiredAttendees() {
		return requiredAttendees;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public boolean isAllDayEvent() {
		return allDayEvent;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
