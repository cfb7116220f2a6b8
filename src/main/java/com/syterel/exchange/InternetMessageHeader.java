/*
 * Holds one header name and value and renders them as "name:value" text.
 */
package com.syterel.exchange;

public class InternetMessageHeader {
	private String name;
	private String value;
	
	public InternetMessageHeader(){
		
	}
	
	public InternetMessageHeader(String name, String value){
		this.name = name;
		this.value = value;
	}
	
	@Override
	public String toString(){
		String xml = "";
		
		// Without a name nothing is written, even if a value is set. A name with no value yields
		// "name:" with no space.
		if(name != null){
			xml += name + ":";
			
			if(value != null){
				xml += value;
			}
		}		
		
		return xml;		
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}	
}
