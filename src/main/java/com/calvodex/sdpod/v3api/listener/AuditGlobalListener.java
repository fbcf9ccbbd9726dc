package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

/**
 * Sample global listener: logs each event of any entity.
 */
public class AuditGlobalListener implements EntityGlobalListener {

	private static final Logger LOGGER = Logger.getLogger(AuditGlobalListener.class.getName());

	@Override
	public void onEvent(EntityEvent event) throws Exception {
		LOGGER.info("Audit: " + event);
	}
}
