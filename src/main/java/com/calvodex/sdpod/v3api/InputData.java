/*
 * Gathers everything one API operation needs into a single object: the parsed JSON input, the
 * target entity, a single id or a list of ids, request parameters, uploaded files and list
 * settings. constructInputData builds it from an HTTP request through the private constructor,
 * which looks for the entity's singular or plural key in the input_data JSON and turns it into one
 * bean or an array of beans. The public constructors and getInputDataForCustomOperation build it
 * in code from JSON, bean objects or bean arrays. Beans made with key tracking go through
 * getTrackedEntityBeanObject, which flags the JSON keys the caller actually supplied. beanObject
 * holds a single record and beanObjects holds one bean per id or per array element.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * used to get the input data from the incoming request for a particular operation
 */
public class InputData {

    /**
     * Id of the single record the operation targets, taken from the parsed URI or passed to a
     * constructor.
     */
    Long entityId = null ;
    /**
     * Ids parsed from the comma-separated "ids" request parameter or passed in. When set on the
     * request path, the body under the singular key is copied once per id.
     */
    private Long[] entityIDs;
    private EntityBeanObject beanObject;
    /**
     * Holds one bean per id or per input array element. The other constructors use beanObject
     * instead.
     */
    private EntityBeanObject[] beanObjects;
    /**
     * In the request path this is the raw input_data JSON. The programmatic constructors instead
     * wrap the caller's JSON under the entity name or the reference field's singular name.
     */
    private JSONObject inputJSON;
    /**
     * Raw list_info object; listInfoObj is the parsed form built from it against the entity.
     */
    private JSONObject listInfo;
    public ListInfo listInfoObj;
    private Entity entity;
    /**
     * Copied from the URI parse result's convenience operation parameter; it stays null for
     * objects built in code.
     */
    String operationParam = null;
    /**
     * Request parameter map whose values are read as String arrays, both here in isKeyInInclude
     * and in the attachment constructor.
     */
    private Map params;
    private List<String> include;
    private List<String> excludedFields;
    private List<String> fieldsRequired;
    /**
     * Set by callers while they work through records one at a time. The request/attachment
     * constructor seeds it with the single entity id.
     */
    private Long currentEntityID;
    /**
     * Filled from the add_recent_item key only in the request-path constructor.
     */
    private boolean addRecentItem = false;
    private EntityBeanObject currentBeanObject;

    /**
     * boolean to specify whether to include the inactive value for lookup fields
     */
    public boolean includeInactiveValue = false;
    /**
     * Value of the "for" key in the input, read by getContextParam.
     */
    private String contextParam;

    public Long[] getEntityIDs() {
        return this.entityIDs;
    }

    public EntityBeanObject[] getBeanObjectArrayInInput() {
        return this.beanObjects;
    }

    public EntityBeanObject getBeanObjectInInput() {
        return this.beanObject;
    }

    public EntityBeanObject getCurrentBeanObject() {
        return this.currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject beanObj) {
        this.currentBeanObject = beanObj;
    }

    public Long getCurrentEntityID() {
        return this.currentEntityID;
    }

