/*
 * Collects the result of an API call on one entity or relationship and renders it as one JSON
 * object keyed by that name. The result holds record data, per-record status messages, allowed
 * values with their list info, permissions, links, meta info and a summary. Data starts as a
 * single JSONObject and becomes a JSONObject[] or JSONArray as setData adds records or merge folds
 * in other responses; the methods that walk data handle all three shapes. Before rendering,
 * callers can strip fields that the entity model marks internal and add _translated_value objects
 * with localized text, and both walks follow reference, group and UDF fields recursively.
 * getResultJSON then writes each part that is set.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityOrRelationshipResponse {

    /**
     * Key under which data is written in getResultJSON, and the name or path used to look up the
     * Entity in removeInternalFields when none is passed.
     */
    protected String entityOrRelationshipName = null;
    /**
     * Null until the first addMessages call, and getResultJSON omits response_status while it
     * stays null.
     */
    private List<EntityMessages> messages = null;
    /**
     * Holds a JSONObject, a JSONObject[] or a JSONArray; setData and merge move it from the
     * single-object shape to the others as records accumulate.
     */
    private Object data = null;
    /**
     * A JSONObject keyed by field name, or by namespace and then field name when the AllowedValues
     * adder is given a namespace.
     */
    private Object allowedValues = null;
    /**
     * Maps field name to list info; it is written as list_info only when allowedValues is also
     * set.
     */
    private JSONObject listInfoForAllowedValues = null;
    private Object permissions = null;
    private Object links = null;
    private Object metaInfo = null;
    private String etag = null;
    /**
     * Becomes true once more than one record is held. It makes response_status an array and
     * selects lookup of the entity by path in removeInternalFields.
     */
    protected boolean isbulk = false;
    private boolean isFileResponse = false;
    private String locationHeader = null;
    /**
     * Only the summary key gets in, through addAdditionalData, and each entry becomes a top-level
     * key of the result.
     */
    private HashMap<String, Object> additionalData = new HashMap<>();

    public EntityOrRelationshipResponse(String entityOrRelationshipName) {
        this.entityOrRelationshipName = entityOrRelationshipName;
    }

    /**
     * Lets a caller mark a list response before any data arrives, so response_status is rendered
     * as an array.
     */
    public EntityOrRelationshipResponse(String entityOrRelationshipName, boolean isBulk) {
        this.entityOrRelationshipName = entityOrRelationshipName;
        isbulk = isBulk;
    }
    /**
     * Keys other than summary are dropped without notice, so only a summary can reach the result
     * JSON.
     */
    public void addAdditionalData(String key, Object data) {
        if ("summary".equals(key)) {
            additionalData.put(key, data);
        }
    }
    /**
     * Called once per record. A second call wraps the first object and the new one into a
     * JSONObject[] and marks the response bulk. For example, two calls give an array of length 2
     * in call order, and a third gives length 3. If data is already a JSONArray, the object is put
     * into it in place.
     */
    public void setData(JSONObject data) {
        if(this.data != null) {
            if (this.data instanceof JSONObject) {
                this.data = append(new JSONObject[] { (JSONObject) this.data }, data);
            } else if (this.data instanceof JSONObject[]) {
                this.data = append((JSONObject[]) this.data, data);
            } else if (this.data instanceof JSONArray) {
                ((JSONArray) this.data).put(data);
            }
            isbulk = true;

        } else {
            this.data = data;
        }
    }
    /**
     * Replaces any data held rather than appending, and marks the response bulk even for an array
     * of one or none.
     */
    public void setData(JSONObject[] data) {
        this.data = data;
        isbulk = true;
    }
    /**
     * Creates the list lazily, so getMessages returns null until the first message group arrives.
     */
    public void addMessages(EntityMessages em) {
        if (messages == null) {
            messages = new ArrayList<EntityMessages>(2);
        }
        messages.add(em);
    }
    /**
     * When nothing is held yet, the given list object itself is kept, so later addMessages calls
     * add to that same list. A null argument leaves messages null.
     */
    public void addMessages(List<EntityMessages> em) {
        if (messages == null) {
            messages = em;
        } else if (em != null) {
            messages.addAll(em);
        }
    }
    public List<EntityMessages> getMessages() {
        return messages;
    }
    public Object getData() {
        return data;
    }
    /**
     * Each part is added only when it is set, and data goes under entityOrRelationshipName.
     * Additional data is put last, so its entries win over any earlier key with the same name.
     */
    public JSONObject getResultJSON(EntityOperation operation) {
        // A file response has no JSON form, so rendering one throws before any key is built.
        if(isFileResponse) {
            throw new UnsupportedOperationException("file content cannot be writen in this format");
        }
        JSONObject resultJSON = new JSONObject();
        if(data != null) {
        	resultJSON.put(entityOrRelationshipName, data);
        }
        appendAllowedValues(resultJSON);
        appendPermissions(resultJSON);
        appendResponseObject(resultJSON, operation);
        appendLinks(resultJSON);
        appendMetaInfo(resultJSON);
        appendAdditionalData(resultJSON);
        return resultJSON;
    }

    protected void appendMetaInfo(JSONObject resultJSON) {
        if(metaInfo != null) {
            resultJSON.put("meta_info", metaInfo);
        }
    }
    /**
     * Adds each stored pair as it is; with an empty map nothing is written.
     */
    protected void appendAdditionalData(JSONObject resultJSON) {
        additionalData.forEach((key, value) -> resultJSON.put(key, value));
    }

    protected void appendPermissions(JSONObject resultJSON) {
        if(permissions != null) {
        	resultJSON.put("permissions", permissions);
        }
    }

    protected void appendLinks(JSONObject resultJSON) {
        if(links != null) {
            resultJSON.put("_links", links);
        }
    }

    /**
     * list_info goes out only together with allowed_values, so list info added without any allowed
     * values is not rendered.
     */
    protected void appendAllowedValues(JSONObject resultJSON) {
        if(allowedValues != null) {
            resultJSON.put("allowed_values", allowedValues);
            if(listInfoForAllowedValues != null) {
				resultJSON.put("list_info", listInfoForAllowedValues);
			}
        }
    }

    /**
     * A bulk response, or one with two or more message groups, gets response_status as an array
     * with one entry per group in the order added. Otherwise a single group is written as a plain
     * object, and an empty or null list writes nothing. For example, one group on a non-bulk
     * response gives an object, while the same group on a bulk response gives an array of length
     * 1.
     */
    protected void appendResponseObject(JSONObject resultJSON, EntityOperation operation) {
        if(messages != null && (messages.size() > 1 || isbulk)) {
            JSONArray messagesJSONArr = new JSONArray();
            for(EntityMessages entityMessg: messages) {
            	messagesJSONArr.put(entityMessg.getMessagesJSON(operation, isbulk));
            }
            resultJSON.put("response_status", messagesJSONArr);
        } else if(messages != null && messages.size() > 0) {
        	resultJSON.put("response_status", messages.get(0).getMessagesJSON(operation, isbulk));
        }
    }

    /**
     * Starts at SUCCESS and becomes FAILED when any group reports FAILED. Other statuses of the
     * groups never change the result, and having no messages gives SUCCESS.
     */
    public MessageType getFinalStatus() {
        MessageType toRet = MessageType.SUCCESS;
        if(messages != null) {
            for(EntityMessages msgs : messages) {
                MessageType tmpStatus = msgs.getFinalStatus();
                if(tmpStatus == MessageType.FAILED) {
                    toRet = tmpStatus;
                }
            }
        }
        return toRet;
    }

    protected boolean isBulk() {
        return isbulk;
    }

    /**
     * Reads the code of the first message in the first group only; -1 means no message groups are
     * held.
     */
    protected int getErrorCode() {
        if(messages != null && messages.size() > 0) {
            return messages.get(0).getMessages().get(0).getErrorCode();
        }
        return -1;
    }

    /**
     * Messages are taken over only when both responses carry the same entity or relationship name,
     * but data is combined regardless of the names.
     */
    public void merge(EntityOrRelationshipResponse er) {
        if(entityOrRelationshipName.equals(er.entityOrRelationshipName)) {
            addMessages(er.getMessages());
        }
        // When this side has no data, it takes the other side's data object itself.
        if(data == null) {
            data = er.data;
        } else if(er.data == null) {
            return;
        }
        else if(data instanceof JSONObject[]) {
            // An array on this side keeps its records first and gains the other side's objects,
            // whatever shape they are in.
            data = append((JSONObject[]) data, er.data);
        }
        else if(er.data instanceof JSONObject[]) {
            // Here the other side's array goes first and this side's records follow, which is the
            // reverse order of the case above. For example, this side holding one object A and the
            // other side holding [B, C] gives [B, C, A].
            data = append((JSONObject[]) er.data, data);
        }
        else if(!(data instanceof JSONArray)) {
            // This side holds a single JSONObject here, and the result becomes a JSONArray with
            // that object first.
            JSONObject obj = (JSONObject) data;
            // The other side may hold a JSONArray from an earlier merge; all its objects follow.
            JSONObject[] otherObjects = append(new JSONObject[0], er.data);
            JSONArray arr = new JSONArray();
            arr.put(obj);
            for(JSONObject other : otherObjects) {
                arr.put(other);
            }
            data = arr;
        } else {
            // Only a JSONArray on this side reaches this branch, and the other side can be a
            // single object or a JSONArray.
            JSONObject[] otherObjects = append(new JSONObject[0], er.data);
            JSONArray dataArr = (JSONArray) data;
            // Copies into a new JSONArray rather than adding to the existing one, then appends the
            // other side's objects last.
            JSONArray arr = new JSONArray();
            // getJSONObject is used for every element, so the data array is expected to hold only
            // objects.
            for(int i =0,len=dataArr.length();i< len;i++) {
                arr.put(dataArr.getJSONObject(i));
            }
            for(JSONObject other : otherObjects) {
                arr.put(other);
            }
            data =  arr;
        }
    }
     /**
      * Concatenates, with the items of existing first. For example, existing of length 2 plus one
      * object gives length 3, with the object at index 2. The object may be one JSONObject, a
      * JSONObject[] or a JSONArray of objects.
      */
     private JSONObject[] append(JSONObject[] existing, Object object){
         // The incoming value is flattened into a JSONObject[] first. Anything that is neither an
         // array nor a JSONArray is cast to JSONObject, so any other type fails with a
         // ClassCastException.
         JSONObject[] toAppend;
         if(object instanceof JSONObject[]){
             toAppend = (JSONObject[]) object;
         }else if(object instanceof JSONArray){
             toAppend = new JSONObject[((JSONArray) object).length()];
             for(int i = 0; i < toAppend.length; i++) {
                 toAppend[i] = ((JSONArray) object).getJSONObject(i);
             }
         }else{
             toAppend = new JSONObject[]{(JSONObject) object};
         }
         // copyOf keeps the items of existing at their indices and pads the tail with nulls, which
         // arraycopy then fills from toAppend.
         JSONObject[] combined = Arrays.copyOf(existing, existing.length + toAppend.length);
         System.arraycopy(toAppend, 0, combined, existing.length, toAppend.length);
         return combined;

    }

    /**
     * Converts the AllowedValues through the four-argument overload and stores the returned
     * object. That object is a new JSONObject on the first call and the same object on later
     * calls.
     */
    public void addAllowedValues(String fieldName, AllowedValues values, String nameSpace) {
        allowedValues = addAllowedValues(fieldName, values, nameSpace, this.allowedValues);
    }

    /**
     * A null listInfo is ignored, and a repeated field name replaces its earlier list info.
     */
    public void addListInfoForAllowedValues(String fieldName, ListInfo listInfo) {
		if(listInfo != null) {
			if(listInfoForAllowedValues != null) {
				listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
			} else {
				listInfoForAllowedValues = new JSONObject();
				listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
			}
		}
	}

    /**
     * Stores the values as given, without conversion, and a repeated field name replaces the
     * earlier values.
     */
    public void addAllowedValues(String fieldName, Object values) {
        if(this.allowedValues == null) {
            this.allowedValues = new JSONObject();
        }
        ((JSONObject) this.allowedValues).put(fieldName, values);
    }

    /**
     * The values argument must be an AllowedValues because it is cast before conversion, and only
     * the allowed_values entry of its JSON form is stored. With a namespace, the entry goes into a
     * nested object for that namespace, created on first use. For example, fieldName f with
     * nameSpace ns gives {ns: {f: …}}.
     */
    public Object addAllowedValues(String fieldName, Object values, String nameSpace, Object allowedValues) {

       if(allowedValues == null) {
    	   allowedValues = new JSONObject();
       }
       if(nameSpace != null) {
           if(!((JSONObject) allowedValues).has(nameSpace)) {
                ((JSONObject) allowedValues).put(nameSpace, new JSONObject());
           }
           ((JSONObject) allowedValues).getJSONObject(nameSpace).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));
       }
       else {
    	   ((JSONObject) allowedValues).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));
       }

        // A null input gets a new object, which is kept only if the caller stores the return
        // value, as the three-argument overload does.
        return allowedValues;
    }

    public void setPermissions(Object permissions) {
        this.permissions = permissions;
    }

    public void setMetaInfo(Object metaInfo) {
        this.metaInfo = metaInfo;
    }

    /**
     * Builds a link object only. It is not added to links, which setLinks replaces as a whole.
     */
    public JSONObject getLinkAsObject(String rel, String href, String method) {
        JSONObject link = new JSONObject();
        link.put("name", rel);
        link.put("href", href);
        link.put("method", method);
        return link;
    }

    public void setLinks(JSONArray links) {
        this.links = links;
    }



    /**
     * With no entity given, a bulk response looks the entity up by a path made of a slash and the
     * name, and a single response looks it up by name. For example, a bulk response named requests
     * looks up /requests.
     */
    public void removeInternalFields(Entity entity) {

        if(entity == null) {
            if(isbulk) {
                entity = Entity.getByPath("/"+entityOrRelationshipName);
            }
            else {
                entity = Entity.getByName(entityOrRelationshipName);
            }
        }
        // Each record is cleaned in place whichever shape data has. Null data and any other type
        // are left alone.
        if(data instanceof JSONObject) {
            removeInternalFields((JSONObject)data, entity);
        }
        else if (data instanceof JSONObject[]) {

            for(int i=0,len=((JSONObject[])data).length;i<len;i++) {
                removeInternalFields(((JSONObject[])data)[i], entity);
            }
        }
        else if(data instanceof JSONArray) {
            for(int i=0,len=((JSONArray)data).length();i<len;i++) {
                removeInternalFields(((JSONArray)data).getJSONObject(i), entity);
            }
        }
    }
    /**
     * Walks the object's keys against the entity's fields. Keys with no matching field stay and
     * internal fields are removed. Reference, group and UDF holders are cleaned recursively with
     * the entity that describes their content.
     */
    private  void removeInternalFields(JSONObject obj, Entity entity)
    {
        if(entity == null || obj == null) {
            return;
        }

        List<String> keysToBeRemoved = new ArrayList<>();
        for(Iterator<String> keys = obj.keys();keys.hasNext();) {
            String fieldName = keys.next();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if(field ==  null) {
                continue;
            }
            Entity refEntity = field.getRefEntity();
            if(field.isInternal()) {
                keysToBeRemoved.add(fieldName);
            }
            else if(refEntity != null) {
                // A collection reference holding an array is replaced by a rebuilt array of
                // cleaned elements. A value that is not an array falls through to the
                // single-object branch.
                if(field.isCollection() && obj.optJSONArray(fieldName) != null) {
                    obj.put(fieldName, removeInternalFieldFromCollection(obj.optJSONArray(fieldName), refEntity));
                }
                else {
                    JSONObject refObj = obj.optJSONObject(fieldName);
                    // Empty reference values and values that are not objects are skipped.
                    if(refObj != null && refObj.length() > 0) {
                        removeInternalFields(refObj, refEntity);
                        // The object was already cleaned in place, and putting it back stores the
                        // same reference again under its key.
                        obj.put(fieldName, refObj);
                    }
                }
            }
            else if(field.isGroupHolder()) {
                // Group contents are fields of the same entity, so the recursion keeps entity
                // instead of switching to a referenced one.
                JSONObject groObj = obj.optJSONObject(fieldName);
				if (groObj != null && groObj.length() > 0) {
					removeInternalFields(groObj, entity);
					obj.put(fieldName, groObj);
				}
            }
            else if(field.isUDFFieldHolder()) {
                JSONObject udfObj = obj.optJSONObject(field.getName());
                if(udfObj != null && udfObj.length() > 0) {
                    // Under the v3 API version, UDF pick list values are transformed in place
                    // before cleaning.
                    if("v3".equals(APIContext.getVersion())) {
                        ApiInterfaceUtil.getApiInterfaceImpl().transformOutputUDFPickListValue(field, obj.getJSONObject(field.getName()));
                    }
                    try {
                        // The map gives each UDF key its Field, which supplies the referenced
                        // entity used for cleaning.
                        Map<String, Field> dynamicFieldsMap = UDFValueHandler.getDynamicFields(field);
                        Set<String> udfKeys = udfObj.keySet();
                        // Keys with no dynamic field are left as they are; a reference value
                        // that is an array is cleaned element by element.
                        udfKeys.forEach((key) -> {
                            Field udfField = dynamicFieldsMap.get(key);
                            if (udfField == null || udfField.getRefEntity() == null) {
                                return;
                            }
                            if (udfObj.optJSONArray(key) != null) {
                                udfObj.put(key, removeInternalFieldFromCollection(udfObj.getJSONArray(key), udfField.getRefEntity()));
                            }
                            else if (udfObj.optJSONObject(key) != null) {
                                JSONObject refObj = udfObj.getJSONObject(key);
                                removeInternalFields(refObj, udfField.getRefEntity());
                                udfObj.put(key, refObj);
                            }

                        });
                    }
                    catch(Exception ex) {
                        // failures while cleaning UDF values are ignored
                    }
                }
            }

        }
        // internal fields are removed after iterating to avoid modifying the key set during iteration
        for(String key : keysToBeRemoved) {
            obj.remove(key);
        }
        // Dynamic entities are reshaped only after all removals are done, so the transform sees
        // the cleaned object.
        if(entity.isDynamicEntity()) {
           ApiInterfaceUtil.getApiInterfaceImpl().transformToDynamicEntityOldFormat(obj, entity);
        }

    }

    /**
     * Builds a new array instead of editing arr, and each element is cleaned in place and kept at
     * the same position. A null refEntity returns arr itself unchanged.
     */
    private  JSONArray removeInternalFieldFromCollection(JSONArray arr, Entity refEntity) {
        if(arr == null) {
            return null;
        }
        if(refEntity == null) {
            return arr;
        }
        int len = arr.length();
            JSONArray toRet = new JSONArray();
        for(int i=0;i<len;i++) {
           JSONObject obj = arr.optJSONObject(i);
           removeInternalFields(obj, refEntity);
           toRet.put(obj);
        }
        return toRet;
    }

    /**
     * Every adder in this class stores a JSONObject here; the value is null when none were added.
     */
    public JSONObject getAllowedValues() {
        return (JSONObject) this.allowedValues;
    }

    public String getETag() {
        return this.etag;
    }
    /**
     * Kept only for the caller, because getResultJSON does not write the ETag.
     */
    public void setETag(String etag) {
        this.etag = etag;
    }

    /**
     * Kept only for the caller, because getResultJSON does not write the location header.
     */
    public void setLocationHeader(String locationHeader) {
        this.locationHeader = locationHeader;
    }

    public String getLocationHeader() {
        return this.locationHeader;
    }

    /**
     * When allowed values are present, only they get translations and data is left untouched.
     * Allowed values of a reference field are arrays of objects translated against the referenced
     * entity. UDF holders translate each dynamic field's values, and group holders translate each
     * group field's reference values.
     */
    public void appendLocalizedValues(Entity entity) {
        if(allowedValues != null) {
            for (String key : ((JSONObject) allowedValues).keySet()) {
                Field field = EntityFields.getFieldByName(entity, key);
                if (field != null) {
                    if (field.getRefEntityName() != null) {
                        // The allowed values of a reference field are read as an array of objects,
                        // and each object gets its own _translated_value key.
                        JSONArray refAllowedValues = ((JSONObject) allowedValues).getJSONArray(key);
                        for (int i = 0; i < refAllowedValues.length(); i++) {
                            JSONObject value = refAllowedValues.getJSONObject(i);
                            appendLocalizedValues(field.getRefEntity(), value);
                        }
                    }
                    else if(field.isUDFFieldHolder()) {
                        JSONObject udfAllowedValueData = ((JSONObject)allowedValues).getJSONObject(field.getName());
                        for(String udfFieldName : udfAllowedValueData.keySet()) {
                            Field udfField = UDFValueHandler.getDynamicField(field, udfFieldName);
                            appendLocalizedValuesForUDFAllowedValues(udfField, udfAllowedValueData.getJSONArray(udfFieldName));
                        }
                        
                    }
                    else if(field.isGroupHolder()) {
                        JSONObject groupAllowedValueData = ((JSONObject)allowedValues).getJSONObject(field.getName());
                        for(String groupFieldName : groupAllowedValueData.keySet()) {
                            // The group field is resolved inside the holder, so its referenced
                            // entity describes the values listed under that group key.
                            Field groupField = EntityFields.getFieldFromGroup(entity, field, groupFieldName);
                            JSONArray groupFieldData = groupAllowedValueData.getJSONArray(groupFieldName);
                            for(int i=0;i<groupFieldData.length();i++) {
                                JSONObject value = groupFieldData.getJSONObject(i);
                                appendLocalizedValues(groupField.getRefEntity(), value);
                            }
                        }
                    }
                }
            }
        }
        else {
            // Without allowed values, the data records themselves are translated, in whichever of
            // the three shapes data is held.
            if(this.data instanceof JSONObject) {
                appendLocalizedValues(entity, (JSONObject)this.data);
            }
            else if(this.data instanceof JSONObject[]) {
                for(JSONObject jsonObject : (JSONObject[]) this.data) {
                    appendLocalizedValues(entity, jsonObject);
                }
            }
            else if(this.data instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) this.data).length(); i++) {
                    appendLocalizedValues(entity, ((JSONArray) this.data).getJSONObject(i));
                }
            }
        }
    }

    /**
     * Each entry must carry a string value. Its translation is looked up with the allowed_values
     * field of the udf_field entity and the dynamic field's id, then written beside it as
     * _translated_value with a value key.
     */
    public void appendLocalizedValuesForUDFAllowedValues(Field udfField, JSONArray udfData) {
        for(int i=0;i<udfData.length();i++)
        {
            Field allowedValuesField =EntityFields.getFieldByName(Entity.getByName("udf_field"),"allowed_values");
            JSONObject udfEntry = udfData.getJSONObject(i);
            String value = udfEntry.getString("value");
            String localizedValue = ApiInterfaceUtil.getApiInterfaceImpl().getLocalisedField(allowedValuesField,((DynamicField)udfField).getId(),value);
            udfEntry.put("_translated_value",new JSONObject().put("value", localizedValue));
        }
    }

    /**
     * Collects translations into a fresh object and prunes nested objects left empty. The result
     * goes on the record as _translated_value even when nothing remains.
     */
    protected void appendLocalizedValues(Entity entity, JSONObject jsonObject) {
        JSONObject localizedObject = new JSONObject();
        appendLocalizedValues(entity, jsonObject, localizedObject);
        removeUnusedObject(localizedObject);
        jsonObject.put("_translated_value", localizedObject);
    }
    
    /**
     * Iterates over a copy of the key set because keys are removed during the walk. Pruning works
     * bottom up, so an object whose only children were empty objects becomes empty and is removed
     * too. For example, {a: {b: {}}} ends as {}, while arrays and other values stay even when
     * empty.
     */
    private void removeUnusedObject(JSONObject object) {
    	for(String key : new HashSet<>(object.keySet())) {
    		if(object.opt(key) instanceof JSONObject) {
    			JSONObject keyObject = object.getJSONObject(key);
    			removeUnusedObject(keyObject);
    			if(keyObject.keySet().isEmpty()) {
    				object.remove(key);
    			}
    		}
    	}
    }

    /**
     * Only DEFAULT entities are translated, and other entity types or a null record add nothing.
     * Each present, non-null field is handled by kind: translated fields, reference fields, UDF
     * holders and group holders.
     */
    private void appendLocalizedValues(Entity entity, JSONObject jsonObject, JSONObject localizedValues) {
        List<Field> fields = EntityFields.getFields(entity);
        if(jsonObject == null) {
            return;
        }
        if (!Entity.EntityType.DEFAULT.equals(entity.getEntityType())) {
			return;
		}
        for(Field field : fields) {
            if(jsonObject.has(field.getName()) && !jsonObject.isNull(field.getName())) {
                if(field.isTranslatedField()) {
                    // Translation is keyed by the record's identifier, so a record without that
                    // key gets no translation for this field.
                    if(!jsonObject.has(entity.getIdentifierField().getName())) {
						continue;
					}
                    Long id = jsonObject.getLong(entity.getIdentifierField().getName());
                    // A collection is an array of objects that each hold a string value. The
                    // translations form a parallel array of {value: …} objects in the same order.
                    if(field.isCollection()) {
                        JSONArray value = jsonObject.getJSONArray(field.getName());
                        JSONArray localizedArray = new JSONArray();
                        for(int i = 0;i<value.length();i++) {
                            JSONObject allowedValue = value.getJSONObject(i);
                            String localizedValue = ApiInterfaceUtil.getApiInterfaceImpl().getLocalisedField(field, id, allowedValue.getString("value"));
                            JSONObject localizedObject = new JSONObject();
                            localizedObject.put("value", localizedValue);
                            localizedArray.put(localizedObject);
                        }
                        localizedValues.put(field.getName(), localizedArray);
                    }
                    else {
                        String value = jsonObject.getString(field.getName());
                        localizedValues.put(field.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getLocalisedField(field, id, value));
                    }

                }
                else if(field.getRefEntityName() != null){
                    if(jsonObject.isNull(field.getName())) {
						continue;
					}
                    Object originalValue = jsonObject.get(field.getName());
                    appendForRefEntityField(field, originalValue, localizedValues);
                }
                else if(field.isUDFFieldHolder()) {
                    // UDF values are read through EntityBeanObject accessors by Field, so plain
                    // JSONObject records skip this holder.
                    if(jsonObject instanceof EntityBeanObject) {
                        EntityBeanObject ebo = (EntityBeanObject) jsonObject;
                        JSONObject udfObject = new JSONObject();
                        try {
                            Map<String, Field> dynamicFieldMap = UDFValueHandler.getDynamicFields(field);
                            for(Field dynamicField : dynamicFieldMap.values()) {
                                if(ebo.isNull(dynamicField)) {
									continue;
								}
                                // Dynamic fields with allowed values are translated with the
                                // allowed_values field of the udf_field entity and the dynamic
                                // field's id. Collections are translated element by element, and
                                // each element is cast to String.
                                if(dynamicField.hasAllowedValues()) {

                                    if(dynamicField.isCollection()) {
                                        JSONArray array = ebo.getJSONArray(dynamicField);
                                        JSONArray localizedArray = new JSONArray();
                                        Field allowedValuesField =EntityFields.getFieldByName(Entity.getByName("udf_field"),"allowed_values");
                                        array.forEach((data) -> localizedArray.put(ApiInterfaceUtil.getApiInterfaceImpl().getLocalisedField(allowedValuesField,((DynamicField)dynamicField).getId(),(String) data)));
                                        udfObject.put(dynamicField.getName(), localizedArray);
                                    }
                                    else
                                    {
                                         String dataString = (String) ebo.get(dynamicField);
                                         Field allowedValuesField =EntityFields.getFieldByName(Entity.getByName("udf_field"),"allowed_values");
                                         udfObject.put(dynamicField.getName(),ApiInterfaceUtil.getApiInterfaceImpl().getLocalisedField(allowedValuesField,((DynamicField)dynamicField).getId(), dataString));
                                    }
                                }
                                else if(dynamicField.getRefEntityName() != null) {
                                    // Reference UDFs recurse the same way as ordinary reference
                                    // fields.
                                    Object originalValue = ebo.get(dynamicField);
                                    appendForRefEntityField(dynamicField, originalValue, udfObject);
                                }
                            }
                            // The UDF object is put even when empty, and removeUnusedObject later
                            // prunes it.
                            localizedValues.put(field.getName(), udfObject);
                        } catch (Exception e) {
                            // A failure drops the whole UDF translation for this record, but
                            // fields handled before and after this one keep their translations.
                            LOGGER.log(Level.SEVERE,"Exception while fetching dynamic fields", e);
                        }
                    }
                }
                else if(field.isGroupHolder()) {
                    if(jsonObject instanceof EntityBeanObject) {
                        EntityBeanObject ebo = (EntityBeanObject) jsonObject;
                        try {
                            // Group fields are looked up by the holder's name in the map of group
                            // fields per group name.
                            List<Field> groupFields = EntityFields.getGroupFieldsWithGroupName(entity).get(field.getName());
                            JSONObject groupLocalizedObject = new JSONObject();
                            for (Field groupField : groupFields) {
                                if (ebo.isNull(groupField)) {
                                    continue;
                                }
                                if (groupField.getRefEntityName() != null) {
                                    Object originalValue = ebo.get(groupField);
                                    appendForRefEntityField(groupField, originalValue, groupLocalizedObject);
                                }
                            }
                            // Unlike the UDF branch, an empty group object is not added at all.
                            if(!groupLocalizedObject.keySet().isEmpty()) {
                                localizedValues.put(field.getName(), groupLocalizedObject);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while fetching dynamic fields", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * A collection value must be a JSONArray and a single value a JSONObject. Each referenced
     * object gets its own translation object built with the referenced entity. Collection
     * translations keep the array's order, and an element that is not an object yields an empty
     * object at its place.
     */
    private void appendForRefEntityField(Field field, Object originalValue, JSONObject localizedValues) {
        if (field.isCollection()) {
            JSONArray valueArray = (JSONArray) originalValue;
            JSONArray localizedArray = new JSONArray();
            for (int i = 0; i < valueArray.length(); i++) {
                JSONObject value = valueArray.optJSONObject(i);
                JSONObject localizedValue = new JSONObject();
                appendLocalizedValues(field.getRefEntity(), value, localizedValue);
                localizedArray.put(localizedValue);
            }
            localizedValues.put(field.getName(), localizedArray);
        } else {
            JSONObject value = (JSONObject) originalValue;
            JSONObject localizedValue = new JSONObject();
            appendLocalizedValues(field.getRefEntity(), value, localizedValue);
            localizedValues.put(field.getName(), localizedValue);
        }
    }

    /**
     * Used only to log failures while reading dynamic or group fields during translation.
     */
    private static final Logger LOGGER= Logger.getLogger(EntityOrRelationshipResponse.class.getName());
}
