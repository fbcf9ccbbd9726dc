// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: reads DataObjects and writes their changes with parameterised SQL, on the
// thread's transaction connection when one is open (else in a transaction of its own).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Persistence extends ReadOnlyPersistence {

	/** Writes the DataObject's new, changed and removed rows; the same as update. */
	public DataObject add(DataObject dobj) throws DataAccessException {
		return update(dobj);
	}

	/**
	 * Writes the DataObject: removed rows are deleted (children first), new rows inserted (parents
	 * first, null columns left to their defaults), changed columns of stored rows updated. The rows
	 * then count as stored.
	 */
	public DataObject update(DataObject dobj) throws DataAccessException {
		List<Row> all = dobj.getAllRows();
		List<Row> deleted = new ArrayList<>(dobj.getDeletedRows());
		List<String> order = parentsFirst(all, deleted);
		boolean ownTxn = !RelationalAPI.getInstance().isTransactionActive();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			if (ownTxn) {
				con.setAutoCommit(false);
			}
			try {
				for (int i = order.size() - 1; i >= 0; i--) {
					for (Row row : deleted) {
						if (upper(row).equals(order.get(i))) {
							delete(con, row);
						}
					}
				}
				for (String table : order) {
					for (Row row : all) {
						if (row.isNew() && upper(row).equals(table)) {
							insert(con, row);
						}
					}
				}
				for (Row row : all) {
					if (!row.isNew()) {
						update(con, row);
					}
				}
				if (ownTxn) {
					con.commit();
				}
			} catch (SQLException ex) {
				if (ownTxn) {
					con.rollback();
				}
				throw ex;
			}
		} catch (SQLException ex) {
			throw new DataAccessException("Cannot write " + dobj + ": " + ex.getMessage(), ex);
		}
		for (Row row : all) {
			row.markStored();
		}
		dobj.getDeletedRows().clear();
		return dobj;
	}

	/**
	 * Deletes the rows of the criteria's table (the table of its first column) that meet it; rows
	 * of other tables go as the schema's foreign keys say (ON DELETE CASCADE).
	 */
	public int delete(Criteria criteria) throws DataAccessException {
		String table = criteria.getColumns().get(0).getTableAlias();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			TableDefinition def = Row.definition(table);
			StringBuilder sql = new StringBuilder("DELETE FROM \"").append(def.getTableName()).append("\" WHERE ");
			List<Object> params = new ArrayList<>();
			criteria.toSQL(sql, params, column -> {
				String name = def.getColumnName(column.getColumnName());
				if (name == null || !table.equalsIgnoreCase(column.getTableAlias())) {
					throw new QueryConstructionException("No column " + column + " in table " + table);
				}
				return '"' + name + '"';
			});
			try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
				for (int i = 0; i < params.size(); i++) {
					RelationalAPI.setParameter(ps, i + 1, params.get(i));
				}
				return ps.executeUpdate();
			}
		} catch (SQLException | QueryConstructionException ex) {
			throw new DataAccessException("Cannot delete where " + criteria + ": " + ex.getMessage(), ex);
		}
	}

	private static String upper(Row row) {
		return row.getTableDefinition().getTableName().toUpperCase(Locale.ROOT);
	}

	/** The tables of the rows, each after the tables (among them) its foreign keys point at. */
	private static List<String> parentsFirst(List<Row> rows, List<Row> deleted) {
		Map<String, TableDefinition> tables = new LinkedHashMap<>();
		for (Row row : rows) {
			tables.putIfAbsent(upper(row), row.getTableDefinition());
		}
		for (Row row : deleted) {
			tables.putIfAbsent(upper(row), row.getTableDefinition());
		}
		Set<String> ordered = new LinkedHashSet<>();
		for (String table : tables.keySet()) {
			visit(table, tables, ordered, new LinkedHashSet<>());
		}
		return new ArrayList<>(ordered);
	}

	private static void visit(String table, Map<String, TableDefinition> tables, Set<String> ordered, Set<String> path) {
		if (ordered.contains(table) || !path.add(table)) {
			return;
		}
		for (ForeignKeyDefinition fk : tables.get(table).getForeignKeyList()) {
			String parent = fk.getReferencedTableName().toUpperCase(Locale.ROOT);
			if (tables.containsKey(parent) && !parent.equals(table)) {
				visit(parent, tables, ordered, path);
			}
		}
		ordered.add(table);
	}

	private static void insert(Connection con, Row row) throws SQLException {
		TableDefinition def = row.getTableDefinition();
		List<String> columns = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			if (entry.getValue() != null) {
				columns.add(entry.getKey());
			}
		}
		List<String> pk = def.getPrimaryKey().getColumnList();
		String generated = pk.size() == 1 && row.getValues().get(pk.get(0)) == null ? pk.get(0) : null;
		StringBuilder sql = new StringBuilder("INSERT INTO \"").append(def.getTableName()).append('"');
		if (columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? " (\"" : ", \"").append(columns.get(i)).append('"');
				marks.append(i == 0 ? "?" : ", ?");
			}
			sql.append(") VALUES (").append(marks).append(')');
		}
		try (PreparedStatement ps = generated == null ? con.prepareStatement(sql.toString()) : con.prepareStatement(sql.toString(), new String[] {generated})) {
			for (int i = 0; i < columns.size(); i++) {
				RelationalAPI.setParameter(ps, i + 1, row.getValues().get(columns.get(i)));
			}
			ps.executeUpdate();
			if (generated != null) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next() && keys.getObject(1) != null) {
						row.getValues().put(generated, keys.getObject(1));
					}
				}
			}
		}
	}

	private static void update(Connection con, Row row) throws SQLException {
		List<String> changed = row.getChangedColumns();
		if (changed.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE \"").append(row.getTableDefinition().getTableName()).append("\" SET ");
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < changed.size(); i++) {
			sql.append(i == 0 ? "\"" : ", \"").append(changed.get(i)).append("\" = ?");
			params.add(row.getValues().get(changed.get(i)));
		}
		execute(con, sql, params, row);
	}

	private static void delete(Connection con, Row row) throws SQLException {
		execute(con, new StringBuilder("DELETE FROM \"").append(row.getTableDefinition().getTableName()).append('"'), new ArrayList<>(), row);
	}

	/** Runs the statement for the one stored row, found by its key (by all its values without one). */
	private static void execute(Connection con, StringBuilder sql, List<Object> params, Row row) throws SQLException {
		TableDefinition def = row.getTableDefinition();
		List<String> keyColumns = def.getPrimaryKey().getColumnList();
		if (keyColumns.isEmpty()) {
			keyColumns = def.getColumnNames();
		}
		List<Object> key = row.getKey();
		for (int i = 0; i < keyColumns.size(); i++) {
			sql.append(i == 0 ? " WHERE \"" : " AND \"").append(keyColumns.get(i));
			if (key.get(i) == null) {
				sql.append("\" IS NULL");
			} else {
				sql.append("\" = ?");
				params.add(key.get(i));
			}
		}
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < params.size(); i++) {
				RelationalAPI.setParameter(ps, i + 1, params.get(i));
			}
			ps.executeUpdate();
		}
	}
}
