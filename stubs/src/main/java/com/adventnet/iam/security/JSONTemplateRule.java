// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of the keys of a JSON object. A key without a rule is refused unless the template
 * allows other keys (only a template of the rules file can).
 */
public class JSONTemplateRule {

	private final Map<String, ParameterRule> keyRules = new LinkedHashMap<>();
	private boolean allowOtherKeys;

	public JSONTemplateRule(List<ParameterRule> keyRules) {
		for (ParameterRule rule : keyRules) {
			this.keyRules.put(rule.getParamName(), rule);
		}
	}

	JSONTemplateRule(List<ParameterRule> keyRules, boolean allowOtherKeys) {
		this(keyRules);
		this.allowOtherKeys = allowOtherKeys;
	}

	public Map<String, ParameterRule> getKeyRules() {
		return keyRules;
	}

	public boolean allowsOtherKeys() {
		return allowOtherKeys;
	}
}
