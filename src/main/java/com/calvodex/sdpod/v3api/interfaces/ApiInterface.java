/*
 * Declares the services the v3 API layer needs from its host application: credentials, module and
 * build checks, localized messages, value conversion for dates, numbers, cost, memory and files,
 * HTML content kept in files, caching, encryption, persistence and JDBC connections, dynamic and
 * translated fields, and portal information. Abstract methods must be supplied by each
 * implementation, while the default methods give fixed fallbacks that an implementation overrides
 * only when it needs different behaviour. The interface holds no state of its own, so any sharing
 * between calls, such as the cache entries written by one method and read by another, lives in the
 * implementing class.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.xpath.XPathEvaluator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers depend only on this contract, so a new host can plug in by implementing the abstract
 * methods and overriding whichever defaults it needs.
 */
public interface ApiInterface {

    public ApiCredential getApiCredential();

    public boolean isModuleEnabled(String moduleName);

    public boolean isDevelopmentBuild();

    public String extractTextFromHTML(String description_new) throws Exception;

    public Object getPlaceHolderReplaceValue(String field, Field fieldObj, EntityOperation operation) throws Exception;

    public String getI18nMsg(String i18nMessageKey);

    public String getI18nMsg(String i18nMessageKey, Object[] attributes);

    public Object getFileObject(Object value_obj, Entity entityPortalContext);

    public Object getDateOrDateTimeObject(Object value, Field fieldObj) throws Exception;

    public Object getDoubleObject(Object value);

    public Object getTimeDiffObject(Object value);

    public String getDescriptionFromFile(DataObject existingDO, Field fieldObj, String templateType, String pId, Long templateID) throws Exception;

    public String getHTMLContentFromFile(Entity entityPortalContext, Long recordId, Field fieldObj) throws Exception;

    public void storeHTMLContentInFile(Entity entityPortalContext, Long recordId, Field fieldObj, EntityBeanObject existingBeanObj) throws Exception;

    public void deleteHTMLFile(Entity entityPortalContext, Long recordId, Field fieldObj) throws Exception;

    public JSONObject getDateTimeObject(Object value) throws Exception;

    public void addNotiticationJob(HashMap jobParams);

    public Object getFromCache(Entity entityPortalContext, Long recordId);

    public void handleCache(Entity entityPortalContext, Object bean, Long recordId, EntityOperation entityOperation) throws Exception;

    public String encrypt(String value) throws Exception;

    public String decrypt(String value) throws Exception;

    /**
     * These overloads take the field being stored, so an implementation can choose how to encrypt
     * or decrypt per field rather than with one setting for every value.
     */
    public String encrypt(String value, Field field) throws Exception;

    public String decrypt(String value, Field field) throws Exception;

    public Persistence getPersistence() throws Exception;

    public ReadOnlyPersistence getReadOnlyPersistence() throws Exception;

    public ReadOnlyPersistence getCachedPersistence() throws Exception;

    /**
     * Builds a new DButilities on every call, so no utility instance is shared between callers
     * unless an implementation overrides this.
     */
    default public DButilities getDBUtilitiesInstance() {
        return new DButilities();
    }

    /**
     * Every call asks the RelationalAPI singleton for a connection, so the default connection
     * source is whatever that singleton is configured with.
     */
    default public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    default public Connection getConnectionFromSecondaryDB() throws SQLException {
        // By default the primary connection is used
        return this.getConnection();
    }

    public DynamicField getDynamicField(Field field, EntityBeanObject beanObj);

    public String longdateToString(long value, String format);

    public Object getFromDOCache(Object bean, String portal);

    public void addToCache(Object doBean, Object bean, String portal, List requestDependentDOLists) throws Exception;

    public Long getMandatoryUserID() throws Exception;

    public boolean hasValueForOperation(String operation, EntityOperation entityOperation);

    public FileObject getFileObject(Field fieldObj, Object value) throws Exception;

    public String getDisplayValue(Field field, Object value) throws Exception;

    /**
     * The value is read through toString and parsed as a long, then wrapped as a java.util.Date
     * when the field's column holds a date, or returned as a Long otherwise. For example
     * "1700000000000" becomes a Date at that many milliseconds for a date column, and the Long
     * 1700000000000 for any other column. A non-numeric value makes Long.parseLong throw
     * NumberFormatException, and a null value fails on toString.
     */
    default public Object getDateTimeValueToStore(Field field, Object valueToFormat) throws Exception {
        return (SDPMetaDataUtil.isDateInDBColumn(field)) ? new Date(Long.parseLong(valueToFormat.toString())) : Long.parseLong(valueToFormat.toString());

    }

