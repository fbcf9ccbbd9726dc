/*
 * Holds one record change in final fields set once by the constructor: the entity, the operation,
 * the record id, and the beans after and before the change. The getters expose the entity,
 * operation, id and new bean, and toString gives a short line for logs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * One record added, edited or deleted by a request, delivered to the listeners after the commit.
 */
public class EntityEvent {

	private final Entity entity;
	private final EntityOperation operation;
	private final Long entityId;
	private final EntityBeanObject newBean;
	private final EntityBeanObject oldBean;

	public EntityEvent(Entity entity, EntityOperation operation, Long entityId, EntityBeanObject newBean, EntityBeanObject oldBean) {
		this.entity = entity;
		this.operation = operation;
		this.entityId = entityId;
		this.newBean = newBean;
		this.oldBean = oldBean;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityOperation getOperation() {
		return operation;
	}

	public Long getEntityId() {
		return entityId;
	}

	public EntityBeanObject getNewBean() {
		return newBean;
	}

	@Override
	public String toString() {
		// Joins the entity name, operation and id with spaces. A null entity prints "null" in its
		// place.
		return (entity != null ? entity.getName() : null) + " " + operation + " " + entityId;
	}
}
