package com.calvodex.sdpod.v3api.message;

/**
 * Status of a message and of a response, with its status code.
 */
public enum MessageType {
	SUCCESS(2000), FAILED(4000), WARNING(3000);

	private final int statusCode;

	MessageType(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
