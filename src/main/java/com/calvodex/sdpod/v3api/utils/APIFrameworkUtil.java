package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Framework helpers: the current portal of the thread, response key names, ids looked up by
 * unique values, partial data of referenced records, URL checks and value comparison.
 */
public class APIFrameworkUtil {

	private static final ThreadLocal<String> CURRENT_PORTAL = new ThreadLocal<String>();

	/**
	 * The portal of the current thread; "fw_default" when none was set.
	 */
	public static String getCurrentPortal() {
		String portal = CURRENT_PORTAL.get();
		return portal != null ? portal : EntityFieldConstants.DEFAULT_PORTAL;
	}

	/**
	 * Sets the portal of the current thread; null goes back to the default portal.
	 */
	public static void setCurrentPortal(String portal) {
		if (portal == null) {
			CURRENT_PORTAL.remove();
		} else {
			CURRENT_PORTAL.set(portal);
		}
	}

	/**
	 * The age from a stored date (epoch milliseconds or a Date) up to today, as "years:months:days".
	 */
	public static String getAge(Object value) throws Exception {
		long millis = (value instanceof java.util.Date) ? ((java.util.Date) value).getTime() : Long.parseLong(value.toString().trim());
		LocalDate from = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
		Period age = Period.between(from, LocalDate.now());
		return age.getYears() + ":" + age.getMonths() + ":" + age.getDays();
	}

