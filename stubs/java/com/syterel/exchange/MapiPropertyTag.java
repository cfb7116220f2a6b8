/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * MAPI property tags that MessagePropertyPath names.
 */
package com.syterel.exchange;

public class MapiPropertyTag {
	public static final PropertyTag PR_LAST_VERB_EXECUTED = new PropertyTag(0x1081, MapiPropertyType.INTEGER);
	public static final PropertyTag PR_IN_REPLY_TO_ID = new PropertyTag(0x1042, MapiPropertyType.STRING);
	public static final PropertyTag PR_FLAG_STATUS = new PropertyTag(0x1090, MapiPropertyType.INTEGER);
	public static final PropertyTag PR_FLAG_ICON = new PropertyTag(0x1095, MapiPropertyType.INTEGER);
	public static final PropertyTag PR_FLAG_COMPLETE = new PropertyTag(0x1091, MapiPropertyType.SYSTEM_TIME);
	public static final PropertyTag PR_DEFERRED_DELIVERY_TIME = new PropertyTag(0x000F, MapiPropertyType.SYSTEM_TIME);
	public static final PropertyTag PR_DEFERRED_SEND_TIME = new PropertyTag(0x3FEF, MapiPropertyType.SYSTEM_TIME);
	public static final PropertyTag PR_MESSAGE_FLAGS = new PropertyTag(0x0E07, MapiPropertyType.INTEGER);
	public static final PropertyTag PR_RTF_COMPRESSED = new PropertyTag(0x1009, MapiPropertyType.BINARY);
}