    public void setCurrentEntityID(Long id) {
        this.currentEntityID = id;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public JSONObject getListInfoJSON() { return listInfo; }

    public ListInfo getListInfo() { return listInfoObj; }

    public Long getEntityId() {
        return entityId;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityIds(Long[] entityIds) {
        this.entityIDs = entityIds;
    }

    private List<UploadedFileItem> fileList = null;

    public List<UploadedFileItem> getFileList() {
        return fileList;
    }

    public String getOperationParam(){
        return operationParam;
    }

    public Map getParams() {
        return params;
    }

    public List<String> getInclude() {
        return include;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(List<String> excludedField) {
        this.excludedFields = excludedField;
    }

    /**
     * Checks for an exact match in the parsed include list first. If that fails, it falls back to
     * the first value of the raw "include" request parameter and does a substring test. For
     * example, include=permissions,links makes isKeyInInclude("links") return true. With no
     * include list and no params it returns false.
     */
    public boolean isKeyInInclude(String key){
        if(this.include != null && include.contains(key)){
            return true;
        } else {
            if(this.params != null) {
                String[] includeArr = (String[]) this.params.get("include");
                if (includeArr != null && includeArr.length > 0) {
                    String includeStr = includeArr[0];
                    if(includeStr!=null && includeStr.contains(key)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isPermissionsNeeded(){
        return isKeyInInclude("permissions");
    }

    public boolean isAllowedValuesNeeded(){
        return isKeyInInclude("allowed_values");
    }

    public boolean isHateoasNeeded(){
        return isKeyInInclude("links");
    }

    public boolean isMetaInfoNeeded(){
        return isKeyInInclude("meta_info");
    }

    /**
     * Same as the navigation-aware overload, with no navigation info, so the entity name is used
     * as the wrapping key.
     */
    public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityID) throws Exception{
        return getInputDataForCustomOperation(inputJSON, null, entity, entityID);
    }

    /**
     * The constructor first builds one bean per id from the caller's JSON. Then inputJSON, which
     * the constructor had wrapped under the entity name or the reference field's singular name, is
     * unwrapped again. A toString round trip turns the result into a separate JSONObject that no
     * longer shares structure with the caller's object.
     */
    public static InputData getInputDataForCustomOperation(JSONObject inputJSON, NavigationInfo navInfo, Entity entity, Long[] entityIds, Boolean trackKeys) throws Exception {
        InputData inputData = new InputData(inputJSON, navInfo, entity, entityIds, trackKeys);

        // Early return keeps whatever the constructor set when no input was given.
        if (inputJSON == null || inputJSON == JSONObject.NULL) {
            return inputData; // to deal with incoming null value for input data
        }

        if(navInfo == null) {

            inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
        } else {
            Field field = navInfo.getRefField();
            if(field != null) {
                inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(field.getSingularFieldName()).toString());
            }

        }
        return inputData;
    }

    /**
     * Single-id variant. It also reads include, exclude_fields, list_info, "for" and
     * include_inactive_value. These are read from the top level of the caller's JSON, next to the
     * record's own fields, not from the unwrapped copy.
     */
    public static InputData getInputDataForCustomOperation(JSONObject inputJSON, NavigationInfo navInfo, Entity entity, Long entityID) throws Exception{
        InputData inputData = new InputData(inputJSON, navInfo, entity, entityID, false);

        if(inputJSON == null || inputJSON == JSONObject.NULL){
            return inputData; // to deal with incoming null value for input data
        }

        if(navInfo == null) {
            // The constructor wrapped the caller's JSON under this key, so unwrapping it through a
            // toString round trip gives a separate copy of that JSON.
            inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
        } else {
            Field field = navInfo.getRefField();
            if(field != null) {
                inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(field.getSingularFieldName()).toString());
            }

        }

        if (inputJSON.has("include")) {
            inputData.include = new ArrayList();
            JSONArray includeArr = inputJSON.getJSONArray("include");
            int len = includeArr.length();
            for (int i = 0; i < len; i++) {
                inputData.include.add(includeArr.getString(i));
            }
        }

        if (inputJSON.has("exclude_fields")) {
            inputData.excludedFields = new ArrayList();
            JSONArray excludedArr = inputJSON.getJSONArray("exclude_fields");
            int len = excludedArr.length();
            for (int i = 0; i < len; i++) {
                inputData.excludedFields.add(excludedArr.getString(i));
            }
        }

        if (inputJSON.has("list_info")) {
            // The entity is passed so ListInfo can resolve list settings against it.
            inputData.listInfo = inputJSON.getJSONObject("list_info");
            inputData.listInfoObj = new ListInfo(entity, inputData.listInfo);
        }

        if (inputJSON.has("for")) {
            inputData.contextParam = inputJSON.getString("for");
        }

        if (inputJSON.has("include_inactive_value")) {
            inputData.includeInactiveValue = inputJSON.getBoolean("include_inactive_value");
        }

        return inputData;
    }

    /**
     * Builds the input for an HTTP request. The input_data parameter is accepted only when isJson
     * is true; otherwise its presence fails with error 4013. After the private constructor has
     * parsed the body, fileList is filled with any multipart files and the file imported from the
     * "input_stream" URL object.
     */
    public static InputData constructInputData(URIParseResult uri, HttpServletRequest request, boolean isJson) throws Exception {

        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);

        JSONObject inputJSON = null;
        Map params = wrapper.getParameterMap();
        if (params.containsKey("input_data")) {
            if (isJson) {
                inputJSON = wrapper.getJSONObjectParameter("input_data");
            } else {
                throw new SDPAPIException(4013);
            }
        }

        InputData data = new InputData(inputJSON, uri, request.getParameter("ids"), params);

        // Starts as an empty list, so callers get a non-null list even when no files were
        // uploaded.
        data.fileList = new ArrayList();
        if (wrapper.isMultipartRequest()) {
            data.fileList.addAll(wrapper.getMultipartFiles());
        }
        // An "input_stream" URL object is imported as one more uploaded file; a null import result
        // is skipped.
        if(wrapper.getURLObject("input_stream") != null) {
            UploadedFileItem item = (UploadedFileItem) ((SecurityRequestWrapper)request).getURLObject("input_stream").getImportedDataAsFile();
            if(item != null) {
                data.fileList.add(item);
            }
        }

        return data;

    }

    /**
     * Request-path constructor. It takes entity, id and convenience operation parameter from the
     * URI result, parses ids, then finds the record data in input under the singular or plural
     * name and builds beans with key tracking. Finally it reads list_info, include,
     * exclude_fields, fields_required, add_recent_item, include_inactive_value and "for".
     */
    private InputData(JSONObject input, URIParseResult uriResult, String ids, Map params) throws Exception {

        this.inputJSON = input;
        this.entity = uriResult.entity;
        this.entityId = uriResult.entityId;
        this.operationParam = uriResult.convenienceOperationParam;
        this.params = params;
        if (ids != null) {
            // Each comma-separated token is trimmed before parsing, so "12, 15" gives [12, 15]. An
            // empty or non-numeric token such as in "12,,15" makes Long.parseLong throw.
            String[] idsArr = ids.split(",");
            int len = idsArr.length;
            this.entityIDs = new Long[len];
            for (int i = 0; i < len; i++) {
                entityIDs[i] = Long.parseLong(idsArr[i].trim());
            }
        }

        // With no body, or for a settings entity, only entity, id, ids, operation parameter and
        // params are set. Beans and the list or include options are left unparsed.
        if (input == null || entity instanceof SettingsEntity) {
            return;
        }

        String singularName = null, pluralName = null;
        // Without navigation, an entity that has paths takes its plural name from the first URI
        // path token and derives the singular from it. Otherwise the entity's own names are used.
        // With navigation, the reference field's singular name and field name are used instead.
        if (uriResult.navigationInfo == null) {

            if (entity != null) {
                if(entity.getPaths() != null){
                    pluralName = uriResult.firstTokenInPath;
                    singularName = APIFrameworkUtil.getConvertedSingularName(pluralName);
                } else {
                    singularName = entity.getName();
                    pluralName = entity.getPluralName();
                }

            }
        } else {
            Field field = uriResult.navigationInfo.getRefField();
            if(field!=null) {
                singularName = field.getSingularFieldName();
                pluralName = field.getName();
            }
        }

        // When the singular key is present and ids were given, the same object is applied to every
        // id. When no ids were given, an array gives one bean per element and an object gives
        // beanObject. A null entity builds no beans here.
        if (singularName != null && input.has(singularName)) {
            if (entity != null) {
                if (this.entityIDs != null) {
                    JSONObject inputObj = input.getJSONObject(singularName);
                    int idsLen = this.entityIDs.length;
                    this.beanObjects = new EntityBeanObject[idsLen];
                    String[] keysInInput =  JSONObject.getNames(inputObj);
                    for (int i = 0; i < idsLen; i++) {
                        // Each id gets its own JSONObject holding the input's top-level keys, so
                        // every bean starts from an object of its own.
                        JSONObject copiedJSON = new JSONObject(inputObj, keysInInput);
                        beanObjects[i] = getTrackedEntityBeanObject(copiedJSON, entity, uriResult.navigationInfo);
                    }
                } else {
                    if (input.get(singularName) instanceof JSONArray) {
                        JSONArray inputArr = input.getJSONArray(singularName);
                        this.beanObjects = new EntityBeanObject[inputArr.length()];
                        for (int i = 0; i < inputArr.length(); i++) {
                            beanObjects[i] = getTrackedEntityBeanObject(inputArr.getJSONObject(i), entity, uriResult.navigationInfo);
                        }
                    } else {
                        this.beanObject = getTrackedEntityBeanObject(input.getJSONObject(singularName), entity, uriResult.navigationInfo);
                    }
                }
            }
        } else {
            // Falls back to an array under the plural key. If neither key is present, both bean
            // fields stay null. Slots stay null when the entity is null.
            JSONArray arr = input.optJSONArray(pluralName);
            if (arr != null) {
                int len = arr.length();
                this.beanObjects = new EntityBeanObject[len];
                for (int i = 0; i < len; i++) {
                    if (entity != null) {
                        beanObjects[i] = getTrackedEntityBeanObject(arr.getJSONObject(i), entity, uriResult.navigationInfo);
                    }
                }
            }
        }

        if(input.has("list_info")){
            listInfo = input.getJSONObject("list_info");
            // The history operation builds its ListInfo without an entity, so list settings are
            // not resolved against the entity's fields.
            if("history".equals(uriResult.convenienceOperationName)){
                listInfoObj = new ListInfo(null, listInfo);
            } else {
                listInfoObj = new ListInfo(entity, listInfo);
            }
        }

        if(input.has("include")) {
            include = new ArrayList();
            JSONArray includeArr = input.getJSONArray("include");
            int len = includeArr.length();
            for (int i = 0; i < len; i++) {
                include.add(includeArr.getString(i));
            }
        }

        if(input.has("exclude_fields")) {
            excludedFields = new ArrayList();
            JSONArray excludedArr = input.getJSONArray("exclude_fields");
            int len = excludedArr.length();
            for (int i = 0; i < len; i++) {
                excludedFields.add(excludedArr.getString(i));
            }
        }

        // Duplicates are dropped while order is kept, so ["subject","subject","status"] becomes
        // ["subject","status"].
        if(input.has("fields_required")) {
            JSONArray columns = this.inputJSON.getJSONArray("fields_required");
            int length = columns.length();
            fieldsRequired = new ArrayList();
            for (int i = 0; i < length; i++) {
                if(!fieldsRequired.contains(columns.getString(i))) {
                    fieldsRequired.add(columns.getString(i));
                }
            }
            // Without list_info, a default of start_index 1 and row_count 10 is built so the
            // required fields still have a ListInfo to attach to.
            if (listInfoObj == null){
                JSONObject listInfoJSON = new JSONObject();
                listInfoJSON.put("start_index", "1");
                listInfoJSON.put("row_count", "10");
                listInfoObj = new ListInfo(entity, listInfoJSON);
            }
            listInfoObj.setFieldsRequired(fieldsRequired);
        }

        if(input.has("add_recent_item")){
            // optBoolean yields false when the value cannot be read as a boolean.
            addRecentItem =  input.optBoolean("add_recent_item");
        }

        if(input.has("include_inactive_value")){
            includeInactiveValue =  input.optBoolean("include_inactive_value");
        }
        if(this.inputJSON.has("for")){
            contextParam =  this.inputJSON.getString("for");
        }
    }


    /**
     * Stores the addtoattachment value as a one-element String array so it can be read like any
     * other request parameter. Unlike constructInputData, fileList stays null when the request is
     * not multipart.
     */
    public InputData(JSONObject inputJSON, Entity entity, Long entityId, HttpServletRequest request, String addToAttachment) throws Exception {
        this.inputJSON = inputJSON;
        this.entityId = entityId;
        this.entity = entity;
        this.currentEntityID = entityId;
        this.params = new HashMap();
        this.params.put("addtoattachment", new String[]{addToAttachment});

        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);

        if (wrapper.isMultipartRequest()) {
            fileList = wrapper.getMultipartFiles();
        }

    }

    public InputData(JSONObject inputJSON, Entity entity, Long entityId) throws Exception{
        this(inputJSON, null, entity, entityId, false);
    }

    public InputData(JSONObject inputJSON, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception{
        this(inputJSON, null, entity, entityIds, trackInputKeys);
    }

    /**
     * For each id, the input's top-level keys are copied into a new object. inputJSON is rewritten
     * each time under the entity name or the reference field's singular name, so it ends up
     * holding the wrapper for the last id. If navigationInfo has no reference field, inputJSON is
     * not set.
     */
    public InputData(JSONObject inputJSON, NavigationInfo navigationInfo, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception{
        this.entity = entity;
        this.entityIDs = entityIds;
        int len = entityIds.length;
        beanObjects = new EntityBeanObject[len];
        String[] keysInInput =  JSONObject.getNames(inputJSON);
        for (int i = 0 ; i < len; i++){
            JSONObject obj = new JSONObject(inputJSON,keysInInput) ;
            Field referenceField = null;
            if(navigationInfo == null) {
                this.inputJSON = new JSONObject().put(entity.getName(), obj);
            } else {
                referenceField = navigationInfo.getRefField();
                if(referenceField!=null){
                    this.inputJSON = new JSONObject().put(referenceField.getSingularFieldName(), obj);
                }
            }

            JSONObject objForBean;
            // Input already wrapped as a single key equal to the entity name is unwrapped for the
            // bean. For example, {"request":{"subject":"x"}} with entity name request gives a bean
            // built from {"subject":"x"}.
            if(obj.length() == 1 && obj.has(entity.getName())){
                objForBean = obj.optJSONObject(entity.getName());
            } else if(navigationInfo != null && referenceField != null && obj != null && obj.length() == 1 && obj.has(referenceField.getSingularFieldName())) {
                objForBean = obj.optJSONObject(referenceField.getSingularFieldName());
            } else {
                objForBean = obj;
            }

            // Without tracking, the bean comes straight from EntityBeanObject.getNewBeanObject.
            // With tracking, the keys the caller supplied are flagged on the bean.
            if(!trackInputKeys) {
                beanObjects[i] = EntityBeanObject.getNewBeanObject(entity, objForBean);
            } else {
                beanObjects[i] = getTrackedEntityBeanObject(objForBean, entity);
            }
        }
    }

    /**
     * Single-id counterpart of the array constructor. It wraps the caller's JSON under the entity
     * name or the reference field's singular name, then builds beanObject from it. If the JSON is
     * a single key matching one of those names, that key is unwrapped first.
     */
    public InputData(JSONObject inputJSON, NavigationInfo navigationInfo, Entity entity, Long entityId, boolean trackInputKeys) throws Exception {

        Field referenceField = null;
        if(navigationInfo == null) {
            this.inputJSON = new JSONObject().put(entity.getName(), inputJSON);
        } else {
            referenceField = navigationInfo.getRefField();
            if(referenceField!=null){
                this.inputJSON = new JSONObject().put(referenceField.getSingularFieldName(), inputJSON);
            }
        }

        this.entity = entity;
        this.entityId = entityId;

        JSONObject objForBean;
        // A null input skips both unwrap checks, so the bean is built from null.
        if(inputJSON != null && inputJSON.length() == 1 && inputJSON.has(entity.getName())){
            objForBean = inputJSON.optJSONObject(entity.getName());
        } else if(navigationInfo != null && referenceField != null && inputJSON != null && inputJSON.length() == 1 && inputJSON.has(referenceField.getSingularFieldName())) {
            objForBean = inputJSON.optJSONObject(referenceField.getSingularFieldName());
        } else {
            objForBean = inputJSON;
        }
        if (!trackInputKeys) {
            beanObject = EntityBeanObject.getNewBeanObject(entity, objForBean);
        } else {
            beanObject = getTrackedEntityBeanObject(objForBean, entity);
        }
    }


    /**
     * Delegates with key tracking turned off.
     */
    public InputData(JSONArray arr, Entity entity, Long[] entityIds) throws Exception {
        this(arr, entity, entityIds,false);
    }

    /**
     * Builds one bean per array element, in array order. Both inputJSON and beanObject stay null.
     * A null array leaves beanObjects null, and a null entity leaves every slot null.
     */
    public InputData(JSONArray arr, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception {

        this.entity = entity;
        this.entityIDs = entityIds;
        if (arr != null) {
            int len = arr.length();
            this.beanObjects = new EntityBeanObject[len];
            for (int i = 0; i < len; i++) {
                if (entity != null) {
                    JSONObject object = arr.getJSONObject(i);
                    if(!trackInputKeys) {
                        // The untracked path uses the entity's own getBeanObject rather than
                        // EntityBeanObject.getNewBeanObject.
                        beanObjects[i] = entity.getBeanObject(object);
                    } else {
                        beanObjects[i] = getTrackedEntityBeanObject(object, entity);
                    }
                }
            }
        }
    }


    public InputData(EntityBeanObject beanObj, Entity entity, Long entityID, boolean trackInputKeys) throws Exception {
        this.entity = entity;
        this.entityId = entityID;
        // Wrapping the bean under the entity name gives getInputJSON the same shape the
        // programmatic JSON constructors produce.
        this.inputJSON = new JSONObject().put(entity.getName(), beanObj);
        this.beanObject = beanObj;
    }

    /**
     * The given array is stored as is, so later changes the caller makes to its elements show
     * through getBeanObjectArrayInInput. A null array fails in the loop below.
     */
    public InputData(EntityBeanObject[] beanArr, Entity entity, Long[] entityIDs, boolean trackInputKeys) throws Exception {
        this.entity = entity;
        this.entityIDs = entityIDs;

        // inputJSON lists the beans in the same order as beanObjects.
        JSONArray tempArr = new JSONArray();
        for(EntityBeanObject beanObj : beanArr) {
            tempArr.put(beanObj);
        }

        this.inputJSON = new JSONObject().put(entity.getName(), tempArr);

        this.beanObjects = beanArr;

    }

    /**
     * A null listinfo leaves listInfoObj null; otherwise the entity is used to parse it.
     */
    public InputData(Entity entity, JSONObject listinfo) throws SDPAPIException {
		this.entity = entity;
		this.listInfo = listinfo;
		if(this.listInfo != null) {
            this.listInfoObj = new ListInfo(entity, this.listInfo);
        }
	}

	/**
	 * Takes an already parsed ListInfo; listInfo JSON stays null.
	 */
	public InputData(Entity entity, ListInfo listInfo) {
		this.entity = entity;
		this.listInfoObj = listInfo;
	}

	public InputData(Entity entity) {
		this.entity = entity;
	}


    /**
     * Key tracking is switched on only around the merge, so the keys flagged on the bean are the
     * ones in obj. It is switched off before the bean is returned.
     */
    private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity) throws Exception{
        EntityBeanObject ebo =  EntityBeanObject.getNewBeanObject(entity);
        ebo.trackUserGivenJSONKeys(true);
        ebo.merge(obj);
        ebo.trackUserGivenJSONKeys(false);
        return ebo;
    }

    /**
     * Adds the navigation info to a tracked bean; a null parentInfo is passed through unchanged.
     */
    private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj , Entity entity ,NavigationInfo parentInfo) throws Exception{
        EntityBeanObject ebo = getTrackedEntityBeanObject( obj ,  entity);
            ebo.setParentInfo(parentInfo);
        return ebo;
    }

    /**
     * A non-empty beanObjects array takes precedence. beanObject is updated only when the array is
     * null or empty and the single bean is set.
     */
    public void setParentInfoForBeanObjects(NavigationInfo parentInfo) throws Exception {

        if (beanObjects  != null && beanObjects.length > 0) {
            for (EntityBeanObject ebo : beanObjects) {
                    ebo.setParentInfo(parentInfo);
            }
        } else {
            if (beanObject != JSONObject.NULL && beanObject != null) {
                beanObject.setParentInfo(parentInfo);
            }
        }
    }


    public void setEntityIDs(Long[] entityIDs){
        this.entityIDs = entityIDs;
    }

    public void setEntityBeanObject(EntityBeanObject obj){
        this.beanObject = obj;
    }

    public void setEntityBeanObjects(EntityBeanObject[] arr){
        this.beanObjects = arr;
    }

    public void setListInfo(ListInfo listInfo){
        this.listInfoObj = listInfo;
    }

    public void setParams(Map params){
        this.params = params;
    }

    public void setInclude(List<String> include){
        this.include = include;
    }

    /**
     * True only when the request-path constructor read a true add_recent_item value.
     */
    public boolean isAddRecentItemEnabled() {return addRecentItem;}

    public boolean isIncludeInactiveValueEnabled() {return includeInactiveValue;}

    /**
     * Returns the "for" value from the input, or null when it was not given or the constructor
     * does not read it.
     */
    public String getContextParam() {
        return contextParam;
    }
}
