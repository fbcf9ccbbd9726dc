package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values a field may take, as written under "allowed_values" in a response.
 */
public class AllowedValues {

	private final JSONArray values;

	public AllowedValues(JSONArray values) {
		this.values = values != null ? values : new JSONArray();
	}

	/**
	 * {"allowed_values": [...]}
	 */
	public static JSONObject getAllowedValuesAsJSON(AllowedValues allowedValues) {
		JSONObject json = new JSONObject();
		json.put("allowed_values", allowedValues != null ? allowedValues.values : new JSONArray());
		return json;
	}
}
