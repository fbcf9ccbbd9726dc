// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a table named in a query. Names compare without regard to case.
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {

	private final String tableName;

	private Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	/** The name as the caller gave it. */
	public String getTableName() {
		return tableName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Table && ((Table) other).tableName.equalsIgnoreCase(tableName);
	}

	@Override
	public int hashCode() {
		return tableName.toUpperCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return tableName;
	}
}
