/*
 * Reads a request's list_info once, at construction, into paging, sorting and field-choice values,
 * and rejects bad input with error 4001 naming the offending key. A null list_info keeps the
 * defaults: 10 rows starting at index 1, no sort and no field list. getListInfo writes the values
 * back for the response, with has_more_rows false until the list handler sets it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The paging, sorting and field choice of a list request, read from its "list_info".
 */
public class ListInfo {

	private int rowCount = 10;
	private int startIndex = 1;
	private List<String> fieldsRequired;
	private String sortField;
	private String sortOrder;
	private boolean hasMoreRows = false;

	/**
	 * The entity is that of the list (null for a history listing); list_info is read the same for
	 * any.
	 */
	public ListInfo(Entity entity, JSONObject listInfo) throws SDPAPIException {
		if (listInfo == null) {
			return;
		}
		// A value such as " 25 " is accepted after trimming, while 2.5 or "ten" fails parsing and
		// throws 4001 for that key.
		rowCount = readInt(listInfo, "row_count", rowCount);
		startIndex = readInt(listInfo, "start_index", startIndex);
		// row_count 0 passes. A negative row_count is reported even when start_index is also bad,
		// and start_index 0 reports start_index.
		if (rowCount < 0 || startIndex < 1) {
			throw new SDPAPIException(4001, rowCount < 0 ? "row_count" : "start_index");
		}
		JSONArray required = listInfo.optJSONArray("fields_required");
		if (required != null) {
			// When the key is absent, fieldsRequired stays null, so callers can tell "not given"
			// from an empty array.
			fieldsRequired = new ArrayList<>();
			for (int i = 0; i < required.length(); i++) {
				fieldsRequired.add(required.getString(i));
			}
		}
		// A JSON null sort_field also leaves it null, because optString returns the default for
		// null.
		sortField = listInfo.has("sort_field") ? listInfo.optString("sort_field", null) : null;
		if (listInfo.has("sort_order")) {
			// Case is folded, so "DESC" is stored as "desc"; an empty or any other value throws
			// 4001, while an absent key leaves sortOrder null and out of the response.
			sortOrder = listInfo.optString("sort_order", "").toLowerCase();
			if (!"asc".equals(sortOrder) && !"desc".equals(sortOrder)) {
				throw new SDPAPIException(4001, "sort_order");
			}
		}
	}

	private static int readInt(JSONObject listInfo, String key, int defaultValue) throws SDPAPIException {
		// Only a value that is present and not null is parsed; a missing key or a JSON null keeps
		// the default.
		if (!listInfo.has(key) || listInfo.isNull(key)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(listInfo.get(key).toString().trim());
		} catch (NumberFormatException ex) {
			throw new SDPAPIException(4001, key);
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

	public List<String> getRequiredFields() {
		return fieldsRequired;
	}

	public void setFieldsRequired(List<String> fieldsRequired) {
		this.fieldsRequired = fieldsRequired;
	}

	public String getSortField() {
		return sortField;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setHasMoreRows(boolean hasMoreRows) {
		this.hasMoreRows = hasMoreRows;
	}

	/**
	 * The list_info written in a response.
	 */
	public JSONObject getListInfo() {
		JSONObject json = new JSONObject();
		json.put("row_count", rowCount);
		json.put("start_index", startIndex);
		json.put("has_more_rows", hasMoreRows);
		if (sortField != null) {
			json.put("sort_field", sortField);
		}
		if (sortOrder != null) {
			json.put("sort_order", sortOrder);
		}
		return json;
	}
}
