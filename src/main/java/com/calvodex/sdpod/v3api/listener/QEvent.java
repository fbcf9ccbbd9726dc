package com.calvodex.sdpod.v3api.listener;

import org.json.JSONObject;

/**
 * An event queued by a request and broadcast (ApiInterface.broadcast) after its commit.
 */
public class QEvent {

	private final String name;
	private final JSONObject data;

	public QEvent(String name, JSONObject data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public JSONObject getData() {
		return data;
	}
}
