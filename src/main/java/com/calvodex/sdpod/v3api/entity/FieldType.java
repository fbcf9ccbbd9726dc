/*
 * Defines the kinds of value an entity field can hold, and how each kind converts between incoming
 * API input, stored form, display form and bytes. valueOf turns null, JSONObject.NULL and blank
 * input into null and passes anything else to getValueToStore. getValueToDisplay works the other
 * way. convertToBytes and getObjectFromBytes dispatch through the field's own type to serialize
 * and deserialize. Constants without an override get the shared defaults: constraint-based
 * lowercasing, encryption, and decryption on display. Many constants hand the real work to the
 * implementation returned by ApiInterfaceUtil.getApiInterfaceImpl().
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.serializers.SDPSerializerUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public enum FieldType {
	INT{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Parses the raw text without trimming, so " 12" or "12.5" throws
			// NumberFormatException, and so does any value outside the int range.
			return Integer.parseInt(value.toString());
		}
	},
	LONG{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return Long.parseLong(value.toString());
		}
	},
	FLOAT{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return Float.parseFloat(value.toString());
		}
	},
	DOUBLE{
		// Fallback maximum length, used only when no max length is configured for the field.
		private static final int MAX_LENGTH = 19;
		
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return Double.parseDouble(value.toString());
		}
		
		// Also reached from the base getValueToDisplay whenever a field of another type holds a
		// Double.
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
		}
		
		@Override
		public String getMaxLength(String maxLen){
			// A null or whitespace-only setting becomes "19". Anything else, such as "10", is
			// returned unchanged.
			if(maxLen == null || maxLen.trim().isEmpty()){
				return String.valueOf(MAX_LENGTH);
			}
			return maxLen;
		}
		
	},
	STRING{
		// Unlike the base methods, which always return null, the configured length is passed back,
		// and only null or blank gives null.
		public String getMaxLength(String maxLen){
			if(maxLen == null || maxLen.trim().isEmpty()){
				return null;
			}
			return maxLen;
		}
		public String getMinLength(String minLen){
			if(minLen == null || minLen.trim().isEmpty()){
				return null;
			}
			return minLen;
		}
	},
	DATE{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Accepts either a bare value or a {"value": ...} wrapper. A wrapper whose "value" is
			// missing or null stores null.
			Object origVal = getValueFromObject(value);
			if(origVal == null){
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			// A null display value becomes JSONObject.NULL so the key still appears in output.
			// Otherwise the result is {"value": raw as text, "display_value": formatted}.
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null){
				return JSONObject.NULL;
			}
			return getResultObject(value, displayValue);
		}
	},
	DATETIME{
		// Same storing and display rules as DATE.
		protected Object getValueToStore(Object value, Field field) throws Exception{
			Object origVal = getValueFromObject(value);
			if(origVal == null){
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null){
				return JSONObject.NULL;
			}
			return getResultObject(value, displayValue);
		}
	},
	COST{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception {
			// When reached through valueOf, a null here can only come from a JSONObject with no
			// usable "value", which is what makes the cast below hold.
			Object baseCurrencyValue = getValueFromObject(value);
			if(baseCurrencyValue == null) {
				JSONObject currencyObj = (JSONObject)value;
				// Falls back to the secondary currency amount, converted to the base currency for
				// the current API request. For example, {"secondary_currency":{"value":"50"}}
				// converts 50.0.
				if(currencyObj.has("secondary_currency") && !currencyObj.isNull("secondary_currency")) {
					Object secondaryCurrencyValue = getValueFromObject(currencyObj.getJSONObject("secondary_currency"));
					if(secondaryCurrencyValue == null) {
						return null;
					}
					return ApiInterfaceUtil.getApiInterfaceImpl().getCostFieldValueInBaseCurrency(Double.parseDouble(secondaryCurrencyValue.toString()), APIContext.getAPIRequest());
				}
				return null;
			}
			// A bare number or {"value":"12.5"} both store 12.5.
			return Double.parseDouble(baseCurrencyValue.toString());
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			// The stored value must parse as a double, or NumberFormatException is thrown.
			return ApiInterfaceUtil.getApiInterfaceImpl().getCostFieldObject(Double.parseDouble(value.toString()));
			
		}

	},
	TIMEDIFF{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception {
			// In the JSON form a non-empty "value" in milliseconds wins over hours and minutes.
			// String.valueOf(opt(...)) gives "null" both for a missing key and for
			// JSONObject.NULL, so both count as absent.
			if(value instanceof JSONObject) {
				long hrs=0,mins=0;
				JSONObject dt = (JSONObject)value;
				String hrstr= String.valueOf(dt.opt("hours"));
				String minstr= String.valueOf(dt.opt("minutes"));
				String valueInMillis = String.valueOf(dt.opt("value"));
				if("null".equals(valueInMillis) || valueInMillis.isEmpty()) {
					if(!hrstr.equals("null")&&!hrstr.isEmpty()) {
						hrs=(Long.parseLong(hrstr));
					}
					if(!minstr.equals("null")&&!minstr.isEmpty()) {
						mins=Long.parseLong(minstr);
					}
					
					// For example, {"hours":2,"minutes":30} gives (2*60+30)*60*1000 = 9000000 ms,
					// and missing parts count as 0.
					return ((hrs*60 + mins)*60)*1000;//millis
				}
				else {
					return Long.parseLong(valueInMillis);
				}
			}
			else {
				// Any non-JSON value is taken as milliseconds already.
				return Long.parseLong(value.toString());
			}
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			String timeStr = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			// Relies on the display text holding hours and minutes separated by a colon. The parts
			// are stored as strings, next to the raw value.
			String[] timeArr = timeStr.split(":");
			JSONObject obj = new JSONObject();
			obj.put("hours", timeArr[0]);
			obj.put("minutes", timeArr[1]);
			obj.put("value", String.valueOf(value));
			return obj;
		}
	},
	
	AGE{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Stored through the same date-time path as DATE.
			Object origVal = getValueFromObject(value);
			if(origVal == null){
				return null;
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			// The age text is split on colons into years, months and days, in that order, each
			// kept as a string.
			String timeStr =  APIFrameworkUtil.getAge(value);
			 String[] timeArr = timeStr.split(":"); 
			 JSONObject obj = new JSONObject();
			 obj.put("years", timeArr[0]);
			 obj.put("months", timeArr[1]);
			obj.put("days", timeArr[2]);
			obj.put("value", String.valueOf(value));		 
			return obj;
		}
	},
	CRITERIA{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// JSON objects and arrays are stored as their text.
			if(value instanceof JSONObject || value instanceof JSONArray){
				return value.toString();
			}
			if (value != null) {
				String objstr = value.toString();
				if (objstr.isEmpty()) {
					return objstr;
				} 
				else if(StringUtils.isNumeric(objstr)){
					return Long.parseLong(objstr);
				}else if(objstr.trim().charAt(0) == '{'){
					return new JSONObject(objstr).toString();
				}
				return new JSONArray(objstr).toString();
			}
			return null;
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			// Re-parses the stored text, choosing object or array by its first non-space
			// character.
			String json = value.toString();
			if(json.trim().charAt(0) == '{'){
				return new JSONObject(json);
			}
			return new JSONArray(json);
		}
	},
	BOOLEAN{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// null, JSONObject.NULL and blank text all give FALSE. Boolean.valueOf gives true only
			// for "true" in any case, so "yes" or "1" give false.
			if(value == null || value == JSONObject.NULL || (value.toString().trim().equals(""))){
				return Boolean.FALSE;
			}
			return Boolean.valueOf(value.toString());
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
			// Parses the stored bytes back through the same rules. Passing a null field is
			// harmless here, because this override never reads it.
			return BOOLEAN.getValueToStore(new String(data), null);
		}
	},
	REFERED_FIELD{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return value;
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			Entity refEntity = field.getRefEntity();
			// A list of ids gives partial data from the referenced entity, or temp objects for
			// internal fields. An empty list falls through to JSONObject.NULL.
			if(value instanceof List){
				@SuppressWarnings("unchecked")
				List<Long> ids = (List<Long>)value;
				if(ids.size() > 0){
					Long[] idArray = ids.toArray(new Long[ids.size()]);
					if(!field.isInternal())
					{
						return APIFrameworkUtil.getRefEntityPartialData(refEntity, idArray);
					}
					else
					{
						JSONArray toRet = new JSONArray();
						for(Long id:ids){
							toRet.put(EntityBeanUtil.getTempObject(refEntity,id));
						}
						return toRet;
					}
				}
			}else{
				// A single id is trimmed and parsed as a Long. Zero or negative ids give
				// JSONObject.NULL, and non-numeric text throws NumberFormatException.
				Long refEntityId = Long.valueOf(value.toString().trim());
				if(refEntityId > 0L){
					if(!field.isInternal()) 
					{
						return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
					}
					else
					{
						return EntityBeanUtil.getTempObject(refEntity,refEntityId);
					}
				}
			}
			
			return JSONObject.NULL;
		}
		protected byte[] serialize(Object value, Field field) throws Exception{
			// The value must be an EntityBeanObject. It is written as protobuf bytes, and
			// deserialize below parses them back.
			return EntityBeanObject.getEntityBeanObjectProto((EntityBeanObject) value).toByteString().toByteArray();
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
			return EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(data));
		}
	},
	HTML{
		@Override
		public String getMaxLength(String maxLen){
			if(maxLen == null || maxLen.trim().isEmpty()){
				return null;
			}
			return maxLen;
		}
		
		@Override
		public String getMinLength(String minLen){
			if(minLen == null || minLen.trim().isEmpty()){
				return null;
			}
			return minLen;
		}
	},
	COLOR,
	FILE{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			if(value instanceof JSONObject){
				// Only "file_id" is kept from a JSON file object. opt gives null when that key is
				// absent.
				return ((JSONObject)value).opt("file_id");
			}else{
				return value;
			}
		}

		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			// if the file object is not found, return the file id itself
			FileObject fileObj = ApiInterfaceUtil.getApiInterfaceImpl().getFileObject(field, value);
			if(fileObj == null){
				return value;
			}
			return fileObj.getAsJson();
		}
	},
	ATTACHMENT{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return value;
		}
		protected byte[] serialize(Object value, Field field) throws Exception{
			// Same protobuf round trip as REFERED_FIELD, so the value must be an EntityBeanObject.
			return EntityBeanObject.getEntityBeanObjectProto((EntityBeanObject) value).toByteString().toByteArray();
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
		    return EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(data));
		}
	},
	PASSWORD{		
		protected Object getValueToStore(Object value, Field field) throws Exception{		
			// Always encrypts the untrimmed text, whether or not the field is marked encrypted.
			// The LOWER_CASE and TRIM constraints are not applied.
			return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(value.toString(), field);
		}
				
		public Object getValueToDisplay(Object value, Field field) throws Exception{		
			return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);		
		}
	},
	SEQUENCE_NUMBER{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// A String starting with "UVH@" on a dynamic field is kept verbatim. Otherwise a bare
			// or wrapped number is stored as a Long, so {"value":"17"} stores 17L.
			if(field.isDynamicField && isUVHPattern(value)){
				return value;
			}
			Object origVal = getValueFromObject(value);
			if(origVal != null){
				return Long.parseLong(origVal.toString());
			}
			return null;
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null){
				return JSONObject.NULL;
			}
			
			Map<String, Object> constraintValueMap = field.getConstraintValues(Constraint.FieldConstraint.PREFIX.getConstraintStr(), Constraint.FieldConstraint.SUFFIX.getConstraintStr());
			
			Object prefix = constraintValueMap.get(Constraint.FieldConstraint.PREFIX.getConstraintStr());
			
			// A missing prefix, or one set to JSONObject.NULL, counts as empty text. The suffix
			// follows the same rule.
			String prefixValue = (prefix != null && prefix != JSONObject.NULL) ? prefix.toString() : "";
			Object suffix = constraintValueMap.get(Constraint.FieldConstraint.SUFFIX.getConstraintStr());
			String suffixValue = (suffix != null && suffix != JSONObject.NULL) ? suffix.toString() : "";
			
			// For example, prefix "REQ-", display "17" and no suffix give
			// {"value":"17","display_value":"REQ-17"}.
			displayValue = prefixValue + displayValue + suffixValue;
			return getResultObject(value, displayValue);
		}
	},
	MULTI_SELECT{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// The value's text must be a JSON array. On encrypted fields each element is encrypted
			// separately and replaced in place, and optString turns non-string elements into text
			// first.
			JSONArray array = new JSONArray(value.toString());
			if(field.isEncrypted()){
				for(int i = 0; i < array.length(); i++){
					String valStr = array.optString(i);
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().encrypt(valStr, field));
				}
			}
			// An empty array is stored as null.
			return array.length() == 0 ? null : array;
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			// Reverses the storing step, decrypting each element separately on encrypted fields.
			JSONArray array = new JSONArray(value.toString());
			if(field.isEncrypted()){
				for(int i = 0; i < array.length(); i++){
					String valStr = array.optString(i);
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valStr, field));
				}
			}
			return array;
		}
		
		protected Object getValueForHistoryOrMail(Object value, Field field) throws Exception {
			// Values that are neither String nor JSONArray leave this empty array, so they give
			// "".
			JSONArray valArr = new JSONArray();
			if(value instanceof String){
				valArr = new JSONArray(value.toString());
			}else if(value instanceof JSONArray){
				valArr = (JSONArray)value;
			}
			StringBuilder valStr = new StringBuilder();
			// Elements are joined with commas, for example ["a","b"] gives "a,b". On encrypted
			// fields each element was encrypted separately, so each is decrypted before joining.
			for(int i = 0; i < valArr.length(); i++){
				if(i > 0){
					valStr.append(",");
				}
				valStr.append(field.isEncrypted() ? ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valArr.optString(i), field) : valArr.optString(i));
			}
			return valStr.toString();
		}
		
		protected byte[] serialize(Object value, Field field) throws Exception{
			// Writes the value's text directly, without going through getValueToStore, so no
			// encryption happens at this step.
			return value.toString().getBytes();
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
			// Returns the raw JSON text, not a parsed array.
			return new String(data);
		}
	},
	UNKNOWN{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			return value;
		}
	},
	JSONOBJECT{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Stored as the JSON text.
			return value.toString();
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			// Stored text is parsed back into a JSONObject, and a JSONObject is returned as is.
			if(value instanceof JSONObject) {
				return value;
			}
			return new JSONObject(value.toString());
		}
		
		@Override
		protected byte[] serialize(Object value, Field field) throws Exception{
			// Uses SDPSerializerUtil in both directions, and reads the bytes back as a JSONObject.
			return SDPSerializerUtil.getBytes(value);
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
			return SDPSerializerUtil.fromBytes(JSONObject.class.getName(), data);
		}
	},
	JSONARRAY{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Stored as text. The default serialize and deserialize turn it back into a JSONArray
			// through getValueToDisplay.
			return value.toString();
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			if(value instanceof JSONArray) {
				return value;
			}
			return new JSONArray(value.toString());
		}
	},
	I18N_STRING
	{
		public Object getValueToDisplay(Object value, Field field) throws Exception {
			// The stored text is used as a key to look up the i18n message.
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(value.toString());
		}
		
		@Override
		public String getMaxLength(String maxLen){
			if(maxLen == null || maxLen.trim().isEmpty()){
				return null;
			}
			return maxLen;
		}
		
		@Override
		public String getMinLength(String minLen){
			if(minLen == null || minLen.trim().isEmpty()){
				return null;
			}
			return minLen;
		} 
		
	},
	IMAGE{
		@Override
		protected byte[] serialize(Object value, Field field) throws Exception{
			// Only the byte form is overridden. Storing and display use the base rules.
			return SDPSerializerUtil.getBytes(value);
		}
		
		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception{
			return SDPSerializerUtil.fromBytes(JSONObject.class.getName(), data);
		}
	},
	EMAIL
	{
		@Override
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Lowercased and trimmed only. Constraints and field encryption are not applied, and
			// display uses the same normalization.
			return value.toString().trim().toLowerCase();
		}
		
		@Override
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			return value.toString().trim().toLowerCase();
		}
	},
	IP_ADDRESS,
	MEMORY
	{
		protected Object getValueToStore(Object value, Field field) throws Exception{
			// Both directions are handed to the API interface implementation.
			return ApiInterfaceUtil.getApiInterfaceImpl().getMemoryValueToStore(value, field);
		}
		
		public Object getValueToDisplay(Object value, Field field) throws Exception{
			return ApiInterfaceUtil.getApiInterfaceImpl().getMemoryFieldObject(value, field);
		}
	}
	;
	
	/**
	 * Twelve types are marked TRUE, and isPrimitive is false for every other type. The map is
	 * wrapped as unmodifiable once the static block has filled it.
	 */
	private static final Map<FieldType, Boolean> PRIMITIVES;
	
	static {
		Map<FieldType, Boolean> tempMap = new HashMap<FieldType, Boolean>();
		tempMap.put(INT, Boolean.TRUE);tempMap.put(FLOAT, Boolean.TRUE);tempMap.put(DOUBLE, Boolean.TRUE);tempMap.put(LONG, Boolean.TRUE);
		tempMap.put(BOOLEAN, Boolean.TRUE);tempMap.put(STRING, Boolean.TRUE);tempMap.put(EMAIL, Boolean.TRUE);tempMap.put(FieldType.COLOR, Boolean.TRUE);
		tempMap.put(PASSWORD, Boolean.TRUE);tempMap.put(HTML, Boolean.TRUE);tempMap.put(IP_ADDRESS, Boolean.TRUE);tempMap.put(I18N_STRING, Boolean.TRUE);
		PRIMITIVES = Collections.unmodifiableMap(tempMap);
	}
	
	public boolean isNull(Field field, EntityBeanObject inputJSON) {
		// Only non-nullable fields can be reported null. That happens when the input has null for
		// the field or its text is blank, so nullable fields always give false.
		if(!field.isNullable()){
			if(inputJSON.isNull(field)) {
				return true;
			}
			Object obj = inputJSON.opt(field);
			if("".equals(obj.toString().trim())){
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Unwraps {"value": x} to x. A JSONObject without a non-null "value" gives null, as do null
	 * and JSONObject.NULL, and any other object is returned unchanged.
	 */
	protected Object getValueFromObject(Object object){
		if(object != null && object != JSONObject.NULL){
			if(object instanceof JSONObject){
				JSONObject jsonObj = (JSONObject)object;
				if(jsonObj.has("value") && !jsonObj.isNull("value")){
					return jsonObj.get("value");
				}
				return null;
			}
			return object;
		}
		return null;
	}
	
	protected Object getValueToStore(Object value, Field field) throws Exception{
		// Default storing trims the text and lowercases it under a LOWER_CASE constraint.
		// Encryption comes last, so the ciphertext is built from the normalized text; for example,
		// "  Foo " becomes "foo" before encrypting.
		String val = value.toString().trim();
		Map<String, Constraint> constraints = field.getConstraints();
		if(constraints != null){
			if(constraints.containsKey(Constraint.FieldConstraint.LOWER_CASE.getName())){
				val = val.toLowerCase();
			}
			if(constraints.containsKey(Constraint.FieldConstraint.TRIM.getName())){
				val = val.trim();
			}
		}
		if(field.isEncrypted()){
			val = ApiInterfaceUtil.getApiInterfaceImpl().encrypt(val, field);
		}
		return val;
	}
	
	public Object getValueToDisplay(Object value, Field field) throws Exception{
		// Dates become epoch milliseconds as text, and Long values become text. These checks run
		// before decryption, so a Long or Double on an encrypted field is never decrypted.
		if(value instanceof java.util.Date){
			java.util.Date date = (java.util.Date) value;
			return String.valueOf(date.getTime());
		}
		if(value instanceof Long){
			return String.valueOf(value);
		}
		if(value instanceof Double){
			return DOUBLE.getValueToDisplay(value, field);
		}
		if(field.isEncrypted()){
			try{
				return ApiInterfaceUtil.getApiInterfaceImpl().decrypt(value.toString(), field);
			}catch(Exception e){
				// value could not be decrypted; return it as stored
			}
		}
		return value;
	}
	
	public Object getTextFormattedValueForHistoryOrMail(Object value, Field field) throws Exception{
		// Null, JSONObject.NULL and blank values are returned untouched, so type-specific history
		// formatting never sees them.
		if(value == null || value == JSONObject.NULL || value.toString().trim().equals("")){
			return value;
		}
		return getValueForHistoryOrMail(value, field);
	}
	
	protected Object getValueForHistoryOrMail(Object value, Field field) throws Exception{
		return value;
	}
	
	protected JSONObject getResultObject(Object value, String displayVal){
		JSONObject obj = new JSONObject();
		// The raw value is stored as text, for example 17L becomes "17".
		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayVal);
		return obj;
	}
	
	public Object valueOf(Field field, Object object) throws Exception{
		// Filters out null, JSONObject.NULL and blank input, so getValueToStore overrides only see
		// real values when called through here.
		if(object == null || object == JSONObject.NULL || object.toString().trim().equals("")){
			return null;
		}
		return getValueToStore(object, field);
	}
	
	public String getTypeAsStr() {
		// For example, REFERED_FIELD gives "refered_field".
		return name().toLowerCase();
	}
	
	public static boolean isPrimitive(FieldType type){
		// The containsKey check keeps a missing key from unboxing a null Boolean.
		return PRIMITIVES.containsKey(type) && PRIMITIVES.get(type);
	}
	
	public static boolean isDate(FieldType type){
		return type.equals(DATE) || type.equals(DATETIME);
	}
	
	public static boolean isReference(FieldType type){
		return type.equals(REFERED_FIELD);
	}
	
	public static boolean isObject(FieldType type){
		// Seven types count as objects: CRITERIA, REFERED_FIELD, DATE, DATETIME, TIMEDIFF,
		// SEQUENCE_NUMBER and COST.
		return type.equals(CRITERIA) || type.equals(REFERED_FIELD) || type.equals(DATE) || type.equals(DATETIME) || type.equals(TIMEDIFF) || type.equals(SEQUENCE_NUMBER) || type.equals(FieldType.COST);
	}
	
	private static boolean isUVHPattern(Object value){
		// Only a String that starts with "UVH@" matches.
		return value != null && value instanceof String && value.toString().startsWith("UVH@");
	}	
	
	public String getMaxLength(String maxLen){
		// The base type has no length limit. STRING, HTML, I18N_STRING and DOUBLE override this
		// method.
		return null;
	}
	
	public String getMinLength(String minLen){
		return null;
	}
	
	protected byte[] serialize(Object value, Field field) throws Exception{
		// Calls getValueToStore directly, without valueOf's null and blank screen. The bytes use
		// the platform default charset.
		return getValueToStore(value, field).toString().getBytes();
	}
	
	protected Object deserialize(byte[] data, Field field) throws Exception{
		// Bytes come back in display form, not stored form. For example, INT stores 12, writes
		// "12", and reads back the String "12", because the base display returns strings unchanged
		// unless the field is encrypted.
		return getValueToDisplay(new String(data), field);
	}
	
	public static byte[] convertToBytes(Field field, Object data) throws Exception {
		// Dispatches to the serializer of the field's own type. getObjectFromBytes below reverses
		// it the same way.
		return field.getFieldType().serialize(data, field);
	}
	
	public static Object getObjectFromBytes(Field field, byte[] data) throws Exception{
		return field.getFieldType().deserialize(data, field);
	}
}
