package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the handlers that serve the records of one entity. The operations below are what a
 * handler must provide; the authorisation check and the row and navigation hooks have working
 * defaults.
 */
public abstract class AbstractEntityHandler implements EntityHandler {

	protected Entity entity;

	public AbstractEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * A record reached through a URL such as /requests/{id}/notes is only served when every parent
	 * record on the way exists (each parent's handler is asked through isValidEntity); with an id,
	 * the record itself must exist too.
	 */
	public boolean isAuthorized(AuthInfo authInfo, Object entityId, Object bean, APIRequest request) throws Exception {
		for (NavigationInfo info = authInfo != null ? authInfo.parentInfo : null; info != null; info = info.getGrandParentInfo()) {
			if (info.getParentEntity() == null || info.getParentId() == null) {
				continue;
			}
			AbstractEntityHandler parentHandler = (AbstractEntityHandler) info.getParentEntity().getHandlerInstance();
			if (!parentHandler.isValidEntity(new Long[] { info.getParentId() })) {
				return false;
			}
		}
		if (entityId instanceof Long) {
			return isValidEntity(new Long[] { (Long) entityId });
		}
		return true;
	}

	/**
	 * Hook to set further columns of a row written for the field. Nothing to add by default.
	 */
	public void setAdditionalValuesInRow(Row row, Field field) throws SDPAPIException {
	}

	/**
	 * Hook called on the referenced entity's handler when a reference to one of its records
	 * changes (old value to new value). Referenced records keep no back-link by default.
	 */
	public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {
	}

	/**
	 * Lets a handler rewrite the navigation chain above one of its records; unchanged by default.
	 */
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		return info;
	}

	public abstract void add(APIRequest apiRequest) throws Exception;

	public abstract void edit(APIRequest apiRequest) throws Exception;

	public abstract ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception;

	public abstract APIResult getEntity(Long id, APIRequest apiRequest) throws Exception;

	public abstract APIResult delete(APIRequest apiRequest) throws Exception;

	public abstract JSONObject get(Long id) throws Exception;

	public abstract JSONObject get(APIRequest apiRequest) throws Exception;

	public abstract void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation operation) throws Exception;

	public abstract Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception;

	public abstract JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB) throws Exception;

	protected abstract Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception;

	protected abstract boolean isTrashable();

	public abstract boolean isTrashedInstance(EntityBeanObject bean);

	protected abstract void moveToTrash(APIRequest request) throws Exception;

	protected abstract void restoreFromTrash(APIRequest request) throws Exception;

	protected abstract Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria);

	public abstract boolean isValidEntity(Long[] ids) throws Exception;
}
