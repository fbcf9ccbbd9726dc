// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: reads DataObjects from the database.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReadOnlyPersistence {

	/**
	 * The rows the query gives, as stored rows of each table that has a select column (every table
	 * of the query when it has none), with all their columns. A table's part of a result row is
	 * skipped when all its values are null (a LEFT JOIN without match); repeated rows are kept once.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException {
		try {
			List<Table> tables = new ArrayList<>();
			for (Table table : query.getTableList()) {
				boolean selected = query.getSelectColumns().isEmpty();
				for (Column column : query.getSelectColumns()) {
					selected |= table.getTableName().equalsIgnoreCase(column.getTableAlias());
				}
				if (selected && !tables.contains(table)) {
					tables.add(table);
				}
			}
			List<Column> columns = new ArrayList<>();
			List<TableDefinition> definitions = new ArrayList<>();
			for (Table table : tables) {
				TableDefinition def = Row.definition(table.getTableName());
				definitions.add(def);
				for (String name : def.getColumnNames()) {
					columns.add(Column.getColumn(table.getTableName(), name));
				}
			}
			DataObject dobj = new DataObject();
			List<Map<List<Object>, Row>> seen = new ArrayList<>();
			for (int t = 0; t < tables.size(); t++) {
				seen.add(new HashMap<>());
			}
			for (Object[] values : RelationalAPI.getInstance().executeQuery(query, columns)) {
				int offset = 0;
				for (int t = 0; t < tables.size(); t++) {
					TableDefinition def = definitions.get(t);
					Map<String, Object> rowValues = new LinkedHashMap<>();
					boolean allNull = true;
					for (String name : def.getColumnNames()) {
						Object value = values[offset++];
						allNull &= value == null;
						rowValues.put(name, value);
					}
					if (allNull) {
						continue;
					}
					Row row = new Row(tables.get(t).getTableName(), def, rowValues);
					if (seen.get(t).putIfAbsent(row.getKey(), row) == null) {
						dobj.addRow(row);
					}
				}
			}
			return dobj;
		} catch (Exception ex) {
			throw new DataAccessException("Cannot read " + query + ": " + ex.getMessage(), ex);
		}
	}

	/** The rows of one table meeting the criteria (all rows when it is null). */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.get(tableName, criteria));
	}
}
