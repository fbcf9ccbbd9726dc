package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Validates and pre-processes a record before it is added or edited; oldBean is null on add.
 */
public interface EntityValidator {

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;
}