    public String getContextSpecificSequenceName(String baseSequenceName);

    public Map<String, Field> getDynamicFields(Field field) throws Exception;

    public Map<String, Field> getTranslationFields(Field field) throws Exception;

    /**
     * Every caller gets the fixed value "fw_default" unless an implementation overrides this.
     */
    default public String getCurrentPortalType() {
        return "fw_default";
    }

    /**
     * The tuple argument is ignored, and -1 is returned for every tuple.
     */
    default public long getTupleLimit(TupleProperty tuple) {
        return -1;
    }

    public Object getFormattedValueForValidation(Field field, Object value, Object bean) throws SDPAPIException;

    public Map<String, Constraint> getFieldConstraints(Field field);

    public void validateDynamicFieldValue(DynamicField field, Object value, Object existingBean) throws Exception;

    /**
     * Returns null unless overridden, so callers must handle a missing security filter context.
     */
    default public String getSecurityFilterContext() throws Exception {
        return null;
    }

    /**
     * Returns without doing anything. Because the method is void, throwing is the only way an
     * implementation can stop a request, so by default every operation is let through.
     */
    default public void authorizeOperation(APIRequest request) throws Exception {
    }

    /**
     * Every feature is reported as disabled for every entity until an implementation overrides
     * this.
     */
    default public boolean isExperimentalFeatureEnabled(ExperimentalFeature feature, Entity entityRef) {
        return false;
    }

    /**
     * Returns a new evaluator on each call, so evaluators are not shared between callers.
     */
    default public XPathEvaluator getDefaultXPathEvaluator() {
        return new XPathEvaluator();
    }

    /**
     * Events are dropped by default, so nothing is notified unless an implementation overrides
     * this.
     */
    default void broadcast(QEvent event) {

    }

    public String getMessageForErrorCode(int errorCode);

    /**
     * The input pick list is left unchanged by default.
     */
    default public void transformInputUDFPickListValue(Field field, JSONObject pickList) throws Exception {
    }

    /**
     * The output JSON is left unchanged by default.
     */
    default public void transformOutputUDFPickListValue(Field field, JSONObject obj_json) {

    }

    public JSONObject getCostFieldObject(Double value) throws Exception;

    public Double getCostFieldValueInBaseCurrency(Double fieldValue, APIRequest apiRequest) throws Exception;

    /**
     * Returns null for every field name, so callers must treat a null result as meaning no custom
     * validator.
     */
    default public APIFieldCustomValidator getCustomFieldValidatorInstance(String inputFieldName) {
        return null;
    }

    public JSONArray getAllowedValuesForDynamicField(Field field) throws Exception;

    /**
     * Returns null rather than origValue, so callers must fall back to the original value
     * themselves.
     */
    default String getLocalisedField(Field field, Long rId, String origValue) {
        return null;
    }

    public Entity getOptionEntityByUDFField(Field field);

    public Entity getOptionEntityByUDFFieldId(Long fieldId);

    public int getMaxOptionsAllowedToSelect(String entityName, String fieldName);

    public Long getMemoryValueToStore(Object value, Field fieldObj) throws Exception;

    public JSONObject getMemoryFieldObject(Object memoryInByte, Field fieldObj) throws Exception;

    public void checkAndUpdateCustomFields(EntityBeanObject newBean, EntityBeanObject existingObj, APIRequest request, Entity field) throws Exception;

    public boolean isInlineImageSupported(DynamicField fieldObj);

    public List<String> getPortals();

    public void initDynamicEntities() throws Exception;

    public String getPortalShortName(String portal) throws Exception;

    public Object getFieldGroupValue(DynamicField field, Object fieldGrpValue);

    public boolean retainEntityJson(Entity entityRef);

    public String getTranslatedValue(String value, Long rId);

    public boolean canPerformTranslation(String localeNameToResolve, String localeNameForXX_XXLiceneseCheck) throws Exception;

    /**
     * Both format transforms leave the JSON unchanged by default.
     */
    default public void transformToDynamicEntityNewFormat(JSONObject obj, Entity entity) throws Exception {
    }

    default public void transformToDynamicEntityOldFormat(JSONObject obj, Entity entity) {
    }

    public boolean isUdfHolderBackwardCompatible(URIParseResult result, HttpServletRequest request) throws Exception;


}
