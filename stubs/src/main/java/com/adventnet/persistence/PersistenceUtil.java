// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: adds a child row to a DataObject, its foreign-key columns filled from the
// parent row already held there.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.List;

public class PersistenceUtil {

	/**
	 * For each foreign key of the row's table that points at another table with a row in the
	 * DataObject, sets the key columns from that table's first row (where its values are not
	 * null); then adds the row.
	 */
	public static void addChildRowIntoDO(DataObject dobj, Row row) throws DataAccessException {
		for (ForeignKeyDefinition fk : row.getTableDefinition().getForeignKeyList()) {
			if (fk.getReferencedTableName().equalsIgnoreCase(row.getTableDefinition().getTableName())) {
				continue;
			}
			Row parent = dobj.getRow(fk.getReferencedTableName());
			if (parent == null) {
				continue;
			}
			List<String> columns = fk.getFkColumns();
			for (int i = 0; i < columns.size(); i++) {
				Object value = parent.get(fk.getReferencedColumns().get(i));
				if (value != null) {
					row.set(columns.get(i), value);
				}
			}
		}
		dobj.addRow(row);
	}
}
