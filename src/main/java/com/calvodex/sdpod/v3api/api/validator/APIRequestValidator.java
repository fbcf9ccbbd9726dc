/*
 * Validates an API request against the configured security filter by rebuilding it as a wrapped
 * servlet request for each input bean and running the request policy's validations on it. validate
 * resolves the security context, then processAndValidate picks the beans (convenience input, bulk
 * array, single bean, or none) and hands each to validateProxyRequest, which builds an
 * "input_data" parameter from a trimmed copy of the bean. INPUT_VALIDATION checks the URL and
 * method rule, runs the security validation and writes the validated beans back into the request's
 * input data, while ROLE_CHECK requires the user to hold one of the rule's roles. The thread's
 * current servlet request is captured at construction and restored after every validation and at
 * the end of processing.
 */
package com.calvodex.sdpod.v3api.api.validator;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only through validate and live for one request; uri, bulkBeans and
 * beanIndex are filled in while processing.
 */
public class APIRequestValidator {
	/**
	 * Captured before any validation runs; used to restore the thread's current request and to
	 * supply remote address and referer for errors.
	 */
	private HttpServletRequest currentServletRequest;
	private APIRequest apiRequest;
	/**
	 * When null, processAndValidate does nothing.
	 */
	private String securityFilterContext;
	private String uri;
	// The bulk input's beans and the index of the one being validated; null when not bulk.
	private EntityBeanObject[] bulkBeans;
	private int beanIndex;
	
	private static final Logger LOGGER =Logger.getLogger(APIRequestValidator.class.getName());
	
	/**
	 * Must be built before validation starts so the captured request is the one in place before
	 * any wrapper is set.
	 */
	private APIRequestValidator(APIRequest apiRequest,String securityFilterContext) throws Exception {
		this.currentServletRequest = SecurityUtil.getCurrentRequest();
		this.apiRequest = apiRequest;
		this.securityFilterContext = securityFilterContext;
	}
	
