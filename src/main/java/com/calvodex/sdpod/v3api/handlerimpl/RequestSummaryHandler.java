/*
 * Counts records for request summaries with SQL built from table and column names taken from
 * entity metadata. getSummaryData counts the note rows whose link column equals one request id.
 * getOverallSummary counts requests for each status through a LEFT JOIN, so a status with no
 * requests still appears. Both methods resolve the request entity through getRequestEntity and
 * pass their result through keepRequired. Each query's connection, statement and result set come
 * from RelationalAPI.getInstance() and are closed by try-with-resources.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary of the sample request entity (/requests/{id}/summary, /requests/summary): for one
 * request the number of its notes, overall the number of requests per status. Tables and columns
 * are taken from the entity configuration (request.notes, the note's field referring to the
 * request, request.status and the status name).
 */
public class RequestSummaryHandler extends SummaryAPIHandler {

	public RequestSummaryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public JSONObject getSummaryData(Long id, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields)
			throws Exception {
		Entity request = getRequestEntity(parentInfo);
		// The note entity is whichever entity the request's "notes" field refers to.
		Entity note = EntityFields.getFieldByName(request, "notes").getRefEntity();
		// This is the note field that points back to the request. Its table and column give the
		// COUNT query.
		Field link = EntityFields.getRelationshipField(note, request);
		// Only the request id is bound as a parameter. The table and column names are put into the
		// SQL text from metadata.
		String sql = "SELECT COUNT(*) FROM " + link.getTableName() + " WHERE " + link.getColumnName() + " = ?";
		JSONObject summary = new JSONObject();
		// The id is written as a string, so 42 becomes "42".
		summary.put("id", String.valueOf(id));
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				// A COUNT(*) with no GROUP BY returns exactly one row, so one next() is enough. A
				// request with no notes gives 0.
				rs.next();
				summary.put("notes_count", rs.getLong(1));
			}
		}
		return keepRequired(summary, listInfo, requiredFields);
	}

	@Override
	public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields)
			throws Exception {
		Entity request = getRequestEntity(parentInfo);
		Field statusField = EntityFields.getFieldByName(request, "status");
		Entity status = statusField.getRefEntity();
		Field statusIdField = EntityFields.getIdentifierField(status);
		Field statusNameField = EntityFields.getFieldByName(status, "name");
		// With status columns ID and NAME in STATUS, and request column STATUSID in REQ, this
		// builds "SELECT S.ID, S.NAME, COUNT(R.STATUSID) FROM STATUS S LEFT JOIN REQ R ON
		// R.STATUSID = S.ID GROUP BY S.ID, S.NAME ORDER BY S.ID". COUNT over the request column
		// counts only matched rows, so an unused status gets 0 and not 1.
		String sql = "SELECT S." + statusIdField.getColumnName() + ", S." + statusNameField.getColumnName() + ", COUNT(R."
				+ statusField.getColumnName() + ") FROM " + statusIdField.getTableName() + " S LEFT JOIN "
				+ statusField.getTableName() + " R ON R." + statusField.getColumnName() + " = S." + statusIdField.getColumnName()
				+ " GROUP BY S." + statusIdField.getColumnName() + ", S." + statusNameField.getColumnName() + " ORDER BY S."
				+ statusIdField.getColumnName();
		JSONArray counts = new JSONArray();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// Each row becomes an entry such as {"status":{"id":"3","name":"Open"},"count":5},
				// in ascending status id order.
				JSONObject statusJSON = new JSONObject().put("id", String.valueOf(rs.getLong(1))).put("name", rs.getString(2));
				counts.put(new JSONObject().put("status", statusJSON).put("count", rs.getLong(3)));
			}
		}
		return keepRequired(new JSONObject().put("requests_by_status", counts), listInfo, requiredFields);
	}

	private Entity getRequestEntity(NavigationInfo parentInfo) {
		// A parent entity from navigation takes precedence. Otherwise the entity named "request"
		// is looked up.
		return parentInfo != null && parentInfo.getParentEntity() != null ? parentInfo.getParentEntity() : Entity.getByName("request");
	}

	/**
	 * Keeps only the keys named by the summary fields asked for in list_info (fields_required);
	 * all keys when none are named.
	 */
	private JSONObject keepRequired(JSONObject summary, ListInfo listInfo, List<Field> requiredFields) {
		// A null listInfo returns every key even when requiredFields names some.
		if (listInfo == null || requiredFields == null || requiredFields.isEmpty()) {
			return summary;
		}
		JSONObject result = new JSONObject();
		for (Field field : requiredFields) {
			// Names the summary lacks are skipped, so asking only for unknown names yields an
			// empty object.
			if (summary.has(field.getName())) {
				result.put(field.getName(), summary.get(field.getName()));
			}
		}
		return result;
	}
}
