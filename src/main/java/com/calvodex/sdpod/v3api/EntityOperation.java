package com.calvodex.sdpod.v3api;

/**
 * The operation of a request, with its HTTP method.
 */
public enum EntityOperation {
	GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

	private final String httpMethod;

	EntityOperation(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod() {
		return httpMethod;
	}
}
