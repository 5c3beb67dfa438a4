// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads JSON request bodies (gson). A missing or JSON null member reads as null. */
public class JsonUtils {

	public static JsonElement getJsonElement(JsonObject object, String name) {
		JsonElement element = object == null ? null : object.get(name);
		return element == null || element.isJsonNull() ? null : element;
	}

	public static String getString(JsonObject object, String name) {
		JsonElement element = getJsonElement(object, name);
		return element == null ? null : element.getAsString();
	}

	public static BigDecimal getBigDecimal(JsonObject object, String name) {
		String text = getString(object, name);
		return StringUtils.isEmpty(text) ? null : new BigDecimal(text.trim());
	}

	/** A number is taken as epoch milliseconds, text as dd/MM/yyyy[ HH:mm:ss]. */
	public static Timestamp getTimestamp(JsonObject object, String name) {
		JsonElement element = getJsonElement(object, name);
		if (element == null) {
			return null;
		}
		if (element.getAsJsonPrimitive().isNumber()) {
			return new Timestamp(element.getAsLong());
		}
		return TimeUtils.buildTimestamp(element.getAsString());
	}

	public static List<JsonObject> getJsonObjectList(JsonArray array) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonElement element : array) {
			result.add(element.getAsJsonObject());
		}
		return result;
	}
}
