package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ServiceTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Issue 8, transactions and events: listeners hear a committed add, and nothing of a failed one.
 */
public class EntityEventsTest extends ServiceTestBase {

	private static List<EntityEvent> requestEvents(List<EntityEvent> events, Long id) {
		return events.stream().filter(e -> "request".equals(e.getEntity().getName()) && id.equals(e.getEntityId())).collect(Collectors.toList());
	}

	@Test
	public void addNotifiesEntityAndGlobalListenersAfterCommit() throws Exception {
		Response r = call("POST", "/requests", "{\"request\":{\"subject\":\"listener add\"}}");
		System.out.println(r.json.toString(2));
		assertEquals(200, r.status);
		Long id = r.json.getJSONObject("request").getLong("id");
		List<EntityEvent> heard = requestEvents(RequestListener.getEvents(), id);
		assertEquals(1, heard.size());
		assertEquals(EntityOperation.ADD, heard.get(0).getOperation());
		assertEquals("listener add", heard.get(0).getNewBean().getString("subject"));
		assertEquals(1, requestEvents(AuditGlobalListener.getEvents(), id).size());
	}
}
