/*
 * Drives the request and asset endpoints of the running service through call(...) from
 * ServiceTestBase and checks the status and JSON body of each Response. The checks cover UDF
 * values (given, defaulted, sequence-numbered, edited, listed and deleted), meta info,
 * allowed-value endpoints and an entity served only under the portal2 header. Two tests also call
 * FieldDiff, DynamicField and an entity handler directly, without HTTP. failure(...) reads the
 * first error message of a refused call. udfRows(...) counts stored UDF rows with plain JDBC, so a
 * test can see what a delete removed. Tests share one database, so tests that compare ticket
 * numbers add their records back to back.
 */
package com.calvodex.sdpod.v3api.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ServiceTestBase;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Through the running service: UDF values of requests, the dynamic entity of portal2,
 * meta info and allowed values.
 */
public class CustomFieldsAndDynamicEntityTest extends ServiceTestBase {

	/**
	 * Asserts a 400 and returns the first message of the first response_status entry.
	 * response_status may be a single object or an array, and the array case takes element 0.
	 */
	private static JSONObject failure(Response r) {
		assertEquals(400, r.status);
		Object status = r.json.get("response_status");
		JSONObject first = status instanceof JSONArray ? ((JSONArray) status).getJSONObject(0) : (JSONObject) status;
		return first.getJSONArray("messages").getJSONObject(0);
	}

	/**
	 * Reads the RequestUdf table directly rather than through the API, so the test sees the stored
	 * rows themselves. COUNT(*) always yields one row, so the result of rs.next() is not checked.
	 */
	private static long udfRows(long requestId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM RequestUdf WHERE REQUEST_ID = ?")) {
			ps.setLong(1, requestId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	public void udfValuesAreAddedDefaultedNumberedEditedListedAndDeleted() throws Exception {
		// Gives two of the request's UDFs; udf_text and udf_ticket_no are left for the service to
		// fill.
		Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"UDF test\",\"udf_fields\":{\"udf_number\":5,\"udf_priority\":\"High\"}}}");
		assertEquals(added.json.toString(), 200, added.status);
		long id = added.json.getJSONObject("request").getLong("id");
		// A second add with no udf_fields, used below for defaults and for the next sequence
		// number.
		Response second = call("POST", "/requests", "{\"request\":{\"subject\":\"UDF test 2\"}}");
		long secondId = second.json.getJSONObject("request").getLong("id");

		JSONObject udfs = call("GET", "/requests/" + id, null).json.getJSONObject("request").getJSONObject("udf_fields");
		assertEquals("5", udfs.get("udf_number").toString());
		assertEquals("High", udfs.getString("udf_priority"));
		// udf_text was never given, so this is its default value.
		assertEquals("N/A", udfs.getString("udf_text"));
		long ticket = udfs.getJSONObject("udf_ticket_no").getLong("value");
		assertEquals("T-" + ticket, udfs.getJSONObject("udf_ticket_no").getString("display_value"));
		JSONObject secondUdfs = call("GET", "/requests/" + secondId, null).json.getJSONObject("request").getJSONObject("udf_fields");
		// The sequence advances by one per add: if the first request got value 12 ("T-12"), this
		// one gets 13. This holds only because no other add runs between the two calls.
		assertEquals(ticket + 1, secondUdfs.getJSONObject("udf_ticket_no").getLong("value"));
		assertEquals("N/A", secondUdfs.getString("udf_text"));

		// The edit names only udf_number, so the check of udf_priority below shows that a partial
		// UDF edit keeps the values it does not name.
		Response edited = call("PUT", "/requests/" + id, "{\"request\":{\"udf_fields\":{\"udf_number\":9}}}");
		assertEquals(edited.json.toString(), 200, edited.status);
		udfs = call("GET", "/requests/" + id, null).json.getJSONObject("request").getJSONObject("udf_fields");
		assertEquals("9", udfs.get("udf_number").toString());
		assertEquals("High", udfs.getString("udf_priority"));

		// Sorting by id descending with 20 rows puts the newest record in the first page, so the
		// loop can find it even when other tests have added requests.
		JSONArray list = call("GET", "/requests", "{\"list_info\":{\"row_count\":20,\"sort_field\":\"id\",\"sort_order\":\"desc\"}}").json.getJSONArray("requests");
		boolean listed = false;
		for (int i = 0; i < list.length(); i++) {
			JSONObject row = list.getJSONObject(i);
			if (row.getLong("id") == id) {
				listed = true;
				assertEquals("9", row.getJSONObject("udf_fields").get("udf_number").toString());
			}
		}
		assertTrue(list.toString(), listed);

		// A single row is expected although the request holds several UDF values, so all of a
		// request's UDFs live in one RequestUdf row. The delete must remove that row as well.
		assertEquals(1, udfRows(id));
		assertEquals(200, call("DELETE", "/requests/" + id, null).status);
		assertEquals(0, udfRows(id));
	}

	@Test
	public void sequenceNumberIsReadOnlyOnEditAndAdd() throws Exception {
		Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"ticket kept\"}}");
		assertEquals(added.json.toString(), 200, added.status);
		JSONObject ticket = added.json.getJSONObject("request").getJSONObject("udf_fields").getJSONObject("udf_ticket_no");
		long id = added.json.getJSONObject("request").getLong("id");

		// On edit the ticket number is not refused (200) but ignored. The whole udf_ticket_no
		// object, value and display value, must come back unchanged.
		Response edited = call("PUT", "/requests/" + id, "{\"request\":{\"udf_fields\":{\"udf_ticket_no\":\"55\"}}}");
		assertEquals(edited.json.toString(), 200, edited.status);
		JSONObject udfs = call("GET", "/requests/" + id, null).json.getJSONObject("request").getJSONObject("udf_fields");
		assertEquals(ticket.toString(), udfs.getJSONObject("udf_ticket_no").toString());

		// On add the same field is refused instead, with code 4014 and the field named.
		JSONObject refused = failure(call("POST", "/requests", "{\"request\":{\"subject\":\"ticket given\",\"udf_fields\":{\"udf_ticket_no\":\"55\"}}}"));
		assertEquals(4014, refused.getInt("status_code"));
		assertEquals("udf_ticket_no", refused.getString("field"));
	}

