/*
 * Represents a user-defined field built from a JSON definition, optionally created under a holder
 * field whose entity it joins. Construction parses optional attributes such as sort order,
 * criteria, group and option settings, and later calls read them back or expose them in the JSON
 * built by getMetaInfo. Constraint checks prefer an explicit Boolean value from the field's
 * constraint map and otherwise defer to Field. Group values, allowed values, option limits,
 * inline-image support and translated labels come from the implementation returned by
 * ApiInterfaceUtil.getApiInterfaceImpl, and allowed values are cached once fetched.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicField extends Field {
    private static final String CRITERIA = "criteria";
    public static final String META_ID_COLUMN = "meta_id_column";

    private static final Logger LOGGER = Logger.getLogger(DynamicField.class.getName());

    /**
     * Holder field this field was created under; it is null for the entity constructor and the
     * deprecated one. It takes part in equals and hashCode and shapes the allowed-values href in
     * meta info.
     */
    private Field udfHolder = null;

	private String description = null;
    private Object criteria = null;
    /**
     * Stays ascending unless additional_attributes gives a non-empty sort_order.
     */
    private boolean isAscending = true;
    private String metaIdColumn;
    private JSONObject additionalAttributes = null;
    private Long referFieldId = null;
    private String fieldGroup = null;
    private JSONObject optionsAdditionalAttributeConfig = null;
    private boolean optionContainsImage = false;
    private JSONObject additionalInfo;
    private String status;

    public DynamicField(Field udfHolder, JSONObject fieldJSON, Long id) {
        // The field belongs to the holder's entity rather than to an entity passed in by the
        // caller.
        super(udfHolder.getEntity(), fieldJSON, id);
        this.udfHolder = udfHolder;
        initDynamicField(fieldJSON);
    }

    public DynamicField(Entity entity, JSONObject fieldJSON) {
        super(entity, fieldJSON);
        initDynamicField(fieldJSON);
    }

    private void initDynamicField(JSONObject fieldJSON) {
        this.isDynamicField = true;
        // optString yields an empty string, not null, when description is absent.
        this.description = fieldJSON.optString("description");

        if (fieldJSON.has("additional_attributes")) {
        	// additional_attributes arrives as a JSON-encoded string and is parsed here; a value
        	// that is not a string makes getString throw.
        	this.additionalAttributes = new JSONObject(fieldJSON.getString("additional_attributes"));
        	// Only the exact value "asc" keeps ascending order, so "desc" and "ASC" both set it to
        	// false. A missing or empty sort_order leaves the default.
        	if(!additionalAttributes.optString("sort_order").isEmpty()) {
        		this.isAscending = additionalAttributes.getString("sort_order").equals("asc");
        	}
        }

        if (fieldJSON.has(META_ID_COLUMN)) {
        	this.metaIdColumn = fieldJSON.getString(META_ID_COLUMN);
        }

        if (fieldJSON.has(CRITERIA)) {
            String criteriaString = fieldJSON.getString(CRITERIA);
            // Text wrapped in braces becomes a JSONObject. Anything else is parsed as a JSONArray,
            // so a criteria string that is neither makes construction throw.
            if (criteriaString.startsWith("{") && criteriaString.endsWith("}")) {
                this.criteria = new JSONObject(criteriaString);
            } else {
                this.criteria = new JSONArray(criteriaString);
            }
        }
        if(fieldJSON.has("refer_field_id")){
        	referFieldId = fieldJSON.getLong("refer_field_id");
        }
        if(fieldJSON.has("field_group")){
            this.fieldGroup = fieldJSON.getString("field_group");
        }
        if (fieldJSON.has("options_additional_attribute_config")) {
            this.optionsAdditionalAttributeConfig = fieldJSON.getJSONObject("options_additional_attribute_config");
        }
        if(fieldJSON.has("options_has_image")){
            this.optionContainsImage = fieldJSON.getBoolean("options_has_image");
        }
        if(fieldJSON.has("additional_info")){
        	this.additionalInfo = fieldJSON.getJSONObject("additional_info");
        }
        if(fieldJSON.has("status"))
        {
        	this.status=fieldJSON.getString("status");
        }
    }

    /**
     * Do not use this constructor
     *
     * @see DynamicField#DynamicField(Field, JSONObject, Long)
     * @see DynamicField#DynamicField(Entity, JSONObject)
     */
    @Deprecated
    public DynamicField(JSONObject fieldJSON) {
        super(fieldJSON);
        // Only the dynamic flag is set here. initDynamicField is not run, so every optional
        // attribute keeps its default and udfHolder stays null.
        this.isDynamicField = true;
    }

    public Field getUdfHolder() {
        return this.udfHolder;
    }

    public JSONObject getAdditionalAttributes() {
        return this.additionalAttributes;
    }

    public Long getReferFieldId() {
		return referFieldId;
	}

    /*
     * Getting description from field to include it in metaInfo generated for field in getMetaInfo(String, String) method.
     */
    public String getDescription(){
    	return description;
    }

    @Deprecated
    public String getFieldGroup() {
        // Returns the string form of whatever the implementation resolves for the stored group, or
        // null.
        Object fieldGroupValue = ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup);
        return fieldGroupValue == null ? null : fieldGroupValue.toString();
    }

    public JSONObject getFieldGroupObject() {
        // The cast needs the implementation to return a JSONObject or null for this field's group;
        // any other type throws ClassCastException.
        return (JSONObject) ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup);
    }

    public JSONObject getOptionsAdditionalAttributeConfig() {
        return optionsAdditionalAttributeConfig;
    }

    public boolean isOptionContainsImage() {
        return optionContainsImage;
    }

    public String getStatus(){
    	return status;
    }

    /*
     * Include description in metaInfo for fields.
     */
    @Override
    public JSONObject getMetaInfo(String apiReqFieldPath, String forString) throws Exception {
        // Normalises the path so that appended names form their own segment: "api/v3/requests" and
        // "api/v3/requests/" both become "api/v3/requests/".
        String hrefPath = apiReqFieldPath.endsWith("/") ? apiReqFieldPath : apiReqFieldPath + "/";
        JSONObject udf = super.getMetaInfo(hrefPath, forString);
        udf.put("name", this.getDisplayValue());
        udf.put("description", this.getDescription());
        udf.put(TYPE, this.getType());
        udf.put(DISPLAY_TYPE, this.getDisplayType());
        udf.put("field_group", ApiInterfaceUtil.getApiInterfaceImpl().getFieldGroupValue(this, fieldGroup));

        JSONObject constraints = this.getConstraintsForMetaInfo();
        if (constraints != null && constraints.length() > 0) {
            udf.put(CONSTRAINTS, constraints);
        }

        udf.put("is_encrypted", this.isEncrypted());


        // Later blocks overwrite type and href, so the last matching rule wins. A lookup field
        // that also has allowed values ends with type string, and the allowed-values href replaces
        // a selectable or attachment href.
        if (this.isSelectable()) {
            udf.put(TYPE, "string");
            udf.put("href", hrefPath + this.getName());
        }
        // An HTML field gets either a toolbar name or an images_api flag, depending on whether
        // inline images are supported for it, never both.
        if("Html".equals(getDisplayType()) && !ApiInterfaceUtil.getApiInterfaceImpl().isInlineImageSupported(this)){
            udf.put("toolbar", "generalToolbar");
        }
        else if("Html".equals(getDisplayType()) && ApiInterfaceUtil.getApiInterfaceImpl().isInlineImageSupported(this)) {
            udf.put("images_api", true);
        }
        else if ("Attachment".equals(this.getDisplayType())) {
            udf.put("href", hrefPath + "upload/" + this.getName());
        }

        if (this.getRefEntity() != null) { // ref field
            udf.put(TYPE, "lookup");
            udf.put("lookup_entity", this.getRefEntityName());

            String referenceField = getReferenceField();
            udf.put("lookup_field", referenceField != null ? referenceField : "name");

            if (this.isCollection()) {
                udf.put("multiple", "true");
            }

            putInMetaInfo(udf, "options_has_image", isOptionContainsImage(), false);

            JSONObject optionsAdditionalAttributeConfig = getOptionsAdditionalAttributeConfig();
            if (optionsAdditionalAttributeConfig != null) {
                // toMap converts the stored config recursively, so removing column_name from the
                // copy leaves the field's own config intact. Every value in the config must be a
                // JSON object, otherwise getJSONObject throws.
                JSONObject clonedConfig = new JSONObject(optionsAdditionalAttributeConfig.toMap());
                Iterator<String> iterator = clonedConfig.keys();
                while (iterator.hasNext()) {
                    String attribute = iterator.next();
                    JSONObject configObj = clonedConfig.getJSONObject(attribute);
                    configObj.remove(COLUMN_NAME);
                }
                udf.put("options_additional_attribute_config", clonedConfig);
            }

        }
        if (this.hasAllowedValues()) {
            udf.put(TYPE, "string");
            // Dynamic entities address the options by field name, other entities by numeric id. A
            // field with no holder (built through the entity constructor) keeps its own href.
            if (this.getUdfHolder() == null) {
                udf.put("href", hrefPath + this.getName());
            }
            else if (this.getEntity().isDynamicEntity()) {
                udf.put("href", hrefPath + this.getUdfHolder().getName() + "/" + this.getName());
            }
            else {
                udf.put("href", hrefPath + this.getUdfHolder().getName() + "/" + this.getId());
            }
        }

        // Sequence numbers are reported read-only in the meta info whatever the field's own
        // read-only constraint says.
        if (FieldType.SEQUENCE_NUMBER.equals(this.getFieldType())) {
            udf.put("read_only", true);
        }

        if(this.getReferFieldId() != null){
        	udf.put("refer_field", this.getReferFieldId());
        }
        
        if (this.hasAllowedValues()) {
        	putInMetaInfo(udf, TRANSLATED_FIELD, true, false);
        }

        return udf;
    }

    @Override
    public boolean equals(Object obj) {
        // Two dynamic fields are equal only if Field considers them equal, they have the same
        // runtime class, and their holders are equal or both null.
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        DynamicField other = (DynamicField) obj;
        if (udfHolder == null) {
            if (other.udfHolder != null) return false;
        } else if (!udfHolder.equals(other.udfHolder)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Includes the holder just as equals does, so equal fields always produce equal hashes.
        int result = super.hashCode();
        result = prime * result + ((udfHolder == null) ? 0 : udfHolder.hashCode());
        return result;
    }

    public Object getCriteria() {
        return this.criteria;
    }

    public boolean isAscending() {
		return isAscending;
	}

    private Object getFieldConstraintValue(Constraint.FieldConstraint fieldConstraint) {
        // Returns the named constraint's value only when both the constraint and its value exist.
        // A null result tells the caller to fall back to Field's own answer.
        Map<String, Constraint> constraints = this.getConstraints();
        if (constraints != null) {
            Constraint constraint = constraints.get(fieldConstraint.getName());
            if (constraint != null && constraint.getValue() != null) {
                return constraint.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean isNullable() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.NULLABLE);
        if (constraintValue != null) {
            // Constraint values must be Boolean, since a value of another type makes this cast
            // throw ClassCastException; the same holds for the other constraint overrides below.
            return (Boolean) constraintValue;
        }
        return super.isNullable();
    }

    @Override
    public boolean isUnique() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.UNIQUE);
        if (constraintValue != null) {
            return (Boolean) constraintValue;
        }
        return super.isUnique();
    }

    @Override
    public boolean isInternal() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.INTERNAL);
        if (constraintValue != null) {
            return (Boolean) constraintValue;
        }
        return super.isInternal();
    }

    @Override
    public boolean isReadOnly() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.READONLY);
        if (constraintValue != null) {
            return (Boolean) constraintValue;
        }
        return super.isReadOnly();
    }

    @Override
    public boolean isEditable() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.EDITABLE);
        if (constraintValue != null) {
            return (Boolean) constraintValue;
        }
        return super.isEditable();
    }

    @Override
    public boolean isFieldForListView() {
        // A field appears in list view only when it maps to a table, is not a collection of
        // references, is not standalone CRUD and is not HTML. A collection with no reference
        // entity name still qualifies.
        return this.getTableName() != null && ((!this.isCollection() || this.getRefEntityName() == null) && !isStandaloneCRUD() && !this.isHtml());
    }

    @Override
    public boolean isSortableColumn() {
       // Excludes dummy, internal, HTML, encrypted and colour fields, as well as collections
       // handled through standalone CRUD. A non-collection standalone CRUD field stays sortable.
       return !isDummyColumn() && !isInternal() && (!isCollection() || !isStandaloneCRUD()) && !this.isHtml() && !this.isEncrypted() && !this.getFieldType().equals(FieldType.COLOR);
    }

    @Override
    public boolean isCollection() {
        Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.COLLECTION);
        if (constraintValue != null) {
            return (Boolean) constraintValue;
        }
        return super.isCollection();
    }

    public String getMetaIdColumn() {
    	return metaIdColumn;
    }
    
    /**
     * Returns allowed values, either from the JSONArray stored in allowedValues or from the API interface implementation.
     * The value of allowedValues is updated with the fetched values.
     */
    @Override
    public JSONArray getAllowedValues() {
    	// Fetched lazily and cached through setAllowedValues. A failed fetch is logged, leaves null
    	// and is retried on the next call.
    	JSONArray allowedValues = super.getAllowedValues();
    	// When the field declares no allowed values, Field's stored value is returned untouched,
    	// and it may be null.
    	if (this.hasAllowedValues() && (allowedValues == null)) {
    		try {
				allowedValues = ApiInterfaceUtil.getApiInterfaceImpl().getAllowedValuesForDynamicField(this);
				this.setAllowedValues(allowedValues);
    		} catch (Exception e) {
    			LOGGER.log(Level.SEVERE, "Allowed values could not be fetched for " + getName(), e);
    		}
    	}
    	return allowedValues;
    }

    /**
     * Modify "max_values" to update the maximum number of options allowed to be selected for a field
     */
    @Override
    public JSONObject getConstraintsForMetaInfo() {
        JSONObject constraints = super.getConstraintsForMetaInfo();
        // max_values is replaced only when Field already emitted it. The new limit comes from the
        // implementation, keyed by the owning entity's name and the display type.
        if (constraints != null && constraints.has("max_values")) {
            constraints.put("max_values",
                    ApiInterfaceUtil.getApiInterfaceImpl().getMaxOptionsAllowedToSelect(this.getEntity().getName(),this.getDisplayType()));
        }

        return constraints;
    }

    @Override
    public String getDisplayValue() {
    	// A base entity set for translation takes precedence over the owning entity's name when
    	// the translated label is looked up by field id.
    	String baseEntityName = APIFrameworkUtil.getBaseEntityForTranslation();
    	if (baseEntityName == null) {
    		baseEntityName = this.getEntity().getName();
    	}
    	String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getTranslatedValue(baseEntityName, this.getId());
    		// Falls back to Field's display value when no translation exists.
    		return displayValue != null ? displayValue : super.getDisplayValue();
    }
}
