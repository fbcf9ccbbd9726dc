package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of one entity (or relationship) as JSON. Values of reference fields are held as
 * EntityBeanObjects of the referenced entity (arrays of them for collections); the values of UDFs
 * live inside the object of their holder field. The bean can record which keys the user gave.
 */
public class EntityBeanObject extends JSONObject {

	private final Entity entity;
	private NavigationInfo parentInfo;
	private boolean partialObject = false;
	private boolean notFilled = false;
	// Keys the user gave ("holder.key" for nested ones); null when the keys were never tracked
	private Set<String> userGivenKeys = null;
	private boolean trackKeys = false;

	protected EntityBeanObject(Entity entity) {
		super();
		this.entity = entity;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
		return new EntityBeanObject(entity);
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) throws Exception {
		return getNewBeanObject(entity, json, false);
	}

	/**
	 * With trackInputKeys the keys of the given object are recorded as given by the user.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json, boolean trackInputKeys) throws Exception {
		EntityBeanObject bean = new EntityBeanObject(entity);
		if (trackInputKeys) {
			bean.trackUserGivenJSONKeys(true);
		}
		if (json != null && json != JSONObject.NULL) {
			bean.merge(json);
		}
		if (trackInputKeys) {
			bean.trackUserGivenJSONKeys(false);
		}
		return bean;
	}

	public static com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto getEntityBeanObjectProto(EntityBeanObject bean) throws Exception {
		com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Builder builder = com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.newBuilder();
		String entityName = bean.getEntityOrRelationName();
		if (entityName != null) {
			builder.setEntityName(entityName);
		}
		Long id = bean.getId();
		if (id != null) {
			builder.setId(id);
			builder.setHasId(true);
		}
		builder.setJson(bean.toString());
		return builder.build();
	}

	public static EntityBeanObject getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto proto) throws Exception {
		Entity entity = proto.getEntityName().isEmpty() ? null : Entity.getByName(proto.getEntityName());
		JSONObject json = proto.getJson().isEmpty() ? null : new JSONObject(proto.getJson());
		EntityBeanObject bean = getNewBeanObject(entity, json);
		if (proto.getHasId()) {
			bean.setId(proto.getId());
		}
		return bean;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getEntityOrRelationName() {
		return entity != null ? entity.getName() : null;
	}

	private String getIdFieldName() {
		Field idField = null;
		if (entity != null) {
			try {
				idField = EntityFields.getIdentifierField(entity);
			} catch (RuntimeException ex) {
				// an entity without identifier field keeps its id under "id"
			}
		}
		return idField != null ? idField.getName() : "id";
	}

	/**
	 * The value of the identifier field as a Long; null when absent, null or not a number.
	 */
	public Long getId() {
		Object id = opt(getIdFieldName());
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		if (id instanceof String) {
			try {
				return Long.valueOf(((String) id).trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	public void setId(Long id) {
		put(getIdFieldName(), id == null ? JSONObject.NULL : id);
	}

	public void setParentInfo(NavigationInfo parentInfo) {
		this.parentInfo = parentInfo;
	}

	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	public void setNotFilled(boolean notFilled) {
		this.notFilled = notFilled;
	}

	/**
	 * Turned on, the keys present now and every key put while it stays on are recorded as given by
	 * the user (nested keys as "holder.key"). Turned off, the recorded keys are kept.
	 */
	public void trackUserGivenJSONKeys(boolean track) {
		if (track) {
			if (userGivenKeys == null) {
				userGivenKeys = new HashSet<>();
			}
			for (String key : keySet()) {
				recordKey(key, opt(key));
			}
		}
		this.trackKeys = track;
	}

	/**
	 * True for every name when the keys of this bean were never tracked.
	 */
	public boolean isUserGivenField(String name) {
		return userGivenKeys == null || userGivenKeys.contains(name);
	}

	private void recordKey(String key, Object value) {
		userGivenKeys.add(key);
		if (value instanceof JSONObject) {
			recordNestedKeys(key, (JSONObject) value);
		}
	}

	private void recordNestedKeys(String prefix, JSONObject value) {
		for (String key : value.keySet()) {
			String name = prefix + "." + key;
			userGivenKeys.add(name);
			Object nested = value.opt(key);
			if (nested instanceof JSONObject) {
				recordNestedKeys(name, (JSONObject) nested);
			}
		}
	}

	/**
	 * Puts every key of the given object into this bean (a key present in both takes the given
	 * value).
	 */
	public void merge(JSONObject json) {
		if (json == null || json == JSONObject.NULL) {
			return;
		}
		for (String key : json.keySet().toArray(new String[0])) {
			Object value = json.opt(key);
			Field field = entity != null ? EntityFields.getFieldByName(entity, key) : null;
			if (field != null) {
				value = toBeanValue(field, value, trackKeys);
			}
			put(key, value);
		}
	}

	@Override
	public JSONObject put(String key, Object value) {
		super.put(key, value);
		if (trackKeys && key != null) {
			recordKey(key, value);
		}
		return this;
	}

	/**
	 * A JSON object given for a reference field becomes a bean of the referenced entity; so do the
	 * objects of a JSON array given for a reference collection. Other values are returned as they
	 * are.
	 */
	public static Object toBeanValue(Field field, Object value, boolean track) {
		if (value == null || value == JSONObject.NULL || value instanceof EntityBeanObject || field.isUDFFieldHolder()) {
			return value;
		}
		Entity refEntity = field.getRefEntity();
		if (refEntity == null) {
			return value;
		}
		try {
			if (value instanceof JSONObject) {
				return getNewBeanObject(refEntity, (JSONObject) value, track);
			}
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				JSONArray beans = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					Object element = array.opt(i);
					if (element instanceof JSONObject && !(element instanceof EntityBeanObject)) {
						element = getNewBeanObject(refEntity, (JSONObject) element, track);
					}
					beans.put(element == null ? JSONObject.NULL : element);
				}
				return beans;
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return value;
	}

	// ---- Field-keyed access: a UDF lives inside the object of its holder field ----

	private static Field getUdfHolder(Field field) {
		return field instanceof DynamicField ? ((DynamicField) field).getUdfHolder() : null;
	}

	/**
	 * The object a field's value lives in: this bean, or the holder's object for a UDF (null when
	 * the holder has no object).
	 */
	private JSONObject getContainer(Field field) {
		Field holder = getUdfHolder(field);
		if (holder == null) {
			return this;
		}
		return optJSONObject(holder.getName());
	}

	/**
	 * Reads a field's value; a reference value still held as plain JSON is turned into a bean and
	 * stored back.
	 */
	private Object readValue(Field field) {
		JSONObject container = getContainer(field);
		if (container == null) {
			return null;
		}
		Object value = container.opt(field.getName());
		if (value != null) {
			Object converted = toBeanValue(field, value, false);
			if (converted != value) {
				container.put(field.getName(), converted);
				value = converted;
			}
		}
		return value;
	}

	public boolean has(Field field) {
		JSONObject container = getContainer(field);
		return container != null && container.has(field.getName());
	}

	public boolean isNull(Field field) {
		JSONObject container = getContainer(field);
		return container == null || container.isNull(field.getName());
	}

	public Object opt(Field field) {
		return readValue(field);
	}

	public Object get(Field field) {
		Object value = readValue(field);
		if (value == null) {
			throw new JSONException("JSONObject[\"" + field.getName() + "\"] not found.");
		}
		return value;
	}

	public JSONObject optJSONObject(Field field) {
		Object value = readValue(field);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(Field field) {
		Object value = get(field);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONObject[\"" + field.getName() + "\"] is not a JSONArray.");
	}

	public JSONArray optJSONArray(Field field) {
		Object value = readValue(field);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * Puts a field's value; a UDF goes into its holder's object, which is created when missing.
	 */
	public JSONObject put(Field field, Object value) {
		Field holder = getUdfHolder(field);
		if (holder == null) {
			return put(field.getName(), value);
		}
		JSONObject holderObject = optJSONObject(holder.getName());
		if (holderObject == null) {
			holderObject = new JSONObject();
			put(holder.getName(), holderObject);
		}
		holderObject.put(field.getName(), value);
		if (trackKeys) {
			recordKey(holder.getName() + "." + field.getName(), value);
		}
		return this;
	}

	/**
	 * The value of a reference field as a bean of the referenced entity (null when absent).
	 */
	public EntityBeanObject getEntityBeanObject(Field field) throws Exception {
		Object value = readValue(field);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject) {
			EntityBeanObject bean = getNewBeanObject(field.getRefEntity(), (JSONObject) value);
			put(field, bean);
			return bean;
		}
		return null;
	}
}
