package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A personality is a named group of tables stored together: its main table first, then the tables
 * that hang from it, as api_conf.json lists them under "personalities": {"name": ["Main", "Child", ...]}.
 */
public class SDPersonalityUtil {

	private static List<String> getTables(String personalityName) {
		JSONObject personalities = APIConfiguration.getConfigObject().optJSONObject("personalities");
		JSONArray tables = personalities == null ? null : personalities.optJSONArray(personalityName);
		if (tables == null || tables.isEmpty()) {
			throw new IllegalStateException("No tables configured for personality " + personalityName);
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tables.length(); i++) {
			names.add(tables.getString(i));
		}
		return names;
	}

	/**
	 * A new DataObject holding one new row of the personality's main table.
	 */
	public static DataObject getNewDOForPersonality(String personalityName) throws Exception {
		DataObject dobj = new DataObject();
		PersistenceUtil.addChildRowIntoDO(dobj, new Row(getTables(personalityName).get(0)));
		return dobj;
	}

	public static void addChildRowIntoDO(DataObject dobj, Row row) throws Exception {
		PersistenceUtil.addChildRowIntoDO(dobj, row);
	}

	public static List<String> getTablesForPersonality(Entity entity, String personalityName) throws Exception {
		return getTables(personalityName);
	}

	/**
	 * The tables of the list whose foreign keys point at the given table.
	 */
	public static List<String> getChildTables(String tableName, List<String> tables) throws Exception {
		List<String> children = new ArrayList<>();
		for (String table : tables) {
			for (ForeignKeyDefinition fk : MetaDataUtil.getTableDefinitionByName(table).getForeignKeyList()) {
				if (fk.getReferencedTableName().equalsIgnoreCase(tableName) && !table.equalsIgnoreCase(tableName) && !children.contains(table)) {
					children.add(table);
				}
			}
		}
		return children;
	}
}
