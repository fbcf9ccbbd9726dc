/*
 * Checks field validation on add and edit of requests, contacts, notes and request watchers. Most
 * tests go through the running service with call(), expect 400, and read the first message's
 * status_code and its field or fields; addInternally instead builds an APIRequest and hands it to
 * the entity's handler. Tests that depend on a unique field use unique() values, so that a
 * duplicate check fails only where a test sends a duplicate on purpose.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Field validation on add and edit of the sample request entity, through the running
 * service (DefaultEntityValidator with EntityBeanUtil and APIFrameworkUtil).
 */
public class FieldValidationTest extends ServiceTestBase {

	/**
	 * Writes nanoTime in base 36, which gives lower-case letters and digits. For example, 46656
	 * becomes "1000". Upper-casing the result and lower-casing it again gives back the same text.
	 */
	private static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Asserts a 400 answer whose first message carries the given code, and returns that message so
	 * callers can inspect "field" or "fields".
	 */
	private static JSONObject failure(Response r, int code) {
		assertEquals(r.json.toString(), 400, r.status);
		JSONObject message = r.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(r.json.toString(), code, message.getInt("status_code"));
		return message;
	}

	/**
	 * optString gives an empty string when the message has no "field" key, so a message without a
	 * field name fails this check.
	 */
	private static void assertFails(Response r, int code, String field) {
		assertEquals(r.json.toString(), field, failure(r, code).optString("field"));
	}

	/**
	 * Wraps the bean as {"request": ...}, requires 200, and returns the record as the service
	 * answered it, including its generated id.
	 */
	private static JSONObject addRequest(String request) throws Exception {
		Response r = call("POST", "/requests", "{\"request\":" + request + "}");
		assertEquals(r.json.toString(), 200, r.status);
		return r.json.getJSONObject("request");
	}

	@Test
	public void mandatoryFieldMissingOnAdd() throws Exception {
		// Only email is sent, so the missing subject fails with 4012.
		assertFails(call("POST", "/requests", "{\"request\":{\"email\":\"m" + unique() + "@x.com\"}}"), 4012, "subject");
		// on edit a mandatory field is checked only when it is sent
		String id = addRequest("{\"subject\":\"mandatory\"}").getString("id");
		// A subject of blanks only counts as missing, just as an absent one does on add.
		assertFails(call("PUT", "/requests/" + id, "{\"request\":{\"subject\":\"  \"}}"), 4012, "subject");
		// An edit that leaves out the mandatory subject passes.
		assertEquals(200, call("PUT", "/requests/" + id, "{\"request\":{\"impact\":\"High\"}}").status);
	}

