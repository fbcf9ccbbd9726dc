package com.calvodex.sdpod.v3api.rule;

import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.ServiceTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * RuleParser on the CRITERIA field of request (alert_rule), beyond the unknown-field case of
 * FieldValidationTest: arrays joined by a logical operator, a field of a referenced entity, and the
 * rules refused with 4001 naming the field.
 */
public class CriteriaFieldTest extends ServiceTestBase {

	private static Response add(String rule) throws Exception {
		return call("POST", "/requests", "{\"request\":{\"subject\":\"criteria\",\"alert_rule\":" + rule + "}}");
	}

	private static void assertRefused(Response r) {
		assertEquals(400, r.status);
		JSONObject message = r.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"));
		assertEquals("alert_rule", message.getString("field"));
	}

	@Test
	public void arrayJoinedByLogicalOperatorIsAccepted() throws Exception {
		assertEquals(200, add("[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"},"
				+ "{\"field\":\"status.name\",\"condition\":\"is\",\"value\":\"Open\",\"logical_operator\":\"OR\"}]").status);
	}

	@Test
	public void badLogicalOperatorOrMissingConditionIsRefused() throws Exception {
		assertRefused(add("[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"},"
				+ "{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"y\",\"logical_operator\":\"xor\"}]"));
		assertRefused(add("{\"field\":\"subject\",\"value\":\"x\"}"));
		assertRefused(add("[{\"field\":\"status.no_such_field\",\"condition\":\"is\",\"value\":\"x\"}]"));
	}
}
