package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Sample global listener: logs each event of any entity and keeps it in a list.
 */
public class AuditGlobalListener implements EntityGlobalListener {

	private static final Logger LOGGER = Logger.getLogger(AuditGlobalListener.class.getName());
	private static final List<EntityEvent> EVENTS = new ArrayList<>();

	@Override
	public void onEvent(EntityEvent event) throws Exception {
		LOGGER.info("Audit: " + event);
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
