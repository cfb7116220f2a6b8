/*
 * Builds the XML for a FolderShape element. It always writes a BaseShape from the shape type,
 * which defaults to ID. It adds an AdditionalProperties block of each property path's own toString
 * output only when paths exist.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class FolderShape {	
	private ShapeType type = ShapeType.ID;
	private List<PropertyPath> propertyPaths = new ArrayList<PropertyPath>();
	
	public FolderShape(){

	}
	
	public FolderShape(ShapeType type){
		this.type = type;
	}
	
	public FolderShape(ShapeType type, List<PropertyPath> propertyPaths){
		this.type = type;
		this.propertyPaths = propertyPaths;
	}
	
	/**
	 * Leaves type at its ID default.
	 */
	public FolderShape(List<PropertyPath> propertyPaths) {		
		this.propertyPaths = propertyPaths;
	}
	
	@Override
	public String toString(){
		String xml = "";
		
		xml += "<FolderShape>";
		xml += "<t:BaseShape>" + EnumUtil.toXml(type) + "</t:BaseShape>";
		
		// A null or empty list omits AdditionalProperties entirely, so no empty wrapper element is
		// written.
		if (propertyPaths != null && propertyPaths.size() > 0) {
			xml += "<t:AdditionalProperties>";

			for (int i = 0; i < propertyPaths.size(); i++) {
				xml += propertyPaths.get(i).toString();
			}

			xml += "</t:AdditionalProperties>";
		}
		
		xml += "</FolderShape>";	
		
		return xml;	
	}

	public ShapeType getType() {
		return type;
	}

	public void setType(ShapeType type) {
		this.type = type;
	}

	/**
	 * Returns the field itself, so paths added to it change the next toString output.
	 */
	public List<PropertyPath> getPropertyPaths() {
		return propertyPaths;
	}
}
