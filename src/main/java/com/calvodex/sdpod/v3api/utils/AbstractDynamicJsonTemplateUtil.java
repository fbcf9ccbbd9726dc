/*
 * Builds security-filter JSON template rules that validate API v3 request parameters from entity
 * field metadata. getDynamicJSONTemplateRule resolves the entity from the request path and picks
 * the rule kind: the entity's full rule, a referenced entity's partial rule, a user-defined-field
 * holder's rule, or a convenience operation's input rule. If none results, it falls back to
 * extendedHandling. Each field becomes a ParameterRule through getParameterRule, which applies
 * regex, data type, length, template, XSS, array size, secret and allow-invalid settings in a
 * fixed order. Subclasses supply per-type templates and may override the hook methods. The base
 * cache hooks store nothing, so rules are rebuilt on every call unless these are overridden.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class AbstractDynamicJsonTemplateUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractDynamicJsonTemplateUtil.class.getName());
	public static final String JSON_OBJECT = "JSONObject";
	public static final String JSON_ARRAY = "JSONArray";
	public static final String STRING_TYPE = "String";
	
	/**
	 * Security data type for each field type. Date, time, cost and sequence-number values are
	 * validated as JSON objects, and CRITERIA accepts either an object or an array through the "|"
	 * alternative. Types missing from the map get no data type from it.
	 */
	private static final Map<FieldType,String> API_FIELD_TYPE_VS_SECURITY_TYPE = new EnumMap<FieldType, String>(FieldType.class);
	static{
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.INT,"int");
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.LONG,"long");
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.FLOAT,"float");
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.DOUBLE,"double");
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.STRING,STRING_TYPE);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.DATE,JSON_OBJECT);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.DATETIME,JSON_OBJECT);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.TIMEDIFF,JSON_OBJECT);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.CRITERIA,JSON_OBJECT+"|" +JSON_ARRAY);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.BOOLEAN,"boolean");
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.SEQUENCE_NUMBER,JSON_OBJECT);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.JSONOBJECT,JSON_OBJECT);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.JSONARRAY,JSON_ARRAY);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.I18N_STRING,STRING_TYPE);
		API_FIELD_TYPE_VS_SECURITY_TYPE.put(FieldType.COST,JSON_OBJECT);
	}
	
	public final JSONTemplateRule getDynamicJSONTemplateRule(HttpServletRequest request,String paramName, Set<String> keyNames)
	{
		JSONTemplateRule jtr = null;
		String reqPath = request.getPathInfo();
		String servPath = request.getServletPath();
		String finalPath;
		// The request must be a SecurityRequestWrapper; this cast sits outside the try. For the
		// API wrapper the path is whatever follows "api/v3", e.g. servlet path
		// "/api/v3/requests/5" gives "/requests/5".
		if(((SecurityRequestWrapper)request).isWrapperFor(APIRequestWrapper.class)){
			 finalPath = servPath.substring(servPath.indexOf("api/v3")+6);
		}
		else{
			finalPath = reqPath;
		}
		// Only v3 servlet paths are resolved here; any other path goes straight to
		// extendedHandling.
		if(finalPath != null && servPath.contains("/api/v3"))
		{
			try
			{
				URIParseResult uriParseResult  = EntityLocator.getURIParseResult(finalPath);
				Entity entity = uriParseResult.entity;
				Field field = EntityFields.getFieldByName(entity,paramName);
				// This check runs before the field fallback, and its result is returned as is,
				// even null, without reaching extendedHandling.
				if(ApiInterfaceUtil.getApiInterfaceImpl().isUdfHolderBackwardCompatible(uriParseResult, request)) {
					return handleBackwardCompatibility(entity, paramName, request);
				}
				// Needs the entity's handler to be a PreDefaultEntityHandler, or the cast throws
				// and the catch below logs it.
				if(field == null) {
					field = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getFieldForJSONRuleConstruction(entity,paramName);
				}
					
				if(paramName != null && field!=null)
				{
					// Standalone or add-ref fields are validated against the referenced entity's
					// full rule, user-defined-field holders against their dynamic fields, and
					// other references against the referenced entity's unique-value rule.
					if(field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) {
						jtr = getRule(field.getRefEntity());
					}
					else if(field.isUDFFieldHolder()) {
						jtr = getUDFFieldsRule(field);
					}
					else {
						jtr = getPartialRule(field.getRefEntity());
					}
				}
				else
				{
					// With no resolved field or no parameter name, convenience-operation URLs use
					// the operation's input rule and plain entity URLs use the entity's full rule.
					if(uriParseResult.convenienceOperationName != null)
					{
						jtr = getOperationInputData(uriParseResult,paramName);
					}
					else
					{
						jtr = getRule(entity);
					}
				}
			}
			catch(Exception ex)
			{
				// Any exception is logged and swallowed; jtr stays null unless it was set before
				// the failure, and a null jtr falls through to extendedHandling.
				LOGGER.log(Level.SEVERE,"JSON Template construction Exception for the path: " + request.getPathInfo(), ex);
			}
		}
		
		if(jtr == null) {
			return extendedHandling(request, paramName, keyNames);
		}
		
		return jtr;
	}

	public JSONTemplateRule handleBackwardCompatibility(Entity entity, String paramName, HttpServletRequest request) {
		return null;
	}

	protected JSONTemplateRule extendedHandling(HttpServletRequest request, String paramName, Set<String> keyNames) {
		return null;
	}

	protected List<JSONObject> getFieldsForConvenienceOperation(String entityName, String convenienceOperationName) throws Exception{
		return null;
	}

	
	protected abstract String getJsonTemplateForDataType(FieldType fieldType);
	
	protected String getJsonTemplateForReferEntityFields(Field field) {
		Entity referEntity = field.getRefEntity();
		String templateName;
		// Chooses the template name from the referenced entity's name, e.g. entity "site" gives
		// "site_base" for standalone, add-ref or relation entities and "site_unique" otherwise.
		if(field.isStandaloneCRUD() || field.isAddRefEntityEnabled() || referEntity.isRelationEntity()) {
			templateName = referEntity.getName()+"_base";
		} else {
			templateName = referEntity.getName()+"_unique";
		}
		return templateName;
	}
	
	public final JSONTemplateRule getRule(Entity entity) {
		
		// Entities that are not dynamic get no rule; for the rest, a cache miss builds the full
		// rule and stores it under context "entity".
		if(!entity.isDynamicEntity()) {
			return null;
		}
		
		JSONTemplateRule jsonRule = getJsonTemplateRule("entity", entity.getName());
		
		if(jsonRule == null) {
			jsonRule = getJSONTemplateRule(entity, false);
			cacheJsonTemplateRule("entity", entity.getName(), jsonRule);
		}
		
		return jsonRule;
	}
	
	/* Partial Rule resembles a template with all possible unique values */
	private JSONTemplateRule getPartialRule(Entity entity) {
		
		// Same flow as getRule, but uses the partial field list and the "PARTIAL_FIELDS" context,
		// so partial and full rules are cached apart.
		if(!entity.isDynamicEntity()) {
			return null;
		}
		
		JSONTemplateRule jsonRule = getJsonTemplateRule("PARTIAL_FIELDS", entity.getName());
		
		if(jsonRule == null) {
			jsonRule = getJSONTemplateRule(entity, true);
			cacheJsonTemplateRule("PARTIAL_FIELDS", entity.getName(), jsonRule);
		}
		return jsonRule;
	}
	
	private JSONTemplateRule getUDFFieldsRule(Field udfHolder) throws Exception
	{
		// Cached under the holder's own field name as the context, with one ParameterRule per
		// dynamic field of that holder.
		JSONTemplateRule jsonRule = getJsonTemplateRule(udfHolder.getName(), udfHolder.getEntity().getName());
		
		if(jsonRule == null) {

			List<ParameterRule> keyRules = new ArrayList<>();

			List<Field> fields = new ArrayList<Field>(UDFValueHandler.getDynamicFields(udfHolder).values());

			for (Field field : fields) {
				keyRules.add(getParameterRule(field));
			}

			jsonRule = new JSONTemplateRule(keyRules);
			cacheJsonTemplateRule(udfHolder.getName(), udfHolder.getEntity().getName(), jsonRule);
		}
		
		return jsonRule;
	}
	
	private JSONTemplateRule getJSONTemplateRule(Entity entity, boolean isPartial)
	{
		List<ParameterRule> keyRules = new ArrayList<ParameterRule>();

		
		List<Field> fields = isPartial ? EntityFields.getPartialFields(entity) : EntityFields.getFields(entity);


		for(Field field : fields)
		{
			
			// Skips untyped fields that have no security attributes and are not user-defined-field
			// holders, and skips standalone fields unless add-ref is enabled.
			if((field.getFieldType() == FieldType.UNKNOWN && field.getSecurityAttr() == null && !field.isUDFFieldHolder()) || (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()))
			{
				continue;
			}

			keyRules.add(getParameterRule(field));
		}
		
		return new JSONTemplateRule(keyRules);
	}
	
	public final ParameterRule getParameterRule(Field field)
	{
		ParameterRule keyRule = new ParameterRule();
		FieldType fieldType = field.getFieldType();
		// Order matters: setDataType returns early once setRegex has set a regex, and setSecret
		// reads the max length that setMaxLen set.
		setRegex(keyRule,field);
		setDataType(field,keyRule);
		setMaxLen(keyRule,field);
		setJSONTemplate(keyRule,field);
		keyRule.setParamName(field.getName());
		// A missing minimum length becomes 0; a non-numeric one throws NumberFormatException.
		keyRule.setMinLength(field.getMinLen() != null ? Integer.parseInt(field.getMinLen()) : 0);

		if(FieldType.HTML.equals(field.getFieldType()) )		//spl handling
		{
			JSONObject secAttr = field.getSecurityAttr();
			// A non-empty "xss" security attribute takes precedence; otherwise the subclass hook
			// decides, and the base hook returns null.
			if(secAttr!=null && !secAttr.isNull("xss") && !"".equals(secAttr.optString("xss"))){
				keyRule.setXSSValidation(secAttr.optString("xss"));
			}else{
				keyRule.setXSSValidation(getXssValidation(field));
			}
		}
		if(field.isCollection())
		{
			setArraySize(field, keyRule);
		}

		setSecret(field, keyRule);

		if(FieldType.JSONARRAY.equals(fieldType) || field.isIdentifier() || FieldType.BOOLEAN.equals(fieldType)) {
			keyRule.setAllowInvalid(false);
		}
		
		return keyRule;
	}

	private void setSecret(Field field, ParameterRule keyRule) {

		FieldType fieldType = field.getFieldType();
		// Any of these conditions marks the value secret, e.g. a plain string field with max
		// length 5000, or any field whose max length was set to -1.
		if(FieldType.HTML.equals(fieldType) || keyRule.getMaxLength() == -1 || keyRule.getMaxLength() > 2000 ||
				FieldType.PASSWORD.equals(fieldType) || field.isEncrypted() || field.isPIIField()) {
			keyRule.setSecret(true);
		}
	}

	protected void setArraySize(Field field, ParameterRule keyRule) {
		// Starts at "0-25". The first tuple property with a positive limit wins, e.g. limit 50
		// gives "0-50". The field's own size is read only when the tuple list is null, so an empty
		// list keeps "0-25".
		String jsonArraySize = "0-25";

		if(field.getTuplePropertyList() != null) {
			for(TupleProperty tp : field.getTuplePropertyList()) {
				if(tp.getMaximumLimit() > 0) {
					jsonArraySize = "0-"+tp.getMaximumLimit();
					break;
				}
			}
		} else if (StringUtils.isNotEmpty(field.getJsonArraySize())) {
			jsonArraySize = field.getJsonArraySize();
		}
		keyRule.setArraySize(jsonArraySize);
	}

	protected String getXssValidation(Field field) {
		return null;
	}


	private void setDataType(Field field, ParameterRule parameterRule) {
		// Precedence: a regex suppresses the data type; otherwise the holder, reference, string
		// and mapped-type branches are tried in turn, and an unmapped type leaves it unset.
		if (parameterRule.getAllowedValueRegex() != null) {
			return;
		} else if (field.isUDFFieldHolder()) {
			parameterRule.setDataType(JSON_OBJECT);
		} else if(field.getRefEntity() != null) {
			parameterRule.setDataType(field.isCollection() ? JSON_ARRAY : JSON_OBJECT);
		} else if (FieldType.STRING.equals(field.getFieldType())) {
			parameterRule.setDataType(STRING_TYPE);
		} else if(API_FIELD_TYPE_VS_SECURITY_TYPE.containsKey(field.getFieldType())) {
			parameterRule.setDataType(API_FIELD_TYPE_VS_SECURITY_TYPE.get(field.getFieldType()));
		}
	}

	private void setMaxLen(ParameterRule keyRule, Field field)
	{
		String maxLenToSet = field.getMaxLen();
		FieldType fieldType = field.getFieldType();
		String securityDataType = API_FIELD_TYPE_VS_SECURITY_TYPE.getOrDefault(fieldType, "");
		// User-defined-field holders, HTML, referred fields and JSON-typed values get -1. For
		// example, DATE maps to JSONObject and gets -1, and so does CRITERIA. Other fields take
		// the parsed max length, and a null max length leaves the rule's own value.
		if((!field.isUDFFieldHolder() && !FieldType.HTML.equals(fieldType) && !FieldType.REFERED_FIELD.equals(fieldType) && !securityDataType.contains(JSON_OBJECT) && !securityDataType.contains(JSON_ARRAY))) {
			Integer maxLength = maxLenToSet != null ? Integer.valueOf(maxLenToSet) : null;
			if(maxLength != null) {
				keyRule.setMaxLength(maxLength);
			}
		} else {
			keyRule.setMaxLength(-1);
		}
	}
	
	private void setRegex(ParameterRule parameterRule, Field field)
	{
		// A subclass-specific regex wins. Otherwise the field's pattern is registered with the
		// filter properties under its own text as the name, if not already present, and then used.
		String regex = getFieldSpecificRegex(field);
		if(StringUtils.isNotEmpty(regex)) {
			parameterRule.setAllowedValueRegex(regex);
		} else if (StringUtils.isNotEmpty(field.getRegex())){
			HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			Map<String,RegexRule> map = SecurityFilterProperties.getInstance(httpServletRequest).getRegexes();
			if(map!= null && !map.containsKey(field.getRegex())){
				SecurityFilterProperties.getInstance(httpServletRequest).addRegularExpressions(field.getRegex(), field.getRegex());
			}
			parameterRule.setAllowedValueRegex(field.getRegex());
		}
	}

	protected String getFieldSpecificRegex(Field field) {
		return null;
	}
	
	private void setJSONTemplate(ParameterRule keyRule, Field field)
	{
		// Holders get a dynamic template, and an explicit field template comes next. Otherwise a
		// dynamic standalone reference is dynamic, other references take a named entity template,
		// and plain fields use the subclass template for their type when it returns one.
		if(field.isUDFFieldHolder()) {
			keyRule.setDynamicJSONTemplate(true);
			return;
		}

		String template = field.getTemplate();
		if(StringUtils.isNotEmpty(template)) {
			keyRule.setJSONTemplate(template);

		} else if(field.getRefEntity() != null) {
			if (field.getRefEntity().isDynamicEntity() && field.isStandaloneCRUD()) {
				keyRule.setDynamicJSONTemplate(true);
			} else {
				keyRule.setJSONTemplate(getJsonTemplateForReferEntityFields(field));
			}
		} else {
			template = getJsonTemplateForDataType(field.getFieldType());
			if(template != null) {
				keyRule.setJSONTemplate(template);
			}
		}
	}
	private JSONTemplateRule getOperationInputData(URIParseResult uriParseResult, String paramName) throws Exception
	{
		JSONTemplateRule jtr = null;
		Field field;
		String entityName = uriParseResult.entity.getName();
		// "input_data" yields one required rule named after the operation, typed JSONObject and
		// with unbounded length. A parameter equal to the operation name yields one rule per
		// listed field, and any other name, including null, yields null.
		if("input_data".equals(paramName)) {
			ParameterRule keyRule = new ParameterRule();
			keyRule.setParamName(uriParseResult.convenienceOperationName);
			keyRule.setDynamicJSONTemplate(true);
			keyRule.setDataType(AbstractDynamicJsonTemplateUtil.JSON_OBJECT);
			keyRule.setMinOccurrences(1);
			keyRule.setMaxLength(-1);
			jtr = new JSONTemplateRule(Collections.singletonList(keyRule));
		} else if(uriParseResult.convenienceOperationName.equals(paramName)) {
			List<ParameterRule> keyRules = new ArrayList<>();
			List<JSONObject> fields = getFieldsForConvenienceOperation(entityName,uriParseResult.convenienceOperationName);
			for(JSONObject f : fields)
			{
				field = EntityFields.getFieldByName(uriParseResult.entity, f.getString("field_name"));
				ParameterRule keyRule = getParameterRule(field);
				// Standalone fields are forced to JSONObject, replacing whatever data type
				// getParameterRule chose.
				if(field.isStandaloneCRUD()){
					keyRule.setDataType(AbstractDynamicJsonTemplateUtil.JSON_OBJECT);
				}
				keyRules.add(keyRule);
			}
			jtr = new JSONTemplateRule(keyRules);
		}
		return jtr;
	}

	protected JSONTemplateRule getJsonTemplateRule(String context, String entity) {		// Looks up a cached JSONTemplateRule
		return null;
	}

	protected void cacheJsonTemplateRule(String context, String entity, JSONTemplateRule jsonTemplateRule) {		// To cache JSONTemplateRule
		
	}
	
}
