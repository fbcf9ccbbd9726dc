/*
 * Sends client requests through the running service and checks the answers that the security rules
 * in conf/security.json produce: 4007 when no rule covers the method, 4001 for input that breaks a
 * rule, and 4002 when a role is missing. Sample URLs must pass. X-User and X-Portal headers select
 * the user and the portal, and errorCode and ok read the failure and success envelopes.
 */
package com.calvodex.sdpod.v3api.api.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.ServiceTestBase;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The security rules of conf/security.json applied to client requests.
 */
public class APIRequestValidatorTest extends ServiceTestBase {

	/**
	 * Header naming the portal; the asset tests send portal2 with it.
	 */
	private static final String PORTAL = "X-Portal";

	/** The first message's status code of a failed single-record answer. */
	private static int errorCode(Response r) {
		// Requires 400 and returns the first message's status code.
		assertEquals(r.json.toString(), 400, r.status);
		return r.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	/**
	 * Requires 200 and returns the object under key, which also proves that key exists.
	 */
	private static JSONObject ok(Response r, String key) {
		assertEquals(r.json.toString(), 200, r.status);
		return r.json.getJSONObject(key);
	}

	@Test
	public void sampleUrlsPassTheirRules() throws Exception {
		// Decimal nanoTime keeps the tag name and email of each run distinct.
		String unique = Long.toString(System.nanoTime());
		ok(call("POST", "/tags", "{\"tag\":{\"name\":\"sec-" + unique + "\"}}"), "tag");
		JSONObject request = ok(call("POST", "/requests", "{\"request\":{\"subject\":\"Printer jam\",\"email\":\"sec" + unique
				+ "@example.com\",\"status\":{\"name\":\"Open\"},\"tags\":[{\"name\":\"sec-" + unique + "\"}],\"udf_fields\":{\"udf_number\":3}}}",
				"X-User", "guest"), "request");
		String id = request.getString("id");
		assertEquals("sec-" + unique, request.getJSONArray("tags").getJSONObject(0).getString("name"));
		ok(call("PUT", "/requests/" + id, "{\"request\":{\"subject\":\"Printer fixed\"}}"), "request");
		ok(call("GET", "/requests/" + id, null), "request");
		ok(call("GET", "/requests", "{\"list_info\":{\"row_count\":1}}"), "list_info");
		String noteId = ok(call("POST", "/requests/" + id + "/notes", "{\"note\":{\"description\":\"checked\"}}"), "note").getString("id");
		ok(call("GET", "/requests/" + id + "/notes/" + noteId, null), "note");
		ok(call("GET", "/requests/metainfo", null), "meta_info");
		ok(call("GET", "/requests/status", null), "allowed_values");
		ok(call("GET", "/requests/" + id + "/summary", null), "summary");
		ok(call("GET", "/statuses", null), "list_info");
		ok(call("DELETE", "/requests/" + id, null), "response_status");
	}

	@Test
	public void missingMethodRuleAnswers4007AndBrokenInputRules4001() throws Exception {
		// metainfo has no DELETE rule, so it answers 4007.
		assertEquals(4007, errorCode(call("DELETE", "/requests/metainfo", null)));
		StringBuilder subject = new StringBuilder();
		// Builds a subject of 251 characters, which breaks the input rule.
		for (int i = 0; i < 251; i++) {
			subject.append('s');
		}
		assertEquals(4001, errorCode(call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\"}}")));
		// the tag name's regex allows no markup; the tag template allows no other key
		assertEquals(4001, errorCode(call("POST", "/tags", "{\"tag\":{\"name\":\"<b>bold</b>\"}}")));
		// The name is plain, but the extra colour key is rejected.
		assertEquals(4001, errorCode(call("POST", "/tags", "{\"tag\":{\"name\":\"plain" + System.nanoTime() + "\",\"colour\":\"red\"}}")));
	}

	@Test
	public void roleOfAMethodIsRequired() throws Exception {
		// guest lacks the role the settings GET requires, while admin passes.
		assertEquals(4002, errorCode(call("GET", "/helpdesk_settings", null, "X-User", "guest")));
		ok(call("GET", "/helpdesk_settings", null, "X-User", "admin"), "helpdesk_settings");
	}

	@Test
	public void dynamicEntityInputIsCheckedAgainstItsFields() throws Exception {
		// The serial is SN followed by at most nine digits; the suffixed form is refused and the
		// plain form accepted.
		String serial = "SN" + (System.nanoTime() % 1000000000L);
		assertEquals(4001, errorCode(call("POST", "/assets", "{\"asset\":{\"name\":\"Laptop\",\"serial_number\":\"" + serial
				+ "-too-long-for-twenty\"}}", PORTAL, "portal2")));
		String id = ok(call("POST", "/assets", "{\"asset\":{\"name\":\"Laptop\",\"serial_number\":\"" + serial
				+ "\",\"purchased_time\":{\"value\":\"1700000000000\"}}}", PORTAL, "portal2"), "asset").getString("id");
		JSONObject asset = ok(call("GET", "/assets/" + id, null, PORTAL, "portal2"), "asset");
		assertEquals(serial, asset.getString("serial_number"));
		// A datetime given as a string round-trips unchanged.
		assertEquals("1700000000000", asset.getJSONObject("purchased_time").getString("value"));
	}

