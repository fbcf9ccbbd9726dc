// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The security rules of one context, read from the class-path JSON file the context names:
 * <pre>
 * {"dynamic_template_util": "&lt;class with getDynamicJSONTemplateRule(HttpServletRequest, String, Set)&gt;",
 *  "regexes": {"&lt;name&gt;": "&lt;pattern&gt;"},
 *  "templates": {"&lt;name&gt;": {"allow_other_keys": false, "keys": [&lt;parameter rule&gt;, ...]}},
 *  "urls": [{"path": "/api/v3/requests/{id}", "methods": {"GET": {}, "PUT": {"roles": [...], "params": [&lt;parameter rule&gt;]}}}]}
 * </pre>
 * A parameter rule: {"name", "type", "max_len", "min_len", "regex", "array_size", "template",
 * "dynamic_template", "min_occurrences", "secret", "allow_invalid"} (see ParameterRule).
 */
public class SecurityFilterProperties {

	private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
	private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();
	private static volatile SecurityFilterProperties firstLoaded;

	private final String context;
	private final List<URLRule> urlRules = new ArrayList<>();
	private final Map<String, RegexRule> regexes = new ConcurrentHashMap<>();
	private final Map<String, JSONTemplateRule> templates = new ConcurrentHashMap<>();
	private final String dynamicTemplateUtilClass;
	private Object dynamicTemplateUtil;
	private Method dynamicTemplateMethod;

	private SecurityFilterProperties(String context, JSONObject rules) {
		this.context = context;
		JSONObject regexJSON = rules.optJSONObject("regexes", new JSONObject());
		for (String name : regexJSON.keySet()) {
			addRegularExpressions(name, regexJSON.getString(name));
		}
		JSONObject templateJSON = rules.optJSONObject("templates", new JSONObject());
		for (String name : templateJSON.keySet()) {
			JSONObject template = templateJSON.getJSONObject(name);
			List<ParameterRule> keyRules = new ArrayList<>();
			JSONArray keys = template.optJSONArray("keys", new JSONArray());
			for (int i = 0; i < keys.length(); i++) {
				keyRules.add(ParameterRule.fromJSON(keys.getJSONObject(i)));
			}
			templates.put(name, new JSONTemplateRule(keyRules, template.optBoolean("allow_other_keys", false)));
		}
		JSONArray urls = rules.optJSONArray("urls", new JSONArray());
		for (int i = 0; i < urls.length(); i++) {
			urlRules.add(new URLRule(urls.getJSONObject(i)));
		}
		dynamicTemplateUtilClass = rules.optString("dynamic_template_util", null);
	}

	/** The rules of the context (a class-path resource); null when there is no such file. */
	public static SecurityFilterProperties getInstance(String context) {
		SecurityFilterProperties props = INSTANCES.get(context);
		if (props == null) {
			synchronized (INSTANCES) {
				props = INSTANCES.get(context);
				if (props == null) {
					props = load(context);
					if (props != null) {
						INSTANCES.put(context, props);
						if (firstLoaded == null) {
							firstLoaded = props;
						}
					}
				}
			}
		}
		return props;
	}

	/** The rules of the context of the API request the given request wraps, else the first loaded. */
	public static SecurityFilterProperties getInstance(HttpServletRequest request) {
		ServletRequest req = request;
		while (req != null) {
			if (req instanceof APIRequestWrapper) {
				return getInstance(((APIRequestWrapper) req).getSecurityContext());
			}
			req = req instanceof ServletRequestWrapper ? ((ServletRequestWrapper) req).getRequest() : null;
		}
		return firstLoaded;
	}

	private static SecurityFilterProperties load(String context) {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(context)) {
			if (in == null) {
				LOGGER.log(Level.WARNING, "No security rules file {0}", context);
				return null;
			}
			return new SecurityFilterProperties(context, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot read the security rules file " + context, ex);
		}
	}

	/** The first URL rule whose path matches the whole URI; null when none does. */
	public URLRule getURLRule(String uri) {
		for (URLRule rule : urlRules) {
			if (rule.matches(uri)) {
				return rule;
			}
		}
		return null;
	}

	public Map<String, RegexRule> getRegexes() {
		return regexes;
	}

	public void addRegularExpressions(String name, String regex) {
		regexes.put(name, new RegexRule(name, regex));
	}

	JSONTemplateRule getTemplate(String name) {
		return templates.get(name);
	}

	/** Asks the configured template util for the rule of the JSON value of paramName (null: no util configured). */
	JSONTemplateRule getDynamicTemplate(HttpServletRequest request, String paramName, Set<String> keyNames) throws Exception {
		if (dynamicTemplateUtilClass == null) {
			return null;
		}
		synchronized (this) {
			if (dynamicTemplateUtil == null) {
				Class<?> cls = Class.forName(dynamicTemplateUtilClass);
				dynamicTemplateMethod = cls.getMethod("getDynamicJSONTemplateRule", HttpServletRequest.class, String.class, Set.class);
				dynamicTemplateUtil = cls.getDeclaredConstructor().newInstance();
			}
		}
		return (JSONTemplateRule) dynamicTemplateMethod.invoke(dynamicTemplateUtil, request, paramName, keyNames);
	}

	@Override
	public String toString() {
		return context;
	}
}
