/*
 * Checks listener notifications and queued-event broadcasts by capturing what java.util.logging
 * records for the listener classes. Heard attaches itself as a handler to the logger named after a
 * class, keeps each formatted message, and detaches on close. Its try-with-resources block
 * therefore limits capture to one test. Assertions count exact message strings, so the listeners'
 * text format is part of what is tested. The rollback test also queries the database after the
 * call to confirm that nothing was stored.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ServiceTestBase;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Transactions and events: listeners hear a committed add, and nothing of a failed one; queued
 * events are broadcast once, after a commit. What was heard is read from the listeners' log.
 */
public class EntityEventsTest extends ServiceTestBase {

	/** The messages one class logs while this is open. */
	private static class Heard extends Handler implements AutoCloseable {
		private final Logger logger;
		/**
		 * A copy-on-write list lets publish add messages from any thread while the test reads or
		 * streams them.
		 */
		final List<String> messages = new CopyOnWriteArrayList<>();

		Heard(Class<?> source) {
			logger = Logger.getLogger(source.getName());
			// Only records that the logger passes at its level reach publish.
			logger.addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			// formatMessage fills in the parameters but adds no time or level, so messages can be
			// compared as plain text.
			messages.add(new SimpleFormatter().formatMessage(record));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			logger.removeHandler(this);
		}

		long count(String message) {
			// Counts exact matches, so a duplicate notification gives 2 and fails an
			// assertEquals(1, ...).
			return messages.stream().filter(message::equals).count();
		}
	}

	@Test
	public void addNotifiesEntityAndGlobalListenersAfterCommit() throws Exception {
		try (Heard request = new Heard(RequestListener.class); Heard audit = new Heard(AuditGlobalListener.class)) {
			Response r = call("POST", "/requests", "{\"request\":{\"subject\":\"listener add\"}}");
			assertEquals(200, r.status);
			Long id = r.json.getJSONObject("request").getLong("id");
			// Exactly one notification per committed add, from the entity listener and from the
			// global one.
			assertEquals(1, request.count("Request listener heard request ADD " + id));
			assertEquals(1, audit.count("Audit: request ADD " + id));
		}
	}

	@Test
	public void failedAddAfterQueuedChildStoresNothingAndNotifiesNobody() throws Exception {
		try (Heard request = new Heard(RequestListener.class); Heard audit = new Heard(AuditGlobalListener.class)) {
			// the contact is queued as a sub-request (add_reference_entity "after") and fails: no name
			Response r = call("POST", "/requests", "{\"request\":{\"subject\":\"listener rollback\",\"contact\":{\"email\":\"rollback@example.com\"}}}");
			assertEquals(400, r.status);
			assertTrue(request.messages.isEmpty());
			assertTrue(audit.messages.isEmpty());
		}
		// One query sums both counts, so 0 means neither the request nor the contact row was kept.
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT (SELECT COUNT(*) FROM Request WHERE SUBJECT = ?) + (SELECT COUNT(*) FROM Contact WHERE EMAIL = ?)")) {
			ps.setString(1, "listener rollback");
			ps.setString(2, "rollback@example.com");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	public void queuedEventIsBroadcastOnceAndNeverAfterEndWithoutCommit() throws Exception {
		// Transactions are driven by hand on a bare APIRequest to follow the queue across several
		// begin/end pairs.
		APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("request")), null, true, EntityOperation.ADD);
		try (Heard broadcast = new Heard(ApiInterfaceImpl.class)) {
			request.beginTxn();
			// Queued and then committed: broadcast once.
			request.appendQEvent(new QEvent("committed", new JSONObject()));
			request.commitTxn();
			request.endTxn();
			// A later commit with nothing queued must not broadcast the earlier event again, so
			// the queue has to be emptied after a broadcast.
			request.beginTxn();
			request.commitTxn();
			request.endTxn();
			request.beginTxn();
			// Ended without a commit: the event must be dropped.
			request.appendQEvent(new QEvent("rolled_back", new JSONObject()));
			request.endTxn();
			// A later commit must not bring the dropped event back.
			request.beginTxn();
			request.commitTxn();
			request.endTxn();
			assertEquals(1, broadcast.count("broadcast committed {}"));
			assertEquals(0, broadcast.count("broadcast rolled_back {}"));
		}
	}
}
