// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: builds plain queries and finds the foreign key between two tables.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {

	/** All columns of the table, for the rows meeting the criteria (all rows when null). */
	public static SelectQuery get(String tableName, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return query;
	}

	/** A foreign key between the two tables, in either direction; null when there is none. */
	public static ForeignKeyDefinition getSuitableFK(String tableName, String otherTableName) throws DataAccessException {
		return getSuitableFK(tableName, otherTableName, true);
	}

	/**
	 * A foreign key of tableName pointing at otherTableName; with checkReverse also one of
	 * otherTableName pointing at tableName. Null when there is none.
	 */
	public static ForeignKeyDefinition getSuitableFK(String tableName, String otherTableName, boolean checkReverse) throws DataAccessException {
		for (ForeignKeyDefinition fk : Row.definition(tableName).getForeignKeyList()) {
			if (fk.getReferencedTableName().equalsIgnoreCase(otherTableName)) {
				return fk;
			}
		}
		if (checkReverse) {
			for (ForeignKeyDefinition fk : Row.definition(otherTableName).getForeignKeyList()) {
				if (fk.getReferencedTableName().equalsIgnoreCase(tableName)) {
					return fk;
				}
			}
		}
		return null;
	}
}
