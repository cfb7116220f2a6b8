/*
 * Builds the PreviewItemShape XML fragment from a base shape type and optional extra property
 * paths, using ShapeType.ID when no type is given.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class PreviewItemShape {

	private ShapeType shapeType;
	private List<PropertyPath> propertyPaths;

	public PreviewItemShape() {
		shapeType = ShapeType.ID;
        propertyPaths = new ArrayList<PropertyPath>();
	}

	public PreviewItemShape(ShapeType type) {
		this.shapeType = type;
        propertyPaths = new ArrayList<PropertyPath>();
	}

	public PreviewItemShape(ShapeType type, List<PropertyPath> propertyPaths) {
		this.shapeType = type;
		// The caller's list is stored as given, so later changes to it, or to the list returned by
		// getPropertyPaths, show up in toString.
		this.propertyPaths = propertyPaths;
	}

	public PreviewItemShape(List<PropertyPath> propertyPaths) {
		this.shapeType = ShapeType.ID;
		this.propertyPaths = propertyPaths;
	}

	@Override
	public String toString() {
		String shapeString = "<PreviewItemShape>";

		shapeString += "<t:BaseShape>" + EnumConverter.toXmlValue(shapeType) + "</t:BaseShape>";

		// A null or empty list omits the AdditionalProperties element, leaving only BaseShape
		// inside the wrapper.
		if (propertyPaths != null && propertyPaths.size() > 0) {
			shapeString += "<t:AdditionalProperties>";

			for (int i = 0; i < propertyPaths.size(); i++) {
				shapeString += propertyPaths.get(i).toString();
			}

			shapeString += "</t:AdditionalProperties>";
		}

		shapeString += "</PreviewItemShape>";

		return shapeString;
	}

	public ShapeType getType() {
		return shapeType;
	}

	public void setType(ShapeType value) {
		this.shapeType = value;
	}

	public List<PropertyPath> getPropertyPaths() {
		return propertyPaths;
	}
}
