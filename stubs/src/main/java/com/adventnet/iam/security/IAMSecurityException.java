// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

/**
 * A security rule violation: its error code (e.g. "UNAUTHORISED", "MORE_THAN_MAX_LENGTH"), the
 * request URI and, when known, the caller's address and Referer, or the offending parameter.
 */
public class IAMSecurityException extends Exception {

	private final String errorCode;
	private final String uri;
	private final String remoteAddr;
	private final String referer;

	public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referer) {
		super(errorCode + " for " + uri + (remoteAddr != null ? " from " + remoteAddr : "") + (referer != null ? " (Referer " + referer + ")" : ""));
		this.errorCode = errorCode;
		this.uri = uri;
		this.remoteAddr = remoteAddr;
		this.referer = referer;
	}

	/** A violation by one parameter or JSON key; detail says which and why. */
	public IAMSecurityException(String errorCode, String detail) {
		super(errorCode + ": " + detail);
		this.errorCode = errorCode;
		this.uri = null;
		this.remoteAddr = null;
		this.referer = null;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getURI() {
		return uri;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getReferer() {
		return referer;
	}
}
