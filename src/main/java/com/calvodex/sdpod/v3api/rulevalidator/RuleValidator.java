package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Checks the field names of a criteria rule against an entity ("status.name" and "udf_fields.x"
 * forms reach into a referenced entity or a UDF holder).
 */
public class RuleValidator {

	private final Entity entity;

	public RuleValidator(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Returns the field the name stands for; throws when the entity has no such field.
	 */
	public Field validateField(String fieldName) throws RuleParserException {
		Field field = null;
		try {
			field = EntityFields.getFieldByAbsoluteName(entity, fieldName);
		} catch (RuntimeException ex) {
			// an unresolvable name is reported below as an unknown field
		}
		if (field == null) {
			throw new RuleParserException("Unknown field in criteria: " + fieldName);
		}
		return field;
	}
}
