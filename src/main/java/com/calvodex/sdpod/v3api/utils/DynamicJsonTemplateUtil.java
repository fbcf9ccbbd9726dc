package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * The program's template util: the security filter (conf/security.json "dynamic_template_util")
 * asks it for the input rules of dynamic entities. The value templates it names per field type
 * are defined in conf/security.json.
 */
public class DynamicJsonTemplateUtil extends AbstractDynamicJsonTemplateUtil {

	/**
	 * The template of a value of the type: date, time and sequence-number values {"value", "display_value"}, time
	 * differences {"hours", "minutes", "value"}, costs {"value", "secondary_currency",
	 * "display_value"}; none for types whose value is not an object of known keys.
	 */
	@Override
	protected String getJsonTemplateForDataType(FieldType fieldType) {
		switch (fieldType) {
		case DATE:
		case DATETIME:
		case SEQUENCE_NUMBER:
			return "value_object";
		case TIMEDIFF:
			return "timediff_value";
		case COST:
			return "cost_value";
		default:
			return null;
		}
	}
}
