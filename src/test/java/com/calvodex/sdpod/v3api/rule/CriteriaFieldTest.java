package com.calvodex.sdpod.v3api.rule;

import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.ServiceTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The CRITERIA field of request (alert_rule) is parsed by RuleParser on add: known fields pass,
 * an unknown field or a bad logical operator is refused with 4001 naming the field.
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
	public void validRulesAreAccepted() throws Exception {
		assertEquals(200, add("{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"}").status);
		assertEquals(200, add("[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"},"
				+ "{\"field\":\"status.name\",\"condition\":\"is\",\"value\":\"Open\",\"logical_operator\":\"OR\"}]").status);
	}

	@Test
	public void unknownFieldOrBadOperatorIsRefused() throws Exception {
		assertRefused(add("{\"field\":\"no_such_field\",\"condition\":\"is\",\"value\":\"x\"}"));
		assertRefused(add("[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"x\"},"
				+ "{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"y\",\"logical_operator\":\"xor\"}]"));
		assertRefused(add("{\"field\":\"subject\",\"value\":\"x\"}"));
	}
}
