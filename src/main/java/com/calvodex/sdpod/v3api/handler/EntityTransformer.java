package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts the values of one entity between their API form and their stored form. Values go to the
 * database through their FieldType (FieldType.valueOf) and come back through
 * FieldType.getValueToDisplay, e.g. a DATETIME as {"value","display_value"} and a reference id as a
 * partial object of the referenced entity. Entities may name a subclass to change single fields.
 */
public class EntityTransformer {

	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/**
	 * The stored form of an input value; null, JSON null and blank give null.
	 */
	public Object getValueToStore(Field field, Object value) throws Exception {
		FieldType type = field.getFieldType();
		if (type == null) {
			return value == JSONObject.NULL ? null : value;
		}
		return type.valueOf(field, value);
	}

	/**
	 * The API form of a stored value; a missing value gives JSON null. A reference value (an id or
	 * a list of ids) becomes the partial data of the referenced entity.
	 */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return JSONObject.NULL;
		}
		if (field.getRefEntity() != null) {
			Object partial = value instanceof JSONObject || value instanceof JSONArray ? value : FieldType.REFERED_FIELD.getValueToDisplay(value, field);
			return EntityBeanObject.toBeanValue(field, partial, false);
		}
		FieldType type = field.getFieldType();
		Object display = type != null ? type.getValueToDisplay(value, field) : value;
		return display == null ? JSONObject.NULL : display;
	}

	public Object getValueFromDOForField(Field field, DataObject dobj) throws Exception {
		if (field.getTableName() == null || !dobj.containsTable(field.getTableName())) {
			return null;
		}
		return dobj.getFirstValue(field.getTableName(), field.getColumnName());
	}

	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		entityJSON.put(field, getTransformedValue(field, value, listInfo));
	}

	/**
	 * A list of ids (reference collections) fills the whole array at once; any other value is
	 * appended to the field's array.
	 */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		if (value instanceof List) {
			Object transformed = getTransformedValue(field, value, listInfo);
			entityJSON.put(field, transformed instanceof JSONArray ? transformed : new JSONArray());
			return;
		}
		JSONArray arr = entityJSON.has(field) && !entityJSON.isNull(field) ? entityJSON.getJSONArray(field) : null;
		if (arr == null) {
			arr = new JSONArray();
			entityJSON.put(field, arr);
		}
		if (value != null) {
			arr.put(getTransformedValue(field, value, listInfo));
		}
	}

	/**
	 * The stored HTML is shown as it is (no attachment store is kept for inline content).
	 */
	public void putHTMLDescription(DataObject dobj, EntityBeanObject entityJSON, Field field, Long id, String htmlContent) throws Exception {
		putInJSONObject(entityJSON, field, htmlContent, null);
	}

	/**
	 * One column "field#refField" of a list row: fills refField inside the field's reference
	 * object. A null identifier makes the whole reference null.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field field, Entity refEntity, Field refEntityField, Object value, ListInfo listInfo) throws Exception {
		if (entityJSON.has(field) && entityJSON.isNull(field)) {
			return;
		}
		if (refEntityField.isIdentifier() && value == null) {
			entityJSON.put(field, JSONObject.NULL);
			return;
		}
		EntityBeanObject refObj = entityJSON.has(field) ? entityJSON.getEntityBeanObject(field) : null;
		if (refObj == null) {
			refObj = EntityBeanObject.getNewBeanObject(refEntity);
			entityJSON.put(field, refObj);
		}
		refObj.put(refEntityField.getName(), refEntity.getTransformer().getTransformedValue(refEntityField, value, listInfo));
	}

	/**
	 * Called once per list with all rows keyed by id, before the rows are rendered; a subclass may
	 * load what the rows need in one go. The default rendering needs nothing more.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rows) throws Exception {
	}

	/**
	 * Last step for every record built from the database: a record read through a parent (e.g.
	 * /requests/{id}/notes) keeps that parent. Values of columns that match no field
	 * (additionalInfo) are not part of the API form and are left out.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
		if (navigationInfo != null) {
			entityJSON.setParentInfo(navigationInfo);
		}
	}
}
