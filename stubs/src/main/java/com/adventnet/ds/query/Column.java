// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a column of a table in a query, with an optional alias (the name under which
// DButilities reports it) and an optional COUNT function. Column "*" stands for all columns of
// the table when added as a select column.
package com.adventnet.ds.query;

public class Column {

	private final String tableName;
	private final String columnName;
	private final String columnAlias;
	private final String function;

	private Column(String tableName, String columnName, String columnAlias, String function) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
		this.function = function;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName, null, null);
	}

	public static Column getColumn(String tableName, String columnName, String columnAlias) {
		return new Column(tableName, columnName, columnAlias, null);
	}

	public String getTableAlias() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * The alias given, else "TABLE.COLUMN" (with the names as given), or "COUNT(TABLE.COLUMN)" for
	 * a count.
	 */
	public String getColumnAlias() {
		if (columnAlias != null) {
			return columnAlias;
		}
		String name = tableName + "." + columnName;
		return function == null ? name : function + "(" + name + ")";
	}

	/** The function applied ("COUNT"), or null for a plain column. */
	public String getFunction() {
		return function;
	}

	/** A COUNT of this column (COUNT(*) for column "*"), without the alias. */
	public Column count() {
		return new Column(tableName, columnName, null, "COUNT");
	}

	@Override
	public String toString() {
		return getColumnAlias();
	}
}
