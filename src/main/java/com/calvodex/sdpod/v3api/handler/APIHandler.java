package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves the API calls of one entity.
 */
public interface APIHandler {

	public void handleAPICall(APIRequest request) throws Exception;
}
