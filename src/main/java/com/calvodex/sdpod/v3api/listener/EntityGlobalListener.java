package com.calvodex.sdpod.v3api.listener;

/**
 * Hears the events of every entity ("global_listeners"), after the commit.
 */
public interface EntityGlobalListener {

	void onEvent(EntityEvent event) throws Exception;
}
