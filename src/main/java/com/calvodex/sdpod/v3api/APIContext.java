package com.calvodex.sdpod.v3api;

import javax.servlet.http.HttpServletRequest;

/**
 * What belongs to the request being served on the current thread: the APIRequest, whether the
 * client accepts JSON and the parsed URI. The servlet clears it when the call ends.
 */
public class APIContext {

	private static final String VERSION = "v3";

	private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ACCEPTS_JSON = new ThreadLocal<>();
	private static final ThreadLocal<URIParseResult> URI_CONTEXT = new ThreadLocal<>();

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		return API_REQUEST.get();
	}

	public static void setAPIrequest(APIRequest request) {
		API_REQUEST.set(request);
	}

	public static void removeAPIRequest() {
		API_REQUEST.remove();
	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * False only when the Accept header asks for XML and not for JSON.
	 */
	public static boolean isJSON() {
		Boolean json = ACCEPTS_JSON.get();
		return json == null || json;
	}

	public static void storeAcceptsHeaderInfo(HttpServletRequest request) {
		String accept = request != null ? request.getHeader("Accept") : null;
		boolean json = true;
		if (accept != null) {
			String lower = accept.toLowerCase();
			json = !(lower.contains("xml") && !lower.contains("json"));
		}
		ACCEPTS_JSON.set(json);
	}

	public static void storeURIContext(URIParseResult uriParseResult) {
		URI_CONTEXT.set(uriParseResult);
	}

	/**
	 * Clears everything kept for the current thread.
	 */
	public static void clear() {
		API_REQUEST.remove();
		ACCEPTS_JSON.remove();
		URI_CONTEXT.remove();
	}
}