	/**
	 * The entity whose values are being translated: the entity of the current request, or null
	 * when no request is bound to the thread.
	 */
	public static String getBaseEntityForTranslation() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null || apiRequest.entity == null) {
			return null;
		}
		return apiRequest.entity.getName();
	}

	/**
	 * The singular of a plural URL token: "statuses" gives "status", "categories" gives "category",
	 * "requests" gives "request".
	 */
	public static String getConvertedSingularName(String pluralName) {
		if (pluralName == null) {
			return null;
		}
		if (pluralName.endsWith("ies") && pluralName.length() > 3) {
			return pluralName.substring(0, pluralName.length() - 3) + "y";
		}
		if (pluralName.endsWith("sses") || pluralName.endsWith("uses") || pluralName.endsWith("xes")
				|| pluralName.endsWith("ches") || pluralName.endsWith("shes")) {
			return pluralName.substring(0, pluralName.length() - 2);
		}
		if (pluralName.endsWith("s") && !pluralName.endsWith("ss")) {
			return pluralName.substring(0, pluralName.length() - 1);
		}
		return pluralName;
	}

	/**
	 * The id of the stored record the JSON names: by its id (when that record exists) or by the
	 * value of one of the entity's unique fields, e.g. {"name": "Open"}. Null when none matches.
	 */
	public static Long getIDForUniqueValue(Entity entity, JSONObject json) throws Exception {
		if (entity == null || json == null) {
			return null;
		}
		Field idField = getIdentifierField(entity);
		if (idField == null || idField.getTableName() == null) {
			return null;
		}
		String table = idField.getTableName();
		if (json.has(idField.getName()) && !json.isNull(idField.getName())) {
			Long id;
			try {
				id = toLong(json.get(idField.getName()));
			} catch (NumberFormatException e) {
				return null;
			}
			return recordExists(entity, id) ? id : null;
		}
		for (Field field : EntityFields.getUniqueFields(entity)) {
			if (field.isIdentifier() || !json.has(field.getName()) || json.isNull(field.getName())
					|| field.getRefEntity() != null || !table.equals(field.getTableName())) {
				continue;
			}
			Object value = field.getFieldType().valueOf(field, json.get(field.getName()));
			if (value == null) {
				continue;
			}
			Row row = getFirstRow(table, new Criteria(Column.getColumn(table, field.getColumnName()), value, Criteria.EQUAL));
			if (row != null) {
				return toLong(row.get(idField.getColumnName()));
			}
		}
		return null;
	}

	/**
	 * The field that marks records of the entity as inactive ("inactive" or "deleted"), or null.
	 */
	public static Field getInactiveField(Entity entity) throws Exception {
		Field field = EntityFields.getFieldByName(entity, "inactive");
		if (field == null) {
			field = EntityFields.getFieldByName(entity, "deleted");
		}
		return field;
	}

	/**
	 * The request path below the version URI, e.g. "/requests/5". Requests built inside the
	 * program have no servlet path: theirs is made of the entity's path and id.
	 */
	public static String getPath(APIRequest apiRequest) {
		if (apiRequest.reqPath != null) {
			return apiRequest.reqPath;
		}
		String path = "/" + apiRequest.firstTokenInPath;
		if (apiRequest.firstTokenInPath == null && apiRequest.entity != null) {
			path = apiRequest.entity.getPath() != null ? apiRequest.entity.getPath() : "/" + apiRequest.entity.getPluralName();
		}
		if (apiRequest.entityId != null) {
			path += "/" + apiRequest.entityId;
		}
		return path;
	}

	/**
	 * The response key of a list: the parent's field name under a parent, the URL token for an
	 * entity with several paths, else the entity's plural name.
	 */
	public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
		if (navigationInfo != null && navigationInfo.getRefField() != null) {
			return navigationInfo.getRefField().getName();
		}
		if (entity == null) {
			return firstTokenInPath;
		}
		if (hasPaths(entity) && firstTokenInPath != null) {
			return firstTokenInPath;
		}
		return entity.getPluralName();
	}

	/**
	 * The response key of one record, chosen as in getPluralName.
	 */
	public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
		if (navigationInfo != null && navigationInfo.getRefField() != null) {
			return navigationInfo.getRefField().getSingularFieldName();
		}
		if (entity == null || (hasPaths(entity) && firstTokenInPath != null)) {
			return getConvertedSingularName(firstTokenInPath);
		}
		return entity.getName();
	}

	private static boolean hasPaths(Entity entity) {
		return entity.getPaths() != null;
	}

	/**
	 * The partial object of a referenced record: its id and its partial fields (such as the name),
	 * read from the database and shown as the field types show them.
	 */
	public static JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		Field idField = EntityFields.getIdentifierField(refEntity);
		JSONObject toRet = new JSONObject();
		toRet.put(idField.getName(), String.valueOf(id));
		String table = idField.getTableName();
		if (table == null) {
			return toRet;
		}
		Row row = getFirstRow(table, new Criteria(Column.getColumn(table, idField.getColumnName()), id, Criteria.EQUAL));
		if (row == null) {
			return toRet;
		}
		for (Field field : EntityFields.getPartialFields(refEntity)) {
			if (field.isIdentifier() || field.getRefEntity() != null || !table.equals(field.getTableName()) || field.getColumnName() == null) {
				continue;
			}
			Object value = row.get(field.getColumnName());
			toRet.put(field.getName(), value == null ? JSONObject.NULL : field.getFieldType().getValueToDisplay(value, field));
		}
		return toRet;
	}

	/**
	 * The partial objects of several referenced records, in the order of the ids.
	 */
	public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception {
		JSONArray toRet = new JSONArray();
		for (Long id : ids) {
			toRet.put(getRefEntityPartialData(refEntity, id));
		}
		return toRet;
	}

	/**
	 * The translated fields of a translation holder, keyed by name (empty when none).
	 */
	public static Map<String, Field> getTranslationFields(Field holder) throws Exception {
		Map<String, Field> fields = null;
		if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			fields = ApiInterfaceUtil.getApiInterfaceImpl().getTranslationFields(holder);
		}
		return fields != null ? fields : new HashMap<String, Field>();
	}

	/**
	 * The program keeps no cache of entity records: referenced data is always read from the
	 * database.
	 */
	public static boolean isEntityDataCached(Entity entity) throws Exception {
		return false;
	}

	/**
	 * Both criteria joined with AND; a null side gives the other.
	 */
	public static Criteria mergeCriteria(Criteria criteria1, Criteria criteria2) throws Exception {
		if (criteria1 == null) {
			return criteria2;
		}
		if (criteria2 == null) {
			return criteria1;
		}
		return criteria1.and(criteria2);
	}

	/**
	 * Sets the parent's id in the column of the mapping row that refers to the parent table.
	 */
	public static void setIDValuesInRow(String parentTable, String tableName, Long parentEntityId, Row row, Field referringField) throws Exception {
		String column = SDPMetaDataUtil.getReferringColumnName(parentTable, tableName, referringField.getEntity());
		row.set(column, parentEntityId);
	}

	/**
	 * Moves the sequence of a sequence-number field so that its next value is nextValue (after an
	 * import that gave the number). The sequence is the field's "sequence_name".
	 */
	public static void updateNextSequenceValue(Field field, long nextValue) throws Exception {
		String sequence = field.getSequenceName();
		if (sequence == null) {
			throw new SDPAPIException(4004);
		}
		String contextName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(sequence);
		if (contextName != null) {
			sequence = contextName;
		}
		if (!sequence.matches("[A-Za-z0-9_]+")) {
			throw new SDPAPIException(4004);
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("ALTER SEQUENCE " + sequence + " RESTART WITH ?")) {
			statement.setLong(1, nextValue);
			statement.execute();
		}
	}

	/**
	 * Checks the URL's records: every id must be a record of the entity, and under a parent
	 * (/requests/5/notes/7) the parent must exist and each id must belong to it. Fails with 4007.
	 */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
		if (navigationInfo != null && navigationInfo.getParentEntity() != null && navigationInfo.getParentId() != null) {
			validateURL(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), new Long[] { navigationInfo.getParentId() });
		}
		if (ids == null || entity == null) {
			return;
		}
		for (Long id : ids) {
			if (id == null || !recordExists(entity, id)) {
				throw new SDPAPIException(4007);
			}
		}
		if (navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getRefField() == null) {
			return;
		}
		Entity parent = navigationInfo.getParentEntity();
		Field refField = navigationInfo.getRefField();
		Field parentIdField = getIdentifierField(parent);
		Field idField = getIdentifierField(entity);
		if (parentIdField == null || idField == null) {
			return;
		}
		String table = refField.getTableName();
		String childColumn = refField.getColumnName();
		String parentColumn = null;
		if (table != null && childColumn != null) {
			// a mapping table (RequestTag) holds both ids
			parentColumn = SDPMetaDataUtil.getReferringColumnName(parentIdField.getTableName(), table, parent);
		} else {
			// the child's own table holds the parent's id (Note.REQUEST_ID)
			for (Field field : EntityFields.getFields(entity)) {
				if (field.getRefEntity() != null && !field.isCollection() && field.getTableName() != null
						&& field.getRefEntity().getName().equals(parent.getName())) {
					table = field.getTableName();
					parentColumn = field.getColumnName();
					childColumn = idField.getColumnName();
					break;
				}
			}
		}
		if (table == null || parentColumn == null || childColumn == null) {
			return;
		}
		for (Long id : ids) {
			Criteria criteria = new Criteria(Column.getColumn(table, parentColumn), navigationInfo.getParentId(), Criteria.EQUAL)
					.and(new Criteria(Column.getColumn(table, childColumn), id, Criteria.EQUAL));
			if (countRows(table, childColumn, criteria) == 0) {
				throw new SDPAPIException(4007);
			}
		}
	}

	/**
	 * Whether two values of the field differ. Null, JSON null and blank text are the same empty
	 * value; numbers compare by value, JSON by content, other values by their text.
	 */
	public static boolean valueDiffers(Object oldValue, Object newValue, Field field) throws Exception {
		boolean oldEmpty = isEmpty(oldValue);
		boolean newEmpty = isEmpty(newValue);
		if (oldEmpty || newEmpty) {
			return oldEmpty != newEmpty;
		}
		if (oldValue instanceof Number && newValue instanceof Number) {
			return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
		}
		if (oldValue instanceof java.util.Date && newValue instanceof java.util.Date) {
			return ((java.util.Date) oldValue).getTime() != ((java.util.Date) newValue).getTime();
		}
		if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
			return !((JSONObject) oldValue).similar(newValue);
		}
		if (oldValue instanceof JSONArray && newValue instanceof JSONArray) {
			return !((JSONArray) oldValue).similar(newValue);
		}
		return !String.valueOf(oldValue).equals(String.valueOf(newValue));
	}

	private static boolean isEmpty(Object value) {
		return value == null || value == JSONObject.NULL || "".equals(value.toString().trim());
	}

	// ---- database reads shared with EntityBeanUtil (parameterised through the query stand-in) ----

	static boolean recordExists(Entity entity, Long id) throws Exception {
		Field idField = getIdentifierField(entity);
		if (idField == null || idField.getTableName() == null) {
			return true;
		}
		String table = idField.getTableName();
		return countRows(table, idField.getColumnName(), new Criteria(Column.getColumn(table, idField.getColumnName()), id, Criteria.EQUAL)) > 0;
	}

	/**
	 * The identifier field, or null for an entity without one.
	 */
	static Field getIdentifierField(Entity entity) {
		try {
			return EntityFields.getIdentifierField(entity);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static long countRows(String table, String column, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, column).count());
		query.setCriteria(criteria);
		return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
	}

	static Row getFirstRow(String table, Criteria criteria) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(table, criteria);
		if (dobj == null || !dobj.containsTable(table)) {
			return null;
		}
		return dobj.getFirstRow(table);
	}

	static Long toLong(Object value) {
		if (value == null || value == JSONObject.NULL || "".equals(value.toString().trim())) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.valueOf(value.toString().trim());
	}
}
