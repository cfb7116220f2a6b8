/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The date range of a calendar view: items that overlap it are returned.
 */
package com.syterel.exchange;

import java.util.Date;

public class CalendarView {
	final Date startDate;
	final Date endDate;

	public CalendarView(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
