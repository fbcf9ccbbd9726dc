package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs select queries and returns plain values: a count, or the rows with a header row of column
 * aliases first (Column.getColumnAlias(): the alias given, else "TABLE.COLUMN").
 */
public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public DButilities() {
	}

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/**
	 * A query whose only select column is a COUNT (and that has no group by) gives that count;
	 * any other query gives the number of rows it returns. The second argument is not used.
	 */
	public long executeAndGetCountFromDB(SelectQuery query, int countType) throws Exception {
		List<Column> columns = query.getSelectColumns();
		if (columns.size() == 1 && "COUNT".equals(columns.get(0).getFunction()) && query.getGroupByClause() == null) {
			List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query);
			return rows.isEmpty() || rows.get(0)[0] == null ? 0L : ((Number) rows.get(0)[0]).longValue();
		}
		return RelationalAPI.getInstance().executeCount(query);
	}

	/**
	 * The rows keyed by their primary-key value, in query order, under key 0L the header row. The
	 * key column is the select column aliased pkColumn (or named so), else the first one.
	 * A key that repeats (a joined collection) keeps its first row.
	 */
	public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn) throws Exception {
		List<Object[]> rows = executeAndGetValueFromDB(query, true);
		Object[] headers = rows.remove(0);
		int keyIndex = 0;
		List<Column> columns = selectColumns(query);
		for (int i = columns.size() - 1; i >= 0; i--) {
			if (pkColumn.equalsIgnoreCase(columns.get(i).getColumnAlias()) || (columns.get(i).getFunction() == null && pkColumn.equalsIgnoreCase(columns.get(i).getColumnName()))) {
				keyIndex = i;
			}
		}
		Map<Long, Object[]> result = new LinkedHashMap<>();
		result.put(0L, headers);
		for (Object[] row : rows) {
			Object key = row[keyIndex];
			if (key instanceof Number) {
				result.putIfAbsent(((Number) key).longValue(), row);
			}
		}
		return result;
	}

	/**
	 * The rows in query order, with withHeader element 0 the header row.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withHeader) throws Exception {
		List<Column> columns = selectColumns(query);
		Object[] headers = new Object[columns.size()];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = columns.get(i).getColumnAlias();
		}
		List<Object[]> rows = new ArrayList<>();
		if (withHeader) {
			rows.add(headers);
		}
		rows.addAll(RelationalAPI.getInstance().executeQuery(query, columns));
		return rows;
	}

	private static List<Column> selectColumns(SelectQuery query) {
		List<Column> columns = query.getSelectColumns();
		return columns.isEmpty() ? ((SelectQueryImpl) query).getAllColumns() : columns;
	}
}
