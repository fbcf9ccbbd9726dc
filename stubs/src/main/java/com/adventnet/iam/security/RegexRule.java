// A small stand-in for an outside library (a request security filter) that cannot be had, written from this project's calls.
package com.adventnet.iam.security;

import java.util.regex.Pattern;

/**
 * A named regular expression of the rules file; a value matches when the whole value matches.
 */
public class RegexRule {

	private final String name;
	private final Pattern pattern;

	public RegexRule(String name, String regex) {
		this.name = name;
		this.pattern = Pattern.compile(regex);
	}

	public boolean matches(String value) {
		return pattern.matcher(value).matches();
	}

	@Override
	public String toString() {
		return name + "=" + pattern.pattern();
	}
}
