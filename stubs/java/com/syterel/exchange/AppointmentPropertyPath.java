/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Property paths of the CalendarItem class of the EWS schema.
 */
package com.syterel.exchange;

import java.util.List;

public class AppointmentPropertyPath extends ItemPropertyPath {
	public static final UnindexedPropertyPath END_TIME = new UnindexedPropertyPath("calendar:End");

	public static List<PropertyPath> getAllPropertyPaths() {
		List<PropertyPath> list = ItemPropertyPath.getAllPropertyPaths();
		list.add(new UnindexedPropertyPath("calendar:Start"));
		list.add(END_TIME);
		list.add(new UnindexedPropertyPath("calendar:IsAllDayEvent"));
		list.add(new UnindexedPropertyPath("calendar:IsCancelled"));
		list.add(new UnindexedPropertyPath("calendar:MeetingStatus"));
		list.add(new UnindexedPropertyPath("calendar:Organizer"));
		list.add(new UnindexedPropertyPath("calendar:RequiredAttendees"));
		return list;
	}
}
