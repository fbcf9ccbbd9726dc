// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

/**
 * A security rule violation with its error code (e.g. "UNAUTHORISED", "MORE_THAN_MAX_LENGTH");
 * the message names the request URI and caller, or the offending parameter.
 */
public class IAMSecurityException extends Exception {

	private final String errorCode;

	public IAMSecurityException(String errorCode, String uri, String remoteAddr, String referer) {
		super(errorCode + " for " + uri + (remoteAddr != null ? " from " + remoteAddr : "") + (referer != null ? " (Referer " + referer + ")" : ""));
		this.errorCode = errorCode;
	}

	/** A violation by one parameter or JSON key; detail says which and why. */
	public IAMSecurityException(String errorCode, String detail) {
		super(errorCode + ": " + detail);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