	@Test
	public void uniqueFieldTakenByAnotherRecord() throws Exception {
		String email = "u" + unique() + "@x.com";
		String id = addRequest("{\"subject\":\"first\",\"email\":\"" + email + "\"}").getString("id");
		// the stored form is compared: case and blanks do not make a value new
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"second\",\"email\":\" " + email.toUpperCase() + "\"}}"), 4008, "email");
		String other = addRequest("{\"subject\":\"other\"}").getString("id");
		// Editing a different record to the taken email is refused in the same way as adding one.
		assertFails(call("PUT", "/requests/" + other, "{\"request\":{\"email\":\"" + email + "\"}}"), 4008, "email");
		// the record's own value is no duplicate of itself
		assertEquals(200, call("PUT", "/requests/" + id, "{\"request\":{\"email\":\"" + email + "\",\"subject\":\"renamed\"}}").status);
	}

	/**
	 * Adds a request as the program's internal calls do (the client path drops internal keys
	 * before validation).
	 */
	private static JSONObject addInternally(String entityName, JSONObject bean, boolean isImport) throws Exception {
		Entity entity = Entity.getByName(entityName);
		APIRequest apiRequest = APIRequest.getInstance(new InputData(bean, null, entity, (Long) null, true), null, false, EntityOperation.ADD, isImport, null);
		entity.getHandlerInstance().handleAPICall(apiRequest);
		// Takes the answer from result.er when the handler set a result, and otherwise from
		// apiRequest.er.
		return (apiRequest.result != null ? apiRequest.result.er : apiRequest.er).getResultJSON(EntityOperation.ADD);
	}

	@Test
	public void internalAndReadOnlyFieldsGivenOnAdd() throws Exception {
		// spam_score reaches validation only on this internal path, because the client path drops
		// it; here it fails with 4010.
		JSONObject internal = new JSONObject().put("subject", "internal").put("spam_score", 5);
		JSONObject message = addInternally("request", internal, false).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4010, message.getInt("status_code"));
		assertEquals("spam_score", message.getString("field"));
		// created_time is read-only on add, so a client that sends it gets 4014.
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"readonly\",\"created_time\":{\"value\":1700000000000}}}"), 4014, "created_time");
		// an import may give a read-only field
		String request = addRequest("{\"subject\":\"with imported note\"}").getString("id");
		JSONObject note = new JSONObject().put("description", "imported").put("request", new JSONObject().put("id", request))
				.put("created_time", new JSONObject().put("value", 1700000000000L));
		// With isImport true the read-only created_time is accepted, and it is answered back as
		// the string "1700000000000".
		JSONObject result = addInternally("note", note, true);
		assertEquals(result.toString(), "1700000000000", result.getJSONObject("note").getJSONObject("created_time").getString("value"));
	}

	@Test
	public void nonEditableFieldOnEditAndUnchangedResend() throws Exception {
		// The record covers a plain field, a reference, a collection and a udf field, so the
		// resend below exercises each of them unchanged.
		JSONObject added = addRequest("{\"subject\":\"edit me\",\"source\":\"phone\",\"email\":\"e" + unique() + "@x.com\",\"status\":{\"name\":\"Open\"},\"tags\":[{\"name\":\"hardware\"}],\"udf_fields\":{\"udf_number\":3}}");
		String id = added.getString("id");
		// source is not editable, so changing it from phone to web fails with 4009.
		assertFails(call("PUT", "/requests/" + id, "{\"request\":{\"source\":\"web\"}}"), 4009, "source");
		// the stored record sent back as it was shown passes: only changed fields are validated
		Response r = call("PUT", "/requests/" + id, new JSONObject().put("request", added).toString());
		assertEquals(r.json.toString(), 200, r.status);
		// The resend left source as phone.
		assertEquals("phone", r.json.getJSONObject("request").getString("source"));
	}

	@Test
	public void constraintBreaksNameTheField() throws Exception {
		// Builds an impact value of 51 characters, which the impact constraint rejects.
		StringBuilder longImpact = new StringBuilder();
		for (int i = 0; i < 51; i++) {
			longImpact.append('i');
		}
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"max-len\",\"impact\":\"" + longImpact + "\"}}"), 4001, "impact");
		// A contact email without an at sign breaks its pattern.
		assertFails(call("POST", "/contacts", "{\"contact\":{\"name\":\"regex\",\"email\":\"no-at-sign\"}}"), 4001, "email");
		// udf_number 1001 is rejected while 1000 passes, so 1000 is accepted as the upper end.
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"range\",\"udf_fields\":{\"udf_number\":1001}}}"), 4001, "udf_number");
		assertEquals(200, call("POST", "/requests", "{\"request\":{\"subject\":\"range ok\",\"udf_fields\":{\"udf_number\":1000}}}").status);
	}

	@Test
	public void criteriaRuleNamingAnUnknownField() throws Exception {
		// an unknown field (of the entity or of a referenced one), no condition, a bad logical operator
		for (String rule : new String[] { "[{\"field\":\"no_such_field\",\"condition\":\"is\",\"value\":\"x\"}]",
				"{\"field\":\"status.no_such_field\",\"condition\":\"is\"}", "{\"field\":\"subject\",\"value\":\"x\"}",
				"{\"field\":\"subject\",\"condition\":\"is\",\"logical_operator\":\"xor\"}" }) {
			// Each rule fails with 4001 on alert_rule, whether it is sent as an array or as a
			// single object.
			assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"criteria\",\"alert_rule\":" + rule + "}}"), 4001, "alert_rule");
		}
		JSONObject added = addRequest("{\"subject\":\"criteria ok\",\"alert_rule\":[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"},"
				+ "{\"field\":\"status.name\",\"condition\":\"is\",\"value\":\"Open\",\"logical_operator\":\"OR\"}]}");
		// The second rule keeps its dotted field, which reaches into the referenced status.
		assertEquals("status.name", added.getJSONArray("alert_rule").getJSONObject(1).getString("field"));
	}

	@Test
	public void combinedUniqueFieldsOfRelationship() throws Exception {
		String request = addRequest("{\"subject\":\"watched\"}").getString("id");
		Response contact = call("POST", "/contacts", "{\"contact\":{\"name\":\"w\",\"email\":\"w" + unique() + "@x.com\"}}");
		String contactId = contact.json.getJSONObject("contact").getString("id");
		String watcher = "{\"request_watcher\":{\"request\":{\"id\":" + request + "},\"contact\":{\"id\":" + contactId + "}}}";
		// The first watcher linking this request to this contact is accepted.
		assertEquals(200, call("POST", "/request_watchers", watcher).status);
		// The same pair again breaks the combined unique key; the message names its fields in an
		// array, not in a single "field".
		JSONObject message = failure(call("POST", "/request_watchers", watcher), 4008);
		assertTrue(message.toString(), message.getJSONArray("fields").toList().contains("contact"));
	}

	@Test
	public void fieldTypeConversionInAndOut() throws Exception {
		String local = "c" + unique();
		JSONObject added = addRequest("{\"subject\":\"types\",\"email\":\" " + local.toUpperCase() + "@Example.com \",\"due_by_time\":{\"value\":1700000000000}}");
		assertEquals(local + "@example.com", added.getString("email"));
		JSONObject due = added.getJSONObject("due_by_time");
		// The number sent for the datetime comes back as a string value, with an added
		// display_value.
		assertEquals("1700000000000", due.getString("value"));
		assertTrue(due.has("display_value"));
		// A later GET shows the same stored forms, not only the add answer.
		JSONObject stored = call("GET", "/requests/" + added.getString("id"), null).json.getJSONObject("request");
		assertEquals(local + "@example.com", stored.getString("email"));
		assertEquals("1700000000000", stored.getJSONObject("due_by_time").getString("value"));
	}

	@Test
	public void referenceByUniqueValueMustNameAStoredRecord() throws Exception {
		// A reference naming no stored status, by name or by id, fails with 4001 on status.
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"no status\",\"status\":{\"name\":\"No such status\"}}}"), 4001, "status");
		assertFails(call("POST", "/requests", "{\"request\":{\"subject\":\"no status\",\"status\":{\"id\":987654}}}"), 4001, "status");
	}
}
