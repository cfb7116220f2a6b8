/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Property paths of the Item class of the EWS schema.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class ItemPropertyPath {
	public static final UnindexedPropertyPath MIME_CONTENT = new UnindexedPropertyPath("item:MimeContent");
	public static final UnindexedPropertyPath REMINDER_DUE_BY = new UnindexedPropertyPath("item:ReminderDueBy");
	public static final UnindexedPropertyPath REMINDER_IS_SET = new UnindexedPropertyPath("item:ReminderIsSet");
	public static final UnindexedPropertyPath REMINDER_MINUTES_BEFORE_START = new UnindexedPropertyPath("item:ReminderMinutesBeforeStart");

	/**
	 * A new list on every call, so subclasses can add their own paths to it.
	 */
	public static List<PropertyPath> getAllPropertyPaths() {
		List<PropertyPath> list = new ArrayList<PropertyPath>();
		list.add(new UnindexedPropertyPath("item:ItemId"));
		list.add(new UnindexedPropertyPath("item:Subject"));
		list.add(new UnindexedPropertyPath("item:Body"));
		list.add(new UnindexedPropertyPath("item:Sensitivity"));
		return list;
	}
}
