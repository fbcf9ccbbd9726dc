// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a request against the rules of its security context, and keeps the current request of
 * each thread.
 */
public class SecurityUtil {

	/** The action value of a URL rule whose action is not chosen by a parameter. */
	static final String DEFAULT_ACTION_VALUE = "ZSEC_DEFAULT_OPERATION_VALUE";

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
		if (request == null) {
			CURRENT_REQUEST.remove();
		} else {
			CURRENT_REQUEST.set(request);
		}
	}

	/** The value when it is given (not null or blank), else the default. */
	public static String getValidValue(String value, String defaultValue) {
		return value != null && !value.trim().isEmpty() ? value : defaultValue;
	}

	/**
	 * Checks every parameter of the request against the rule of its URL and method, and on
	 * success stores the validated request (a SecurityRequestWrapper holding the validated
	 * parameters) as the request attribute named by SecurityRequestWrapper's class name. While it
	 * runs, the current request is that wrapper (template utils read the rules through it).
	 */
	public static void validateRequest(APIRequestWrapper request) throws IAMSecurityException {
		SecurityFilterProperties props = SecurityFilterProperties.getInstance(request.getSecurityContext());
		URLRule urlRule = props != null ? props.getURLRule(request.getRequestURI()) : null;
		Map<String, ActionRule> actions = urlRule != null ? urlRule.getActionRuleLookupMap().get(request.getMethod().toUpperCase()) : null;
		ActionRule actionRule = actions != null ? actions.get(getValidValue(urlRule.getActionParamName(), DEFAULT_ACTION_VALUE)) : null;
		if (actionRule == null) {
			throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", request.getMethod() + " " + request.getRequestURI());
		}
		SecurityRequestWrapper secured = new SecurityRequestWrapper(request);
		setCurrentRequest(secured);
		Validator validator = new Validator(props, secured);
		Map<String, String[]> validated = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			ParameterRule rule = actionRule.getParamRules().get(param.getKey());
			if (rule == null) {
				throw new IAMSecurityException("EXTRA_PARAM_FOUND", param.getKey());
			}
			String[] values = new String[param.getValue().length];
			for (int i = 0; i < values.length; i++) {
				Object value = validator.check(rule, rule.getParamName(), param.getValue()[i], true);
				values[i] = value != null ? value.toString() : null;
			}
			validated.put(param.getKey(), values);
		}
		for (ParameterRule rule : actionRule.getParamRules().values()) {
			if (rule.getMinOccurrences() > 0 && !validated.containsKey(rule.getParamName())) {
				throw new IAMSecurityException("LESS_THAN_MIN_OCCURANCE", rule.getParamName());
			}
		}
		secured.setValidatedParameters(validated);
		request.setAttribute(SecurityRequestWrapper.class.getName(), secured);
	}

	/** Checks one value (and, for JSON, everything in it) against its rule. */
	private static final class Validator {
		private final SecurityFilterProperties props;
		private final SecurityRequestWrapper request;

		Validator(SecurityFilterProperties props, SecurityRequestWrapper request) {
			this.props = props;
			this.request = request;
		}

		/** The validated value; a request parameter (fromParam) arrives as text, also for JSON types. */
		Object check(ParameterRule rule, String path, Object value, boolean fromParam) throws IAMSecurityException {
			if (value == null || value == JSONObject.NULL) {
				return value;
			}
			String type = rule.getDataType();
			boolean objectAllowed = type != null && type.contains("JSONObject");
			boolean arrayAllowed = type != null && type.contains("JSONArray");
			if (fromParam && value instanceof String && (objectAllowed || arrayAllowed)) {
				String text = ((String) value).trim();
				try {
					value = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
				} catch (Exception ex) {
					throw violation("UNMATCHED_DATA_TYPE", rule, path, value);
				}
			}
			if (value instanceof JSONObject) {
				if (type != null && !objectAllowed) {
					throw violation("UNMATCHED_DATA_TYPE", rule, path, value);
				}
				return checkObject(rule, path, (JSONObject) value);
			}
			if (value instanceof JSONArray) {
				if (type != null && !arrayAllowed) {
					throw violation("UNMATCHED_DATA_TYPE", rule, path, value);
				}
				return checkArray(rule, path, (JSONArray) value);
			}
			if (objectAllowed || arrayAllowed) {
				throw violation("UNMATCHED_DATA_TYPE", rule, path, value);
			}
			checkScalar(rule, path, value);
			return value;
		}

		private void checkScalar(ParameterRule rule, String path, Object value) throws IAMSecurityException {
			String text = value.toString();
			String type = rule.getDataType() != null ? rule.getDataType() : "String";
			try {
				switch (type) {
				case "int":
					Integer.parseInt(text.trim());
					break;
				case "long":
					Long.parseLong(text.trim());
					break;
				case "float":
				case "double":
					Double.parseDouble(text.trim());
					break;
				case "boolean":
					if (!"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim())) {
						throw new NumberFormatException(text);
					}
					break;
				default:
				}
			} catch (NumberFormatException ex) {
				throw violation("UNMATCHED_DATA_TYPE", rule, path, value);
			}
			if (rule.getMaxLength() >= 0 && text.length() > rule.getMaxLength()) {
				throw violation("MORE_THAN_MAX_LENGTH", rule, path, value);
			}
			if (text.length() < rule.getMinLength()) {
				throw violation("LESS_THAN_MIN_LENGTH", rule, path, value);
			}
			String regex = rule.getAllowedValueRegex();
			if (regex != null) {
				RegexRule regexRule = props.getRegexes().get(regex);
				if (!(regexRule != null ? regexRule : new RegexRule(regex, regex)).matches(text)) {
					throw violation("PATTERN_NOT_MATCHED", rule, path, value);
				}
			}
		}

		private JSONArray checkArray(ParameterRule rule, String path, JSONArray array) throws IAMSecurityException {
			String size = rule.getArraySize();
			if (size != null) {
				String[] range = size.split("-");
				int min = Integer.parseInt(range[0].trim());
				int max = range.length > 1 ? Integer.parseInt(range[1].trim()) : min;
				if (array.length() < min || array.length() > max) {
					throw violation("ARRAY_SIZE_OUT_OF_RANGE", rule, path, array.length());
				}
			}
			JSONArray validated = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				Object element = array.opt(i);
				if (element instanceof JSONObject) {
					validated.put(checkObject(rule, path + "[" + i + "]", (JSONObject) element));
				} else if (element instanceof JSONArray || hasTemplate(rule)) {
					throw violation("UNMATCHED_DATA_TYPE", rule, path + "[" + i + "]", element);
				} else {
					validated.put(element);
				}
			}
			return validated;
		}

		private boolean hasTemplate(ParameterRule rule) {
			return rule.isDynamicJSONTemplate() || rule.getJSONTemplate() != null;
		}

		/** Checks the keys of the object against the rule's template; an object without template passes as it is. */
		private JSONObject checkObject(ParameterRule rule, String path, JSONObject obj) throws IAMSecurityException {
			JSONTemplateRule template = null;
			if (rule.isDynamicJSONTemplate()) {
				try {
					template = props.getDynamicTemplate(request, rule.getParamName(), obj.keySet());
				} catch (Exception ex) {
					throw new IAMSecurityException("JSON_TEMPLATE_NOT_FOUND", path + " (" + ex + ")");
				}
				if (template == null) {
					throw violation("JSON_TEMPLATE_NOT_FOUND", rule, path, null);
				}
			} else if (rule.getJSONTemplate() != null) {
				template = props.getTemplate(rule.getJSONTemplate());
				if (template == null) {
					throw new IAMSecurityException("JSON_TEMPLATE_NOT_FOUND", path + " (template " + rule.getJSONTemplate() + ")");
				}
			}
			if (template == null) {
				return obj;
			}
			JSONObject validated = new JSONObject();
			for (String key : obj.keySet()) {
				ParameterRule keyRule = template.getKeyRules().get(key);
				if (keyRule == null) {
					if (!template.allowsOtherKeys()) {
						throw new IAMSecurityException("EXTRA_KEY_FOUND_IN_JSON", path + "." + key);
					}
					validated.put(key, obj.get(key));
					continue;
				}
				try {
					validated.put(key, check(keyRule, path + "." + key, obj.get(key), false));
				} catch (IAMSecurityException ex) {
					if (!keyRule.isAllowInvalid()) {
						throw ex;
					}
				}
			}
			for (ParameterRule keyRule : template.getKeyRules().values()) {
				if (keyRule.getMinOccurrences() > 0 && !obj.has(keyRule.getParamName())) {
					throw violation("LESS_THAN_MIN_OCCURANCE", keyRule, path + "." + keyRule.getParamName(), null);
				}
			}
			return validated;
		}

		private static IAMSecurityException violation(String code, ParameterRule rule, String path, Object value) {
			String shown = value == null || rule.isSecret() ? "" : " (value " + abbreviate(value.toString()) + ")";
			return new IAMSecurityException(code, path + shown + " breaks " + rule);
		}

		private static String abbreviate(String text) {
			return text.length() > 60 ? text.substring(0, 60) + "..." : text;
		}
	}
}
