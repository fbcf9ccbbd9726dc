// A small stand-in for an outside library (a validation framework) that cannot be had, written from this project's calls.
package com.adventnet.mspdesk.validator.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * An outside validation framework whose rules no caller shows: this stand-in configures none, so
 * every input passes.
 */
public class MSPV3ValidationFWUtil {

	private static final MSPV3ValidationFWUtil INSTANCE = new MSPV3ValidationFWUtil();

	public static MSPV3ValidationFWUtil getInstance() {
		return INSTANCE;
	}

	/** Accepts the input: no rules are configured for any entity. */
	public void validateInputJSON(String entityName, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject bean) {
	}
}
