package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * One hop of a nested URL such as /requests/{id}/notes: the parent entity, the parent record id,
 * the parent's field that leads to the child, and the hop before it (the grandparent), if any.
 */
public class NavigationInfo implements Cloneable {

	private Entity parentEntity;
	private Long parentId;
	private Field refField;
	private NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	public Field getRefField() {
		return refField;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}

	/**
	 * Tells the parent's handler that a child record was added (or changed) under this hop, so
	 * that it links the child to the parent record in the same DO (for instance a mapping row in
	 * the referring field's table).
	 */
	public void notifyParent(DataObject childDO, Entity childEntity, Object childId, EntityOperation operation) throws Exception {
		if (parentEntity == null) {
			return;
		}
		AbstractEntityHandler parentHandler = (AbstractEntityHandler) parentEntity.getHandlerInstance();
		parentHandler.addMappingRowsForSubEntity(this, childEntity, childDO, childId, operation);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
