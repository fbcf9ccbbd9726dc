// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: the definition of one table (columns, primary key, foreign keys, key sequence),
// read from JDBC metadata by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableDefinition {

	private final String tableName;
	private final Map<String, Integer> columnTypes = new LinkedHashMap<>();
	private final PrimaryKeyDefinition primaryKey;
	private final List<ForeignKeyDefinition> foreignKeys;
	private final String sequenceName;

	public TableDefinition(String tableName, Map<String, Integer> columnTypes, List<String> pkColumns, List<ForeignKeyDefinition> foreignKeys, String sequenceName) {
		this.tableName = tableName;
		this.columnTypes.putAll(columnTypes);
		this.primaryKey = new PrimaryKeyDefinition(pkColumns);
		this.foreignKeys = Collections.unmodifiableList(new ArrayList<>(foreignKeys));
		this.sequenceName = sequenceName;
	}

	/** The table name as the database spells it (upper case). */
	public String getTableName() {
		return tableName;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	/** The foreign keys this table holds (pointing at other tables). */
	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeys;
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(columnTypes.keySet());
	}

	/**
	 * The database spelling of a column name given in any case, or null when the table has no
	 * such column.
	 */
	public String getColumnName(String anyCase) {
		if (anyCase == null) {
			return null;
		}
		if (columnTypes.containsKey(anyCase)) {
			return anyCase;
		}
		String upper = anyCase.toUpperCase(Locale.ROOT);
		if (columnTypes.containsKey(upper)) {
			return upper;
		}
		for (String name : columnTypes.keySet()) {
			if (name.equalsIgnoreCase(anyCase)) {
				return name;
			}
		}
		return null;
	}

	/** The java.sql.Types code of a column (any case), or null when there is no such column. */
	public Integer getColumnType(String column) {
		String name = getColumnName(column);
		return name == null ? null : columnTypes.get(name);
	}

	/**
	 * The sequence <TABLE>_SEQ that gives new keys, or null when the key is not one BIGINT column
	 * or the sequence does not exist.
	 */
	public String getSequenceName() {
		return sequenceName;
	}
}
