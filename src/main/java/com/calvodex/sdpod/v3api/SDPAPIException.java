/*
 * An exception carrying a numeric API error code. Its message is looked up, as it is built, from
 * the registered ApiInterface, and it is null while none is registered. The other constructors all
 * chain to the code-only one, then attach one input field, a list of input fields, or a field with
 * a details object.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * An API error: its numeric code, the input field(s) it concerns and optional details. The
 * message text is the code's text from the configured messages.
 */
public class SDPAPIException extends Exception {

	private final int errorCode;
	private String inputField;
	private List<String> inputFields;
	private JSONObject details;

	public SDPAPIException(int errorCode) {
		// The lookup runs inside the super call, before any field is assigned, so it must be a
		// static method that is given the code as an argument.
		super(getMessageForErrorCode(errorCode));
		this.errorCode = errorCode;
	}

	public SDPAPIException(int errorCode, String inputField) {
		this(errorCode);
		this.inputField = inputField;
	}

	public SDPAPIException(int errorCode, List<String> inputFields) {
		this(errorCode);
		this.inputFields = inputFields;
	}

	public SDPAPIException(int errorCode, String inputField, JSONObject details) {
		this(errorCode, inputField);
		this.details = details;
	}

	private static String getMessageForErrorCode(int errorCode) {
		ApiInterface impl = ApiInterfaceUtil.getApiInterfaceImpl();
		return impl != null ? impl.getMessageForErrorCode(errorCode) : null;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getInputField() {
		return inputField;
	}

	public List<String> getInputFields() {
		return inputFields;
	}

	public Object getDetails() {
		return details;
	}
}
