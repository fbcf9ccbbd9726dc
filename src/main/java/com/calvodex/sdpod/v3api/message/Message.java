/*
 * Message holds one status message of a response and builds its JSON in getMessageJSON. A ready
 * messageObject's keys are copied first; status_code and type are added only when it lacks them;
 * then come the text (falling back to the error code's text from the API interface
 * implementation), field, fields and details. The constructors chain down to the two-argument one,
 * so errorCode stays -1 unless one is given.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One status message of a response: its type, error code, text, the input field(s) it concerns
 * and optional details.
 */
public class Message {

	private MessageType messageType;
	/**
	 * -1 means no error code: getMessageJSON then writes no status_code and looks up no text for
	 * it.
	 */
	private int errorCode = -1;
	private String message;
	private String field;
	/**
	 * A raw list, written as a JSON array under "fields".
	 */
	private List fields;
	private JSONObject details;
	// A ready message object, written as given (with type and status code added when missing)
	private JSONObject messageObject;

	public Message(MessageType messageType, String message) {
		this.messageType = messageType;
		this.message = message;
	}

	public Message(MessageType messageType, int errorCode, String message) {
		this(messageType, message);
		this.errorCode = errorCode;
	}

	public Message(MessageType messageType, int errorCode, String message, String field) {
		this(messageType, errorCode, message);
		this.field = field;
	}

	public Message(MessageType messageType, int errorCode, String message, List<String> fields) {
		this(messageType, errorCode, message);
		this.fields = fields;
	}

	public Message(MessageType messageType, int errorCode, JSONObject details, String field) {
		// The cast picks the String constructor; a bare null would match the String, JSONObject
		// and List overloads alike.
		this(messageType, errorCode, (String) null);
		this.details = details;
		this.field = field;
	}

	public Message(MessageType messageType, int errorCode, String message, JSONObject details) {
		this(messageType, errorCode, message);
		this.details = details;
	}

	public Message(MessageType messageType, int errorCode, JSONObject messageObject) {
		this(messageType, errorCode, (String) null);
		this.messageObject = messageObject;
	}

	public Message(MessageType messageType, int errorCode, List fields) {
		this(messageType, errorCode, (String) null);
		this.fields = fields;
	}

	/**
	 * A failure concerning one input field.
	 */
	public Message(int errorCode, String field) {
		this(MessageType.FAILED, errorCode, (String) null);
		this.field = field;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public JSONObject getMessageJSON() {
		JSONObject json = new JSONObject();
		// Copying comes first so the has() checks below keep the object's own status_code and
		// type.
		if (messageObject != null) {
			for (String key : messageObject.keySet()) {
				json.put(key, messageObject.get(key));
			}
		}
		if (errorCode != -1 && !json.has("status_code")) {
			json.put("status_code", errorCode);
		}
		if (!json.has("type")) {
			// FAILED, for example, is written as "failed".
			json.put("type", messageType.name().toLowerCase());
		}
		String text = message;
		// Without a text of its own, a message with an error code takes that code's text.
		if (text == null && errorCode != -1 && messageObject == null && ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			text = ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(errorCode);
		}
		// When neither a text nor a looked-up text exists, the JSON has no "message" key.
		if (text != null) {
			json.put("message", text);
		}
		if (field != null) {
			json.put("field", field);
		}
		if (fields != null) {
			// A list of "name" and "email" gives "fields": ["name","email"].
			json.put("fields", new JSONArray(fields));
		}
		if (details != null) {
			json.put("details", details);
		}
		return json;
	}
}
