/*
 * Validates and prepares an entity bean before an add or update through the v3 API, with
 * validateAndPreProcess as the entry point. It reads the current request from APIContext and fills
 * UDF placeholders, defaults, placeholder values, reference IDs and custom fields into the new
 * bean. Only after that does it compute the old-to-new diff, so filled values take part in
 * validation. Field checks run over the diff's fields on UPDATE and over every entity field
 * otherwise. Failures are thrown as SDPAPIException codes, and subclasses can override the
 * protected checks and the preProcess and removeAccountFromBean hooks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityValidator implements EntityValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());
    /**
     * Entity whose field metadata drives every check; set once by the constructor and read by
     * subclasses.
     */
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Account diff handling runs before any filling, so later steps see the bean it produces.
        if (EntityOperation.UPDATE == apiRequest.operation) {
            AccountAPIUtil.getInstance().handleDiffForAccountComponent(apiRequest, oldBean, newBean);
        }
        // Field authorization is skipped when either request policy flag is set or the entity does
        // not ask for it.
        if (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation && entity.doFieldsAuthorization()) {
            doFieldAuthorizationCheck(newBean, apiRequest);
        }
        // Navigation data and sequence-number placeholders are filled only when a record is
        // created.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, newBean, apiRequest.navigationInfo);
            fillUVHValues(newBean);
        }
        fillUdfDefaultValues(newBean);
        fillPlaceHolders(oldBean, newBean, apiRequest);
        checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        checkAndUpdateCustomFields(oldBean, newBean, apiRequest);
        // The diff is taken after all fill steps, so defaults and resolved IDs show up as changes
        // and are validated like user input.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        // The base validate returns true or throws, so code 4001 here is reached only through an
        // override that returns false.
        if (!validate(diff, newBean, apiRequest)) {
            throw new SDPAPIException(4001);
        }
        // Runs only after validation passes, with the same diff.
        preProcess(diff, newBean);
        // Account removal happens only on ADD and only when an override of removeAccountFromBean
        // returns true.
        if (apiRequest.operation == EntityOperation.ADD && removeAccountFromBean()) {
            AccountAPIUtil.getInstance().setThreadLocalAndRemoveAccountFromBean(apiRequest, newBean, null);
        }
    }

    /**
     * To validate current bean for field level authorization
     *
     * @param currentBean
     * @param apiRequest
     * @throws Exception
     */
    private void doFieldAuthorizationCheck(EntityBeanObject currentBean, APIRequest apiRequest)
            throws Exception {
        // Walks every entity field, not just changed ones, and stops at the first field refused,
        // reporting 4021 with its name.
        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            if (!doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest)) {
                throw new SDPAPIException(4021, field.getName());
            }
        }
    }

    /**
     * To validate field level authorization
     *
     * @param field
     * @param operation
     * @param currentBean
     * @param apiRequest
     * @return
     * @throws Exception
     */
    protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest)
            throws Exception {
        // Base rule allows every field; overrides decide per field and operation.
        return true;
    }

    /**
     * To fill UVH@xxxx placeholder values for Sequence number fields
     *
     * @param bean
     * @throws Exception
     */
    public void fillUVHValues(EntityBeanObject bean) throws Exception {
        // Sequence-number UDFs get a "UVH@" marker built from the key's hash, e.g. key "a"
        // (hashCode 97) becomes "UVH@97".
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        APIRequest apiRequest = APIContext.getAPIRequest();
        for (Field udfHolder : udfHolders) {
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            if (udfFields == null || udfFields.isEmpty()) {
                continue;
            }
            // An existing holder object is reused so user-given values are kept. A missing holder,
            // or one given as null or as a non-object, starts empty.
            JSONObject holderValues = bean.optJSONObject(udfHolder.getName(), new JSONObject());
            for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
                String key = entry.getKey();
                DynamicField field = (DynamicField) entry.getValue();
                if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType()) && EntityOperation.ADD.equals(apiRequest.operation)) {
                    holderValues.put(key, "UVH@" + key.hashCode());
                }
            }
            // The holder is written back even when no sequence field was found, so a missing
            // holder becomes an empty object.
            bean.put(udfHolder.getName(), holderValues);
        }
    }

    /**
     * To fill UDF Default Values
     *
     * @param bean
     * @throws Exception
     */
    public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        EntityOperation op = apiRequest.operation;
        for (Field udfHolder : udfHolders) {
            // A holder that is absent, null or not an object starts as an empty object.
            JSONObject inputJSON = bean.optJSONObject(udfHolder);
            if (inputJSON == null) {
                inputJSON = new JSONObject();
            }
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            // Holders with no dynamic fields are skipped before the put, so the bean is left
            // unchanged for them.
            if (udfFields == null || udfFields.size() == 0) {
                continue;
            }
            for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
                String key = entry.getKey();
                DynamicField field = (DynamicField) entry.getValue();
                String defaultValue = field.getDefaultValue();
                // && binds tighter than ||: a key is skipped when it is present and user-given, or
                // when it has no default. A key present but not marked user-given is overwritten.
                if (inputJSON.has(key) && bean.isUserGivenField(udfHolder.getName() + "." + key) || !StringUtils.isNotEmpty(defaultValue)) {
                    continue;
                }
                // Defaults starting with '$' are resolved for any operation the interface
                // supports. Example: a "$..." default on UPDATE is replaced, while a plain default
                // on UPDATE is ignored.
                if (defaultValue.charAt(0) == '$' && ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(defaultValue, op)) {
                    inputJSON.put(key, ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(defaultValue, field, op));
                } else if (EntityOperation.ADD.equals(op)) {
                    // Cost defaults are stored in display form instead of the raw string.
                    if (FieldType.COST.equals(field.getFieldType())) {
                        inputJSON.put(key, field.getFieldType().getValueToDisplay(defaultValue, field));
                    } else if (field.isSelectable() && field.getRefEntity() != null) {
                        // Selectable reference defaults hold a numeric ID. A non-numeric default
                        // makes Long.valueOf throw NumberFormatException.
                        inputJSON.put(key, EntityBeanUtil.getTempObject(field.getRefEntity(), Long.valueOf(defaultValue)));
                    } else {
                        inputJSON.put(key, defaultValue);
                    }
                }
            }
            // The holder is always written back after its fields are processed, even if nothing
            // was added.
            bean.put(udfHolder, inputJSON);
        }
    }

    /**
     * To handle place holder values
     *
     * @param oldBean
     * @param newBean
     * @param apiRequest
     * @throws Exception
     */
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
            throws Exception {
        // Delegates with the old bean, so placeholder values can be resolved against stored data
        // on UPDATE.
        EntityBeanUtil.fillPlaceHolderValues(newBean, apiRequest.operation, oldBean);
    }

    /**
     * To fill ref entity IDs in respective fields
     *
     * @param oldBean
     * @param newBean
     * @param apiRequest
     * @throws Exception
     */
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
            throws Exception {
        // Reference IDs are resolved first, then the add-before-fields rule is validated against
        // the resolved bean.
        EntityBeanUtil.checkAndFillRefEntityIDs(newBean, entity, apiRequest.operation, apiRequest.navigationInfo, oldBean);
        EntityBeanUtil.validateAddRefEntityBeforeFields(entity,newBean,oldBean);
    }

    /**
     * To check and update custom fields
     *
     * @param oldBean
     * @param newBean
     * @param apiRequest
     * @throws Exception
     */
    public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
            throws Exception {
        // Custom-field handling is delegated to the current interface implementation, which gets
        // the entity as well as both beans.
        ApiInterfaceUtil.getApiInterfaceImpl().checkAndUpdateCustomFields(oldBean, newBean, apiRequest, entity);
    }

    /**
     * Do basic validation for fields
     *
     * @param diff
     * @param currentBean
     * @param apiRequest
     * @return
     * @throws Exception
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
            throws Exception {
        // skipBasicValidation bypasses all field checks, including validation rules and the
        // framework validation.
        if (!apiRequest.requestPolicy.skipBasicValidation) {
            doFieldValidation(diff, apiRequest, currentBean);
        }
        // Failures surface as exceptions, so reaching here always yields true.
        return true;
    }

    /**
     * Validates based on field configuration
     *
     * @param diff
     * @param apiRequest
     * @param currentBean
     * @return
     * @throws Exception
     */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // Entity validation rules are evaluated before any per-field check.
        EntityBeanUtil.evaluateValidationRules(entity, currentBean, diff, apiRequest.operation);
        List<Field> fields = new ArrayList<>();
        // On UPDATE only fields named in the diff are checked. A null diff leaves the list empty,
        // so only the criteria, combined-unique and framework checks below run.
        if (apiRequest.operation == EntityOperation.UPDATE) {
            if (diff != null) {
                for (Map.Entry<String, FieldDiff> entry : diff.entrySet()) {
                    Field field = EntityFields.getFieldByName(entity, entry.getKey());
                    FieldDiff fDiff = entry.getValue();
                    // A diff key that is not an entity field but carries a UDF holder name maps to
                    // that holder field. The contains check keeps a holder from being added once
                    // per changed UDF.
                    if (field == null && fDiff.getUDFHolder() != null) {
                        field = EntityFields.getFieldByName(entity, fDiff.getUDFHolder());
                    }
                    if (!fields.contains(field)) {
                        fields.add(field);
                    }
                }
            }
        } else {
            // Every non-UPDATE operation checks all entity fields, whether or not they are in the
            // bean.
            fields = EntityFields.getFields(entity);
        }
        for (Field field : fields) {
            // Identifier fields are never validated here.
            if (field.isIdentifier()) {
                continue;
            }
            validateField(field, diff, apiRequest, currentBean);
            // UDF holders are validated as a field and then field by field through their dynamic
            // fields.
            if (field.isUDFFieldHolder()) {
                fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);
            }
        }
        // Entity-wide checks run after every per-field check has passed.
        doCriteriaFieldValidation(currentBean);
        doCombinedUniqueCheck(diff, currentBean);
        LOGGER.log(Level.INFO,  "MSP V3 Framework Validation Started");
        MSPV3ValidationFWUtil.getInstance().validateInputJSON(entity.getName(), diff, apiRequest, currentBean);
        LOGGER.log(Level.INFO,  "MSP V3 Framework Validation Ended");
        return true;
    }

    private void validateField(Field field, Map<String, FieldDiff> diff, APIRequest apiRequest,
                               EntityBeanObject currentBean) throws Exception {
        // These basic checks run for every listed field; each applies its own operation and import
        // conditions.
        doNullableCheck(field, apiRequest.operation, currentBean);
        doInternalFieldCheck(field, apiRequest.operation, currentBean);
        doReadOnlyFieldCheck(field, apiRequest.operation, apiRequest.requestPolicy.isImport, currentBean);
        doIndividualUniqueCheck(field, apiRequest.operation, diff, currentBean);
        doNonEditableCheck(field, apiRequest.operation, diff, currentBean);

        /* Field Constraint Validation */
        if (!(apiRequest.operation == EntityOperation.ADD || (diff != null && diff.containsKey(field.getName())))
                || currentBean.isNull(field) || !currentBean.has(field)) {
            // Fields that are unchanged on UPDATE, null or absent skip constraint checks but are
            // still authorized.
            doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
            return;
        }
        if (field.isDynamicField()) {
            DynamicField dynamicField = (DynamicField) field;
            Object val = currentBean.get(dynamicField);
            String fieldKey = dynamicField.getName();
            // On UPDATE the diff's old value is passed as the stored value, and it is null when
            // the field has no diff entry.
            Object currentValueInDB = (diff != null && diff.containsKey(fieldKey)) ? diff.get(fieldKey).getOldValue() : null;
            ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue(dynamicField, val, currentValueInDB);
        }
        // Authorization is checked last on both paths, after constraints.
        doFieldConstraintsCheck(field, currentBean.get(field));
        doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
    }

    private void doCriteriaFieldValidation(EntityBeanObject currentBean) throws SDPAPIException {
        List<Field> fields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
        if (fields == null || fields.isEmpty()) {
            return;
        }
        // Criteria rules are parsed only when the entity's handler is a PreDefaultEntityHandler;
        // other handlers skip this check.
        EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler) {
            for (Field field : fields) {
                RuleValidator validator = ((PreDefaultEntityHandler) handler).getRuleValidatorInstance(entity, field, currentBean);
                // Values that are neither a JSON object nor an array are not parsed and pass.
                Object val = currentBean.opt(field);
                try {
                    if (val instanceof JSONObject) {
                        RuleParser.getRule((JSONObject) val, validator);
                    } else if (val instanceof JSONArray) {
                        RuleParser.getRule((JSONArray) val, validator);
                    }
                } catch (RuleParserException ex) {
                    // A parse failure is logged and reported as 4001 naming the criteria field.
                    LOGGER.severe(ex.getMessage());
                    throw new SDPAPIException(4001, field.getName());
                }
            }
        }
    }

    protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Does nothing when APIContext holds no request.
        if (apiRequest != null) {
            fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);
        }
    }

    private void fetchAndValidateDynamicFields(Field field, APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
        try {
            // Returns early with an empty diff unless this is a UDF holder on ADD. When that
            // condition is false the diff must not be null; an exception from isEmpty becomes
            // 4012.
            if (!(field.isUDFFieldHolder() && apiRequest.operation == EntityOperation.ADD) && diff.isEmpty()) {
                return;
            }
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
            JSONObject udfJSON = currentBean.optJSONObject(field);
            if (udfJSON != null) {
                // Copy of the input keys, so removing the defined keys does not change the bean.
                // Example: defined {x}, input {x,y} leaves {y}, which is reported as holder.y with
                // 4011.
                Set<String> inputUDFFields = new HashSet<>(udfJSON.keySet());
                Set<String> holderFields = dynamicFields.keySet();
                inputUDFFields.removeAll(holderFields);
                if (inputUDFFields.size() > 0) {
                    List<String> invalidFields = inputUDFFields.stream().map((f) -> field.getName() + "." + f).collect(Collectors.toList());
                    throw new SDPAPIException(4011, invalidFields);
                }
                for (Map.Entry<String, Field> fieldEntry : dynamicFields.entrySet()) {
                    DynamicField dynamicField = (DynamicField) fieldEntry.getValue();
                    // Each dynamic field then runs through the full validateField sequence.
                    validateField(dynamicField, diff, apiRequest, currentBean);
                }
            }
        } catch (SDPAPIException sdpex) {
            // Specific SDPAPIException codes pass through unchanged, and any other failure is
            // reported as 4012 naming the holder.
            throw sdpex;
        } catch (Exception e) {
            throw new SDPAPIException(4012, field.getName());
        }
    }

    protected void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
        EntityBeanUtil.doFieldConstraintsCheck(field, value);
    }

    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        String fieldName = field.getName();
        // Non-nullable fields are always checked on ADD, but on UPDATE only when the bean carries
        // the field.
        boolean canCheckNullable = (!field.isNullable()) && ((oper.equals(EntityOperation.UPDATE) && currentBean.has(field)) || oper.equals(EntityOperation.ADD));
        if (canCheckNullable && !EntityBeanUtil.doNullableCheck(field, currentBean)) {
            throw new SDPAPIException(4012, fieldName);
        }
        return true;
    }

    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        // Internal-field rules apply only to ADD and are waived for imports.
        if (oper.equals(EntityOperation.ADD) && !isImport && !EntityBeanUtil.doInternalFieldCheck(field, currentBean)) {
            throw new SDPAPIException(4010, field.getName());
        }
        return true;
    }

    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Reads the import flag from the current request, which must be present in APIContext.
        return doInternalFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean);
    }

    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        // Read-only rules apply only to ADD and are waived for imports.
        if (oper.equals(EntityOperation.ADD) && !isImport && !EntityBeanUtil.doReadOnlyCheck(field, currentBean)) {
            throw new SDPAPIException(4014, field.getName());
        }
        return true;
    }

    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        // Passes false for import, so this overload never waives the read-only check.
        return doReadOnlyFieldCheck(field, oper, false, currentBean);
    }

    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        // Runs for every operation and reports 4008 when the field's value is not unique.
        if (!EntityBeanUtil.doIndividualUniqueCheck(entity, field, currentBean, diff)) {
            throw new SDPAPIException(4008, field.getName());
        }
        return true;
    }

    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean)
            throws Exception {
        return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff);
    }

    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
        // Non-editable rules apply only to UPDATE and are waived for imports.
        if (oper.equals(EntityOperation.UPDATE) && !isImport && !EntityBeanUtil.doNonEditableCheck(field, currentBean, diff)) {
            throw new SDPAPIException(4009, field.getName());
        }
        return true;
    }

    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Uses the request's import flag; APIContext must hold a request.
        return doNonEditableCheck(field, oper, diff, apiRequest.requestPolicy.isImport, currentBean);
    }

    /**
     * To be executed at last of validation
     *
     * @param diff
     * @param currentBean
     * @throws Exception
     */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }

    /**
     * Default keeps the account in the bean after ADD; an override returning true removes it.
     */
    public boolean removeAccountFromBean() throws Exception {
        return false;
    }
}
