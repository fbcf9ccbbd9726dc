/*
 * Drives the request API end to end through call with a method, a path and a JSON body, then
 * asserts on the HTTP status and the JSON answer. Each test creates its own records through add,
 * newRequest and newContact, so tests do not depend on each other's data. Later steps read records
 * back with getRequest and compare id sets built by ids. A failure is judged by assertFailed on
 * the first message of "response_status".
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Notes under a request (/requests/{id}/notes), the tags mapping table, the watchers
 * relationship edited by its combined key, a contact added with its request, and bulk edit and
 * delete with one answer per record.
 */
public class ChildRecordsTest extends ServiceTestBase {

	/**
	 * nanoTime in base 36, appended to tag names and contact emails so that values checked for
	 * uniqueness differ from one run to the next.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/**
	 * Wraps the body under the key, so add("/tags", "tag", "{\"name\":\"x\"}") posts
	 * {"tag":{"name":"x"}}. It asserts 200, with the whole answer as the failure message, and
	 * returns the id read from the object under the same key.
	 */
	private static long add(String path, String key, String json) throws Exception {
		Response r = call("POST", path, "{\"" + key + "\":" + json + "}");
		assertEquals(r.json.toString(), 200, r.status);
		return r.json.getJSONObject(key).getLong("id");
	}

	private static long newRequest(String subject) throws Exception {
		return add("/requests", "request", "{\"subject\":\"" + subject + "\"}");
	}

	private static long newContact(String name) throws Exception {
		return add("/contacts", "contact", "{\"name\":\"" + name + "\",\"email\":\"" + name + RUN + "@x.com\"}");
	}

	private static JSONObject getRequest(long id) throws Exception {
		Response r = call("GET", "/requests/" + id, null);
		assertEquals(r.json.toString(), 200, r.status);
		return r.json.getJSONObject("request");
	}

