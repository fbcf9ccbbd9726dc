package com.calvodex.sdpod.v3api.api.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * A request refused by the security rules: 4001 (input breaks a rule), 4002 (caller lacks the
 * role) or 4007 (no rule for the URL or method). The response text is the code's; the security
 * layer's own message is kept for the logs.
 */
public class APISecurityException extends SDPAPIException {

	private final String securityMessage;

	public APISecurityException(String securityMessage, int errorCode, Throwable cause) {
		super(errorCode);
		this.securityMessage = securityMessage;
		if (cause != null) {
			initCause(cause);
		}
	}

	public APISecurityException(int errorCode) {
		this(null, errorCode, null);
	}

	@Override
	public String toString() {
		return super.toString() + (securityMessage != null ? " [" + securityMessage + "]" : "");
	}
}
