/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * Turns the enum values into the text the EWS XML carries.
 */
package com.syterel.exchange;

public class EnumUtil {

	public static String toXml(ShapeType value) {
		switch (value) {
		case ID:
			return "IdOnly";
		default:
			return null;
		}
	}

	static String toXml(MapiPropertyType value) {
		switch (value) {
		case STRING:
			return "String";
		case BOOLEAN:
			return "Boolean";
		case BINARY:
			return "Binary";
		case SYSTEM_TIME:
			return "SystemTime";
		case INTEGER:
			return "Integer";
		default:
			return null;
		}
	}

	static String toXml(StandardPropertySet value) {
		switch (value) {
		case COMMON:
			return "Common";
		case TASK:
			return "Task";
		default:
			return null;
		}
	}
}
