package com.calvodex.sdpod.v3api.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;
import com.calvodex.sdpod.v3api.interfaces.TxnInterfaceImpl;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data access the handlers rest on: a record with child rows written, edited and deleted,
 * list queries with a left join and paging, and the request transaction.
 */
public class DataAccessUtilTest {

	private static final DataAccessUtil DAU = DataAccessUtil.getInstance();

	@BeforeClass
	public static void createTables() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS PtRecord (ID BIGINT PRIMARY KEY, TITLE VARCHAR(50) NOT NULL)");
			st.execute("CREATE SEQUENCE IF NOT EXISTS PTRECORD_SEQ");
			st.execute("CREATE TABLE IF NOT EXISTS PtExtra (RECORD_ID BIGINT PRIMARY KEY REFERENCES PtRecord(ID) ON DELETE CASCADE, NOTE VARCHAR(50))");
			st.execute("CREATE TABLE IF NOT EXISTS PtTag (RECORD_ID BIGINT REFERENCES PtRecord(ID) ON DELETE CASCADE, TAG VARCHAR(20), PRIMARY KEY (RECORD_ID, TAG))");
		}
	}

	private static Long addRecord(String title, String note, String... tags) throws Exception {
		DataObject dobj = DAU.constructDataObject();
		Row record = new Row("PtRecord");
		SDPersonalityUtil.addChildRowIntoDO(dobj, record);
		record.set("title", title);
		if (note != null) {
			Row extra = new Row("PtExtra");
			SDPersonalityUtil.addChildRowIntoDO(dobj, extra);
			extra.set("NOTE", note);
		}
		for (String tag : tags) {
			Row row = new Row("PtTag");
			SDPersonalityUtil.addChildRowIntoDO(dobj, row);
			row.set("TAG", tag);
		}
		DAU.add(dobj);
		return (Long) dobj.getFirstValue("PtRecord", "ID");
	}

	private static DataObject load(Long id) throws Exception {
		DataObject dobj = DAU.get("PtRecord", new Criteria(Column.getColumn("PtRecord", "ID"), id, 0));
		dobj.merge(DAU.get("PtExtra", new Criteria(Column.getColumn("PtExtra", "RECORD_ID"), id, 0)));
		dobj.merge(DAU.get("PtTag", new Criteria(Column.getColumn("PtTag", "RECORD_ID"), id, 0)));
		return dobj;
	}

	private static String tags(DataObject dobj) {
		StringBuilder tags = new StringBuilder();
		for (Iterator<Row> iter = dobj.getRows("PtTag"); iter.hasNext();) {
			tags.append(iter.next().get("tag"));
		}
		return tags.toString();
	}

	@Test
	public void addEditDeleteRecordWithChildRows() throws Exception {
		Long id = addRecord("first", "n1", "A", "B");
		DataObject stored = load(id);
		assertEquals("n1", stored.getFirstValue("PtExtra", "NOTE"));
		assertEquals(id, stored.getFirstValue("PtExtra", "RECORD_ID"));
		assertEquals("AB", tags(stored));

		// edit as updateDOForEdit does: change a column, drop tag A, add tag C
		Row record = stored.getFirstRow("PtRecord");
		record.set("TITLE", "changed");
		stored.updateRow(record);
		stored.deleteRows("PtTag", new Criteria(Column.getColumn("PtTag", "TAG"), new String[] {"B", "C"}, Criteria.NOT_IN));
		Row tag = new Row("PtTag");
		SDPersonalityUtil.addChildRowIntoDO(stored, tag);
		tag.set("TAG", "C");
		DAU.update(stored);

		DataObject edited = load(id);
		assertEquals("changed", edited.getFirstValue("PtRecord", "TITLE"));
		assertEquals("n1", edited.getFirstValue("PtExtra", "NOTE"));
		assertEquals("BC", tags(edited));

		DAU.delete(new Criteria(Column.getColumn("PtRecord", "ID"), id, 0));
		assertFalse(load(id).containsTable("PtRecord"));
		assertFalse(load(id).containsTable("PtTag"));
	}

	@Test
	public void listWithLeftJoinPagingAndCounts() throws Exception {
		Long first = addRecord("list-1", "with note");
		Long second = addRecord("list-2", null);
		SelectQuery query = new SelectQueryImpl(Table.getTable("PtRecord"));
		query.addJoin(new Join("PtRecord", "PtExtra", new String[] {"ID"}, new String[] {"RECORD_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("PtRecord", "ID", "id"));
		query.addSelectColumn(Column.getColumn("PtExtra", "NOTE", "extra.note"));
		query.setCriteria(new Criteria(Column.getColumn("PtRecord", "ID"), new Long[] {first, second}, Criteria.IN));
		query.addSortColumn(Column.getColumn("PtRecord", "ID"), false);
		query.setRange(2, 5);

		Map<Long, Object[]> page = DButilities.getInstance().executeAndGetValueFromDB(query, "id");
		assertArrayEquals(new Object[] {"id", "extra.note"}, page.get(0L));
		assertEquals(2, page.size());
		assertArrayEquals(new Object[] {first, "with note"}, page.get(first));

		query.setRange(1, 5);
		List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(query, true);
		assertEquals(3, rows.size());
		assertArrayEquals(new Object[] {second, null}, rows.get(1));
		assertEquals(2, DButilities.getInstance().executeAndGetCountFromDB(query, 1));

		SelectQuery count = new SelectQueryImpl(Table.getTable("PtRecord"));
		count.addSelectColumn(Column.getColumn("PtRecord", "ID").count());
		count.setCriteria(new Criteria(Column.getColumn("PtRecord", "ID"), first, 0).or(new Criteria(Column.getColumn("PtRecord", "TITLE"), "list-2", 0)));
		assertEquals(2, DButilities.getInstance().executeAndGetCountFromDB(count, 1));
	}

	@Test
	public void transactionRollsBackUnlessCommitted() throws Exception {
		TxnInterface txnImpl = new TxnInterfaceImpl();
		TxnInterface.SDTransaction txn = txnImpl.beginTxn();
		Long lost;
		try {
			lost = addRecord("rolled back", "x");
			// a caller closing its handle does not end the transaction
			RelationalAPI.getInstance().getConnection().close();
			assertNotNull(load(lost).getFirstRow("PtExtra"));
		} finally {
			txnImpl.endTxn(txn);
		}
		assertFalse(load(lost).containsTable("PtRecord"));

		txn = txnImpl.beginTxn();
		Long kept;
		try {
			kept = addRecord("committed", null);
			txnImpl.commitTxn(txn);
		} finally {
			txnImpl.endTxn(txn);
		}
		assertEquals("committed", load(kept).getFirstValue("PtRecord", "TITLE"));
	}
}
