package com.calvodex.sdpod.v3api.interfaces;

/**
 * A custom validator of one input field, handed out by ApiInterface.getCustomFieldValidatorInstance.
 */
public interface APIFieldCustomValidator {
}
