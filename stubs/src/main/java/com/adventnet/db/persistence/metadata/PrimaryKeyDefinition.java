// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: the primary key of one table (TableDefinition.getPrimaryKey()).
package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columns;

	public PrimaryKeyDefinition(List<String> columns) {
		this.columns = Collections.unmodifiableList(columns);
	}

	/**
	 * The key's column names in key order, as the database spells them (upper case).
	 */
	public List getColumnList() {
		return columns;
	}
}
