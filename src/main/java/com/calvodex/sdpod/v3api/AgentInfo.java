package com.calvodex.sdpod.v3api;

import javax.servlet.http.HttpServletRequest;

/**
 * The client that sent a request: its user agent and address.
 */
public class AgentInfo {

	private final String userAgent;
	private final String remoteAddress;

	public AgentInfo(HttpServletRequest request) {
		this.userAgent = request != null ? request.getHeader("User-Agent") : null;
		this.remoteAddress = request != null ? request.getRemoteAddr() : null;
	}
}
