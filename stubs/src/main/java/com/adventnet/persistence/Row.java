// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: one row of a table, held in a DataObject. A new row of a table whose primary
// key is one BIGINT column with a sequence <TABLE>_SEQ takes its key from it at once. Column names
// are matched without regard to case; an unknown column is an error.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {

	private final TableDefinition definition;
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	/** The values as stored in the database; null while the row is new. */
	private Map<String, Object> stored;
	private final Set<String> changed = new LinkedHashSet<>();

	public Row(String tableName) {
		this.tableName = tableName;
		this.definition = definition(tableName);
		for (String column : definition.getColumnNames()) {
			values.put(column, null);
		}
		String sequence = definition.getSequenceName();
		if (sequence != null) {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR \"" + sequence + "\"")) {
				rs.next();
				values.put((String) definition.getPrimaryKey().getColumnList().get(0), rs.getLong(1));
			} catch (SQLException ex) {
				throw new IllegalStateException("Cannot take a key from " + sequence, ex);
			}
		}
	}

	/** A row read from the database. */
	Row(String tableName, TableDefinition definition, Map<String, Object> storedValues) {
		this.tableName = tableName;
		this.definition = definition;
		this.values.putAll(storedValues);
		this.stored = new HashMap<>(storedValues);
	}

	static TableDefinition definition(String tableName) {
		try {
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
			if (def == null) {
				throw new IllegalArgumentException("No table " + tableName);
			}
			return def;
		} catch (SQLException ex) {
			throw new IllegalStateException("Cannot read the definition of " + tableName, ex);
		}
	}

	/** The table name as the caller gave it. */
	public String getTableName() {
		return tableName;
	}

	public TableDefinition getTableDefinition() {
		return definition;
	}

	public Object get(String columnName) {
		return values.get(column(columnName));
	}

	/**
	 * Sets a column; JSON null is stored as null.
	 */
	public void set(String columnName, Object value) {
		String column = column(columnName);
		values.put(column, value != null && value.equals(null) ? null : value);
		changed.add(column);
	}

	private String column(String columnName) {
		String column = definition.getColumnName(columnName);
		if (column == null) {
			throw new IllegalArgumentException("No column " + columnName + " in table " + tableName);
		}
		return column;
	}

	boolean isNew() {
		return stored == null;
	}

	/** Columns set since the row was read or written, whose value differs from the stored one. */
	List<String> getChangedColumns() {
		List<String> columns = new ArrayList<>();
		for (String column : changed) {
			Object now = values.get(column);
			Object before = stored == null ? null : stored.get(column);
			if (stored == null || (now == null ? before != null : !now.equals(before))) {
				columns.add(column);
			}
		}
		return columns;
	}

	Map<String, Object> getValues() {
		return values;
	}

	/** The stored values (the current ones for a new row), which identify the row in the table. */
	Map<String, Object> getStoredValues() {
		return stored == null ? values : stored;
	}

	/** The primary-key values (all values when the table has no key), from the stored values. */
	List<Object> getKey() {
		List<Object> key = new ArrayList<>();
		List<String> pk = definition.getPrimaryKey().getColumnList();
		for (String column : pk.isEmpty() ? definition.getColumnNames() : pk) {
			key.add(getStoredValues().get(column));
		}
		return key;
	}

	void markStored() {
		stored = new HashMap<>(values);
		changed.clear();
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
