// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a join between two tables on pairs of columns; type 1 is a LEFT JOIN, any other
// type an INNER JOIN.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTableName;
	private final String referencedTableName;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns.clone();
		this.referencedTableColumns = referencedTableColumns.clone();
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String getBaseTableColumn(int index) {
		return baseTableColumns[index];
	}

	public String getReferencedTableColumn(int index) {
		return referencedTableColumns[index];
	}

	public int getNumberOfColumns() {
		return baseTableColumns.length;
	}

	public int getJoinType() {
		return joinType;
	}
}
