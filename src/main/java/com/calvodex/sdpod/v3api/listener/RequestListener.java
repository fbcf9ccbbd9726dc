package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

/**
 * Sample listener of the request entity: logs each event it hears.
 */
public class RequestListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(RequestListener.class.getName());

	@Override
	public void afterDBOperation(EntityEvent event) throws Exception {
		LOGGER.info("Request listener heard " + event);
	}
}
