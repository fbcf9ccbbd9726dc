package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of an entity, read from an element of the entity's "fields" array.
 *
 * Field JSON (keys are EntityFieldConstants):
 * - "name" (required), "id" (UDFs), "display_name", "singular_name" (collections: default the name
 *   without its plural ending), "description".
 * - "type": a FieldType constant name (STRING, LONG, DATETIME, EMAIL, CRITERIA, PASSWORD,
 *   SEQUENCE_NUMBER, REFERED_FIELD, ...); default REFERED_FIELD with "entity", UNKNOWN for holders,
 *   else STRING. Unknown names give UNKNOWN. "display_type" is free text (e.g. "Pick List").
 * - "column_name": "Table.COLUMN" (absent: the field has no column of its own, e.g. a relationship
 *   collection, a UDF holder or a standalone sub-resource without one).
 * - "entity": referenced entity name; "reference_field", "relational_field".
 * - flags: "identifier", "nullable" (default true), "unique", "internal", "readonly", "editable"
 *   (default true), "collection", "partial_field", "standalone_crud", "listview_default" (default:
 *   a plain single-valued column), "fill_allowed_values" (default true), "selectable", "encrypted",
 *   "is_pii_field", "translated", "translated_sub_entity", "translation_holder", "group_holder",
 *   "udf_holder" (+ "udf_module_name", "udf_template_table_pk"), "dummy_column", "non_db_reference",
 *   "save_as_attachment", "has_allowed_values".
 * - "add_reference_entity": "before" | "after", "add_ref_entity_search_required",
 *   "delete_priority": "highest", "on_edit": "append", "delete": "cascade".
 * - "group", "default", "sequence_name", "dfs_module_name", "trim_length", "template",
 *   "json-array-size", "security" (object), "validation_rules", "depends_on", "tuple_properties".
 * - "constraints": {"max-len", "min-len", "regex", "num_range", "lower_case", "trim", "prefix",
 *   "suffix", "max-occurrences", ...}; "allowed_values": [values] of a pick list.
 */
public class Field implements EntityFieldConstants {

    private static final String DUMMY_COLUMN = "dummy_column";
    private static final String TRANSLATED_SUB_ENTITY = "translated_sub_entity";

    /**
     * True for fields defined at run time (DynamicField sets it).
     */
    protected boolean isDynamicField = false;

    private final Entity entity;
    private final JSONObject fieldJSON;
    private final Long id;
    private final String name;
    private final FieldType fieldType;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final Map<String, Constraint> constraints;
    private final List<TupleProperty> tupleProperties;
    private JSONArray allowedValues;

    public Field(Entity entity, JSONObject fieldJSON, Long id) {
        this.entity = entity;
        this.fieldJSON = fieldJSON;
        this.id = id;
        this.name = fieldJSON.optString(FIELD_NAME, null);
        this.refEntityName = fieldJSON.optString(ENTITY, null);

        String column = fieldJSON.optString(COLUMN_NAME, null);
        if (column != null && column.contains(".")) {
            this.tableName = column.substring(0, column.indexOf('.'));
            this.columnName = column.substring(column.indexOf('.') + 1);
        } else {
            this.tableName = null;
            this.columnName = column;
        }

        this.fieldType = readFieldType(fieldJSON);

        Map<String, Constraint> constraintMap = new LinkedHashMap<>();
        JSONObject constraintJSON = fieldJSON.optJSONObject(CONSTRAINTS);
        if (constraintJSON != null) {
            for (String key : constraintJSON.keySet()) {
                constraintMap.put(key, new Constraint(key, constraintJSON.get(key)));
            }
        }
        this.constraints = Collections.unmodifiableMap(constraintMap);

        JSONArray tuples = fieldJSON.optJSONArray(TUPLE_PROPS);
        if (tuples != null) {
            List<TupleProperty> list = new ArrayList<>();
            for (int i = 0; i < tuples.length(); i++) {
                list.add(new TupleProperty(tuples.getJSONObject(i)));
            }
            this.tupleProperties = list;
        } else {
            this.tupleProperties = null;
        }
        this.allowedValues = fieldJSON.optJSONArray(ALLOWED_VALUES);
    }

    public Field(Entity entity, JSONObject fieldJSON) {
        this(entity, fieldJSON, fieldJSON.has(FIELD_ID) ? Long.valueOf(fieldJSON.optLong(FIELD_ID)) : null);
    }

    /**
     * A field that belongs to no entity.
     */
    public Field(JSONObject fieldJSON) {
        this(null, fieldJSON);
    }

