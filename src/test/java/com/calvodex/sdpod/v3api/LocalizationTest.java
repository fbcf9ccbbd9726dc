/*
 * Checks that GET answers carry a _translated_value object beside the raw values, both for a
 * record read by id and for the allowed values of a pick-list udf. Raw fields keep their stored
 * text, and translations sit under the same keys inside _translated_value.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Localized values: with LOCALIZATION enabled for request, GET answers carry
 * _translated_value (texts from messages.properties "translation.<value>").
 */
public class LocalizationTest extends ServiceTestBase {

	@Test
	public void getByIdTranslatesTranslatedFieldAndStatusReference() throws Exception {
		Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"localized\",\"impact\":\"High\",\"status\":{\"name\":\"Open\"}}}");
		assertEquals(200, added.status);
		long id = added.json.getJSONObject("request").getLong("id");
		Response r = call("GET", "/requests/" + id, null);
		assertEquals(200, r.status);
		JSONObject request = r.json.getJSONObject("request");
		assertEquals("High", request.getString("impact"));
		JSONObject translated = request.getJSONObject("_translated_value");
		// Only the translated copy carries the suffix; impact itself stays "High".
		assertEquals("High (translated)", translated.getString("impact"));
		// A reference is translated inside a nested object under its own key.
		assertEquals("Open (translated)", translated.getJSONObject("status").getString("name"));
	}

	@Test
	public void allowedValuesOfPickListUdfAreTranslated() throws Exception {
		Response r = call("GET", "/requests/udf_fields/udf_priority", null);
		assertEquals(200, r.status);
		JSONArray values = r.json.getJSONObject("allowed_values").getJSONObject("udf_fields").getJSONArray("udf_priority");
		assertEquals(3, values.length());
		for (int i = 0; i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			// Medium is expected to come back with a translation equal to its own value, while the
			// other two values gain the " (translated)" suffix.
			String expected = "Medium".equals(value.getString("value")) ? "Medium" : value.getString("value") + " (translated)";
			assertEquals(expected, value.getJSONObject("_translated_value").getString("value"));
		}
	}
}