	/**
	 * Chooses the beans to validate by precedence: convenience operations use the whole input JSON
	 * as one bean, bulk operations use each bean of the array, otherwise the single bean if
	 * present and non-empty.
	 */
	private void processAndValidate() throws Exception {
		try {
			if(securityFilterContext != null) {
				JSONObject[] entityJSONArr = null;
				uri = getURI();
				if(apiRequest.convenienceOperationName != null) {
					entityJSONArr =new JSONObject[] {apiRequest.inputData.getInputJSON()};
				//if i/p data is an array , then all input bean objects
				}else if(apiRequest.isBulkOperation()) {
					entityJSONArr=apiRequest.inputData.getBeanObjectArrayInInput();
					bulkBeans = apiRequest.inputData.getBeanObjectArrayInInput();
				}
				//if i/p data is an JSONObject or any JSON String , then that particular bean object 
				else if(apiRequest.inputData.getBeanObjectInInput() != null && !apiRequest.inputData.getBeanObjectInInput().isEmpty()) {
					if(apiRequest.convenienceOperationName != null) {
						entityJSONArr =new JSONObject[] {apiRequest.inputData.getInputJSON()};
					}else {
						entityJSONArr =new JSONObject[] {apiRequest.inputData.getBeanObjectInInput()};
					}
				}
				
				if(entityJSONArr != null && entityJSONArr.length != 0) {
					for(JSONObject inputBean :entityJSONArr) {
						validateProxyRequest(inputBean);
						// Advanced after each bean so INPUT_VALIDATION, reading beanIndex, writes
						// a bulk bean's validated value into the slot it came from.
						beanIndex++;
					}
				}else {
					// With no input, validation still runs once with no parameters, so URL, method
					// and role rules are checked for bodiless requests.
					validateProxyRequest(null);
				}
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Validation failed", ex);
			throw ex;
		}
		finally {
			// Restores the captured request on success and failure alike.
			resetRequest();
			
		}
	}
	
	
	private void validateProxyRequest(JSONObject inputBean) throws Exception {
		// A null uri skips all validations for this bean.
		if(uri != null) {
			Map<String, String[]> parameterMap = getParameterMap(inputBean);
			APIRequestWrapper securedRequest = new APIRequestWrapper(uri, securityFilterContext, parameterMap);
			// The HTTP method is what selects the action rule map in both validations.
			securedRequest.setMethod(apiRequest.operation.getHttpMethod());
			for(ValidationType validationType : apiRequest.requestPolicy.getValidations()) {
				try {
					validationType.validate(securedRequest, this);
				}finally {
					// Each validation starts from the original request, whatever the previous one
					// left set.
					resetRequest();
				}
			}
		}
	}
	
	/**
	 * Entry point; returns without validating when no security filter context is configured or no
	 * properties exist for it.
	 */
	public static void validate(APIRequest apiRequest) throws Exception {
		String securityFilterContext = ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext();
		if(securityFilterContext != null) {
			SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(securityFilterContext);
			if(securityFilterConfig != null) {
				APIRequestValidator validator = new APIRequestValidator(apiRequest,securityFilterContext);
				validator.processAndValidate();
			}
		}
	}
	
	private SecurityFilterProperties getSecurityFilterProperties() {
		return SecurityFilterProperties.getInstance(securityFilterContext);
	}
	
	private void resetRequest() {
		SecurityUtil.setCurrentRequest(currentServletRequest);
	}
	
	
	/**
	 * Builds the single "input_data" parameter. Convenience and GET operations pass the bean as
	 * is; other operations wrap a trimmed copy under the entity name, or under the navigation
	 * reference field's singular name. Example: entity "request" with bean {"subject":"x"} gives
	 * input_data {"request":{"subject":"x"}}. A null bean gives an empty map.
	 */
	private Map<String, String[]> getParameterMap(JSONObject entityBeanObj){
		Map<String, String[]> parameterMap = new HashMap<>();
		if(apiRequest.convenienceOperationName != null) {
			if(entityBeanObj != null) {
				parameterMap.put("input_data", new String[] {entityBeanObj.toString()});
			}
		}//get bean object in input
		else if(apiRequest.operation == EntityOperation.GET && entityBeanObj != null) {
			parameterMap.put("input_data", new String[] {entityBeanObj.toString()});
		}
		else if(entityBeanObj != null) {
			// Rebuilt from the bean's map so preProcess trims this object and not entityBeanObj.
			JSONObject paramObj =  new JSONObject(entityBeanObj.toMap());
			preProcess(apiRequest.entity, paramObj);
			JSONObject inputData = new JSONObject();
			if(apiRequest.convenienceOperationName != null) {
				inputData = paramObj;
			}
			else if(apiRequest.navigationInfo != null) {
				Field field = apiRequest.navigationInfo.getRefField();
				inputData = new JSONObject().put(field.getSingularFieldName(), paramObj);
			}
			else {
				inputData.put(apiRequest.entity.getName(), paramObj);
			}
			parameterMap.put("input_data", new String[] {inputData.toString()});
		}
		return parameterMap;
	}
	
	/**
	 * Prefixes the request path with security_conf.defaults.version_uri when configured; for
	 * example path "/requests" and version_uri "/api/v3" give "/api/v3/requests". Without that
	 * setting the plain path is used.
	 */
	private String getURI() {
		String uri = APIFrameworkUtil.getPath(apiRequest);
		JSONObject config =APIConfiguration.getConfigObject();
		if(config.has("security_conf")) {
			JSONObject defaultConf = config.getJSONObject("security_conf").optJSONObject("defaults");
			if(defaultConf != null && defaultConf.has("version_uri")) {
				String versionUri = defaultConf.getString("version_uri");
				uri = versionUri + uri;
			}
		}
		return uri; 
	}
	
	
	/**
	 * Applies the single-object trimming to each element; a null entity or array does nothing.
	 */
	private void preProcess(Entity entity, JSONObject[] obj) {
		if(entity == null || obj == null) {return;}
		for(JSONObject json : obj) {
			preProcess(entity, json);
		}
	}
	
	/**
	 * Removes internal fields and, for reference fields that don't allow adding the referenced
	 * entity, trims the referenced object or each object in the collection to its identifying
	 * fields. Keys that aren't fields of the entity are left in place.
	 */
	private void preProcess(Entity entity, JSONObject obj) {
		if(entity == null || obj == null) {return;}
		Iterator<String> keys = obj.keys();
		// Keys are collected and removed after the loop because removing them during iteration
		// would change the key set under the iterator.
		List<String> keysToBeRemoved = new ArrayList<String>();
		while(keys.hasNext()) {
			String fieldName = keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if(field == null) {continue;}
			Entity refEntity = field.getRefEntity();
			if(field.isInternal()) {
				keysToBeRemoved.add(fieldName);
			}
			else if(refEntity != null && !field.isAddRefEntityEnabled()) {
				if(field.isCollection()) {
					// If the value is not an array, the helper returns null and the key is removed
					// from obj after the iteration.
					JSONArray refArr = removeUndefinedFieldsFromCollection(obj.optJSONArray(fieldName), refEntity);
					if(refArr == null) {
						keysToBeRemoved.add(fieldName);
					} else {
						obj.put(fieldName, refArr); 
					}
				}
				else {
					JSONObject refObj = obj.optJSONObject(fieldName);
					// Empty objects and non-object values are left unchanged.
					if(refObj != null && refObj.length() > 0) {
						removeUndefinedFields(refObj, refEntity);
						obj.put(fieldName, refObj);
					}
				}
			}
		}
		for(String key : keysToBeRemoved) {
			obj.remove(key);
		}
	}
	
	
	/**
	 * Returns a new array of trimmed elements, or null when the value wasn't an array; elements
	 * that aren't objects come back null from optJSONObject and removeUndefinedFields returns
	 * early on them.
	 */
	private JSONArray removeUndefinedFieldsFromCollection(JSONArray arr, Entity refEntity) {
		if(arr == null) {return null;}
		if(refEntity == null) {return arr;}
		int len = arr.length();
		JSONArray toRet = new JSONArray();
		
		for(int i=0; i<len; i++) {
			JSONObject obj = arr.optJSONObject(i);
			removeUndefinedFields(obj, refEntity);
			toRet.put(obj);
		}
		
		return toRet;
	}
	
	/**
	 * Trims a referenced object to the fields that identify it; unknown keys stay.
	 */
	private void removeUndefinedFields(JSONObject obj, Entity entity) {
		if(entity == null || obj == null) {return;}
		Iterator<String> keys = obj.keys();
		List<String> keysToBeRemoved = new ArrayList<String>();
		while(keys.hasNext()) {
			String fieldName = keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if(field == null) {continue;}
			Entity refEntity = field.getRefEntity();
			// A field is dropped unless it is unique, partial or an identifier, and it is also
			// dropped if it references another entity, belongs to a group or is internal. Example:
			// a unique field with no reference stays, while an identifier that references another
			// entity is dropped.
			if( (!field.isUnique() && !field.isPartialField() && !field.isIdentifier()) || refEntity != null || field.getGroup() != null || field.isInternal()) {
				keysToBeRemoved.add(fieldName);
			}
		}
		for(String key : keysToBeRemoved) {
			obj.remove(key);
		}
	}
	
	/**
	 * Each constant is one check run by validateProxyRequest, in the order the request policy
	 * lists them.
	 */
	public enum ValidationType {
		INPUT_VALIDATION {
			@Override
			public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException {
				Map<String, Map<String, ActionRule>> actionRuleLookupMap = getActionRuleLookupMap(request,securityConfig);
				// A missing URL rule or no rule for this HTTP method is rejected with code 4007
				// before any parameter validation.
				if(actionRuleLookupMap == null || !actionRuleLookupMap.containsKey(request.getMethod().toUpperCase())) {
					HttpServletRequest originalRequest = validator.currentServletRequest;
					LOGGER.log(Level.SEVERE,"Security Rule not matched for URL: {0}", new Object[] {request.getRequestURI()});
					IAMSecurityException iamEx = null;
					// Remote address and referer are included only when an original request was
					// captured.
					if(originalRequest == null) {
						iamEx = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), null,null);
					}
					else {
						iamEx = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), originalRequest.getRemoteAddr(), originalRequest.getHeader("Referer"));
					}
					throw new APISecurityException(iamEx.getMessage(), 4007, iamEx);
				}
				try {
					APIRequest apiRequest = validator.apiRequest;
					if(apiRequest.requestPolicy.isImport) {
						// Flags an import operation only around validateRequest, then clears the
						// flag.
						request.setAttribute("IS_IMPORT_OPERATION", true);
					}
					SecurityUtil.validateRequest(request);
					if(apiRequest.requestPolicy.isImport) {
						request.removeAttribute("IS_IMPORT_OPERATION");
					}
					// The validated parameters are read from the wrapper the security layer stores
					// as a request attribute.
					SecurityRequestWrapper securityReq = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
					JSONObject inputData = securityReq.getJSONObjectParameter("input_data");
					Entity  entity = apiRequest.entity;
					String singularName = entity.getName();
					String pluralName = entity.getPluralName();
					NavigationInfo navigationInfo = apiRequest.navigationInfo;
					if(inputData != null) {
						// For navigation requests the keys come from the reference field, not the
						// entity.
						if(navigationInfo != null) {
							Field referenceField = navigationInfo.getRefField();
							singularName =referenceField.getSingularFieldName();
							pluralName = referenceField.getName();
						}
						// A bulk payload under the plural key replaces every bean in the input
						// data with its validated value.
						if(apiRequest.isBulkOperation() && inputData.has(pluralName)) {
							JSONArray validatedArr = inputData.getJSONArray(pluralName);
							EntityBeanObject[] arr = new EntityBeanObject[validatedArr.length()];
							for(int i=0;i<validatedArr.length();i++){
								arr[i] = EntityBeanObject.getNewBeanObject(apiRequest.entity, validatedArr.getJSONObject(i), apiRequest.requestPolicy.trackInputKeys);
							}
							apiRequest.inputData.setEntityBeanObjects(arr);
						}
						else if(inputData.has(singularName)) {
							EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(apiRequest.entity, inputData.getJSONObject(singularName), apiRequest.requestPolicy.trackInputKeys);
							// Each bulk bean is validated alone under the singular key, so its
							// validated value takes its place in the bulk array.
							if(validator.bulkBeans != null) {
								validator.bulkBeans[validator.beanIndex] = ebo;
							} else {
								apiRequest.inputData.setEntityBeanObject(ebo);
							}
						} else if(inputData.has(apiRequest.convenienceOperationName)) {
							apiRequest.inputData.setEntityBeanObject(EntityBeanObject.getNewBeanObject(apiRequest.entity, inputData, apiRequest.requestPolicy.trackInputKeys));
						}
						
					}
				}
				catch(Exception ex) {
					// Security exceptions become code 4001 with their message and cause; any other
					// exception is logged and becomes a bare 4001.
					if(ex instanceof IAMSecurityException) {
						IAMSecurityException iamEx = (IAMSecurityException) ex;
						if("REMOTE_IP_LOCKED".equals(iamEx.getErrorCode())) {
							LOGGER.log(Level.INFO, "REMOTE_IP_LOCKED: threshold exceeded", iamEx);
						}
						throw new APISecurityException(iamEx.getMessage(), 4001, iamEx);
					}
					else {
						LOGGER.log(Level.SEVERE, "Exception occurred while validating request", ex);
						throw new APISecurityException(4001);
					}
					
				}
			}
		},
		/**
		 * Passes when no action rule or no roles are configured; otherwise the user must hold at
		 * least one listed role, or the request fails with code 4002.
		 */
		ROLE_CHECK {
			@Override
			public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException {
				ActionRule actionRule = getActionRule(request, securityConfig);
				if(actionRule == null || actionRule.getRoles() == null) {
					return;
				}
				JSONArray roles = new JSONArray(actionRule.getRoles());
				APIRequest apiRequest = validator.apiRequest;
				boolean isUserInRole = false;
				for(int i=0;i<roles.length();i++){
					if(apiRequest.isUserInRole(roles.getString(i))) {
						isUserInRole = true;
						break;
					}
				}
				if(!isUserInRole) {
					HttpServletRequest originalRequest = validator.currentServletRequest;
					LOGGER.log(Level.SEVERE,"Unauthorised request. USER has invoked the request uri \"{0}\". The configured rule is :\n{1}", new Object[] {request.getRequestURI(), actionRule.toString()});
					IAMSecurityException iamEx = null;
					if(originalRequest == null) {
						iamEx = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), null,null);
					}
					else {
						iamEx = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), originalRequest.getRemoteAddr(), originalRequest.getHeader("Referer"));
					}
					throw new APISecurityException(iamEx.getMessage(), 4002, iamEx);
				}
			}
		};
		
		/**
		 * Looks up the filter properties from the validator's context on each call.
		 */
		public void validate(APIRequestWrapper request, APIRequestValidator validator) throws APISecurityException {
			doValidate(request, validator.getSecurityFilterProperties(), validator); 
		}
		
		public abstract void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException;
		
		/**
		 * Returns the URL rule's per-method action rules, or null when no URL rule matches the
		 * request URI.
		 */
		protected Map<String, Map<String, ActionRule>> getActionRuleLookupMap(APIRequestWrapper request, SecurityFilterProperties securityConfig){
			URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
			if(urlRule != null) {
				return urlRule.getActionRuleLookupMap();
			}
			LOGGER.log(Level.INFO,"URL Rule not matched for URL: {0}", new Object[] {request.getRequestURI()});
			return null;
		}
		
		
		protected ActionRule getActionRule(APIRequestWrapper request, SecurityFilterProperties securityConfig) {
			URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
			if(urlRule != null) {
				Map<String, Map<String, ActionRule>> actionRuleLookupMap = urlRule.getActionRuleLookupMap();
				return getActionRule(request, urlRule, actionRuleLookupMap, securityConfig);
			}
			LOGGER.log(Level.INFO,"URL Rule not matched for URL: {0}", new Object[] {request.getRequestURI()});
			return null;
		}
		
		
		/**
		 * Picks the action rule first by upper-cased HTTP method, then by the action param key;
		 * null when either lookup misses.
		 */
		protected ActionRule getActionRule(APIRequestWrapper request, URLRule urlRule, Map<String, Map<String, ActionRule>> actionRuleLookupMap,
				SecurityFilterProperties securityConfig) {
			if(actionRuleLookupMap.containsKey(request.getMethod().toUpperCase())) {
				Map<String, ActionRule> actionRuleMap = actionRuleLookupMap.get(request.getMethod().toUpperCase());
				String operationParam = getActionParam(urlRule);
				if(operationParam != null && actionRuleMap.containsKey(operationParam)) {
					return actionRuleMap.get(operationParam);
				}
			}
			LOGGER.log(Level.INFO,"URL Rule not matched for URL: {0}", new Object[] {request.getRequestURI()});
			return null;
		}
		
		
		private String getActionParam(URLRule urlRule) {
			// Key for the per-method action map, from the URL rule's action param name passed
			// through getValidValue along with the default-operation constant.
			return SecurityUtil.getValidValue(urlRule.getActionParamName(), "ZSEC_DEFAULT_OPERATION_VALUE");
		}
		
	}
}
