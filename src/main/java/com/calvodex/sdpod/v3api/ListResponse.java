package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list request: the records in bulk form with their "list_info".
 */
public class ListResponse extends EntityOrRelationshipResponse {

	private final ListInfo listInfo;

	public ListResponse(String entityOrRelationshipName, ListInfo listInfo) {
		super(entityOrRelationshipName, true);
		this.listInfo = listInfo;
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject resultJSON = super.getResultJSON(operation);
		// An empty list is written as an empty array.
		if (getData() == null && entityOrRelationshipName != null) {
			resultJSON.put(entityOrRelationshipName, new JSONArray());
		} else if (getData() instanceof JSONObject[]) {
			// Callers read the records back with getJSONArray (JSONDOConverter.getChildEntityList).
			resultJSON.put(entityOrRelationshipName, new JSONArray(getData()));
		}
		if (listInfo != null) {
			resultJSON.put("list_info", listInfo.getListInfo());
		}
		return resultJSON;
	}
}
