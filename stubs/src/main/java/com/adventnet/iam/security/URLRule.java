// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The rule of one URL: its path (in the rules file "{id}" stands for a number and "{name}" for
 * one path segment) and an action rule per HTTP method. This stand-in keeps one action rule per
 * method, under the default action value.
 */
public class URLRule {

	private final String path;
	private final Pattern pattern;
	private final Map<String, Map<String, ActionRule>> actionRuleLookupMap = new HashMap<>();

	/** From the rules file, e.g. {"path": "/api/v3/requests/{id}", "methods": {"GET": {}, "PUT": {...}}}. */
	URLRule(JSONObject json) {
		path = json.getString("path");
		String regex = Pattern.quote(path).replace("{id}", "\\E[0-9]+\\Q").replace("{name}", "\\E[^/]+\\Q");
		pattern = Pattern.compile(regex);
		JSONObject methods = json.getJSONObject("methods");
		for (String method : methods.keySet()) {
			Map<String, ActionRule> actions = new HashMap<>();
			actions.put(SecurityUtil.DEFAULT_ACTION_VALUE, new ActionRule(method.toUpperCase(), methods.getJSONObject(method)));
			actionRuleLookupMap.put(method.toUpperCase(), actions);
		}
	}

	boolean matches(String uri) {
		return pattern.matcher(uri).matches();
	}

	public Map<String, Map<String, ActionRule>> getActionRuleLookupMap() {
		return actionRuleLookupMap;
	}

	/** No URL of this stand-in selects its action by a parameter: the default action applies. */
	public String getActionParamName() {
		return null;
	}

	@Override
	public String toString() {
		return path;
	}
}
