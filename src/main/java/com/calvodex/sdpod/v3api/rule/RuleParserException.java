package com.calvodex.sdpod.v3api.rule;

/**
 * A criteria rule that cannot be parsed: a missing part, a bad logical operator or an unknown
 * field.
 */
public class RuleParserException extends Exception {

	public RuleParserException(String message) {
		super(message);
	}
}
