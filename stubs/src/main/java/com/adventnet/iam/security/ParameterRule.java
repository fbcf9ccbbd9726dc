// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import org.json.JSONObject;

/**
 * The rule of one request parameter or one key of a JSON value: its data type ("String", "int",
 * "long", "float", "double", "boolean", "JSONObject", "JSONArray", alternatives joined by "|"),
 * length limits (-1: no limit), allowed-value regex (a name of the rules file's regexes or the
 * pattern itself), array size ("min-max"), JSON template (named in the rules file, or dynamic:
 * built per request by the configured template util), minimum occurrences (1: mandatory),
 * whether the value is secret (kept out of error texts) and whether an invalid value is only
 * dropped instead of failing the request.
 */
public class ParameterRule {

	/** The length limit of a value whose rule sets none. */
	public static final int DEFAULT_MAX_LENGTH = 255;

	private String paramName;
	private String dataType;
	private String allowedValueRegex;
	private int maxLength = DEFAULT_MAX_LENGTH;
	private int minLength = 0;
	private int minOccurrences = 0;
	private String xssValidation;
	private String arraySize;
	private boolean secret;
	private boolean allowInvalid;
	private boolean dynamicJSONTemplate;
	private String jsonTemplate;

	public ParameterRule() {
	}

	/** A rule from the rules file, e.g. {"name": "subject", "type": "String", "max_len": 250}. */
	static ParameterRule fromJSON(JSONObject json) {
		ParameterRule rule = new ParameterRule();
		rule.paramName = json.getString("name");
		rule.dataType = json.optString("type", null);
		rule.allowedValueRegex = json.optString("regex", null);
		rule.maxLength = json.optInt("max_len", DEFAULT_MAX_LENGTH);
		rule.minLength = json.optInt("min_len", 0);
		rule.minOccurrences = json.optInt("min_occurrences", 0);
		rule.arraySize = json.optString("array_size", null);
		rule.secret = json.optBoolean("secret", false);
		rule.allowInvalid = json.optBoolean("allow_invalid", false);
		rule.dynamicJSONTemplate = json.optBoolean("dynamic_template", false);
		rule.jsonTemplate = json.optString("template", null);
		return rule;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAllowedValueRegex() {
		return allowedValueRegex;
	}

	public void setAllowedValueRegex(String allowedValueRegex) {
		this.allowedValueRegex = allowedValueRegex;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMinOccurrences() {
		return minOccurrences;
	}

	public void setMinOccurrences(int minOccurrences) {
		this.minOccurrences = minOccurrences;
	}

	/** Kept with the rule; this stand-in filters no HTML. */
	public void setXSSValidation(String xssValidation) {
		this.xssValidation = xssValidation;
	}

	public String getArraySize() {
		return arraySize;
	}

	public void setArraySize(String arraySize) {
		this.arraySize = arraySize;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public boolean isAllowInvalid() {
		return allowInvalid;
	}

	public void setAllowInvalid(boolean allowInvalid) {
		this.allowInvalid = allowInvalid;
	}

	public boolean isDynamicJSONTemplate() {
		return dynamicJSONTemplate;
	}

	public void setDynamicJSONTemplate(boolean dynamicJSONTemplate) {
		this.dynamicJSONTemplate = dynamicJSONTemplate;
	}

	public String getJSONTemplate() {
		return jsonTemplate;
	}

	public void setJSONTemplate(String jsonTemplate) {
		this.jsonTemplate = jsonTemplate;
	}

	@Override
	public String toString() {
		return "{name: " + paramName + ", type: " + dataType + ", max_len: " + maxLength + ", regex: " + allowedValueRegex
				+ ", template: " + (dynamicJSONTemplate ? "(dynamic)" : jsonTemplate) + ", xss: " + xssValidation + "}";
	}
}
