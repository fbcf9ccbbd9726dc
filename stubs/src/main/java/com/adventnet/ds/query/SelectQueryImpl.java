// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a SELECT over one table and its joins, turned into one parameterised SQL statement whose
// table and column names are checked against the table definitions.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Column> sortColumns = new ArrayList<>();
	private final List<Boolean> sortAscending = new ArrayList<>();
	private Criteria criteria;
	private int startIndex = 1;
	private int numberOfRows = -1;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	@Override
	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins) {
			tables.add(Table.getTable(join.getReferencedTableName()));
		}
		return tables;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void addSelectColumn(Column column) {
		if ("*".equals(column.getColumnName()) && column.getFunction() == null) {
			for (String name : definition(column.getTableAlias()).getColumnNames()) {
				selectColumns.add(Column.getColumn(column.getTableAlias(), name));
			}
		} else {
			selectColumns.add(column);
		}
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Object getGroupByClause() {
		return null;
	}

	@Override
	public void addSortColumn(Column column, boolean ascending) {
		sortColumns.add(column);
		sortAscending.add(ascending);
	}

	@Override
	public void setRange(int startIndex, int numberOfRows) {
		this.startIndex = Math.max(1, startIndex);
		this.numberOfRows = numberOfRows;
	}

	/**
	 * All columns of every table of the query, in table order.
	 */
	public List<Column> getAllColumns() {
		List<Column> all = new ArrayList<>();
		for (Table table : getTableList()) {
			for (String name : definition(table.getTableName()).getColumnNames()) {
				all.add(Column.getColumn(table.getTableName(), name));
			}
		}
		return all;
	}

	/**
	 * The SQL of this query selecting the given columns (its select columns when null, all columns
	 * when it has none), or, with countRows, the SQL counting the rows it gives. The values to bind
	 * are appended to params in order.
	 */
	public String toSQL(List<Column> columns, boolean countRows, List<Object> params) throws QueryConstructionException {
		if (columns == null) {
			columns = selectColumns.isEmpty() ? getAllColumns() : selectColumns;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(expression(columns.get(i))).append(" AS C").append(i + 1);
		}
		sql.append(" FROM ").append(tableName(baseTable.getTableName()));
		for (Join join : joins) {
			sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(tableName(join.getReferencedTableName())).append(" ON ");
			for (int i = 0; i < join.getNumberOfColumns(); i++) {
				sql.append(i == 0 ? "" : " AND ").append(columnName(join.getBaseTableName(), join.getBaseTableColumn(i)))
						.append(" = ").append(columnName(join.getReferencedTableName(), join.getReferencedTableColumn(i)));
			}
		}
		if (criteria != null) {
			sql.append(" WHERE ");
			criteria.toSQL(sql, params, this::expression);
		}
		if (countRows) {
			return "SELECT COUNT(*) FROM (" + sql + ") Q";
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i == 0 ? " ORDER BY " : ", ").append(expression(sortColumns.get(i))).append(sortAscending.get(i) ? " ASC" : " DESC");
		}
		if (numberOfRows > 0) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(numberOfRows);
			params.add(startIndex - 1);
		} else if (startIndex > 1) {
			sql.append(" OFFSET ? ROWS");
			params.add(startIndex - 1);
		}
		return sql.toString();
	}

	private String expression(Column column) throws QueryConstructionException {
		String name = "*".equals(column.getColumnName()) ? "*" : columnName(column.getTableAlias(), column.getColumnName());
		return column.getFunction() == null ? name : column.getFunction() + "(" + name + ")";
	}

	private String columnName(String table, String column) throws QueryConstructionException {
		TableDefinition def = definitionOf(table);
		String name = def.getColumnName(column);
		if (name == null) {
			throw new QueryConstructionException("No column " + column + " in table " + table);
		}
		return '"' + def.getTableName() + "\".\"" + name + '"';
	}

	private String tableName(String table) throws QueryConstructionException {
		return '"' + definitionOf(table).getTableName() + '"';
	}

	private static TableDefinition definitionOf(String table) throws QueryConstructionException {
		try {
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
			if (def == null) {
				throw new QueryConstructionException("No table " + table);
			}
			return def;
		} catch (SQLException ex) {
			throw new QueryConstructionException("Cannot read the definition of " + table + ": " + ex.getMessage());
		}
	}

	private static TableDefinition definition(String table) {
		try {
			return definitionOf(table);
		} catch (QueryConstructionException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	@Override
	public String toString() {
		try {
			return toSQL(null, false, new ArrayList<>());
		} catch (QueryConstructionException ex) {
			return ex.getMessage();
		}
	}
}