	@Test
	public void wrongTypedFieldValuesAnswer4001() throws Exception {
		// Text that is not a number for a datetime, and a plain string for a criteria field, both
		// fail with 4001.
		assertEquals(4001, errorCode(call("POST", "/requests", "{\"request\":{\"subject\":\"a\",\"due_by_time\":{\"value\":\"tomorrow\"}}}")));
		assertEquals(4001, errorCode(call("POST", "/requests", "{\"request\":{\"subject\":\"a\",\"alert_rule\":\"garbage\"}}")));
		JSONObject due = ok(call("POST", "/requests", "{\"request\":{\"subject\":\"a\",\"due_by_time\":{\"value\":\"1767268800000\"}}}"), "request");
		assertEquals("1767268800000", due.getJSONObject("due_by_time").getString("value"));
	}

	@Test
	public void clientInputIsCleanedForEachBulkBeanAndForACollectionThatIsNoArray() throws Exception {
		// internal keys are dropped from every bean of a bulk add, as from a single add
		Response bulk = call("POST", "/requests", "{\"requests\":[{\"subject\":\"bulk a\",\"spam_score\":5},{\"subject\":\"bulk b\"}]}");
		assertEquals(bulk.json.toString(), 200, bulk.status);
		// The internal key is dropped from the first bulk bean, so the add succeeds instead of
		// failing on it.
		assertEquals("bulk a", bulk.json.getJSONArray("requests").getJSONObject(0).getString("subject"));
		// a collection given as no array is left out, and the keys after it are still read
		JSONObject request = ok(call("POST", "/requests", "{\"request\":{\"subject\":\"t\",\"tags\":\"abc\",\"status\":{\"name\":\"Open\"}}}"), "request");
		// status follows the bad tags value and is still stored.
		assertEquals("Open", request.getJSONObject("status").getString("name"));
	}

	@Test
	public void inputDataThatIsNotJsonAnswers4001() throws Exception {
		// On GET the bad input goes in the query, and on POST the truncated JSON goes in the form
		// body; both fail with 4001.
		assertEquals(4001, errorCode(call("GET", "/requests", "notjson")));
		assertEquals(4001, errorCode(call("POST", "/requests", "{\"request\":")));
	}

	@Test
	public void metaInfoLinksAnswerTheirAllowedValuesAtTopLevelAndUnderTheParent() throws Exception {
		// Adding a contact ensures the contact reference has at least one allowed value.
		ok(call("POST", "/contacts", "{\"contact\":{\"name\":\"Watcher " + System.nanoTime() + "\"}}"), "contact");
		String path = "/requests/" + ok(call("POST", "/requests", "{\"request\":{\"subject\":\"Meta\"}}"), "request").getString("id");
		// Each row gives a base path, the meta_info name and then the reference fields whose href
		// is followed.
		String[][] entities = { { "/request_watchers", "request_watcher", "request", "contact" }, { path + "/notes", "note", "request" },
				{ path + "/watchers", "request_watcher", "request", "contact" } };
		for (String[] entity : entities) {
			JSONObject metaInfo = ok(call("GET", entity[0] + "/metainfo", null), "meta_info");
			assertEquals(entity[1], metaInfo.getString("name"));
			for (int i = 2; i < entity.length; i++) {
				String href = metaInfo.getJSONObject("fields").getJSONObject(entity[i]).getString("href");
				assertEquals("/api/v3" + entity[0] + "/" + entity[i], href);
				// The href already starts with /api/v3, which is stripped because call prefixes it
				// again.
				assertTrue(ok(call("GET", href.substring("/api/v3".length()), null), "allowed_values").getJSONArray(entity[i]).length() > 0);
			}
		}
	}

	@Test
	public void multipartInputDataIsRead() throws Exception {
		String boundary = "----part" + System.nanoTime();
		String subject = "Multipart " + System.nanoTime();
		// The multipart body carries input_data as one form part and a text file as another, and
		// ends with the closing boundary.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n{\"request\":{\"subject\":\"" + subject + "\"}}\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
				+ "--" + boundary + "--\r\n";
		String id = ok(send("POST", "/requests", "multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8)), "request").getString("id");
		// The subject read back shows that input_data was taken from the multipart part.
		assertEquals(subject, ok(call("GET", "/requests/" + id, null), "request").getString("subject"));
	}
}
