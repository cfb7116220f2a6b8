/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * The same enum-to-XML job as EnumUtil, under the name PreviewItemShape calls.
 */
package com.syterel.exchange;

public class EnumConverter {

	public static String toXmlValue(ShapeType value) {
		return EnumUtil.toXml(value);
	}
}
