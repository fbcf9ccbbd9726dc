package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a criteria value: one rule {"field": "subject", "condition": "is", "value": "x"} or an
 * array of them joined by "logical_operator" ("and" / "or"). Each field name is checked by the
 * given validator.
 */
public class RuleParser {

	private RuleParser() {
	}

	/**
	 * Returns a checked copy of the rule (logical operator in lower case).
	 */
	public static Object getRule(JSONObject rule, RuleValidator validator) throws RuleParserException {
		if (rule == null) {
			throw new RuleParserException("Empty criteria");
		}
		String field = rule.optString("field", "").trim();
		String condition = rule.optString("condition", "").trim();
		if (field.isEmpty()) {
			throw new RuleParserException("Criteria without field: " + rule);
		}
		if (condition.isEmpty()) {
			throw new RuleParserException("Criteria without condition: " + rule);
		}
		if (validator != null) {
			validator.validateField(field);
		}
		JSONObject parsed = new JSONObject();
		parsed.put("field", field);
		parsed.put("condition", condition);
		if (rule.has("value")) {
			parsed.put("value", rule.get("value"));
		}
		if (rule.has("logical_operator")) {
			String operator = rule.optString("logical_operator", "").trim().toLowerCase();
			if (!"and".equals(operator) && !"or".equals(operator)) {
				throw new RuleParserException("Invalid logical operator: " + rule.opt("logical_operator"));
			}
			parsed.put("logical_operator", operator);
		}
		return parsed;
	}

	/**
	 * Every element must be a rule object; an empty array is no criteria.
	 */
	public static Object getRule(JSONArray rules, RuleValidator validator) throws RuleParserException {
		if (rules == null || rules.isEmpty()) {
			throw new RuleParserException("Empty criteria");
		}
		JSONArray parsed = new JSONArray();
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			if (rule == null) {
				throw new RuleParserException("Criteria element is not an object: " + rules.opt(i));
			}
			parsed.put(getRule(rule, validator));
		}
		return parsed;
	}
}
