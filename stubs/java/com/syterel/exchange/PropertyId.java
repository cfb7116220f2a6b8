/*
 * Stand-in for the Exchange client library (com.syterel.exchange), outside code that no package
 * registry serves.
 * An extended MAPI property named by its id in a standard property set.
 */
package com.syterel.exchange;

public class PropertyId extends PropertyPath {
	private int id;
	private StandardPropertySet set;
	private MapiPropertyType type;

	PropertyId(int id, StandardPropertySet set, MapiPropertyType type) {
		this.id = id;
		this.set = set;
		this.type = type;
	}

	@Override
	public String toString() {
		return "<t:ExtendedFieldURI DistinguishedPropertySetId=\"" + EnumUtil.toXml(set)
				+ "\" PropertyId=\"" + id + "\" PropertyType=\"" + EnumUtil.toXml(type) + "\" />";
	}
}