    private static FieldType readFieldType(JSONObject json) {
        String type = json.optString(TYPE, null);
        if (type == null) {
            if (json.has(ENTITY)) {
                return FieldType.REFERED_FIELD;
            }
            if (json.optBoolean(UDF_HOLDER) || json.optBoolean(TRANSLATION_HOLDER) || json.optBoolean(GROUP_HOLDER)) {
                return FieldType.UNKNOWN;
            }
            return FieldType.STRING;
        }
        try {
            return FieldType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return FieldType.UNKNOWN;
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The key of one element of this field in input and output: "singular_name", else for a
     * collection the singular of its name (APIFrameworkUtil.getConvertedSingularName: "notes"
     * gives "note", "categories" "category"), else the name.
     */
    public String getSingularFieldName() {
        String singular = fieldJSON.optString(SINGULAR_NAME, null);
        if (singular != null) {
            return singular;
        }
        return isCollection() ? APIFrameworkUtil.getConvertedSingularName(name) : name;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * The type name in lower case, e.g. "string", "datetime", "refered_field".
     */
    public String getType() {
        return fieldType.getTypeAsStr();
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getDisplayType() {
        return fieldJSON.optString(DISPLAY_TYPE, null);
    }

    /**
     * The name shown to people: "display_name", else the field name.
     */
    public String getDisplayValue() {
        return fieldJSON.optString(DISPLAY_NAME, name);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Table getTable() {
        return tableName != null ? Table.getTable(tableName) : null;
    }

    /**
     * Looked up on each call, so the current portal's entity of that name is given.
     */
    public Entity getRefEntity() {
        return refEntityName != null ? Entity.getByName(refEntityName) : null;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public String getReferenceField() {
        return fieldJSON.optString(REFERENCE_FIELD, null);
    }

    /**
     * The field of the referenced entity named by "relational_field", or null.
     */
    public Field getRelationalField() {
        String relationalField = fieldJSON.optString(RELATIONAL_FIELD, null);
        Entity refEntity = getRefEntity();
        if (relationalField == null || refEntity == null) {
            return null;
        }
        return EntityFields.getFieldByName(refEntity, relationalField);
    }

    public String getGroup() {
        return fieldJSON.optString(GROUP, null);
    }

    /**
     * "before" or "after", or null when children are not added with the record.
     */
    public String getAddRefEntity() {
        return fieldJSON.optString(ADD_REFERENCE_ENTITY, null);
    }

    public String getDfsModuleName() {
        return fieldJSON.optString(DFS_MODULE_NAME, null);
    }

    public String getUdfModuleName() {
        return fieldJSON.optString(UDF_MODULE_NAME, null);
    }

    /**
     * The column of the UDF table that holds the record id, or null for the identifier column name.
     */
    public String getUdfTemplateTablePK() {
        return fieldJSON.optString(UDF_TEMPLATE_TABLE_PK, null);
    }

    /**
     * The database sequence that numbers a SEQUENCE_NUMBER field, or null.
     */
    public String getSequenceName() {
        return fieldJSON.optString(SEQUENCE_NAME, null);
    }

    public String getDefaultValue() {
        Object value = fieldJSON.opt(DEFAULT);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private String getConstraintString(String key) {
        Constraint constraint = constraints.get(key);
        if (constraint == null || constraint.getValue() == null || constraint.getValue() == JSONObject.NULL) {
            return null;
        }
        return constraint.getValue().toString();
    }

    /**
     * The "max-len" constraint as the field type reads it (null: no limit).
     */
    public String getMaxLen() {
        return fieldType.getMaxLength(getConstraintString(MAX_LEN));
    }

    public String getMinLen() {
        return fieldType.getMinLength(getConstraintString(MIN_LEN));
    }

    public String getRegex() {
        return getConstraintString(REGEX);
    }

    public String getTemplate() {
        return fieldJSON.optString(TEMPLATE, null);
    }

    public String getJsonArraySize() {
        String size = getConstraintString(JSON_ARRAY_SIZE);
        return size != null ? size : fieldJSON.optString(JSON_ARRAY_SIZE, null);
    }

    public int getTrimLength() {
        return fieldJSON.optInt(TRIM_LENGTH, 0);
    }

    public JSONObject getSecurityAttr() {
        return fieldJSON.optJSONObject(SECURITY);
    }

    public JSONArray getDependsOnFields() {
        return fieldJSON.optJSONArray(DEPENDS_ON);
    }

    public JSONArray getValidationRules() {
        return fieldJSON.optJSONArray(VALIDATION_RULES);
    }

    public List<TupleProperty> getTuplePropertyList() {
        return tupleProperties;
    }

    /**
     * The configured constraints keyed by their configuration key.
     */
    public Map<String, Constraint> getConstraints() {
        return constraints;
    }

    /**
     * The values of the named constraints that are configured.
     */
    public Map<String, Object> getConstraintValues(String... constraintNames) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String constraintName : constraintNames) {
            Constraint constraint = constraints.get(constraintName);
            if (constraint != null) {
                values.put(constraintName, constraint.getValue());
            }
        }
        return values;
    }

    /**
     * The constraints as meta info shows them: "max-len" as max_length, "min-len" as min_length,
     * the others under their own key; a MULTI_SELECT field also gets max_values.
     */
    public JSONObject getConstraintsForMetaInfo() {
        JSONObject meta = new JSONObject();
        for (Constraint constraint : constraints.values()) {
            String key = constraint.getName();
            if (MAX_LEN.equals(key)) {
                key = "max_length";
            } else if (MIN_LEN.equals(key)) {
                key = "min_length";
            } else if (MAX_OCCURRENCES.equals(key)) {
                continue;
            }
            meta.put(key, constraint.getValue());
        }
        if (FieldType.MULTI_SELECT.equals(fieldType)) {
            Constraint max = constraints.get(MAX_OCCURRENCES);
            meta.put("max_values", max != null ? max.getValue() : -1);
        }
        return meta;
    }

    /**
     * The field's meta info: name, display name, type, flags, constraints; a reference its lookup
     * entity and, when its values may be listed, the href of its allowed values; a UDF holder the
     * meta info of each of its UDFs under "fields". apiReqFieldPath is the URL of the entity (the
     * hrefs are built on it); forString "list" adds the list-view flags.
     */
    public JSONObject getMetaInfo(String apiReqFieldPath, String forString) throws Exception {
        String hrefPath = apiReqFieldPath.endsWith("/") ? apiReqFieldPath : apiReqFieldPath + "/";
        JSONObject meta = new JSONObject();
        meta.put("name", name);
        meta.put(DISPLAY_NAME, getDisplayValue());
        meta.put(TYPE, getType());
        if (getDisplayType() != null) {
            meta.put(DISPLAY_TYPE, getDisplayType());
        }
        putInMetaInfo(meta, "mandatory", !isNullable(), false);
        putInMetaInfo(meta, UNIQUE, isUnique(), false);
        putInMetaInfo(meta, "read_only", isReadOnly(), false);
        putInMetaInfo(meta, "non_editable", !isEditable(), false);
        putInMetaInfo(meta, "multiple", isCollection(), false);
        putInMetaInfo(meta, IDENTIFIER, isIdentifier(), false);
        putInMetaInfo(meta, TRANSLATED_FIELD, isTranslatedField(), false);
        if (hasDefaultValue()) {
            meta.put(DEFAULT, getDefaultValue());
        }
        JSONObject constraintMeta = getConstraintsForMetaInfo();
        if (constraintMeta != null && constraintMeta.length() > 0) {
            meta.put(CONSTRAINTS, constraintMeta);
        }
        if ("list".equals(forString)) {
            putInMetaInfo(meta, SORTABLE, isSortableColumn(), false);
            putInMetaInfo(meta, LISTVIEW_DEFAULT, isDefaultFieldInListView(), false);
        }
        if (refEntityName != null) {
            meta.put(TYPE, "lookup");
            meta.put("lookup_entity", refEntityName);
            String referenceField = getReferenceField();
            meta.put("lookup_field", referenceField != null ? referenceField : "name");
            if (isStandaloneCRUD() || canFillAllowedValues()) {
                meta.put("href", hrefPath + name);
            }
        }
        if (hasAllowedValues()) {
            meta.put("href", hrefPath + name);
        }
        if (isUDFFieldHolder() && !isDynamicField) {
            JSONObject udfs = new JSONObject();
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(this);
            if (dynamicFields != null) {
                for (Field udf : dynamicFields.values()) {
                    udfs.put(udf.getName(), udf.getMetaInfo(apiReqFieldPath, forString));
                }
            }
            meta.put(TYPE, UDF_HOLDER);
            meta.put(FIELDS, udfs);
        }
        return meta;
    }

    /**
     * Puts the value only when it differs from the default, so flags that are off stay out.
     */
    protected void putInMetaInfo(JSONObject metaInfo, String key, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            metaInfo.put(key, value);
        }
    }

    /**
     * The configured "allowed_values" of a pick list (entries {"value": ...}), or values set
     * later; null when none. A copy, so that callers may add to the entries.
     */
    public JSONArray getAllowedValues() {
        return allowedValues != null ? new JSONArray(allowedValues.toString()) : null;
    }

    public void setAllowedValues(JSONArray allowedValues) {
        this.allowedValues = allowedValues;
    }

    public boolean hasAllowedValues() {
        return fieldJSON.has(ALLOWED_VALUES) || fieldJSON.optBoolean(HAS_ALLOWED_VALUES);
    }

    public boolean hasDefaultValue() {
        return fieldJSON.has(DEFAULT) && !fieldJSON.isNull(DEFAULT);
    }

    public boolean isIdentifier() {
        return fieldJSON.optBoolean(IDENTIFIER);
    }

    public boolean isNullable() {
        return fieldJSON.optBoolean(NULLABLE, true);
    }

    public boolean isUnique() {
        return fieldJSON.optBoolean(UNIQUE);
    }

    public boolean isInternal() {
        return fieldJSON.optBoolean(INTERNAL);
    }

    public boolean isReadOnly() {
        return fieldJSON.optBoolean(READONLY);
    }

    public boolean isEditable() {
        return fieldJSON.optBoolean(EDITABLE, true);
    }

    public boolean isCollection() {
        return fieldJSON.optBoolean(COLLECTION);
    }

    public boolean isPartialField() {
        return fieldJSON.optBoolean(PARTIAL_FIELD);
    }

    public boolean isStandaloneCRUD() {
        return fieldJSON.optBoolean(STANDALONE_CRUD);
    }

    public boolean isAddRefEntityEnabled() {
        return getAddRefEntity() != null;
    }

    public boolean isAddRefEntitySearchRequired() {
        return fieldJSON.optBoolean(ADD_REFERENCE_ENTITY_SEARCH_REQUIRED);
    }

    public boolean isDeletePriorityHighest() {
        return "highest".equals(fieldJSON.optString(DELETE_PRIORITY, null));
    }

    public boolean appendOnEdit() {
        return "append".equals(fieldJSON.optString(ON_EDIT, null));
    }

    public boolean deleteOnCascade() {
        return CASCADE.equals(fieldJSON.optString(DELETE, null));
    }

    public boolean canFillAllowedValues() {
        return fieldJSON.optBoolean(FILL_ALLOWED_VALUES, true);
    }

    /**
     * Shown in a list without fields_required: "listview_default", by default every plain
     * single-valued column and every UDF holder.
     */
    public boolean isDefaultFieldInListView() {
        boolean plainColumn = (tableName != null && !isCollection() && !isStandaloneCRUD()) || isUDFFieldHolder();
        return fieldJSON.optBoolean(LISTVIEW_DEFAULT, plainColumn && !isInternal());
    }

    public boolean isFieldForListView() {
        return (getTableName() != null || isUDFFieldHolder()) && (!isCollection() || getRefEntityName() == null) && !isStandaloneCRUD() && !isHtml();
    }

    public boolean isSortableColumn() {
        return fieldJSON.optBoolean(SORTABLE, getTableName() != null && !isDummyColumn() && !isInternal() && !isCollection() && !isStandaloneCRUD() && !isHtml() && !isEncrypted());
    }

    public boolean isDummyColumn() {
        return fieldJSON.optBoolean(DUMMY_COLUMN);
    }

    public boolean isDynamicField() {
        return isDynamicField;
    }

    public boolean isSelectable() {
        return fieldJSON.optBoolean(SELECTABLE);
    }

    public boolean isEncrypted() {
        return fieldJSON.optBoolean(ENCRYPTED);
    }

    public boolean isHtml() {
        return FieldType.HTML.equals(fieldType);
    }

    public boolean saveAsAttachment() {
        return fieldJSON.optBoolean(SAVE_AS_ATTACHMENT);
    }

    public boolean isGroupHolder() {
        return fieldJSON.optBoolean(GROUP_HOLDER);
    }

    public boolean isUDFFieldHolder() {
        return fieldJSON.optBoolean(UDF_HOLDER);
    }

    public boolean isTranslationHolder() {
        return fieldJSON.optBoolean(TRANSLATION_HOLDER);
    }

    public boolean isTranslatedField() {
        return fieldJSON.optBoolean(TRANSLATED_FIELD);
    }

    public boolean isTranslatedSubEntity() {
        return fieldJSON.optBoolean(TRANSLATED_SUB_ENTITY);
    }

    public boolean isMemoryField() {
        return FieldType.MEMORY.equals(fieldType);
    }

    public boolean isNonDBReference() {
        return fieldJSON.optBoolean(NON_DB_REFERENCE);
    }

    public boolean isPIIField() {
        return fieldJSON.optBoolean(IS_PII_FIELD);
    }

    /**
     * Two fields are equal when they have the same name in the same entity and are both dynamic or
     * both not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Field)) {
            return false;
        }
        Field other = (Field) obj;
        return isDynamicField == other.isDynamicField && Objects.equals(name, other.name) && entity == other.entity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, entity == null ? 0 : System.identityHashCode(entity), isDynamicField);
    }

    @Override
    public String toString() {
        return (entity != null ? entity.getName() + "." : "") + name;
    }
}
