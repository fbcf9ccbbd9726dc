package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check looks at: the entity, the operation, how the record was reached and
 * the stored record of an edit.
 */
public class AuthInfo {

	public Entity entity;
	public EntityOperation operation;
	public Field referringField;
	public NavigationInfo parentInfo;
	public EntityBeanObject oldBean;
	public boolean isGetList = false;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this.entity = entity;
		this.operation = operation;
	}
}
