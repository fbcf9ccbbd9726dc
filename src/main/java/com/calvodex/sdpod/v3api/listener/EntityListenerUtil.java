package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delivers the events of a committed request. A failing listener is logged and does not keep the
 * others from hearing the event.
 */
public class EntityListenerUtil {

	private static final Logger LOGGER = Logger.getLogger(EntityListenerUtil.class.getName());

	private EntityListenerUtil() {
	}

	/**
	 * To the global listeners of the default portal.
	 */
	public static void notifyGlobalEventListeners(List<EntityEvent> events) throws Exception {
		if (events == null || events.isEmpty()) {
			return;
		}
		List<EntityGlobalListener> listeners = EntityMetaDataHolder.getGlobalListeners();
		for (EntityEvent event : events) {
			for (EntityGlobalListener listener : listeners) {
				try {
					listener.onEvent(event);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Global listener " + listener.getClass().getName() + " failed on " + event, ex);
				}
			}
		}
	}

	/**
	 * To the listeners configured on each event's entity, for the operations they hook (all of
	 * them when none is named).
	 */
	public static void notifyAfterDBListeners(List<EntityEvent> events) throws Exception {
		if (events == null || events.isEmpty()) {
			return;
		}
		Map<Entity, HashMap<EntityListener, HashSet<String>>> hookMap = EntityMetaDataHolder.getEntityEventHookMap();
		for (EntityEvent event : events) {
			HashMap<EntityListener, HashSet<String>> listeners = hookMap.get(event.getEntity());
			if (listeners == null) {
				continue;
			}
			for (Map.Entry<EntityListener, HashSet<String>> entry : listeners.entrySet()) {
				if (!hooks(entry.getValue(), event)) {
					continue;
				}
				try {
					entry.getKey().afterDBOperation(event);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Listener " + entry.getKey().getClass().getName() + " failed on " + event, ex);
				}
			}
		}
	}

	private static boolean hooks(HashSet<String> operations, EntityEvent event) {
		if (operations == null || operations.isEmpty() || event.getOperation() == null) {
			return true;
		}
		for (String operation : operations) {
			if (operation.equalsIgnoreCase(event.getOperation().name())) {
				return true;
			}
		}
		return false;
	}
}
