// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rule of one HTTP method of a URL: the parameters it accepts and the roles of which the
 * caller needs one (null: any caller).
 */
public class ActionRule {

	private final String method;
	private final List<String> roles;
	private final Map<String, ParameterRule> paramRules = new LinkedHashMap<>();

	/** From the rules file, e.g. {"roles": ["SDAdmin"], "params": [{"name": "input_data", ...}]}. */
	ActionRule(String method, JSONObject json) {
		this.method = method;
		JSONArray roleArr = json.optJSONArray("roles");
		if (roleArr != null) {
			roles = new ArrayList<>();
			for (int i = 0; i < roleArr.length(); i++) {
				roles.add(roleArr.getString(i));
			}
		} else {
			roles = null;
		}
		JSONArray params = json.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			ParameterRule rule = ParameterRule.fromJSON(params.getJSONObject(i));
			paramRules.put(rule.getParamName(), rule);
		}
	}

	public List<String> getRoles() {
		return roles;
	}

	Map<String, ParameterRule> getParamRules() {
		return paramRules;
	}

	@Override
	public String toString() {
		return method + " roles: " + roles + " params: " + paramRules.values();
	}
}