	/**
	 * Gathers each item's id, or with refKey the id of the object nested under that key, such as a
	 * watcher's "contact". The result is a set, so the order of the answer does not matter.
	 */
	private static Set<Long> ids(JSONArray arr, String refKey) {
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			ids.add((refKey == null ? obj : obj.getJSONObject(refKey)).getLong("id"));
		}
		return ids;
	}

	/**
	 * A failed call must answer 400, and its first message must carry the given status_code.
	 */
	private static void assertFailed(Response r, int code) {
		assertEquals(r.json.toString(), 400, r.status);
		JSONObject status = r.json.getJSONObject("response_status");
		assertEquals(r.json.toString(), code, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	public void notesAreAddedListedAndReadUnderTheirRequestOnly() throws Exception {
		long r1 = newRequest("notes one");
		long r2 = newRequest("notes two");
		long n1 = add("/requests/" + r1 + "/notes", "note", "{\"description\":\"first\"}");
		long n2 = add("/requests/" + r2 + "/notes", "note", "{\"description\":\"other\"}");

		Response list = call("GET", "/requests/" + r1 + "/notes", null);
		assertEquals(200, list.status);
		JSONArray notes = list.json.getJSONArray("notes");
		assertEquals(Set.of(n1), ids(notes, null));
		assertEquals(r1, notes.getJSONObject(0).getJSONObject("request").getLong("id"));

		Response one = call("GET", "/requests/" + r1 + "/notes/" + n1, null);
		assertEquals(200, one.status);
		assertEquals("first", one.json.getJSONObject("note").getString("description"));

		// n2 exists but belongs to r2, so reading it through r1 must fail with 4007 rather than
		// return the note.
		assertFailed(call("GET", "/requests/" + r1 + "/notes/" + n2, null), 4007);
	}

	@Test
	public void tagMappingRowsFollowTheGivenSet() throws Exception {
		long a = add("/tags", "tag", "{\"name\":\"ta" + RUN + "\"}");
		long b = add("/tags", "tag", "{\"name\":\"tb" + RUN + "\"}");
		long c = add("/tags", "tag", "{\"name\":\"tc" + RUN + "\"}");
		long r = newRequest("tagged");
		// Each PUT gives the full tag list. Going from {a, b} to {b, c} must drop a, keep b and
		// add c.
		String put = "{\"request\":{\"tags\":[{\"id\":%d},{\"id\":%d}]}}";
		assertEquals(200, call("PUT", "/requests/" + r, String.format(put, a, b)).status);
		assertEquals(Set.of(a, b), ids(getRequest(r).getJSONArray("tags"), null));
		assertEquals(200, call("PUT", "/requests/" + r, String.format(put, b, c)).status);
		assertEquals(Set.of(b, c), ids(getRequest(r).getJSONArray("tags"), null));
	}

	@Test
	public void relationshipEditAddsKeepsAndDeletesPairs() throws Exception {
		long c1 = newContact("w1");
		long c2 = newContact("w2");
		long c3 = newContact("w3");
		long r = newRequest("watched");
		// Only the second watcher has notify set, and it is true, so the replace on the edit body
		// changes just that value to false.
		String put = "{\"request\":{\"watchers\":[{\"contact\":{\"id\":%d}},{\"contact\":{\"id\":%d},\"notify\":true}]}}";
		assertEquals(200, call("PUT", "/requests/" + r, String.format(put, c1, c2)).status);
		Map<Long, JSONObject> before = watchersByContact(r);
		assertEquals(Set.of(c1, c2), before.keySet());

		// c1 is left out, c3 is added and c2 stays, with notify now false.
		Response edit = call("PUT", "/requests/" + r, String.format(put, c3, c2).replace("true", "false"));
		assertEquals(edit.json.toString(), 200, edit.status);
		Map<Long, JSONObject> after = watchersByContact(r);
		assertEquals(Set.of(c2, c3), after.keySet());
		// The common pair keeps its row (same id) and takes the new values.
		assertEquals(before.get(c2).getLong("id"), after.get(c2).getLong("id"));
		assertFalse(after.get(c2).getBoolean("notify"));
		// The row of the dropped pair c1 is gone, so reading it by its old id fails with 4007.
		assertFailed(call("GET", "/request_watchers/" + before.get(c1).getLong("id"), null), 4007);
	}

	/**
	 * Keys each watcher by its contact's id; a contact listed twice would keep only the last one.
	 */
	private static Map<Long, JSONObject> watchersByContact(long requestId) throws Exception {
		Map<Long, JSONObject> map = new HashMap<>();
		JSONArray watchers = getRequest(requestId).getJSONArray("watchers");
		for (int i = 0; i < watchers.length(); i++) {
			map.put(watchers.getJSONObject(i).getJSONObject("contact").getLong("id"), watchers.getJSONObject(i));
		}
		return map;
	}

	@Test
	public void contactAddedWithItsRequestAndNotLinkedTwice() throws Exception {
		// The contact is given as a full object with no id, so it is created together with the
		// request.
		String contact = "{\"name\":\"Nina\",\"email\":\"nina" + RUN + "@x.com\"}";
		Response r = call("POST", "/requests", "{\"request\":{\"subject\":\"with contact\",\"contact\":" + contact + "}}");
		assertEquals(r.json.toString(), 200, r.status);
		long requestId = r.json.getJSONObject("request").getLong("id");
		long contactId = r.json.getJSONObject("request").getJSONObject("contact").getLong("id");
		assertEquals(contactId, getRequest(requestId).getJSONObject("contact").getLong("id"));
		assertEquals(200, call("GET", "/contacts/" + contactId, null).status);

		// The same contact (found by its unique email) is already linked to the first request.
		Response second = call("POST", "/requests", "{\"request\":{\"subject\":\"again\",\"contact\":" + contact + "}}");
		assertFailed(second, 4022);
		// The message names the request's "contact" field as the cause.
		assertEquals("contact", second.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}

	@Test
	public void bulkEditAndDeleteAnswerEachRecord() throws Exception {
		long a = newRequest("bulk a");
		long b = newRequest("bulk b");
		// Both record ids go in one comma-separated ids parameter, so a single PUT and a single
		// DELETE act on both records.
		String ids = "?ids=" + a + "," + b;
		// The time is given as an object whose "value" is a string of epoch milliseconds, and it
		// is read back in the same form.
		Response edit = call("PUT", "/requests" + ids, "{\"request\":{\"due_by_time\":{\"value\":\"1800000000000\"}}}");
		assertEquals(edit.json.toString(), 200, edit.status);
		JSONArray status = edit.json.getJSONArray("response_status");
		// There is one status entry per record, in the order the ids were given.
		assertEquals(2, status.length());
		assertEquals(a, status.getJSONObject(0).getLong("id"));
		assertEquals(b, status.getJSONObject(1).getLong("id"));
		assertEquals("1800000000000", getRequest(b).getJSONObject("due_by_time").getString("value"));

		Response delete = call("DELETE", "/requests" + ids, null);
		assertEquals(delete.json.toString(), 200, delete.status);
		assertEquals(2, delete.json.getJSONArray("response_status").length());
		// A deleted record can no longer be read, so the GET answers 400.
		assertEquals(400, call("GET", "/requests/" + a, null).status);
		assertEquals(400, call("GET", "/requests/" + b, null).status);
	}

	@Test
	public void bulkEditAnswersTheFailingRecordWithItsCodeAndTheOtherInAnArray() throws Exception {
		long a = newRequest("unique a");
		long b = newRequest("unique b");
		// Both records get the same email. The first takes it, and the second then clashes with it
		// and fails with 4008, so the whole call answers 400 although one record succeeded.
		Response r = call("PUT", "/requests?ids=" + a + "," + b, "{\"request\":{\"email\":\"same" + RUN + "@x.com\"}}");
		assertEquals(400, r.status);
		JSONArray status = r.json.getJSONArray("response_status");
		assertEquals("success", status.getJSONObject(0).getString("status"));
		JSONObject failed = status.getJSONObject(1);
		assertEquals(b, failed.getLong("id"));
		assertEquals("failed", failed.getString("status"));
		assertEquals(4008, failed.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// a bulk call answers its records as an array, also when only one is answered
		assertEquals(a, r.json.getJSONArray("requests").getJSONObject(0).getLong("id"));
		assertEquals(1, r.json.getJSONArray("requests").length());
		// The failed record is left unchanged, so its email is still null.
		assertTrue(getRequest(b).isNull("email"));
	}
}
