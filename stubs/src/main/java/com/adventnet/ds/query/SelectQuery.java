// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a SELECT over one table and its joins, with select columns, criteria, sort
// columns and a range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

	/** The base table first, then each joined table in join order. */
	List<Table> getTableList();

	void addJoin(Join join);

	/** Column "*" adds every column of its table. */
	void addSelectColumn(Column column);

	List<Column> getSelectColumns();

	void setCriteria(Criteria criteria);

	/** Always null: these queries have no GROUP BY. */
	Object getGroupByClause();

	void addSortColumn(Column column, boolean ascending);

	/**
	 * Pages the result: startIndex counts from 1 (as list_info start_index), numberOfRows &lt;= 0
	 * means no limit.
	 */
	void setRange(int startIndex, int numberOfRows);
}
