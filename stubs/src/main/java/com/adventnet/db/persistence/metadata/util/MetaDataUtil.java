// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: table definitions read from JDBC metadata of the H2 database, cached by name.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

	/**
	 * The definition of a table named in any case, or null when the database has no such table.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
		if (tableName == null) {
			return null;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		TableDefinition def = CACHE.get(key);
		if (def == null) {
			def = load(tableName);
			if (def != null) {
				CACHE.put(key, def);
			}
		}
		return def;
	}

	private static TableDefinition load(String givenName) throws SQLException {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			String schema = con.getSchema();
			String name = findTable(md, schema, givenName);
			if (name == null) {
				return null;
			}
			Map<String, Integer> columns = new LinkedHashMap<>();
			try (ResultSet rs = md.getColumns(null, schema, name, null)) {
				while (rs.next()) {
					columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				}
			}
			TreeMap<Short, String> pk = new TreeMap<>();
			try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
				while (rs.next()) {
					pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			List<ForeignKeyDefinition> fks = new ArrayList<>();
			Map<String, Object[]> byName = new LinkedHashMap<>();
			try (ResultSet rs = md.getImportedKeys(null, schema, name)) {
				while (rs.next()) {
					String fkName = rs.getString("FK_NAME") + "/" + rs.getString("PKTABLE_NAME");
					Object[] parts = byName.computeIfAbsent(fkName, k -> new Object[] {new TreeMap<Short, String[]>(), null});
					parts[1] = rs.getString("PKTABLE_NAME");
					((TreeMap<Short, String[]>) parts[0]).put(rs.getShort("KEY_SEQ"), new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
				}
			}
			for (Object[] parts : byName.values()) {
				List<String> fkCols = new ArrayList<>();
				List<String> refCols = new ArrayList<>();
				for (String[] pair : ((TreeMap<Short, String[]>) parts[0]).values()) {
					fkCols.add(pair[0]);
					refCols.add(pair[1]);
				}
				fks.add(new ForeignKeyDefinition((String) parts[1], fkCols, refCols));
			}
			List<String> pkCols = new ArrayList<>(pk.values());
			String sequence = null;
			if (pkCols.size() == 1 && Integer.valueOf(Types.BIGINT).equals(columns.get(pkCols.get(0)))) {
				try (PreparedStatement ps = con.prepareStatement("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ? AND UPPER(SEQUENCE_NAME) = ?")) {
					ps.setString(1, schema);
					ps.setString(2, (name + "_SEQ").toUpperCase(Locale.ROOT));
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							sequence = rs.getString(1);
						}
					}
				}
			}
			return new TableDefinition(name, columns, pkCols, fks, sequence);
		}
	}

	private static String findTable(DatabaseMetaData md, String schema, String givenName) throws SQLException {
		try (ResultSet rs = md.getTables(null, schema, null, new String[] {"TABLE", "BASE TABLE"})) {
			String match = null;
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name.equals(givenName)) {
					return name;
				}
				if (match == null && name.equalsIgnoreCase(givenName)) {
					match = name;
				}
			}
			return match;
		}
	}
}
