package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Sample listener of the request entity: logs each event it hears and keeps it in a list.
 */
public class RequestListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(RequestListener.class.getName());
	private static final List<EntityEvent> EVENTS = new ArrayList<>();

	@Override
	public void afterDBOperation(EntityEvent event) throws Exception {
		LOGGER.info("Request listener heard " + event);
		synchronized (EVENTS) {
			EVENTS.add(event);
		}
	}

	/**
	 * A copy of the events heard so far.
	 */
	public static List<EntityEvent> getEvents() {
		synchronized (EVENTS) {
			return new ArrayList<>(EVENTS);
		}
	}
}
