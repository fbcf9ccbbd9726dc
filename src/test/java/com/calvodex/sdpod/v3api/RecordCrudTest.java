/*
 * Drives add, get, list, edit and delete of requests and their notes over HTTP, and checks the
 * success and failure envelopes through ok and assertFailure. Every request is added through
 * addRequest with status Open, and emails are made distinct with unique(). One test calls
 * EntityOrRelationshipResponse.merge directly to check how data and messages combine.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Adding, reading, listing, editing and deleting requests through the running service
 * (servlet, PreDefaultEntityHandler, JSONDOConverter, H2), and the errors before the handler.
 */
public class RecordCrudTest extends ServiceTestBase {

	/**
	 * Base-36 nanoTime, used to keep emails distinct.
	 */
	private static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Requires 200 and returns the whole answer, so callers can read response_status as well as
	 * the record.
	 */
	private static JSONObject ok(Response r) {
		assertEquals(r.json.toString(), 200, r.status);
		return r.json;
	}

	/**
	 * Requires 400, a status of "failed" and the given code on the first message.
	 */
	private static void assertFailure(Response r, int code) {
		assertEquals(r.json.toString(), 400, r.status);
		JSONObject status = r.json.getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		assertEquals(r.json.toString(), code, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	/**
	 * org.json removes a key that is put with null, so a null email sends no email key at all.
	 */
	private static JSONObject addRequest(String subject, String email) throws Exception {
		String input = new JSONObject().put("request", new JSONObject().put("subject", subject).put("email", email)
				.put("status", new JSONObject().put("name", "Open"))).toString();
		return ok(call("POST", "/requests", input)).getJSONObject("request");
	}

	@Test
	public void addThenGetRequest() throws Exception {
		String email = "a" + unique() + "@example.com";
		JSONObject first = addRequest("Printer jam", email);
		JSONObject second = addRequest("Screen flickers", "b" + unique() + "@example.com");
		// Two adds must receive distinct ids.
		assertNotEquals(first.getString("id"), second.getString("id"));

		JSONObject answer = ok(call("GET", "/requests/" + first.getString("id"), null));
		assertEquals("success", answer.getJSONObject("response_status").getString("status"));
		JSONObject request = answer.getJSONObject("request");
		assertEquals("Printer jam", request.getString("subject"));
		assertEquals(email, request.getString("email"));
		// the reference as a partial object of status, the name resolved to its id
		assertEquals("Open", request.getJSONObject("status").getString("name"));
		// The status given by name comes back with its id as a string, here "1".
		assertEquals("1", request.getJSONObject("status").getString("id"));
		// a DATETIME as value and display value; the column default filled it
		JSONObject created = request.getJSONObject("created_time");
		assertTrue(Long.parseLong(created.getString("value")) > 0);
		assertFalse(created.getString("display_value").isEmpty());
		// the internal field is never shown to a client
		assertFalse(request.has("spam_score"));
	}

	@Test
	public void listPagesAndLimitsFields() throws Exception {
		addRequest("List one", "l1" + unique() + "@example.com");
		addRequest("List two", "l2" + unique() + "@example.com");

		// A page of one row starting at the first row reports more rows, since this test has just
		// added two requests.
		JSONObject page = ok(call("GET", "/requests", "{\"list_info\":{\"row_count\":1,\"start_index\":1}}"));
		assertEquals(1, page.getJSONArray("requests").length());
		assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));

		// fields_required limits each row to id plus the listed fields.
		JSONObject limited = ok(call("GET", "/requests", "{\"list_info\":{\"row_count\":2,\"fields_required\":[\"subject\"]}}"));
		JSONArray rows = limited.getJSONArray("requests");
		assertEquals(2, rows.length());
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			assertTrue(row.has("id") && row.has("subject"));
			assertFalse(row.toString(), row.has("email") || row.has("status") || row.has("created_time"));
		}
	}

	@Test
	public void listOfChildrenEndsWithoutMoreRows() throws Exception {
		// the notes of one request: a count this test alone decides
		String id = addRequest("With notes", null).getString("id");
		for (String text : new String[] { "first", "second" }) {
			ok(call("POST", "/requests/" + id + "/notes", "{\"note\":{\"description\":\"" + text + "\"}}"));
		}
		// The notes come back in the order they were added, as the checks on description show.
		JSONObject first = ok(call("GET", "/requests/" + id + "/notes", "{\"list_info\":{\"row_count\":1,\"start_index\":1}}"));
		assertEquals("first", first.getJSONArray("notes").getJSONObject(0).getString("description"));
		assertTrue(first.getJSONObject("list_info").getBoolean("has_more_rows"));
		JSONObject last = ok(call("GET", "/requests/" + id + "/notes", "{\"list_info\":{\"row_count\":1,\"start_index\":2}}"));
		assertEquals("second", last.getJSONArray("notes").getJSONObject(0).getString("description"));
		// Start index 2 reaches the last of the two notes, so has_more_rows is false.
		assertFalse(last.getJSONObject("list_info").getBoolean("has_more_rows"));
		// A descending sort on description puts "second" ahead of "first".
		JSONObject desc = ok(call("GET", "/requests/" + id + "/notes", "{\"list_info\":{\"sort_field\":\"description\",\"sort_order\":\"desc\"}}"));
		assertEquals("second", desc.getJSONArray("notes").getJSONObject(0).getString("description"));
	}

	@Test
	public void editChangesOnlyTheFieldsSent() throws Exception {
		String email = "e" + unique() + "@example.com";
		String id = addRequest("Before", email).getString("id");
		// The edit sends only subject.
		JSONObject edited = ok(call("PUT", "/requests/" + id, "{\"request\":{\"subject\":\"After\"}}")).getJSONObject("request");
		assertEquals("After", edited.getString("subject"));

		JSONObject stored = ok(call("GET", "/requests/" + id, null)).getJSONObject("request");
		assertEquals("After", stored.getString("subject"));
		// Email and status survive an edit that did not send them.
		assertEquals(email, stored.getString("email"));
		assertEquals("Open", stored.getJSONObject("status").getString("name"));
	}

	@Test
	public void deleteRemovesTheRecord() throws Exception {
		String id = addRequest("To delete", "d" + unique() + "@example.com").getString("id");
		// Adds a note so that the delete runs on a request that has a child record.
		ok(call("POST", "/requests/" + id + "/notes", "{\"note\":{\"description\":\"goes too\"}}"));
		assertEquals("success", ok(call("DELETE", "/requests/" + id, null)).getJSONObject("response_status").getString("status"));
		// After the delete, both a GET and a repeated DELETE answer 4007.
		assertFailure(call("GET", "/requests/" + id, null), 4007);
		assertFailure(call("DELETE", "/requests/" + id, null), 4007);
	}

	@Test
	public void mergedResponsesKeepTheirMessagesAndEveryRecord() throws Exception {
		EntityOrRelationshipResponse first = new EntityOrRelationshipResponse("requests");
		first.setData(new JSONObject().put("id", "1"));
		first.addMessages(new EntityMessages(1L));
		EntityOrRelationshipResponse second = new EntityOrRelationshipResponse("requests");
		second.setData(new JSONObject().put("id", "2"));
		// the other side has no messages
		first.merge(second);
		assertEquals(1, first.getMessages().size());
		// the other side holds the array of an earlier merge
		EntityOrRelationshipResponse third = new EntityOrRelationshipResponse("requests");
		third.setData(new JSONObject().put("id", "3"));
		// Merging into third a response whose data is already an array appends its records flat,
		// giving ids 3, 1, 2 in that order.
		third.merge(first);
		JSONArray data = (JSONArray) third.getData();
		assertEquals("[\"3\",\"1\",\"2\"]", new JSONArray().put(data.getJSONObject(0).get("id")).put(data.getJSONObject(1).get("id")).put(data.getJSONObject(2).get("id")).toString());
	}

	@Test
	public void unknownUrlAndInputForXml() throws Exception {
		assertFailure(call("GET", "/nothing", null), 4007);
		// An Accept of application/xml fails with 4013 before any record is read.
		assertFailure(call("GET", "/requests", "{\"list_info\":{\"row_count\":1}}", "Accept", "application/xml"), 4013);
	}
}
