// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: one foreign key of a table, read from JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;

public class ForeignKeyDefinition {

	private final String referencedTableName;
	private final List<String> fkColumns;
	private final List<String> referencedColumns;

	public ForeignKeyDefinition(String referencedTableName, List<String> fkColumns, List<String> referencedColumns) {
		this.referencedTableName = referencedTableName;
		this.fkColumns = Collections.unmodifiableList(fkColumns);
		this.referencedColumns = Collections.unmodifiableList(referencedColumns);
	}

	/** The table the key points at (the parent). */
	public String getReferencedTableName() {
		return referencedTableName;
	}

	/** The child's key columns, in the same order as getReferencedColumns(). */
	public List getFkColumns() {
		return fkColumns;
	}

	public List<String> getReferencedColumns() {
		return referencedColumns;
	}
}
