package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ServiceTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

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
		assertEquals(200, r.status);
		Long id = r.json.getJSONObject("request").getLong("id");
		List<EntityEvent> heard = requestEvents(RequestListener.getEvents(), id);
		assertEquals(1, heard.size());
		assertEquals(EntityOperation.ADD, heard.get(0).getOperation());
		assertEquals("listener add", heard.get(0).getNewBean().getString("subject"));
		assertEquals(1, requestEvents(AuditGlobalListener.getEvents(), id).size());
	}

	@Test
	public void failedAddAfterQueuedChildStoresNothingAndNotifiesNobody() throws Exception {
		int before = RequestListener.getEvents().size();
		int globalBefore = AuditGlobalListener.getEvents().size();
		// the contact is queued as a sub-request (add_reference_entity "after") and fails: no name
		Response r = call("POST", "/requests", "{\"request\":{\"subject\":\"listener rollback\",\"contact\":{\"email\":\"rollback@example.com\"}}}");
		assertEquals(400, r.status);
		assertEquals(before, RequestListener.getEvents().size());
		assertEquals(globalBefore, AuditGlobalListener.getEvents().size());
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT (SELECT COUNT(*) FROM Request WHERE SUBJECT = ?) + (SELECT COUNT(*) FROM Contact WHERE EMAIL = ?)")) {
			ps.setString(1, "listener rollback");
			ps.setString(2, "rollback@example.com");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
