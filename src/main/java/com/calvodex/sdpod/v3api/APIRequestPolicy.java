/*
 * Holds the handling settings of one request as public fields: by default the request comes from
 * an external client, authorization and basic validation are not skipped, and input validation and
 * role checks are listed to run. getValidations hands out the live list, so callers add or remove
 * validation types in place.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a request is to be handled: where it comes from, what is skipped and which validations run.
 */
public class APIRequestPolicy implements Cloneable {

	public enum RequestSourceEnum {
		INTERNAL_CALL, MOBILE_CLIENT, SDP_CLIENT, EXTERNAL_CLIENT
	}

	public boolean skipAuthorization = false;
	public boolean skipBasicValidation = false;
	public boolean isImport = false;
	public boolean isRetrospectiveImport = false;
	public boolean fromClient = false;
	public boolean fromReport = false;
	public boolean trackInputKeys = false;
	public RequestSourceEnum requestSource = RequestSourceEnum.EXTERNAL_CLIENT;
	public String apiClient = null;

	private List<APIRequestValidator.ValidationType> validations = new ArrayList<>(
			Arrays.asList(APIRequestValidator.ValidationType.INPUT_VALIDATION, APIRequestValidator.ValidationType.ROLE_CHECK));

	public List<APIRequestValidator.ValidationType> getValidations() {
		return validations;
	}

	@Override
	public APIRequestPolicy clone() {
		try {
			APIRequestPolicy copy = (APIRequestPolicy) super.clone();
			// super.clone copies only the list reference, so without this new list a validation
			// type added to a copy would also appear in the policy it was cloned from.
			copy.validations = new ArrayList<>(validations);
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
