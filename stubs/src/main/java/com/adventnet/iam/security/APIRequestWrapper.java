// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request built by the program (not received from a client) to run through the security rules:
 * its URI, method, parameters and own attributes, and the security context whose rules apply.
 * Its servlet path is the whole URI.
 */
public class APIRequestWrapper extends HttpServletRequestWrapper {

	private final String uri;
	private final String securityContext;
	private final Map<String, String[]> parameters;
	private final Map<String, Object> attributes = new HashMap<>();
	private String method;

	public APIRequestWrapper(String uri, String securityContext, Map<String, String[]> parameters) {
		super(emptyRequest());
		this.uri = uri;
		this.securityContext = securityContext;
		this.parameters = parameters;
	}

	/** A request with nothing in it: every method answers null, false or 0. */
	private static HttpServletRequest emptyRequest() {
		return (HttpServletRequest) Proxy.newProxyInstance(APIRequestWrapper.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE
						: m.getReturnType() == int.class ? Integer.valueOf(0) : m.getReturnType() == long.class ? Long.valueOf(0) : null);
	}

	public String getSecurityContext() {
		return securityContext;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getRequestURI() {
		return uri;
	}

	@Override
	public String getServletPath() {
		return uri;
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
