package com.calvodex.sdpod.v3api;

/**
 * The result of an API call: the response of its entity or relationship.
 */
public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	/**
	 * Merges the other result's response into this one.
	 */
	public void merge(APIResult other) {
		if (other == null || other.er == null || other.er == er) {
			return;
		}
		if (er == null) {
			er = other.er;
		} else {
			er.merge(other.er);
		}
	}
}