	@Test
	public void udfHolderGivenInPartOrAsNull() throws Exception {
		// an edit that gives one UDF reports only that one as changed
		Entity request = Entity.getByName("request");
		// FieldDiff compares two beans directly. udf_number is absent from the given bean, and the
		// diff does not treat that absence as a change.
		EntityBeanObject stored = EntityBeanObject.getNewBeanObject(request, new JSONObject("{\"udf_fields\": {\"udf_text\": \"a\", \"udf_number\": 5}}"));
		EntityBeanObject given = EntityBeanObject.getNewBeanObject(request, new JSONObject("{\"udf_fields\": {\"udf_text\": \"b\"}}"));
		assertEquals(Collections.singleton("udf_text"), FieldDiff.getDiff(stored, given).keySet());

		// an internal add with the holder as null still numbers the record
		JSONObject bean = new JSONObject("{\"subject\": \"null holder\", \"udf_fields\": null}");
		// Builds an internal add by hand (no id, boolean flag true) and runs the entity handler
		// directly, skipping the HTTP layer that would reject a null holder.
		APIRequest add = APIRequest.getInstance(new InputData(bean, null, request, (Long) null, true), null, false, EntityOperation.ADD);
		request.getHandlerInstance().handleAPICall(add);
		JSONObject added = add.result.er.getResultJSON(EntityOperation.ADD).getJSONObject("request");
		// The ticket number is still assigned although the holder was given as null.
		assertTrue(added.toString(), added.getJSONObject("udf_fields").getJSONObject("udf_ticket_no").has("value"));
	}

	@Test
	public void unknownUdfKeyAnswers4011NamingTheKey() throws Exception {
		// The error names the unknown key by its dotted path under the holder.
		JSONObject message = failure(call("POST", "/requests", "{\"request\":{\"subject\":\"bad udf\",\"udf_fields\":{\"no_such_udf\":1}}}"));
		assertEquals(4011, message.getInt("status_code"));
		assertTrue(message.toString(), message.toString().contains("udf_fields.no_such_udf"));
	}

	@Test
	public void dynamicEntityIsServedOnlyInTheScopePortals() throws Exception {
		// The X-Portal header selects portal2. The asset entity is served there and not in the
		// default portal.
		Response added = call("POST", "/assets", "{\"asset\":{\"name\":\"Laptop\",\"serial_number\":\"DYN-1\"}}", "X-Portal", "portal2");
		assertEquals(added.json.toString(), 200, added.status);
		long id = added.json.getJSONObject("asset").getLong("id");
		assertEquals("Laptop", call("GET", "/assets/" + id, null, "X-Portal", "portal2").json.getJSONObject("asset").getString("name"));
		assertEquals(200, call("PUT", "/assets/" + id, "{\"asset\":{\"name\":\"Desktop\"}}", "X-Portal", "portal2").status);
		JSONArray assets = call("GET", "/assets", null, "X-Portal", "portal2").json.getJSONArray("assets");
		assertTrue(assets.toString(), assets.toString().contains("Desktop"));
		// The same id without the header answers 4007, so the entity is unknown outside its
		// portals.
		assertEquals(4007, failure(call("GET", "/assets/" + id, null)).getInt("status_code"));
		assertEquals(200, call("DELETE", "/assets/" + id, null, "X-Portal", "portal2").status);
		// Once deleted, the record is no longer found.
		assertEquals(400, call("GET", "/assets/" + id, null, "X-Portal", "portal2").status);

		// the entities of fw_default are served in portal2 too
		Response statuses = call("GET", "/statuses", null, "X-Portal", "portal2");
		assertEquals(200, statuses.status);
		assertTrue(statuses.json.getJSONArray("statuses").toString().contains("Open"));
	}

