// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request as the security layer offers it: its parameters (after validation, the validated
 * ones), JSON parameters parsed, and the files of a multipart request.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

	private Map<String, String[]> validatedParameters;

	SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** The request itself when it is already wrapped, else a new wrapper of it. */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
		if (request instanceof SecurityRequestWrapper) {
			return (SecurityRequestWrapper) request;
		}
		return new SecurityRequestWrapper(request);
	}

	void setValidatedParameters(Map<String, String[]> validatedParameters) {
		this.validatedParameters = validatedParameters;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return validatedParameters != null ? Collections.unmodifiableMap(validatedParameters) : super.getParameterMap();
	}

	@Override
	public String getParameter(String name) {
		if (validatedParameters == null) {
			return super.getParameter(name);
		}
		String[] values = validatedParameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	/** The parameter parsed as a JSON object; null when absent, UNMATCHED_DATA_TYPE when it is not one. */
	public JSONObject getJSONObjectParameter(String name) throws IAMSecurityException {
		String value = getParameter(name);
		try {
			return value != null ? new JSONObject(value) : null;
		} catch (JSONException ex) {
			throw new IAMSecurityException("UNMATCHED_DATA_TYPE", name + " is not a JSON object");
		}
	}

	public boolean isMultipartRequest() {
		String contentType = getContentType();
		return contentType != null && contentType.toLowerCase().startsWith("multipart/");
	}

	/** The uploaded files of a multipart request; none when the container cannot read its parts. */
	public List<UploadedFileItem> getMultipartFiles() {
		List<UploadedFileItem> files = new ArrayList<>();
		try {
			for (Part part : getParts()) {
				if (part.getSubmittedFileName() != null) {
					try (InputStream in = part.getInputStream()) {
						files.add(new UploadedFileItem(part.getSubmittedFileName(), in.readAllBytes()));
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Multipart files could not be read", ex);
		}
		return files;
	}

	/** Data imported from a URL parameter: this stand-in imports none, so always null. */
	public URLObject getURLObject(String paramName) {
		return null;
	}
}
