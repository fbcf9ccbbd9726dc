package com.calvodex.sdpod.v3api.interfaces;

/**
 * The signed-in user of a request: its id, its roles and its permission on one record.
 */
public interface ApiCredential {

	public Long getUserId();

	public boolean isUserInRole(String role);

	public boolean isUserContainsPermission(Long id, String role);
}