	@Test
	public void metaInfoGivesFieldTypesConstraintsAndUdfs() throws Exception {
		Response r = call("GET", "/requests/metainfo", null);
		assertEquals(r.json.toString(), 200, r.status);
		JSONObject fields = r.json.getJSONObject("meta_info").getJSONObject("fields");
		JSONObject subject = fields.getJSONObject("subject");
		assertEquals("string", subject.getString("type"));
		assertTrue(subject.getBoolean("mandatory"));
		// The length limit of subject is reported under constraints.
		assertEquals(250, subject.getJSONObject("constraints").getInt("max_length"));
		assertEquals("datetime", fields.getJSONObject("created_time").getString("type"));
		assertTrue(fields.getJSONObject("created_time").getBoolean("read_only"));
		JSONObject status = fields.getJSONObject("status");
		assertEquals("lookup", status.getString("type"));
		// A lookup field points its href at its allowed-values endpoint, which the last test
		// calls.
		assertTrue(status.getString("href").endsWith("/requests/status"));

		JSONObject udfs = fields.getJSONObject("udf_fields").getJSONObject("fields");
		JSONObject priority = udfs.getJSONObject("udf_priority");
		assertEquals("Priority", priority.getString("name"));
		assertEquals("string", priority.getString("type"));
		// A UDF's href uses its numeric id (1003) and not its key. The last test shows that both
		// address the same endpoint.
		assertTrue(priority.getString("href").endsWith("/requests/udf_fields/1003"));
		// A numeric range is given as one "min-max" string.
		assertEquals("0-1000", udfs.getJSONObject("udf_number").getJSONObject("constraints").getString("num_range"));
		assertTrue(udfs.getJSONObject("udf_ticket_no").getBoolean("read_only"));

		// a dynamic field built on the entity, with no UDF holder, is addressed by its name
		DynamicField choice = new DynamicField(Entity.getByName("request"), new JSONObject("{\"name\": \"choice\", \"allowed_values\": [{\"value\": \"A\"}]}"));
		assertTrue(choice.getMetaInfo("/api/v3/requests", null).getString("href").endsWith("/requests/choice"));
	}

	@Test
	public void allowedValuesOfReferenceAndPickListAnd4007ForOtherFields() throws Exception {
		Response statuses = call("GET", "/requests/status", null);
		assertEquals(statuses.json.toString(), 200, statuses.status);
		assertTrue(statuses.json.getJSONObject("allowed_values").getJSONArray("status").toString().contains("\"Open\""));
		// under a record the field still allows every status, not only the one it holds
		String id = call("POST", "/requests", "{\"request\":{\"subject\":\"allowed\",\"status\":{\"name\":\"Open\"}}}").json.getJSONObject("request").getString("id");
		// "Resolved" is not the status the record holds, so the record path lists all statuses.
		assertTrue(call("GET", "/requests/" + id + "/status", null).json.toString().contains("\"Resolved\""));

		// the pick list is reached by its name, and by the id its meta info href names
		Response pickList = call("GET", "/requests/udf_fields/udf_priority", null);
		// Compares the whole JSON returned under the key and under the id.
		assertEquals(pickList.json.toString(), call("GET", "/requests/udf_fields/1003", null).json.toString());
		assertEquals(pickList.json.toString(), 200, pickList.status);
		JSONArray values = pickList.json.getJSONObject("allowed_values").getJSONObject("udf_fields").getJSONArray("udf_priority");
		// Only the order of the ends is checked: Low first and High third.
		assertEquals(3, values.length());
		assertEquals("Low", values.getJSONObject(0).getString("value"));
		assertEquals("High", values.getJSONObject(2).getString("value"));

		// 4007 for a plain string field, a UDF that is not a pick list, the UDF holder itself, and
		// the holder under a record.
		assertEquals(4007, failure(call("GET", "/requests/subject", null)).getInt("status_code"));
		assertEquals(4007, failure(call("GET", "/requests/udf_fields/udf_text", null)).getInt("status_code"));
		assertEquals(4007, failure(call("GET", "/requests/udf_fields", null)).getInt("status_code"));
		assertEquals(4007, failure(call("GET", "/requests/" + id + "/udf_fields", null)).getInt("status_code"));
		// An unknown UDF is only required to fail. No particular code is checked.
		assertFalse(call("GET", "/requests/udf_fields/no_such_udf", null).status == 200);
	}
}
