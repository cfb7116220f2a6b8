/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An extended MAPI property named by its tag.
 */
package com.syterel.exchange;

public class PropertyTag extends PropertyPath {
	private int tag;
	private MapiPropertyType type;

	PropertyTag(int tag, MapiPropertyType type) {
		this.tag = tag;
		this.type = type;
	}

	@Override
	public String toString() {
		return "<t:ExtendedFieldURI PropertyTag=\"0x" + Integer.toHexString(tag)
				+ "\" PropertyType=\"" + EnumUtil.toXml(type) + "\" />";
	}
}
