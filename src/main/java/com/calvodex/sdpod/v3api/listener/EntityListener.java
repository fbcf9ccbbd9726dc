package com.calvodex.sdpod.v3api.listener;

/**
 * Hears the events of the entities it is configured on ("listeners"), after the commit.
 */
public interface EntityListener {

	void afterDBOperation(EntityEvent event) throws Exception;
}
