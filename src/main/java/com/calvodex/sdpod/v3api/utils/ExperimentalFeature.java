/*
 * Names experimental API behaviours. A feature counts as enabled only when an API interface
 * implementation exists and reports it on for the given entity; isEnabled asks with a null entity.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public enum ExperimentalFeature {

	INTEGER_IN_EBO,
	CLONE_REQUEST_POLICY,
	DYNAMIC_TABLE_JOIN,
	LOCATION_HEADER,
	TRANSLATION,
	LOCALIZATION,
	RETAIN_NUMERIC_BASETYPE,
	COLLECTION_NEW_CRITI_IMPL,
	PRIMITIVE_COLLECTION_SEARCH,
	USE_SECONDARY_DB,
	;

	public boolean isEnabledForEntity(Entity entity) {
		if(ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			return ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(this, entity);
		}
		return false;
	}

	public boolean isEnabled() {
		return isEnabledForEntity(null);
	}
}
