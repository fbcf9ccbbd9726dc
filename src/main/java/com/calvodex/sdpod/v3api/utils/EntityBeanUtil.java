package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fill steps and field checks run on a bean before it is added or edited (see
 * DefaultEntityValidator): placeholder and default values, reference ids, the diff, and the
 * mandatory, internal, read-only, unique, non-editable and constraint checks.
 */
public class EntityBeanUtil {

	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return FieldDiff.getDiff(oldBean, newBean);
	}

	/**
	 * A bean of the entity holding only the id.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		return bean;
	}

	/**
	 * The value the bean's field has in the form kept in the database: the id of the referenced
	 * record for a reference (looked up by its unique value when the bean gives no id), else the
	 * value converted by the field type.
	 */
	public static Object getCurrentValueInDB(EntityBeanObject bean, Entity entity, Field field) throws Exception {
		if (bean == null || !bean.has(field) || bean.isNull(field)) {
			return null;
		}
		Object value = bean.opt(field);
		if (field.getRefEntity() == null) {
			return field.getFieldType().valueOf(field, value);
		}
		if (value instanceof JSONObject) {
			return getRefId(field.getRefEntity(), (JSONObject) value);
		}
		return APIFrameworkUtil.toLong(value);
	}

	private static Long getRefId(Entity refEntity, JSONObject refObject) throws Exception {
		if (refObject instanceof EntityBeanObject && ((EntityBeanObject) refObject).getId() != null) {
			return ((EntityBeanObject) refObject).getId();
		}
		String idName = EntityFields.getIdentifierField(refEntity).getName();
		if (refObject.has(idName) && !refObject.isNull(idName)) {
			return APIFrameworkUtil.toLong(refObject.get(idName));
		}
		return APIFrameworkUtil.getIDForUniqueValue(refEntity, refObject);
	}

	/**
	 * On an add under a parent (POST /requests/5/notes), the field of the entity that refers to the
	 * parent entity gets the parent's id, unless the bean already has it.
	 */
	public static void fillRefEntityDataFromNavigationInfo(Entity entity, EntityBeanObject bean, NavigationInfo navigationInfo) throws Exception {
		if (bean == null || navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getParentId() == null) {
			return;
		}
		Entity parent = navigationInfo.getParentEntity();
		for (Field field : EntityFields.getFields(entity)) {
			Entity refEntity = field.getRefEntity();
			if (refEntity != null && !field.isCollection() && !field.isStandaloneCRUD() && refEntity.getName().equals(parent.getName())) {
				if (!bean.has(field) || bean.isNull(field)) {
					bean.put(field, getTempObject(parent, navigationInfo.getParentId()));
				}
				return;
			}
		}
	}

	/**
	 * Default values of the entity's fields: a placeholder default ("$...") takes the value the host
	 * gives for the operation; a plain default fills a field the user left out on an add (a
	 * reference default names the record by id or by its unique value). UDF defaults are filled by
	 * the validator itself.
	 */
	public static void fillPlaceHolderValues(EntityBeanObject newBean, EntityOperation operation, EntityBeanObject oldBean) throws Exception {
		Entity entity = newBean.getEntity();
		if (entity == null) {
			return;
		}
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
		for (Field field : EntityFields.getAutoFillFields(entity)) {
			String defaultValue = field.getDefaultValue();
			if (field.isUDFFieldHolder() || defaultValue == null || defaultValue.isEmpty()) {
				continue;
			}
			boolean given = newBean.has(field) && newBean.isUserGivenField(field.getName());
			if (defaultValue.charAt(0) == '$') {
				if (!given && api.hasValueForOperation(defaultValue, operation)) {
					newBean.put(field, api.getPlaceHolderReplaceValue(defaultValue, field, operation));
				}
			} else if (EntityOperation.ADD.equals(operation) && !newBean.has(field)) {
				newBean.put(field, getDefaultObject(field, defaultValue));
			}
		}
	}

	private static Object getDefaultObject(Field field, String defaultValue) throws Exception {
		Entity refEntity = field.getRefEntity();
		if (refEntity == null) {
			return defaultValue;
		}
		if (defaultValue.matches("\\d+")) {
			return getTempObject(refEntity, Long.valueOf(defaultValue));
		}
		String key = "name";
		for (Field unique : EntityFields.getUniqueFields(refEntity)) {
			if (!unique.isIdentifier()) {
				key = unique.getName();
				break;
			}
		}
		return EntityBeanObject.getNewBeanObject(refEntity, new JSONObject().put(key, defaultValue));
	}

	/**
	 * Every referenced record the bean names (by id or by a unique value such as {"name": "Open"})
	 * must exist; its id is filled into the reference object. A reference that names no stored
	 * record fails with 4001 naming the field.
	 */
	public static void checkAndFillRefEntityIDs(EntityBeanObject newBean, Entity entity, EntityOperation operation, NavigationInfo navigationInfo, EntityBeanObject oldBean) throws Exception {
		List<Field> fields = new ArrayList<>();
		for (Field field : EntityFields.getFields(entity)) {
			if (field.isUDFFieldHolder()) {
				fields.addAll(UDFValueHandler.getDynamicFields(field).values());
			} else {
				fields.add(field);
			}
		}
		for (Field field : fields) {
			Entity refEntity = field.getRefEntity();
			if (refEntity == null || refEntity.isRelationEntity() || field.isAddRefEntityEnabled() || field.isStandaloneCRUD()
					|| field.isNonDBReference() || !newBean.has(field) || newBean.isNull(field)) {
				continue;
			}
			Object value = newBean.opt(field);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					if (array.opt(i) instanceof JSONObject) {
						fillRefId(field, refEntity, array.getJSONObject(i));
					}
				}
			} else if (value instanceof JSONObject) {
				fillRefId(field, refEntity, (JSONObject) value);
			}
		}
	}

	private static void fillRefId(Field field, Entity refEntity, JSONObject refObject) throws Exception {
		Long id = APIFrameworkUtil.getIDForUniqueValue(refEntity, refObject);
		if (id == null) {
			throw new SDPAPIException(4001, field.getName());
		}
		if (refObject instanceof EntityBeanObject) {
			((EntityBeanObject) refObject).setId(id);
		} else {
			refObject.put(EntityFields.getIdentifierField(refEntity).getName(), id);
		}
	}

	/**
	 * A field whose referenced record is added before this one ("add_reference_entity": "before")
	 * takes JSON objects only, and an object that carries an id must name a stored record.
	 */
	public static void validateAddRefEntityBeforeFields(Entity entity, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		for (Field field : EntityFields.getFields(entity)) {
			if (field.getRefEntity() == null || !field.isAddRefEntityEnabled() || !"before".equals(field.getAddRefEntity())
					|| !newBean.has(field) || newBean.isNull(field)) {
				continue;
			}
			Object value = newBean.opt(field);
			JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			for (int i = 0; i < values.length(); i++) {
				Object element = values.opt(i);
				if (element == null || element == JSONObject.NULL) {
					continue;
				}
				if (!(element instanceof JSONObject)) {
					throw new SDPAPIException(4001, field.getName());
				}
				Long id = element instanceof EntityBeanObject ? ((EntityBeanObject) element).getId() : null;
				if (id != null && !APIFrameworkUtil.recordExists(field.getRefEntity(), id)) {
					throw new SDPAPIException(4001, field.getName());
				}
			}
		}
	}

	/**
	 * The validation rules of a field ("validation_rules", criteria rules as RuleParser reads them:
	 * {"field", "condition", "value"}, joined by "logical_operator") must hold for the bean when the
	 * field is added or changed; otherwise 4001 naming the field. Conditions: is, is_not,
	 * contains, greater_than, less_than, is_empty, is_not_empty.
	 */
	public static void evaluateValidationRules(Entity entity, EntityBeanObject bean, Map<String, FieldDiff> diff, EntityOperation operation) throws Exception {
		List<Field> fields = EntityFields.getFieldsToValidate(entity);
		if (fields == null) {
			return;
		}
		for (Field field : fields) {
			boolean changed = EntityOperation.ADD.equals(operation) || (diff != null && diff.containsKey(field.getName()));
			if (!changed || !bean.has(field)) {
				continue;
			}
			JSONArray rules = field.getValidationRules();
			boolean holds;
			try {
				RuleParser.getRule(rules, new RuleValidator(entity));
				holds = rulesHold(bean, rules);
			} catch (RuleParserException | NumberFormatException ex) {
				holds = false;
			}
			if (!holds) {
				throw new SDPAPIException(4001, field.getName());
			}
		}
	}

	private static boolean rulesHold(EntityBeanObject bean, JSONArray rules) throws Exception {
		boolean result = true;
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			boolean holds = ruleHolds(bean, rule);
			if (i == 0) {
				result = holds;
			} else if ("or".equalsIgnoreCase(rule.optString("logical_operator", "and"))) {
				result = result || holds;
			} else {
				result = result && holds;
			}
		}
		return result;
	}

	private static boolean ruleHolds(EntityBeanObject bean, JSONObject rule) throws Exception {
		Object actual = bean;
		for (String part : rule.getString("field").split("\\.")) {
			actual = actual instanceof JSONObject ? ((JSONObject) actual).opt(part) : null;
		}
		if (actual instanceof JSONObject && ((JSONObject) actual).has("value")) {
			actual = ((JSONObject) actual).opt("value");
		}
		String text = (actual == null || actual == JSONObject.NULL) ? "" : actual.toString().trim();
		String expected = rule.has("value") ? String.valueOf(rule.get("value")).trim() : "";
		switch (rule.getString("condition")) {
		case "is":
			return text.equalsIgnoreCase(expected);
		case "is_not":
			return !text.equalsIgnoreCase(expected);
		case "contains":
			return text.toLowerCase().contains(expected.toLowerCase());
		case "greater_than":
			return !text.isEmpty() && new BigDecimal(text).compareTo(new BigDecimal(expected)) > 0;
		case "less_than":
			return !text.isEmpty() && new BigDecimal(text).compareTo(new BigDecimal(expected)) < 0;
		case "is_empty":
			return text.isEmpty();
		case "is_not_empty":
			return !text.isEmpty();
		default:
			throw new RuleParserException("Unknown condition: " + rule.getString("condition"));
		}
	}

	/**
	 * The field's constraints on a given value: max-len, min-len, regex and num_range ("min-max").
	 * A break fails with 4001 naming the field.
	 */
	public static void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
		if (value == null || value == JSONObject.NULL || field.isUDFFieldHolder() || field.getRefEntity() != null) {
			return;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				doFieldConstraintsCheck(field, array.opt(i));
			}
			return;
		}
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
			if (value == null || value == JSONObject.NULL) {
				return;
			}
		}
		String text = value.toString().trim();
		try {
			String maxLen = field.getMaxLen();
			if (maxLen != null && text.length() > Integer.parseInt(maxLen.trim())) {
				throw new SDPAPIException(4001, field.getName());
			}
			String minLen = field.getMinLen();
			if (minLen != null && !text.isEmpty() && text.length() < Integer.parseInt(minLen.trim())) {
				throw new SDPAPIException(4001, field.getName());
			}
			String regex = field.getRegex();
			if (regex != null && !regex.isEmpty() && !text.isEmpty() && !Pattern.compile(regex).matcher(text).matches()) {
				throw new SDPAPIException(4001, field.getName());
			}
			Map<String, Constraint> constraints = field.getConstraints();
			Constraint range = constraints != null ? constraints.get(EntityFieldConstants.RANGE) : null;
			if (range != null && range.getValue() != null && !text.isEmpty() && !inRange(text, range.getValue())) {
				throw new SDPAPIException(4001, field.getName());
			}
		} catch (NumberFormatException | PatternSyntaxException ex) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/**
	 * A range is "min-max" (either side may be empty) or {"min": .., "max": ..}.
	 */
	private static boolean inRange(String text, Object range) {
		BigDecimal number = new BigDecimal(text);
		String min;
		String max;
		if (range instanceof JSONObject) {
			min = ((JSONObject) range).optString("min", "");
			max = ((JSONObject) range).optString("max", "");
		} else {
			String[] bounds = range.toString().trim().split("(?<=\\d)-", 2);
			min = bounds[0];
			max = bounds.length > 1 ? bounds[1] : "";
		}
		if (!min.trim().isEmpty() && number.compareTo(new BigDecimal(min.trim())) < 0) {
			return false;
		}
		return max.trim().isEmpty() || number.compareTo(new BigDecimal(max.trim())) <= 0;
	}

	/**
	 * False when a mandatory field is missing, null or blank.
	 */
	public static boolean doNullableCheck(Field field, EntityBeanObject bean) throws SDPAPIException {
		return !field.getFieldType().isNull(field, bean);
	}

	/**
	 * False when the user gave an internal field.
	 */
	public static boolean doInternalFieldCheck(Field field, EntityBeanObject bean) throws SDPAPIException {
		return !(field.isInternal() && bean.has(field) && bean.isUserGivenField(getGivenName(field)));
	}

	/**
	 * False when the user gave a read-only field.
	 */
	public static boolean doReadOnlyCheck(Field field, EntityBeanObject bean) throws SDPAPIException {
		return !(field.isReadOnly() && bean.has(field) && bean.isUserGivenField(getGivenName(field)));
	}

	/**
	 * The name under which a bean records that the user gave the field: "holder.name" for a UDF.
	 */
	public static String getGivenName(Field field) {
		if (field instanceof DynamicField && ((DynamicField) field).getUdfHolder() != null) {
			return ((DynamicField) field).getUdfHolder().getName() + "." + field.getName();
		}
		return field.getName();
	}

	/**
	 * False when another stored record already has the value of this unique field. On an edit only
	 * a changed value is looked up, and the edited record itself does not count.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		if (!field.isUnique() || field.isIdentifier() || field.getTableName() == null || field.getColumnName() == null
				|| !bean.has(field) || bean.isNull(field)) {
			return true;
		}
		if (diff != null && !diff.containsKey(field.getName())) {
			return true;
		}
		Object value = getCurrentValueInDB(bean, entity, field);
		if (value == null) {
			return true;
		}
		String table = field.getTableName();
		Criteria criteria = new Criteria(Column.getColumn(table, field.getColumnName()), value, Criteria.EQUAL);
		Long id = getRecordId(bean);
		if (id != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, getKeyColumn(entity, field)), id, Criteria.NOT_EQUAL));
		}
		return APIFrameworkUtil.countRows(table, field.getColumnName(), criteria) == 0;
	}

	/**
	 * The id of the record being edited: the bean's own, else the request's current id.
	 */
	private static Long getRecordId(EntityBeanObject bean) {
		Long id = bean.getId();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (id == null && apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation) && apiRequest.inputData != null) {
			id = apiRequest.inputData.getCurrentEntityID();
			if (id == null) {
				id = apiRequest.entityId;
			}
		}
		return id;
	}

	/**
	 * The column of the field's table that holds the record id, as the entity's handler names it
	 * (PreDefaultEntityHandler.getReferringColumnName); else the identifier column.
	 */
	private static String getKeyColumn(Entity entity, Field field) throws Exception {
		APIHandler handler = entity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getReferringColumnName(field);
		}
		return EntityFields.getIdentifierField(entity).getColumnName();
	}

	/**
	 * False when an edit changes a field that is not editable.
	 */
	public static boolean doNonEditableCheck(Field field, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		return field.isEditable() || diff == null || !diff.containsKey(field.getName());
	}

	/**
	 * The entity's combined unique fields must not all equal those of another stored record; a
	 * duplicate fails with 4008 naming the fields. On an edit the check runs only when one of them
	 * changed, taking the stored values of the fields the bean leaves out.
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception {
		List<Field> fields = entity.getCombinedUniqueFields();
		if (fields == null || fields.isEmpty()) {
			return true;
		}
		boolean changed = diff == null;
		List<String> names = new ArrayList<>();
		for (Field field : fields) {
			names.add(field.getName());
			changed = changed || diff.containsKey(field.getName());
		}
		if (!changed) {
			return true;
		}
		String table = fields.get(0).getTableName();
		Long id = getRecordId(bean);
		Criteria criteria = null;
		for (Field field : fields) {
			if (field.getTableName() == null || !field.getTableName().equalsIgnoreCase(table)) {
				return true;
			}
			Object value;
			if (bean.has(field)) {
				value = getCurrentValueInDB(bean, entity, field);
			} else if (id != null) {
				value = getStoredValue(entity, field, id);
			} else {
				value = null;
			}
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(table, field.getColumnName()), value, Criteria.EQUAL));
		}
		Field idField = EntityFields.getIdentifierField(entity);
		if (id != null && idField != null && table.equalsIgnoreCase(idField.getTableName())) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, idField.getColumnName()), id, Criteria.NOT_EQUAL));
		}
		if (APIFrameworkUtil.countRows(table, fields.get(0).getColumnName(), criteria) > 0) {
			throw new SDPAPIException(4008, names);
		}
		return true;
	}

	private static Object getStoredValue(Entity entity, Field field, Long id) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		String table = idField.getTableName();
		Row row = APIFrameworkUtil.getFirstRow(table, new Criteria(Column.getColumn(table, idField.getColumnName()), id, Criteria.EQUAL));
		return row == null ? null : row.get(field.getColumnName());
	}
}
