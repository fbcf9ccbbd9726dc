package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What the request path names: the entity, the record id, how it was reached and the operation.
 */
public class URIParseResult {

	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public boolean operationWithoutUnderscore = false;

	public URIParseResult() {
	}
}
