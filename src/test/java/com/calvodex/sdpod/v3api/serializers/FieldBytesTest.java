/*
 * Round-trips field values through FieldType.convertToBytes and FieldType.getObjectFromBytes with
 * the same field, then checks the type and content of what comes back. The server is started once
 * for the class so that Entity.getByName and field lookups resolve. Fields come either from entity
 * definitions (a reference field) or from DynamicField definitions built in the test (JSON object,
 * multi-select, encrypted multi-select).
 */
package com.calvodex.sdpod.v3api.serializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIServer;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Field values to bytes: FieldType.convertToBytes / getObjectFromBytes round trips.
 */
public class FieldBytesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Started before all tests because every test resolves entities by name.
		APIServer.start(0);
	}

	private static Object roundTrip(Field field, Object value) throws Exception {
		return FieldType.getObjectFromBytes(field, FieldType.convertToBytes(field, value));
	}

	@Test
	public void referenceBeanRoundTripsThroughProto() throws Exception {
		Entity request = Entity.getByName("request");
		// The note's request field is a reference, so the request bean is encoded as a referenced
		// record.
		Field noteRequest = EntityFields.getFieldByName(Entity.getByName("note"), "request");
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(request, new JSONObject(
				"{\"id\": 7, \"subject\": \"bytes\", \"status\": {\"id\": 1, \"name\": \"Open\"}, \"udf_fields\": {\"udf_text\": \"x\"}}"));
		Object back = roundTrip(noteRequest, bean);
		assertTrue(back instanceof EntityBeanObject);
		EntityBeanObject backBean = (EntityBeanObject) back;
		assertEquals("request", backBean.getEntityOrRelationName());
		assertEquals(Long.valueOf(7), backBean.getId());
		// similar compares content, including the nested status and the udf_fields holder.
		assertTrue(bean.similar(backBean));
		// the nested reference comes back as a bean of the referenced entity
		EntityBeanObject status = backBean.getEntityBeanObject(EntityFields.getFieldByName(request, "status"));
		assertEquals("status", status.getEntityOrRelationName());
		assertEquals(Long.valueOf(1), status.getId());
	}

	@Test
	public void jsonObjectAndMultiSelectValuesRoundTrip() throws Exception {
		Entity request = Entity.getByName("request");
		Field jsonField = new DynamicField(request, new JSONObject("{\"name\": \"payload\", \"type\": \"JSONOBJECT\"}"));
		// Non-ASCII characters check that text survives the byte encoding.
		JSONObject value = new JSONObject("{\"a\": [1, 2], \"b\": {\"c\": \"\u00e9t\u00e9\"}}");
		Object back = roundTrip(jsonField, value);
		assertTrue(back instanceof JSONObject);
		assertTrue(value.similar(back));

		Field multiSelect = new DynamicField(request, new JSONObject("{\"name\": \"choices\", \"type\": \"MULTI_SELECT\"}"));
		JSONArray choices = new JSONArray("[\"Low\", \"High\"]");
		// The decoded value is re-parsed from its string form, so only its content is checked and
		// not its Java type.
		assertTrue(choices.similar(new JSONArray(roundTrip(multiSelect, choices).toString())));
	}

	@Test
	public void encryptedMultiSelectTextForHistoryOrMailIsDecryptedPerElement() throws Exception {
		Entity request = Entity.getByName("request");
		Field secret = new DynamicField(request, new JSONObject("{\"name\": \"secret_choices\", \"type\": \"MULTI_SELECT\", \"encrypted\": true}"));
		// The transformer produces the stored form of the encrypted field.
		Object stored = request.getTransformer().getValueToStore(secret, new JSONArray("[\"Low\", \"High\"]"));
		// The history or mail text decrypts each element and joins them with commas.
		assertEquals("Low,High", FieldType.MULTI_SELECT.getTextFormattedValueForHistoryOrMail(stored, secret));
	}
}
