// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: the rows of one or more tables, read from the database or built by the caller.
// It knows which rows are new, changed or removed, so that Persistence.add/update writes exactly
// that. Table names are matched without regard to case.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataObject {

	private final Map<String, List<Row>> rows = new LinkedHashMap<>();
	private final List<Row> deleted = new ArrayList<>();

	private static String key(String tableName) {
		return tableName.toUpperCase(Locale.ROOT);
	}

	private List<Row> list(String tableName) {
		List<Row> list = rows.get(key(tableName));
		return list == null ? new ArrayList<>() : list;
	}

	public boolean containsTable(String tableName) {
		return !list(tableName).isEmpty();
	}

	/** The first row of the table, or null. */
	public Row getRow(String tableName) {
		List<Row> list = list(tableName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first row of the table meeting the criteria (any row when it is null), or null. */
	public Row getRow(String tableName, Criteria criteria) {
		for (Row row : list(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	/** A column of the table's first row, or null when the table has no row. */
	public Object getFirstValue(String tableName, String columnName) {
		Row row = getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/**
	 * The table's rows; the iterator's remove() removes the row from this DataObject (deleted from
	 * the database on the next write).
	 */
	public Iterator<Row> getRows(String tableName) {
		return getRows(tableName, null);
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> matching = new ArrayList<>();
		for (Row row : list(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				matching.add(row);
			}
		}
		return new Iterator<Row>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < matching.size();
			}

			@Override
			public Row next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return matching.get(next++);
			}

			@Override
			public void remove() {
				if (next == 0) {
					throw new IllegalStateException();
				}
				deleteRow(matching.get(next - 1));
			}
		};
	}

	/** Adds the row as it is (no key filling; see PersistenceUtil.addChildRowIntoDO). */
	public void addRow(Row row) {
		if (indexOf(row) < 0) {
			rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
		}
	}

	/**
	 * Marks the row as changed. A row held here is written as it is now; another row object with
	 * the same key copies its set values into the held one; a row not held here is added.
	 */
	public void updateRow(Row row) {
		if (indexOf(row) >= 0) {
			return;
		}
		for (Row held : list(row.getTableName())) {
			if (!held.isNew() && !row.isNew() && held.getKey().equals(row.getKey())) {
				for (String column : row.getChangedColumns()) {
					held.set(column, row.get(column));
				}
				return;
			}
		}
		addRow(row);
	}

	/** Removes the row; a stored row is deleted from the database on the next write. */
	private void deleteRow(Row row) {
		List<Row> list = list(row.getTableName());
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == row) {
				list.remove(i);
				if (!row.isNew()) {
					deleted.add(row);
				}
				return;
			}
		}
	}

	public void deleteRows(String tableName, Criteria criteria) {
		for (Iterator<Row> iter = getRows(tableName, criteria); iter.hasNext();) {
			iter.next();
			iter.remove();
		}
	}

	/**
	 * Takes in the other DataObject's rows (and removals), skipping stored rows whose key a held
	 * row of the same table already has.
	 */
	public void merge(DataObject other) {
		for (List<Row> list : other.rows.values()) {
			for (Row row : list) {
				boolean held = false;
				for (Row mine : list(row.getTableName())) {
					held |= mine == row || (!mine.isNew() && !row.isNew() && mine.getKey().equals(row.getKey()));
				}
				if (!held) {
					addRow(row);
				}
			}
		}
		for (Row row : other.deleted) {
			if (!deleted.contains(row)) {
				deleted.add(row);
			}
		}
	}

	private int indexOf(Row row) {
		List<Row> list = list(row.getTableName());
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	List<Row> getAllRows() {
		List<Row> all = new ArrayList<>();
		for (List<Row> list : rows.values()) {
			all.addAll(list);
		}
		return all;
	}

	List<Row> getDeletedRows() {
		return deleted;
	}

	@Override
	public String toString() {
		return "DataObject" + rows.values() + (deleted.isEmpty() ? "" : " deleted " + deleted);
	}
}
