/*
 * Stand-in for the JSON parser of the Exchange client library (com.syterel.json.parser), outside
 * code that no package registry serves. It reads a JSON object with gson.
 */
package com.syterel.json.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonObject {
	private com.google.gson.JsonObject object;

	public JsonObject(String json) {
		object = JsonParser.parseString(json).getAsJsonObject();
	}

	/**
	 * The member as text (numbers and booleans as written), or null when it is absent or null.
	 */
	public String getStringValue(String key) {
		JsonElement element = object.get(key);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}
}
