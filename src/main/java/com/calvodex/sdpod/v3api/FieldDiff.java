/*
 * Computes which fields changed between two entity beans of the same entity and keeps each change
 * as a field with its old and new value. getDiff walks the entity's field list and picks how to
 * read each value: straight from the bean, as the current DB value for a single reference, or per
 * key inside a UDF holder. It then passes the pair to isValueDifferent. For references that allow
 * adding the referenced entity, isValueDifferent calls back into getDiff through isBeanDifferent,
 * so nested beans are compared field by field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FieldDiff {
	private Field field;
	private String fieldOrColName;
	/**
	 * Name of the UDF holder field that a dynamic field belongs to; null for ordinary fields.
	 */
	private String udfHolder;
	private Object oldValue;
	private Object newValue;
	
	public FieldDiff(String fieldOrColName, Object oldVal, Object newVal) {
		this(fieldOrColName,null,oldVal,newVal);
	}
	public FieldDiff(Field field, String fieldOrColName, Object oldVal, Object newVal) {
		this(field,fieldOrColName,null,oldVal,newVal);
	}
	public FieldDiff(String fieldOrColName, String udfholderName, Object oldVal, Object newVal) {
		this(null,fieldOrColName,udfholderName,oldVal,newVal);
	}
	public FieldDiff(Field field, String fieldOrColName, String udfholderName, Object oldVal, Object newVal) {
		this.field = field;
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldVal;
		this.newValue = newVal;
		this.udfHolder = udfholderName;
	}
	
	public String getFieldOrColName() {
		return fieldOrColName;
	}
	public String getUDFHolder() {
		return udfHolder;
	}
	public Object getOldValue() {
		return oldValue;
	}
	public Object getNewValue() {
		return newValue;
	}
	public Field getField() {
		return field;
	}
	
	/**
	 * Returns null if either bean is null or the two name different entities. Otherwise it returns
	 * a map keyed by field or dynamic field name that holds only the changed fields, so an empty
	 * map means no change. A key in the new UDF holder that is not one of its dynamic fields fails
	 * the whole call with SDPAPIException 4011.
	 */
	public static Map<String,FieldDiff> getDiff(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception{
		if(oldBean == null || newBean == null) {
			return null;
		}
		if(!oldBean.getEntityOrRelationName().equals(newBean.getEntityOrRelationName())) {
			return null;
		}
		Map<String,FieldDiff> diff = new HashMap<String,FieldDiff>();
		Entity entity = Entity.getByName(oldBean.getEntityOrRelationName());
		List<Field> fields = EntityFields.getFields(entity);
		for(Field field:fields) {
			Object oldVal = null;
			Object newVal = null;
			// Skip standalone fields without ref entity addition, group holders and fields absent in the new bean.
			if(field.isStandaloneCRUD() && !field.isAddRefEntityEnabled() || field.isGroupHolder()) continue;
			if(!newBean.has(field)) continue;
			oldVal = oldBean.opt(field);
			newVal = newBean.opt(field);
			
			// Only a single reference without ref entity addition goes to the else branch. There
			// it is compared by its current DB value, unless it is a non-DB reference, in which
			// case the bean values read above are kept.
			if(field.getRefEntity() == null || field.isCollection() || field.isAddRefEntityEnabled() ) {
				if(field.isUDFFieldHolder()) {
					Map<String,Field> dfs = UDFValueHandler.getDynamicFields(field);
					JSONObject givenUdfValues = (JSONObject) newVal;
					// All keys are checked before any dynamic field is compared, so one unknown
					// key yields no partial result.
					Iterator<String> keys = givenUdfValues.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						if(!dfs.containsKey(key)) {
							throw new SDPAPIException(4011,key);
						}
					}
					for(Map.Entry<String,Field> fieldEntry: dfs.entrySet()) {
						DynamicField df = (DynamicField) fieldEntry.getValue();
						// As with other fields, a dynamic field left out of the holder is not compared.
						if(!givenUdfValues.has(fieldEntry.getKey())) continue;
						if(df.getRefEntity() != null && !df.isCollection() && !df.isAddRefEntityEnabled()) {
							oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean,df.getEntity(), df);
							newVal = EntityBeanUtil.getCurrentValueInDB(newBean,df.getEntity(), df);
						}
						else {
							oldVal = oldBean.opt(df);
							newVal = newBean.opt(df);
						}
						if(isValueDifferent(oldVal,newVal, df)) {
							// Dynamic fields share the map with top-level fields and are keyed by
							// their own name, with the holder name kept in udfHolder.
							diff.put(df.getName(), new FieldDiff(df,df.getName(),field.getName(),oldVal,newVal));
						}
					}
					// Skips the holder-level comparison below, since its changes are already
					// recorded per dynamic field.
					continue;
				}
				else {
					oldVal = oldBean.opt(field);
					newVal = newBean.opt(field);		
				}
			}
			else {
				// Ref Entity.
				if(!field.isNonDBReference()) {
					oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean,field.getEntity(), field);
					newVal = EntityBeanUtil.getCurrentValueInDB(newBean,field.getEntity(), field);
				}
			}
			
			if (isValueDifferent(oldVal,newVal,field)) {
				diff.put(field.getName(), new FieldDiff(field,field.getName(),oldVal,newVal));
			}
		}
		return diff;
	}
	
	private static boolean isValueDifferent(Object oldVal, Object newVal, Field field) throws Exception {
		if(field.getRefEntityName() != null) {
			Entity refEntity = field.getRefEntity();
			// Fields that point to a relation entity are never reported as changed.
			if(refEntity.isRelationEntity()) return false;
			if(field.isCollection()) {
			
				Map<Long,EntityBeanObject> newIdMap = getIdVsEboMap(newVal);
				Map<Long,EntityBeanObject> oldIdMap = getIdVsEboMap(oldVal);
				// Collections are compared by id set first: old ids {1,2} against new ids {2,3}
				// count as changed at once.
				if(!newIdMap.keySet().equals(oldIdMap.keySet())) {
					return true;
				}
				if(field.isAddRefEntityEnabled()) {
					// check for ref entity changes also
					JSONArray array = null;
					if(newVal != null && newVal != JSONObject.NULL) {
						array = (JSONArray) newVal;
						// The id map merges repeated ids and all JSON nulls into single keys, so
						// [id 5, id 5] gives one key for two elements and counts as changed.
						if(newIdMap.size() != array.length()) {
							return true;
						}
					}
					// Every id here is in both maps, so isBeanDifferent compares the paired beans
					// through a recursive getDiff.
					for(Long id:newIdMap.keySet()) {
						if(isBeanDifferent(oldIdMap.get(id), newIdMap.get(id))) {
							return true;
						}
					}
				}
			}
			else {
				// Ref Entity field without collection
				if(field.isAddRefEntityEnabled()) {
					Pair<Long,EntityBeanObject> newPair = new MutablePair<Long, EntityBeanObject>();
					if(newVal != null && newVal != JSONObject.NULL) {
						EntityBeanObject newEbo = (EntityBeanObject)newVal;
						newPair = new MutablePair<Long, EntityBeanObject>(newEbo.getId(),newEbo);
					}
					Pair<Long,EntityBeanObject> oldPair = new MutablePair<Long, EntityBeanObject>();
					if(oldVal != null && oldVal != JSONObject.NULL) {
						EntityBeanObject oldEbo = (EntityBeanObject)oldVal;
						oldPair = new MutablePair<Long, EntityBeanObject>(oldEbo.getId(),oldEbo);
					}
					// firstly check for the id
					if(newPair.getLeft() != null && !newPair.getLeft().equals(oldPair.getLeft())) {
						return true;
					}
					// check for other configured fields in the given object
					if(isBeanDifferent(oldPair.getRight(), newPair.getRight())) {
						return true;
					}
				}
				else if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
					return true;
				}
			}
		}
		else {
			// normal types- String,Date,Boolean,Int-types etc;
			if(!field.isCollection()) {
				// Single scalar values go through the field type's valueOf before valueDiffers
				// compares them; collections are passed through as they are.
				oldVal = field.getFieldType().valueOf(field, oldVal);
				newVal = field.getFieldType().valueOf(field, newVal);
			}
			if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
				return true;
			}
		}
		return false;
	}
	private static Map<Long,EntityBeanObject> getIdVsEboMap(Object arrayObject){
		Map<Long,EntityBeanObject> idVsEboMap = new HashMap<Long,EntityBeanObject>();
		if(arrayObject == null || arrayObject == JSONObject.NULL) {
			return idVsEboMap;
		}
		JSONArray array = (JSONArray) arrayObject;
		for(int i=0;i<array.length();i++) {
			if(array.get(i) == JSONObject.NULL) {
				// Any number of JSON null elements collapse into one null key.
				idVsEboMap.put(null, null);
			}
			else {
				EntityBeanObject ebo = (EntityBeanObject)array.get(i);
				idVsEboMap.put(ebo.getId(),ebo);
			}
		}
		return idVsEboMap;
	}
	private static boolean isBeanDifferent(EntityBeanObject oldEbo,EntityBeanObject newEbo) throws Exception {
		if(oldEbo == null && newEbo != null) {
			return true;
		}
		else if (oldEbo!= null && newEbo == null) {
			return true;
		}
		
		// getDiff also returns null for beans of different entities, and that case counts here as
		// no difference.
		Map<String,FieldDiff> diff = getDiff(oldEbo,newEbo);
		if(diff != null && !diff.isEmpty()) {
			return true;
		}
		return false;
	}
	
}
