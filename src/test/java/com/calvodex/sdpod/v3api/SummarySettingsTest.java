/*
 * Tests the request summary and the settings entity through HTTP and through internal APIRequest
 * calls. newRequest and addNote create the data, and notesCount reads one request's summary and
 * checks that the echoed id matches. Because requests from other tests share the service, the
 * per-status count is checked as a difference before and after an add, not as an absolute value.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The request summary (note count of one request, requests per status overall, bulk ids
 * with a refused id, GET only) and the settings entity (stored values, password left out, null
 * for a table without a row).
 */
public class SummarySettingsTest extends ServiceTestBase {

	/**
	 * Wraps the bean under "request", requires 200 and returns the new id as a long.
	 */
	private static long newRequest(String json) throws Exception {
		Response r = call("POST", "/requests", "{\"request\":" + json + "}");
		assertEquals(r.json.toString(), 200, r.status);
		return r.json.getJSONObject("request").getLong("id");
	}

	private static void addNote(long requestId) throws Exception {
		Response r = call("POST", "/requests/" + requestId + "/notes", "{\"note\":{\"description\":\"n\"}}");
		assertEquals(r.json.toString(), 200, r.status);
	}

	/**
	 * Reads /requests/{id}/summary and checks that the summary echoes that id before returning its
	 * notes_count.
	 */
	private static long notesCount(long requestId) throws Exception {
		Response r = call("GET", "/requests/" + requestId + "/summary", null);
		assertEquals(r.json.toString(), 200, r.status);
		JSONObject summary = r.json.getJSONObject("summary");
		assertEquals(requestId, summary.getLong("id"));
		return summary.getLong("notes_count");
	}

	@Test
	public void summaryOfOneRequestCountsItsNotes() throws Exception {
		long id = newRequest("{\"subject\":\"summary\"}");
		assertEquals(0, notesCount(id));
		addNote(id);
		addNote(id);
		assertEquals(2, notesCount(id));
	}

	@Test
	public void summaryOfBulkIdsAnswersEachIdAndRefusesAMissingRequest() throws Exception {
		long a = newRequest("{\"subject\":\"bulk summary a\"}");
		long b = newRequest("{\"subject\":\"bulk summary b\"}");
		addNote(b);
		// The ids query asks for both summaries, which come back in the order the ids were given.
		Response r = call("GET", "/requests/summary?ids=" + a + "," + b, null);
		assertEquals(r.json.toString(), 200, r.status);
		JSONArray summary = r.json.getJSONArray("summary");
		assertEquals(2, summary.length());
		assertEquals(a, summary.getJSONObject(0).getLong("id"));
		assertEquals(0, summary.getJSONObject(0).getLong("notes_count"));
		assertEquals(1, summary.getJSONObject(1).getLong("notes_count"));

		// A request that does not exist is not authorised: its own failed entry, the other answered.
		Response refused = call("GET", "/requests/summary?ids=" + b + ",987654321", null);
		// A single unknown id makes the whole answer 400, while response_status becomes an array
		// with one entry per id.
		assertEquals(400, refused.status);
		JSONArray status = refused.json.getJSONArray("response_status");
		assertEquals("success", status.getJSONObject(0).getString("status"));
		JSONObject failed = status.getJSONObject(1);
		assertEquals(987654321L, failed.getLong("id"));
		assertEquals(4002, failed.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// Only the known id contributes a summary entry.
		assertEquals(1, refused.json.getJSONArray("summary").length());

		// an internal bulk call on the summary entity itself, with no parent in its path
		InputData ids = new InputData(Entity.getByName("request_summary"));
		ids.setEntityIDs(new Long[] { a, b });
		APIRequest internal = APIRequest.getInstance(ids, null, true, EntityOperation.GET);
		internal.getAPIHandler().handleAPICall(internal);
		// For an internal bulk GET the data is a JSONObject array, one element per id in order;
		// index 1 is b, which has one note.
		JSONObject[] summaries = (JSONObject[]) internal.result.er.getData();
		assertEquals(1, summaries[1].getLong("notes_count"));
	}

	@Test
	public void overallSummaryCountsRequestsPerStatus() throws Exception {
		// Reads the count first, because other tests add Open requests too.
		long before = openCount();
		newRequest("{\"subject\":\"open one\",\"status\":{\"name\":\"Open\"}}");
		assertEquals(before + 1, openCount());
	}

	private static long openCount() throws Exception {
		Response r = call("GET", "/requests/summary", null);
		assertEquals(r.json.toString(), 200, r.status);
		JSONArray counts = r.json.getJSONObject("summary").getJSONArray("requests_by_status");
		for (int i = 0; i < counts.length(); i++) {
			if ("Open".equals(counts.getJSONObject(i).getJSONObject("status").getString("name"))) {
				return counts.getJSONObject(i).getLong("count");
			}
		}
		// Fails when no Open status appears in requests_by_status.
		throw new AssertionError("no Open status in " + counts);
	}

	@Test
	public void summaryServesGetOnly() throws Exception {
		long id = newRequest("{\"subject\":\"no post\"}");
		Response r = call("POST", "/requests/" + id + "/summary", null);
		// POST on the summary path answers 4007.
		assertEquals(400, r.status);
		assertEquals(4007, r.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	public void settingsAnswerStoredValuesWithoutPassword() throws Exception {
		Response r = call("GET", "/helpdesk_settings", null);
		assertEquals(r.json.toString(), 200, r.status);
		JSONObject settings = r.json.getJSONObject("helpdesk_settings");
		assertEquals("Calvodex Help Desk", settings.getString("company_name"));
		assertEquals(7, settings.getInt("auto_close_days"));
		// A client GET leaves out smtp_password.
		assertFalse(settings.has("smtp_password"));
		// BusinessHours holds no row.
		assertTrue(settings.has("business_hours"));
		// business_hours is present with a JSON null value, not left out.
		assertTrue(settings.isNull("business_hours"));

		// An internal call (not from a client) is given the password field.
		APIRequest internal = APIRequest.getInstance(new InputData(Entity.getByName("helpdesk_settings")), null, true, EntityOperation.GET);
		internal.getAPIHandler().handleAPICall(internal);
		// The internal call's result does include smtp_password.
		assertTrue(internal.result.er.getResultJSON(EntityOperation.GET).getJSONObject("helpdesk_settings").has("smtp_password"));
	}
}
