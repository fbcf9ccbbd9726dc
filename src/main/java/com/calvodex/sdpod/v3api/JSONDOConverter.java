/*
 * Translates between API request beans and persistence DataObjects in both directions. convertToDO
 * builds a new DataObject for an add, and updateDOForEdit patches an already loaded DataObject for
 * an edit. Both walk the entity's own fields plus the dynamic fields taken from its UDF and
 * translation holders. Fields that point at other entities either queue sub-requests on the
 * APIRequest or run a nested handler call at once through handleAddRefEntityBefore. convertToJSON,
 * converToJSONArray and convertToSettingsJSON go the other way, reading rows or query results back
 * into beans, with FieldInfo turning each list-query column alias into the field it names.
 * Non-collection fields of one table write into that table's first row, so later fields fill the
 * row an earlier field created.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.SettingsDefaultHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static, and the logger is the only state the class holds.
 */
public class JSONDOConverter {
	private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());
	
	/**
	 * Builds the rows for an add request. Relationship fields and add-ref-entity "after" fields
	 * write no columns themselves; they queue sub-requests on apiRequest. Add-ref-entity "before"
	 * fields call the referenced entity's handler immediately so that the column can store the
	 * returned id. Once all fields are done, a navigation parent is notified with the id column of
	 * the parent-table row, and for a non-collection referring field the parent's existing mapping
	 * rows are merged in first.
	 */
	public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
		Entity entity = apiRequest.entity;
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

		EntityTransformer transformer = entity.getTransformer();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		String personalityName = entity.getPersonalityName();
		DataObject dobj = null;
	
		// A mutable copy, because translated and UDF dynamic fields are appended to it before
		// iteration starts.
		List<Field> entityFields = new ArrayList<>(EntityFields.getFields(entity));
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		List<Field> translationHolderFields = EntityFields.getTranslationHolderFields(entity);
		
		for (Field holder : translationHolderFields) {
			Map<String, Field> dfs = APIFrameworkUtil.getTranslationFields(holder);
			entityFields.addAll(dfs.values());
		}
		for (Field holder : udfHolders) {
			Map<String, Field> dfs = UDFValueHandler.getDynamicFields(holder);
			entityFields.addAll(dfs.values());
		}
		Iterator<Field> iter = entityFields.iterator();

		// The identifier's table is the parent table, and idRow is the row of that table whose id
		// column is handed to notifyParent at the end.
		Field identifierField = EntityFields.getIdentifierField(entity);
		String parentTable = identifierField.getTableName();
		Row idRow = null;
		// With a personality, the DataObject comes pre-built and its first parent-table row is
		// reused. Otherwise, prerequisite rows go in first, and a parent row is created only when
		// none exists yet.
		if (personalityName != null) {
			dobj = SDPersonalityUtil.getNewDOForPersonality(personalityName);
			idRow = dobj.getFirstRow(parentTable);
		} else {
			dobj = DataAccessUtil.getInstance().constructDataObject();
			addPreRows(dobj, parentTable, entity);
			// add parent row
			if (!dobj.containsTable(parentTable)) {
				idRow = new Row(parentTable);
				PersistenceUtil.addChildRowIntoDO(dobj, idRow);
			} else {
				idRow = dobj.getRow(parentTable);
			}
		}
		while (iter.hasNext()) {
			Field field = iter.next();
			Entity refEntity = field.getRefEntity();


			// The entity's own id is never taken from the input; only an identifier field that
			// refers to another entity is written.
			if (field.isIdentifier() && refEntity == null) {
				continue;
			}
			String tableName = field.getTableName();
			String colName = field.getColumnName();

			// no table name means the field holds a entity bean object (single or collection)
			if (field.getTableName() == null) {
				// currently only relationship fields are handled here
				if (refEntity != null && refEntity.isRelationEntity() && ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) && inputJSON.has(field)) {
					// Relationship arrays become one sub-request for the whole array, and an empty
					// array queues nothing. The flag passed here is false, where other calls pass
					// the request's skipBasicValidation policy.
					JSONArray refEntityArray = inputJSON.getJSONArray(field);
					if (refEntityArray.length() > 0) {
						InputData refEntityData = new InputData(refEntityArray, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
						apiRequest.addSubRequest(field, refEntityData, false);
					}
				}
				continue;
			}
			Object inputValue = null;
			// inputValue stays null both for a missing key and for an explicit null. Later steps
			// tell the two apart through inputJSON.has.
			if (inputJSON.has(field) && !inputJSON.isNull(field)) {
				// For HTML fields with a dfs module name, a failure while reading the value is
				// swallowed, and an empty string is stored instead.
				if (field.isHtml() && field.getDfsModuleName() != null) {
					try {
						inputValue = inputJSON.opt(field);
					}
					catch(Exception ex) {
						inputValue = "";
					}
				} else {
					inputValue = inputJSON.opt(field);
				}
			}
			Object valueToSet = inputValue;
			
			// Add-ref-entity "after": referenced beans that match an existing record by unique
			// value are linked now and queued as UPDATE sub-requests, and the rest are queued as
			// additions.
			if (refEntity != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) {
				if(inputJSON.has(field) && !inputJSON.isNull(field)) {
					if (field.isCollection()) {
						JSONArray arr = inputJSON.optJSONArray(field);
						JSONArray dataToBeAdded = new JSONArray();
						JSONArray dataToBeEdited = new JSONArray();
						// Each matched child writes its id through convertToDOHelper. Because
						// collection fields always get a fresh row there, every match lands in its
						// own row.
						for(int i =0 ; i < arr.length(); i++) {
							EntityBeanObject childBean = (EntityBeanObject)arr.opt(i);			
							// Searching happens only when the field asks for it, so without search
							// every child counts as new.
							Long refEntityId = field.isAddRefEntitySearchRequired()? APIFrameworkUtil.getIDForUniqueValue(refEntity, childBean) : null;
							if(refEntityId == null) {
								dataToBeAdded.put(childBean);
							}
							else {
								valueToSet = refEntityId;
								convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);

								childBean.setId(refEntityId);
								dataToBeEdited.put(childBean);
							}
						}
						if(dataToBeAdded.length() > 0) {
							InputData inputData 	= new InputData(dataToBeAdded, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
							apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation);
						}
						if(dataToBeEdited.length() > 0) {
							InputData inputData 	= new InputData(dataToBeEdited, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
							apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation).operation = EntityOperation.UPDATE;
						}
					}
					else {
						// Single child with no match: an ADD sub-request is queued and the field
						// is skipped, so no column is written and modifyReferEntityData is not
						// called for it now.
						EntityBeanObject childBean = (EntityBeanObject)inputJSON.opt(field);
						Long refEntityId = field.isAddRefEntitySearchRequired()? APIFrameworkUtil.getIDForUniqueValue(refEntity, childBean) : null;
						if(refEntityId == null) {
							InputData refEntityData = new InputData(childBean, refEntity, (Long)null,apiRequest.requestPolicy.trackInputKeys);
							apiRequest.addSubRequest(field, refEntityData, false);
							continue;
						}
						else {
							valueToSet = refEntityId;
							
							// Counts rows of the field's table that already refer to this id. Any
							// count above zero raises error 4022 naming the field, so an existing
							// record can be linked here only while nothing else points at it.
							SelectQuery selQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
							Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), refEntityId, Criteria.EQUAL);
							selQuery.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).count());
							selQuery.setCriteria(crit);
							long cnt = DButilities.getInstance().executeAndGetCountFromDB(selQuery, 1);
							if (cnt > 0) {
								throw new SDPAPIException(4022, field.getName());
							}
							
							InputData refEntityData = new InputData(childBean, refEntity, refEntityId,apiRequest.requestPolicy.trackInputKeys);
							// Linked existing children are queued as UPDATE with their found id,
							// and the id is written into this entity's column right after.
							apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;
							
							convertToDOHelper(entity, dobj, inputJSON, valueToSet, field,  identifierField, tableName, colName, personalityName);
						}
					}
				}
			}
			else if ((field.isCollection() && !field.isStandaloneCRUD())) {
				if (valueToSet != null) {
					JSONArray arr = (JSONArray) valueToSet;
					int len = arr.length();
					for (int i = 0; i < len; i++) {
						// valueToSet is reused for each element, so after the loop it holds the
						// last element's stored value, and that value decides the
						// modifyReferEntityData check below.
						valueToSet = arr.get(i);
						// handle relationship entity
						if (refEntity != null) {
							Object refObj = arr.opt(i);
							if (refObj != null && refObj != JSONObject.NULL) {
								// Relationship elements store only the referenced bean's id, and a
								// null element stores null.
								valueToSet = ((EntityBeanObject)refObj).getId();
							} else {
								valueToSet = null;
							}
							// Add-ref-entity "before" in a collection: a unique-value match wins
							// over the id in the bean. The referenced record is added or updated
							// at once, and the id it returns is stored.
							if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
								Long refEntityId = field.isAddRefEntitySearchRequired()? APIFrameworkUtil.getIDForUniqueValue(refEntity, arr.optJSONObject(i)) : null;
								EntityBeanObject refBean = (EntityBeanObject) refObj;
								if (refEntityId == null && refBean != null) {
									refEntityId = refBean.getId();
								}
								valueToSet = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
							}
						} 
						else if (field.getType() != null) {
							valueToSet = transformer.getValueToStore(field, valueToSet);
						}
						Row row = null;
						// Dynamic collection fields first fill an existing row whose column is
						// still null, so several UDF columns of one table share rows instead of
						// each getting its own.
						if (field.isDynamicField() && dobj.containsTable(tableName)) {
							row = dobj.getRow(tableName, new Criteria(Column.getColumn(tableName,colName), null, Criteria.EQUAL));
						}
						if (row == null) {
							// Prerequisite rows go in before the new child row so that the tables
							// it depends on are present.
							addPreRows(dobj, tableName, entity);
							row = new Row(tableName);
							SDPersonalityUtil.addChildRowIntoDO(dobj, row);
						}
						row.set(colName, valueToSet);
						// Marks to, cc and bcc rows and lets the entity handler add its own column
						// values.
						setAdditionalValue(row, field);
						dobj.updateRow(row);
					}
				}
			} else {
				// Standalone-CRUD fields are never written from here.
				if (!field.isStandaloneCRUD()) {
					Object sequenceValue = null;
					// Sequence numbers are stored only during import, and only when the
					// transformer gives a value. The next sequence value is then set one higher,
					// so an imported 41 stores 41 and sets the next value to 42. In every other
					// case the field is skipped entirely. The cast requires the transformer to
					// return a Long.
					if(FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
						sequenceValue = transformer.getValueToStore(field, valueToSet);
						if(sequenceValue != null && apiRequest.requestPolicy.isImport) {
							long currentValue = (long)sequenceValue;
							long nextValue = currentValue + 1;
							APIFrameworkUtil.updateNextSequenceValue(field, nextValue);
							valueToSet = currentValue;
						}else {
							continue;
						}
					}
					else {
						if (refEntity != null) {
							// Only JSON objects are reduced to ids; any other value for a
							// reference field passes through unchanged.
							if(valueToSet instanceof JSONObject) {
								if(field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
									// The "before" mode sends the referenced bean through its
									// handler and stores the resulting id. A unique-value match
									// takes priority over the id the bean carries.
									Long refEntityId = field.isAddRefEntitySearchRequired()? APIFrameworkUtil.getIDForUniqueValue(refEntity, inputJSON.optJSONObject(field)) : null;
									EntityBeanObject refBean = (EntityBeanObject)inputJSON.opt(field);
									if(refEntityId == null && refBean != null) {
										refEntityId = refBean.getId();
									}
									valueToSet = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
								}else {
									valueToSet = ((EntityBeanObject)valueToSet).getId();
								}
							}
						} else if (field.getType() != null) {
							valueToSet = transformer.getValueToStore(field, valueToSet);
						}			
					}
				   // Writes the value into the table's first row, or into a new row when none
				   // exists and there is something to write.
				   convertToDOHelper(entity, dobj, inputJSON, valueToSet,field, identifierField, tableName, colName, personalityName);
				}
			}
			// The referenced entity's handler learns of the new reference, with no old value and
			// the raw input value as the new one.
			if(field.getRefEntity() != null && (!field.isStandaloneCRUD()) && valueToSet !=null && valueToSet != JSONObject.NULL) {
				 modifyReferEntityData(field, null, inputValue, dobj);
			}
		}
		if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
			if (!navigationInfo.getRefField().isCollection()) {
				// if one to one relationship add the mapping rows in the mapping table
				Field parentIdField = navigationInfo.getParentEntity().getIdentifierField();
                String mappingTable = navigationInfo.getRefField().getTableName();
                // parentCol is the mapping-table column that refers to the parent's identifier
                // table, and it is used to find the parent's current mapping rows.
                String parentCol = SDPMetaDataUtil.getReferringColumnName(parentIdField.getTableName(), mappingTable, navigationInfo.getParentEntity());
				Criteria crit = new Criteria(Column.getColumn(mappingTable,
						parentCol), 
						navigationInfo.getParentId(), Criteria.EQUAL);
				// The parent's existing mapping rows are read from the database and merged into
				// the new DataObject, so they travel with the add.
				DataObject parentMappingDO = DataAccessUtil.getInstance().get(mappingTable, crit);
				if(parentMappingDO.containsTable(mappingTable)) {
					dobj.merge(parentMappingDO);
					
				}
			}
			// Passes the id column of the parent-table row as the DataObject holds it at this
			// point.
			navigationInfo.notifyParent(dobj,entity,idRow.get(identifierField.getColumnName()), EntityOperation.ADD);
		}
		return dobj;
	}

	/**
	 * Writes one column value. Non-collection fields reuse the table's first row, while collection
	 * fields always get a new one. A new row is made only when the input has the key or the value
	 * is non-null. A new row outside the identifier's table is attached as a child row, and for
	 * personality entities empty rows are also added for that table's child tables within the
	 * personality.
	 */
	private static void convertToDOHelper(Entity entity, DataObject dobj, EntityBeanObject inputJSON, Object valueToSet, Field field, Field identifierField, String tableName, String colName, String personalityName) throws Exception {
		Row row = null;
		if (!field.isCollection()) {
			row = dobj.getRow(tableName);
		}

		if (row == null && (inputJSON.has(field) || valueToSet != null)) {
			// no suitable row found, hence add a row
			row = new Row(tableName);
			checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
			if (!tableName.equals(identifierField.getTableName())) {
				SDPersonalityUtil.addChildRowIntoDO(dobj, row);
				checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
				if (personalityName != null) {
					// child row, add all the other rows for all the
					// tables
					List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
					List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
					for (String childTable : childTables) {
						SDPersonalityUtil.addChildRowIntoDO(dobj, new Row(childTable));
					}
				}
			}
		} else {
			// This branch can see a null row only when the key is absent and the value is null.
			// checkAndSetValueInRow then sets nothing, and the null check skips the update.
			checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
			if (row != null) {
				dobj.updateRow(row);
			}
		}
	}

	/**
	 * Adds an empty row for each prerequisite table that a PreDefaultEntityHandler names for
	 * childTableName, skipping blank names and tables already present. Other handler types add
	 * nothing here. One pairing is fixed in code: an EscalateToN row needs an EscalateToMediator
	 * row.
	 */
	private static void addPreRows(DataObject dobj, String childTableName, Entity entity) throws Exception {
		EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			List<String> preRequisiteTables = ((PreDefaultEntityHandler) handler).getPreRequisiteTables(childTableName);
			for (String tableName : preRequisiteTables) {
				if (!tableName.trim().isEmpty() && !dobj.containsTable(tableName)) {
					Row row = new Row(tableName);
					PersistenceUtil.addChildRowIntoDO(dobj, row);
				}
			}
		}
		
		if ("EscalateToN".equals(childTableName) && !dobj.containsTable("EscalateToMediator")) {
			Row row = new Row("EscalateToMediator");
			PersistenceUtil.addChildRowIntoDO(dobj, row);
		}
	}

	/**
	 * Rows of non-dynamic fields named to, cc or bcc get TO, CC or BCC in the TO_CC_BCC column,
	 * and getAdditionalCriteria filters on the same value when reading. Afterwards, the handler of
	 * the field's entity adds further values; the cast requires that handler to be an
	 * AbstractEntityHandler.
	 */
	public static void setAdditionalValue(Row row, Field field) throws SDPAPIException {
		if (!field.isDynamicField() && (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc"))) {
			row.set("TO_CC_BCC", field.getName().toUpperCase());
		}
		APIHandler handler = field.getEntity().getHandlerInstance();
		((AbstractEntityHandler)handler).setAdditionalValuesInRow(row, field);
	}

	/**
	 * Null is written only when the input carries the key, so an explicit null clears the column
	 * while an absent key leaves it untouched. A non-null value is always written.
	 */
	private static void checkAndSetValueInRow(Row row, String colName, Object valueToSet, Field field, EntityBeanObject inputJSON) throws Exception {

		if (valueToSet == null && inputJSON.has(field)) {
			row.set(colName, valueToSet);
		} else if (valueToSet != null) {
			row.set(colName, valueToSet);
		}
	}

	/**
	 * Links a child to its navigation parent by setting the parent's id values and idValue in the
	 * referring field's table, updating the first row there or adding a new one. Nothing is
	 * written when the referring field is a dummy column, or when the child entity has its own
	 * relationship field to the parent; both cases are only logged. A missing referring field
	 * raises error 4007.
	 */
	public static void addMappingRowInMappingTable(NavigationInfo navigationInfo,Entity entity, DataObject entityDO, Object idValue) throws Exception{
		Entity parentEntity = navigationInfo.getParentEntity();
		Long parentEntityId = navigationInfo.getParentId();

		String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
		Field referringField = navigationInfo.getRefField();
		
		if(referringField !=null){
			if(!referringField.isDummyColumn()){
				Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);

				if(relationshipField==null){
					String tableName = referringField.getTableName();
					Row row =null;	
					if(!entityDO.containsTable(tableName)){
						row = new Row(tableName);
						APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
						row.set(referringField.getColumnName(), idValue);
						entityDO.addRow(row);
					}
					else{
						row = entityDO.getFirstRow(tableName);
						APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
						row.set(referringField.getColumnName(), idValue);
						entityDO.updateRow(row);
					}
				}
				else {
					LOGGER.info("One to many relationship - Column already present in child entity");
				}
			}	
			else {
				LOGGER.info("no relation ship is there with child entity");
			}
		}
		else {
			LOGGER.log(Level.INFO, "Parent entity does not have a Collection field of type : {0}", entity.getName());
			throw new SDPAPIException(4007);
		}
	}
	
	/**
	 * Drops rows of the field's table whose column value is no longer in arr. Values are compared
	 * through String.valueOf, so a null becomes "null". Stored 3, 5 and 7 against arr [3, 7]
	 * removes only the row holding 5. Dynamic fields clear the column instead of removing the row,
	 * and only rows whose column is non-null are examined.
	 */
	public static void handleDelete(JSONArray arr, Field field, DataObject dobj) throws Exception {
		int len = arr.length();
		HashSet<String> newValues = new HashSet<>();
		for (int i = 0; i < len; i++) {
			Object value = arr.get(i);
			if (field.getRefEntity() != null && value != JSONObject.NULL) {
				JSONObject refObj = arr.getJSONObject(i);
				// A relationship element contributes its id parsed to Long, or null when it has no
				// id. A non-numeric id makes Long.valueOf throw NumberFormatException.
				value = refObj != null && refObj.has("id") ? Long.valueOf(refObj.optString("id")) : null;
			}
			newValues.add(String.valueOf(value));
		}
		// For to, cc and bcc only rows carrying the matching TO_CC_BCC marker are examined, so
		// those fields never remove one another's rows.
		Criteria criteria = getAdditionalCriteria(field);
		if(field.isDynamicField()) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, Criteria.NOT_EQUAL));
		}
		for (Iterator iter = dobj.getRows(field.getTableName(), criteria); iter.hasNext();) {
			Row row = (Row) iter.next();
			Object valueInDB = row.get(field.getColumnName());
			if (!newValues.contains(String.valueOf(valueInDB))) {
				if(field.isDynamicField()) {
					row.set(field.getColumnName(), null);
					dobj.updateRow(row);
				}
				else {
					iter.remove();
				}
			}
		}
	}
	

	/**
	 * Lists the input's keys, descending into non-null UDF, translation and group holder objects
	 * so that their inner field names are listed instead of the holder's name. Inner keys are
	 * still looked up in the same top-level fieldMap.
	 */
	private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
		List<String> keys = new ArrayList<>();
		Iterator iter = inputJSON.keys();
		while(iter.hasNext()) {
			String fieldName = (String)iter.next();
			Field field  = fieldMap.get(fieldName);
			if(field !=null && (field.isUDFFieldHolder()|| field.isTranslationHolder() || field.isGroupHolder()) && !inputJSON.isNull(fieldName)) {
				keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
			}
			else {
				keys.add(fieldName);
			}
		}
		return keys;
	}
	/**
	 * Applies an edit onto dobj, which holds the entity's current rows. Only fields named among
	 * the input keys are touched. Relationship collections are compared with the stored children
	 * and become DELETE, ADD and UPDATE sub-requests. Add-ref-entity "after" fields queue
	 * sub-requests and write a column only for a single linked child. Scalar columns are written
	 * only when the value differs from the stored one. Finally, UDF collection tables lose rows
	 * whose dynamic columns are all null.
	 */
	public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Entity entity = apiRequest.entity;
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		// Without a current bean there is nothing to apply, and dobj is left as it came.
		if(inputJSON == null) {
			return;
		}
		Long entityId = apiRequest.inputData.getCurrentEntityID();
		Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
		List<String> udfCollectionFieldTables = new ArrayList<>();
		Field identifierField = EntityFields.getIdentifierField(entity);
		String parentTable = identifierField.getTableName();
		dobj.getFirstRow(parentTable);
		String personalityName = entity.getPersonalityName();
		
		List<String> fieldsEdited = getFieldsEdited(fieldMap, inputJSON);
		
		List<Field> entityFields = new ArrayList<>(EntityFields.getFields(entity));

		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		for (Field holder : udfHolders) {
			Map<String, Field> dfs = UDFValueHandler.getDynamicFields(holder);
			entityFields.addAll(dfs.values());
		}
		
		List<Field> translationHolders = EntityFields.getTranslationHolderFields(entity);
		for (Field holder : translationHolders) {
			 Map<String, Field> translatedFields = APIFrameworkUtil.getTranslationFields(holder);
			 entityFields.addAll(translatedFields.values());
		}
		
		

		Iterator<Field> iter = entityFields.iterator();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// Differences between the stored bean and the input, keyed by field name. They decide
		// whether reference fields count as changed and supply the old and new values for
		// modifyReferEntityData.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, inputJSON);
		
		while (iter.hasNext()) {
			Field field = iter.next();
			// Fields missing from the input keys keep their stored values.
			if(!fieldsEdited.contains(field.getName())) {
				continue;
			}
			Entity refEntity = field.getRefEntity();
			if (field.isIdentifier()) {
				continue;
			}
			// no table name means the field holds a entity bean object (single or collection)
			if (field.getTableName() == null) {
				// currently only relationship fields are handled here
				if (refEntity != null && refEntity.isRelationEntity() && ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) && inputJSON.has(field)) {
					JSONArray refEntityArray = inputJSON.getJSONArray(field);
					// The incoming relationship records are split by unique key against those
					// stored for this entity id, and each non-empty group becomes its own
					// sub-request.
					HashMap<String, JSONArray> changesByOperation = getRelationshipArrForUpdateOperation(entity, refEntity, field, refEntityArray, entityId);
					JSONArray toDelete = changesByOperation.get("delete");
					JSONArray toAdd = changesByOperation.get("add");
					JSONArray toUpdate = changesByOperation.get("update");
					if (toDelete != null && toDelete.length() > 0) {
						InputData refEntityData = new InputData(toDelete, refEntity,null,apiRequest.requestPolicy.trackInputKeys);
						apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.DELETE;
					}

					if (toAdd != null && toAdd.length() > 0) {
						InputData refEntityData = new InputData(toAdd, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
						apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
					}
					if (toUpdate != null && toUpdate.length() > 0) {
						InputData refEntityData = new InputData(toUpdate, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
						apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;
					}
				}
				continue;
			} else if ((field.isReadOnly() || field.isInternal()) && inputJSON.isUserGivenField(EntityBeanUtil.getGivenName(field))) {
				// ignore internal/readonly fields
				continue;
			}

			
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			Object inputValue = null;
			if (inputJSON.has(field) && !inputJSON.isNull(field)) {
				inputValue = inputJSON.opt(field);
			}
			
			Object valueToSet = inputValue;

			// A null-safe check, since fields without add-ref-entity return null here.
			boolean isAddRefEntityBefore = "before".equals(field.getAddRefEntity());
			boolean singleChildUpdate = false;
			// Add-ref-entity in "after" mode. The referenced records change only through
			// sub-requests, and only when a non-null value was given by the user or differs from
			// the stored one.
			if (refEntity != null && field.isAddRefEntityEnabled() && !isAddRefEntityBefore) {
				
				if(inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
					InputData refEntityData = null;
					InputData refEditEntityData = null;
					InputData refEntityDeleteData = null;
					Long refEntityId = null;
					if (field.isCollection()) {
						JSONArray addArr = new JSONArray();
						JSONArray editArr = new JSONArray();
						List<Long> ids = new ArrayList<>(2);
						JSONArray arr = (JSONArray) valueToSet;
						int len = arr.length();
						for (int i = 0; i < len; i++) {
							EntityBeanObject child = (EntityBeanObject)arr.get(i);
							// Children without an id are additions, and children with an id are
							// edits. The collected ids tell getRefEntityIdsToDelete which linked
							// records to keep.
							if(child.getId() == null) {
								addArr.put(child);
							}
							else {
								ids.add(child.getId());
								editArr.put(child);
							}
						}
						if(addArr.length() > 0) {
							refEntityData = new InputData(addArr, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
						} 
						if(editArr.length() > 0) {
							refEditEntityData = new InputData(editArr, refEntity, ids.toArray(new Long[ids.size()]),apiRequest.requestPolicy.trackInputKeys);
						}
						// Records still linked in the mapping table but absent from the input ids
						// become delete candidates.
						Long[] refEntityToDelete = getRefEntityIdsToDelete(entity, entityId, refEntity, field, ids);
						if (refEntityToDelete.length > 0) {
							refEntityDeleteData = new InputData(null,refEntity, refEntityToDelete);
						}
					} else {
						refEntityData = new InputData((JSONObject)valueToSet, null,  refEntity, (Long)null,true);
						Field idField = EntityFields.getIdentifierField(refEntity);
						// A given id wins. Otherwise a unique-value search may find one, and a
						// found id is written back into the bean so that the sub-request targets
						// that record.
						if(!((JSONObject)valueToSet).has(idField.getName())) {
							refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, (JSONObject)valueToSet) : null;

							if(refEntityId != null) {
								((JSONObject)valueToSet).put(idField.getName(), refEntityId);
							}
						}
						else {
							// optLong yields 0 when the id value is not numeric.
							refEntityId = ((JSONObject)valueToSet).optLong(idField.getName());
						}
						// With no id resolved and a stored child present, the old child is queued
						// for deletion before the new one is added.
						if (refEntityId == null && !oldBean.isNull(field)) {
							Long oldValue = oldBean.getEntityBeanObject(field).getId();
							refEntityDeleteData = new InputData(null,refEntity, oldValue);
						}
						if(refEntityId != null) {
							// Rejects the link with error 4022 when another entity's row already
							// refers to this id. Rows of the entity being edited are excluded
							// through the parent column, so re-saving the same link passes.
							SelectQuery selQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
							Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), refEntityId, Criteria.EQUAL);
							String parentCol =SDPMetaDataUtil.getReferringColumnName(identifierField.getTableName(), field.getTableName(), entity);
							crit = crit.and(new Criteria(Column.getColumn(field.getTableName(), parentCol), entityId, Criteria.NOT_EQUAL));
							selQuery.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).count());
							selQuery.setCriteria(crit);
							
							long cnt = DButilities.getInstance().executeAndGetCountFromDB(selQuery, 1);
							if (cnt > 0) {
								throw new SDPAPIException(4022, field.getName());
							}
							// A single linked child keeps going below so that its id is also
							// written into this entity's column.
							singleChildUpdate = true;
						}
					}
					// Fields that append on edit never delete the previous children.
					if(refEntityDeleteData != null && !field.appendOnEdit()) {	
						apiRequest.addSubRequest(field, refEntityDeleteData, false, field.isDeletePriorityHighest()).operation = EntityOperation.DELETE;
					}
					if(refEntityData != null) {
						// Without an id the child is queued as ADD. With an id the entity id is
						// set on the data, and addSubRequest's default operation applies.
						if(refEntityId == null) {
							apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
						}
						else {
							refEntityData.setEntityId(refEntityId);
							apiRequest.addSubRequest(field, refEntityData, false);	
						}
					}
					if(refEditEntityData != null) {
						apiRequest.addSubRequest(field, refEditEntityData, false);
					}
				}
				else if(!field.isCollection() && inputValue == null && inputJSON.isUserGivenField(field.getName()) && diff.containsKey(field.getName())) {
					Long oldValue = oldBean.getEntityBeanObject(field).getId();
					InputData refEntityDeleteData = new InputData(null,refEntity, oldValue);
					apiRequest.addSubRequest(field, refEntityDeleteData, false,field.isDeletePriorityHighest()).operation = EntityOperation.DELETE;
				}
				// Apart from a single linked child, "after" fields write no column in this method.
				if(!singleChildUpdate) {
					continue;
				}
			}
			
			if ((field.isCollection() && !field.isStandaloneCRUD())) {
				if (field.isDynamicField()) {
					// Tables of dynamic collection fields are remembered for the null-row cleanup
					// at the end.
					if (!udfCollectionFieldTables.contains(tableName)) {
						udfCollectionFieldTables.add(tableName);
					}
				}
				JSONArray arr = inputJSON.getJSONArray(field);
				int len = arr.length();
				
				// A deep copy through the JSON text. Ids returned in "before" mode go into the
				// copy, which handleDelete then compares against the stored rows.
				JSONArray tempArr = new JSONArray(arr.toString());
				for (int i = 0; i < len; i++) {
					valueToSet = arr.get(i);
					// handle relationship entity
					if (refEntity != null) {
						Object refEntityObj = arr.opt(i);
						Long refEntityId = null;
						if (refEntityObj != null && refEntityObj != JSONObject.NULL) {
							refEntityId = ((EntityBeanObject)refEntityObj).getId();
						}
						if (isAddRefEntityBefore && inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
							refEntityId = handleAddRefEntityBefore((JSONObject)valueToSet, field, refEntity, refEntityId, apiRequest);
							tempArr.getJSONObject(i).put(refEntity.getIdentifierField().getName(), refEntityId);
						}
						valueToSet = refEntityId;
					} 
					else if (field.getType() != null) {
						valueToSet = transformer.getValueToStore(field, valueToSet);
					}
					// An element that already has a matching row, including the to, cc or bcc
					// marker, is left untouched; only missing values get rows.
					Column col = Column.getColumn(tableName, colName);
					Criteria crit = new Criteria(col, valueToSet, Criteria.EQUAL);
					Criteria addCrit = getAdditionalCriteria(field);
					if (addCrit != null && crit != null) {
						crit = crit.and(addCrit);
					}
					
					Row row = dobj.getRow(tableName, crit);
					// if row is null, add a new row.
					if (row == null) {
						// Dynamic fields reuse a row whose column is still null before creating
						// another, as in convertToDO.
						if(field.isDynamicField()) {
							row = dobj.getRow(tableName, new Criteria(col, null, Criteria.EQUAL));
							if (row == null) {
								row = new Row(tableName);
								SDPersonalityUtil.addChildRowIntoDO(dobj, row);
							}
						}
						else {
							row = new Row(tableName);
							SDPersonalityUtil.addChildRowIntoDO(dobj, row);
						}
						row.set(colName, valueToSet);
						setAdditionalValue(row, field);
						dobj.updateRow(row);
					}
				}
				
				// Runs after all additions, so any stored value not in the input is removed or
				// cleared.
				handleDelete(tempArr, field, dobj);
			} else {
				if (!field.isStandaloneCRUD()) {
					Object currentValueInDB = null;
					// The stored value is the table's first row value, or null when the table has
					// no row.
					if(dobj != null && dobj.containsTable(field.getTableName())) {
						currentValueInDB = dobj.getFirstValue(field.getTableName(), field.getColumnName());
					}
					if (refEntity != null) {
						if (valueToSet instanceof JSONObject) {
							Long refEntityId = ((EntityBeanObject)valueToSet).getId();
							if (isAddRefEntityBefore && inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
								refEntityId = handleAddRefEntityBefore((JSONObject) valueToSet, field, refEntity, refEntityId, apiRequest);
							}
							valueToSet = refEntityId;
						}
					} else if (field.getType() != null) {
						valueToSet = transformer.getValueToStore(field, valueToSet);
					}
					// Unchanged values are skipped by comparing string forms, so a stored Long 5
					// and a new "5" count as equal, and null against null is skipped too.
					if((valueToSet == null && currentValueInDB == null ) || String.valueOf(valueToSet).equals(String.valueOf(currentValueInDB))){
						continue;
					}

					// A personality table missing from dobj is added as an empty row together with
					// its child tables, and the first-row write below then fills it.
					if (personalityName != null && valueToSet != null && !field.isCollection()) {
						List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
						if (!dobj.containsTable(tableName)) {
							// child row, add all the other rows for all the tables
							PersistenceUtil.addChildRowIntoDO(dobj, new Row(tableName));

							List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
							for (String childTable : childTables) {
								PersistenceUtil.addChildRowIntoDO(dobj, new Row(childTable));
							}
						}
					}
					Row row = null;
					// An existing table has its first row updated. A missing table gets a new row
					// unless it is the parent table, which is then left alone.
					if(dobj.containsTable(tableName)) {
						row = dobj.getFirstRow(tableName);
						row.set(colName, valueToSet);
						dobj.updateRow(row);
					}
					else if(!tableName.equals(parentTable)) {
						row = new Row(tableName);
						SDPersonalityUtil.addChildRowIntoDO(dobj, row);
						row.set(colName, valueToSet);
					}
				}
			}
			// When the reference changed, the referenced entity's handler receives both the old
			// and the new value taken from the diff.
			if (field.getRefEntity() != null && (!field.isStandaloneCRUD()) && diff.containsKey(field.getName())) {
				FieldDiff fieldDiff = diff.get(field.getName());
				modifyReferEntityData(field, fieldDiff.getOldValue(), fieldDiff.getNewValue(), dobj);
			}
		}
		// For each UDF collection table, builds a condition that every foreign-key column mapped
		// to a dynamic field is null, and deletes the rows that match it. Only the first column of
		// each foreign key is considered.
		for (String tableName : udfCollectionFieldTables) {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			List<ForeignKeyDefinition> foreignKeyDefinitionList = tableDefinition.getForeignKeyList();
			Criteria criteria = null;
			for (ForeignKeyDefinition foreignKeyDefinition : foreignKeyDefinitionList) {
				String columnName = (String) foreignKeyDefinition.getFkColumns().get(0);
				Field field = EntityFields.getFieldByColumnName(apiRequest.entity, columnName);
				if (field != null && field.isDynamicField()) {
					criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(tableName, columnName), null, Criteria.EQUAL));
				}
			}
			if (criteria != null) {
				dobj.deleteRows(tableName, criteria);
			}
		}	
	}
	
	/**
	 * Splits the incoming relationship records against those stored for entityId by the
	 * relationship's combined unique fields: keys stored only in the database are deleted,
	 * input-only keys are added, and shared keys are updated. Stored keys {a, b} and input {b, c}
	 * give delete a, add c and update b. Input beans missing the back-reference get one pointing
	 * at entityId first, so their keys match the stored form.
	 */
	private static HashMap<String, JSONArray> getRelationshipArrForUpdateOperation(Entity entity, Entity relationship, Field refField, JSONArray input, Long entityId)throws Exception{

		JSONArray arrFromDB = getChildRelationshipList(relationship, entity, entityId);
		// The back-reference field comes from the referring field, then from the relationship
		// itself, and for dynamic entities last from the template entity.
		Field relField = refField.getRelationalField();
		if (relField == null) {
			relField = EntityFields.getRelationshipField(relationship, entity);
			if (relField == null && entity.isDynamicEntity()) {
				relField = EntityFields.getRelationshipField(relationship, ((DynamicEntity) entity).getTemplateEntity());
			}
		}
		for (Object bean : input) {
			EntityBeanObject beanObj = (EntityBeanObject) bean;
			if (!beanObj.has(relField)) {
				beanObj.put(relField, EntityBeanObject.getNewBeanObject(entity).put("id", entityId));
			}
		}
		TreeSet<String> inDB = getUniqueValueList((ManyToManyRelationship)relationship, arrFromDB);
		TreeSet<String> curr = getUniqueValueList((ManyToManyRelationship)relationship, input);
		// The clones are needed because removeAll changes the sets in place. After inDB loses the
		// shared keys, curr must be reduced by the untouched inDB copy.
		TreeSet<String> inDBClone = new TreeSet<>(inDB);
		TreeSet<String> currClone = new TreeSet<>(curr);

		
		TreeSet<String> inBoth = new TreeSet<>(inDBClone);
		inBoth.retainAll(currClone);
		JSONArray toUpdate = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship)relationship, input, inBoth);
		
		inDB.removeAll(curr);
		curr.removeAll(inDBClone);
		
		JSONArray toDelete = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship)relationship, arrFromDB, inDB);
		JSONArray toAdd = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship)relationship, input, curr);
		
		HashMap<String, JSONArray> toRet = new HashMap<>();
		toRet.put("delete", toDelete);
		toRet.put("add", toAdd);
		toRet.put("update", toUpdate);
		return toRet;
	}
	
	/**
	 * Returns copies of the input objects whose unique key is in uniqueKeys, rebuilt from JSON
	 * text as plain JSONObjects.
	 */
	private static JSONArray getRelationshipArrForUpdateOperationHelper(ManyToManyRelationship relationship, JSONArray input, TreeSet<String> uniqueKeys) {
		JSONArray toRet = new JSONArray();
		int len = input.length();
		for(int i=0;i<len;i++) {
			JSONObject obj = input.optJSONObject(i);
			String uniqueKey = getUniqueValueString(relationship, obj);
			if (uniqueKeys.contains(uniqueKey)) {
				toRet.put(new JSONObject(obj.toString()));
			}
		}
		
		return toRet;
	}

	private static TreeSet<String> getUniqueValueList(ManyToManyRelationship relationship, JSONArray input) {
		TreeSet<String> toRet = new TreeSet<>();
		int len = input.length();
		for(int i=0;i<len;i++) {
			JSONObject obj = input.optJSONObject(i);
			toRet.add(getUniqueValueString(relationship, obj));
		}
		
		return toRet;
	}

	/**
	 * Concatenates each unique field's value followed by an underscore. A referenced entity adds
	 * its id, a collection adds all its ids back to back, and a missing or null field adds only
	 * the underscore. A name "Desk" and a referenced site with id 4 give "Desk_4_". optLong turns
	 * a non-numeric id into 0.
	 */
	private static String getUniqueValueString(ManyToManyRelationship relationship, JSONObject obj) {
		StringBuilder builder = new StringBuilder();
		
		List<Field> uniqueFields = relationship.getCombinedUniqueFields();
		for(Field field : uniqueFields) {
			String fieldName = field.getName();
			Entity refEntity = field.getRefEntity();
			if (obj.has(fieldName) && !obj.isNull(fieldName)) {
				if (refEntity != null) {
					if (field.isCollection()) {
						JSONArray arr = obj.optJSONArray(fieldName);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject refObj = arr.optJSONObject(i);
							String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
							builder.append(String.valueOf(refObj.optLong(idFieldName)));
						}
					} else {
						JSONObject refObj = obj.optJSONObject(fieldName);
						String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
						builder.append(String.valueOf(refObj.optLong(idFieldName)));
					}
				} else {
					builder.append(String.valueOf(obj.opt(fieldName)));
				}
			}
			builder.append("_");
		}
		return builder.toString();
	}
	
	/**
	 * Reads the mapping rows of entityId whose referenced id is not in idsPresent and returns
	 * those referenced ids. A null or empty idsPresent selects every linked id. When the
	 * referenced entity has an inactive field, its handler's inactive criteria is merged in. The
	 * referenced table is left-joined when a foreign key exists and the query lacks it, and the
	 * handler's entity scope is applied last.
	 */
	public static Long[] getRefEntityIdsToDelete(Entity entity, Long entityId, Entity refEntity, Field referringField, List<Long> idsPresent) throws Exception {
		String mappingTable = referringField.getTableName();
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler)entity.getHandlerInstance();
		String thisEntityReferringCol = handler.getReferringColumnName(referringField);
		String refEntityReferringCol = referringField.getColumnName();

		Criteria parentCriteria = new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), entityId, Criteria.EQUAL);
		Criteria refCriteria = null;
		if(idsPresent != null && !idsPresent.isEmpty()) {
			refCriteria = new Criteria(Column.getColumn(mappingTable, refEntityReferringCol), idsPresent.toArray(new Long[0]), Criteria.NOT_IN);
		}
		Criteria inactiveCriteria = null;
		Field inactiveField = APIFrameworkUtil.getInactiveField(refEntity);
		PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler)refEntity.getHandlerInstance();
		
		if (inactiveField!= null) {
			inactiveCriteria = refEntityHandler.getInActiveFieldCriteria(inactiveField);
			refCriteria = APIFrameworkUtil.mergeCriteria(refCriteria,inactiveCriteria);
		}
		
		Field refEntityIdField = refEntity.getIdentifierField();
		SelectQuery query = QueryConstructor.get(mappingTable, APIFrameworkUtil.mergeCriteria(parentCriteria,refCriteria));
		
		ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(mappingTable, refEntityIdField.getTableName(), false);
		// The join is added only when the referenced table is not already among the query's
		// tables.
		if(fkDefn != null && !query.getTableList().stream().map(table -> table.getTableName()).collect(Collectors.toList()).contains(refEntityIdField.getTableName())) {
			query.addJoin(new Join(mappingTable, refEntityIdField.getTableName(), new String[] {refEntityReferringCol}, new String[] {refEntityIdField.getColumnName()}, Join.LEFT_JOIN));
		}	
		refEntityHandler.applyEntityScopeForReferEntityDelete(query);
		
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		
		List<Long> idsToDelete = new ArrayList<>();
		Iterator<Row> iter = dobj.getRows(mappingTable);	
		while (iter.hasNext()) {
			Row row = iter.next();
			// The referenced column must hold Long values, or the cast throws.
			idsToDelete.add((Long)row.get(refEntityReferringCol));
		}
		return idsToDelete.toArray(new Long[0]);
	}

	/**
	 * Pages through all children 100 rows at a time: start_index 1, 101, 201 and so on while
	 * has_more_rows is true. A given listInfo has its paging keys overwritten. A page that fails
	 * ends the paging with the children read so far.
	 */
	public static JSONArray getChildEntityList(Entity refEntity, NavigationInfo ninfo, JSONObject listInfo) throws Exception{
		APIHandler handler = refEntity.getHandlerInstance();
		JSONObject info = (listInfo!=null) ? listInfo : new JSONObject();
		info.put("start_index", 1);
		info.put("row_count", 100);
		JSONArray toRet = new JSONArray();
		boolean fetchMore =false;
		
		JSONArray resultArr = null;
		do{
			// Each page builds a new request, but all pages share the same info object, whose
			// start_index is moved forward.
			InputData data = new InputData(refEntity, info);
			APIRequest req = APIRequest.getInstance(data, ninfo, true, EntityOperation.GET);
			req.operation = EntityOperation.GET;
			handler.handleAPICall(req);
			if(req.er.getFinalStatus() == MessageType.SUCCESS){
				JSONObject resultObj = req.result.er.getResultJSON(req.operation);
				resultArr = resultObj.getJSONArray(req.result.er.entityOrRelationshipName);
			} else {
				break;
			}
			// A missing has_more_rows reads as false, which ends the paging.
			fetchMore = req.result.er.getResultJSON(req.operation).getJSONObject("list_info").optBoolean("has_more_rows");
			int len = resultArr.length();
			for(int i=0;i<len;i++) {
				toRet.put(resultArr.optJSONObject(i));
			}
			if(fetchMore){
				info.put("start_index", info.getInt("start_index")+100);
			}
		}while(fetchMore);
		return toRet;
	}

	/**
	 * Fetches one child by id through its entity handler, and returns null when the call does not
	 * succeed.
	 */
	public static EntityBeanObject getChildEntityBean(Entity childEntity, Long childId, NavigationInfo navigationInfo) throws Exception{
		EntityBeanObject childBean = null;
		APIHandler handler = childEntity.getHandlerInstance();
		InputData data = new InputData(null, childEntity, childId);
		APIRequest req = APIRequest.getInstance(data, navigationInfo, true, EntityOperation.GET);
		handler.handleAPICall(req);
		if(req.er.getFinalStatus() == MessageType.SUCCESS){
			JSONObject resultObj = req.result.er.getResultJSON(req.operation);
			childBean = (EntityBeanObject) resultObj.getJSONObject(req.result.er.entityOrRelationshipName);
		}
		return childBean;
	}

	/**
	 * Fetches the relationship records under the parent through the parent's collection field,
	 * reading only the first page of up to 100 records. A failed call yields an empty array.
	 */
	public static JSONArray getChildRelationshipList(Entity relationship, Entity parentEntity, Long parentId) throws Exception {
		APIHandler handler = relationship.getHandlerInstance();

		JSONObject info = new JSONObject("{\"start_index\":\"1\", \"row_count\": \"100\"}");
		InputData data = new InputData(relationship, info);

		Field field = EntityFields.getCollectionFieldFromParentEntity(relationship, parentEntity);
		NavigationInfo navInfo = new  NavigationInfo(parentEntity, parentId, field, null);
		APIRequest req = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
		req.operation = EntityOperation.GET;
		handler.handleAPICall(req);
		if(req.er.getFinalStatus() == MessageType.SUCCESS){
			return req.result.er.getResultJSON(req.operation).getJSONArray(req.result.er.entityOrRelationshipName);
		}
		return new JSONArray();	
	}

    /**
     * Builds a bean from a loaded DataObject, reading each field, dynamic fields included, from
     * its table. Relationship collections and add-ref-entity standalone fields trigger nested GET
     * calls, while reference ids are handed to the transformer to render. transformEntityJSON then
     * runs over the finished bean.
     */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest apiRequest) throws Exception {
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        Field idField = EntityFields.getIdentifierField(entity);
        // The entity id is the identifier column's first value, and it is used for the nested
        // child lookups below.
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        List<Field> fields = new ArrayList<>(EntityFields.getFields(entity));
        List<Field> udfHolderList = EntityFields.getUDFHolderFields(entity);

        for (Field udfHolder : udfHolderList) {
            fields.addAll(UDFValueHandler.getDynamicFields(udfHolder).values());
        }

        List<Field> translationHolderFields = EntityFields.getTranslationHolderFields(entity);

        for (Field holder : translationHolderFields) {
            Map<String, Field> dfs = APIFrameworkUtil.getTranslationFields(holder);
            fields.addAll(dfs.values());
        }

        // Excluded field names come from the request, and the list is empty when there is no
        // request or no exclusions.
        List<String> excludedFields = apiRequest != null ? apiRequest.inputData.getExcludedFields() != null ? apiRequest.inputData.getExcludedFields() : new ArrayList<String>() : new ArrayList<String>();

        for (Field field : fields) {

            boolean isExcludedField = excludedFields.contains(field.getName());
            if (field.isDynamicField() && !isExcludedField) {
                // A dynamic field is also excluded when listed as its holder's name, a dot and its
                // own name.
                isExcludedField = ((DynamicField) field).getUdfHolder() != null && excludedFields.contains(((DynamicField) field).getUdfHolder().getName() + "." + field.getName());
            }
            Entity refEntity = field.getRefEntity();

            boolean isCollection = field.isCollection();

            if (field.getTableName() == null) {

                // currently only relationship fields are handled here
                if (refEntity != null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity() && !isExcludedField) {
                    JSONArray childArr = getChildRelationshipList(refEntity, entity, id);
                    entityJSON.put(field, childArr);
                }
                continue;
            }
            // Exclusion skips collections only; excluded single-valued fields are still read.
            if (isCollection && isExcludedField) {
                continue;
            }

            if (refEntity != null) {
                if (isCollection && !field.isStandaloneCRUD()) {
                    Iterator iter = dobj.getRows(field.getTableName());
                    // Rows whose reference column is null are dropped, and a table with no rows or
                    // only null values gives an empty array.
                    if (iter.hasNext()) {
                        List<Long> ids = new ArrayList<>();
                        while (iter.hasNext()) {
                            Row row = (Row) iter.next();
                            Long refEntityId = (Long) row.get(field.getColumnName());
                            if (refEntityId != null) {
                                ids.add(refEntityId);
                            }
                        }
                        if (ids.isEmpty()) {
                            entityJSON.put(field, new JSONArray());
                        } else {
                            transformer.putInJSONArray(entityJSON, field, ids, null);
                        }
                    } else {
                        entityJSON.put(field, new JSONArray());
                    }
                } else if (!field.isStandaloneCRUD()){
                    // A missing table still gives the transformer a null, so the key is always
                    // present in the bean.
                    if (!dobj.containsTable(field.getTableName())){
                        transformer.putInJSONObject(entityJSON, field, null, null);
                    }
                    else {
                        Long refEntityId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                        transformer.putInJSONObject(entityJSON, field, refEntityId, null);
                    }
                } else {
                    // Standalone children are fetched through their own handler, under a
                    // navigation that chains this entity onto the request's navigation.
                    if (field.isAddRefEntityEnabled()) {
                        NavigationInfo info = apiRequest != null ? apiRequest.navigationInfo : null;
                        info = new NavigationInfo(entity, id, field, info);
                        if (isCollection) {
                            JSONArray childarr = getChildEntityList(refEntity, info, null);
                            entityJSON.put(field, childarr);
                        } else {
                            if (dobj.containsTable(field.getTableName()) && (dobj.getFirstValue(field.getTableName(), field.getColumnName()) != null)) {
                                Long childId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                                EntityBeanObject childBean = getChildEntityBean(refEntity, childId, info);
                                entityJSON.put(field, childBean);
                            } else {
                                transformer.putInJSONObject(entityJSON, field, null, null);
                            }
                        }
                    }
                }
            } else {
                // HTML saved as an attachment is put raw when the request does not ask for filled
                // HTML. Otherwise, including when there is no request, the transformer's
                // putHTMLDescription builds it.
                if (field.isHtml() && field.saveAsAttachment()) {
                    String dbHtmlContent = null;
                    if (dobj.containsTable(field.getTableName())) {
                        dbHtmlContent = (String) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    if(apiRequest != null && !apiRequest.isFillHtml()) {
                    	transformer.putInJSONObject(entityJSON, field, dbHtmlContent, null);
                    }
                    else {
                    	transformer.putHTMLDescription(dobj, entityJSON, field, id, dbHtmlContent);
                    }
                       
                } else if (field.isCollection() && !field.isStandaloneCRUD()) {
                    // Rows are filtered by the to, cc or bcc marker, so each of those fields reads
                    // only its own rows.
                    Iterator iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
                    if (iter.hasNext()) {
                        while (iter.hasNext()) {
                            Row row = (Row) iter.next();
                            transformer.putInJSONArray(entityJSON, field, row.get(field.getColumnName()), null);
                        }
                    } else {
                        entityJSON.put(field, new JSONArray());
                    }
                } else if (!field.isStandaloneCRUD()) {
                    transformer.putInJSONObject(entityJSON, field, transformer.getValueFromDOForField(field, dobj), null);
                }
            }

		}
		NavigationInfo navInfo = null;
		if(apiRequest != null) {
			navInfo = apiRequest.navigationInfo;
		}
		transformer.transformEntityJSON(entityJSON, null, null, navInfo);
		return entityJSON;
	}
	/**
	 * Gives the TO_CC_BCC filter for non-dynamic fields named to, cc or bcc, and null for every
	 * other field. Callers combine it with their own criteria.
	 */
	private static Criteria getAdditionalCriteria(Field field) {
		Criteria addCri = null;
		if (!field.isDynamicField() && (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc"))) {
			addCri = new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"), field.getName().toUpperCase(), Criteria.EQUAL);
		}
		return addCri;
	}

	/**
	 * Runs the list query and turns each result row into a bean. The first result entry holds the
	 * column aliases, and each alias is parsed once into a FieldInfo that fillData uses for the
	 * value at the same position in every row. Query-construction and illegal-argument errors map
	 * to 4001 when the message mentions an improper or illegal value, and to 4004 otherwise; any
	 * other failure maps to 4004.
	 */
	public static JSONArray converToJSONArray(Query query, Entity entity, ListInfo listInfo, APIRequest apiRequest)
			throws Exception {
		JSONArray list = null;
		try {
			EntityTransformer transformer = entity.getTransformer();
			Map<String, Map> udfHolderVsFields = new HashMap<String, Map>();	

			Iterator it = null;
			Object[] headers = null;
			// Plain list GETs without GROUP BY read results keyed by the primary key and hand them
			// to the transformer first. The query must be a SelectQuery in any case, because of
			// the casts.
			boolean isGetList = apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && ((SelectQuery)query).getGroupByClause() == null;
		
			if(isGetList) {
				String pkColumn = entity.getIdentifierField().getName();
				Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery)query, pkColumn);
				transformer.initListRendering(apiRequest, Collections.unmodifiableMap(resultObj));

                // The header sits under key 0. The transformer got a read-only view of the same
                // map, so removing the header here also shows through that view.
                headers = resultObj.remove(0L);
                it = resultObj.entrySet().iterator();
            }
            else {
                List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery)query, true);
                headers = resultObj.remove(0);
                it = resultObj.iterator();
            }

            list = new JSONArray();

            List<FieldInfo> fieldDetails = new ArrayList<>(headers.length);
            for(Object header : headers) {
                fieldDetails.add(FieldInfo.constructFieldInfo(entity, (String)header, udfHolderVsFields));
            }

			while(it.hasNext()) {
				Object item = it.next();
				Object[] result = (Object[])(isGetList? ((Map.Entry)item).getValue() : item);
				Map additionalInfo = new HashMap();
				EntityBeanObject row = entity.getNewBeanObject();

				int colCount = result.length;
				for(int i=0; i < colCount; i++) {
					fillData(entity, fieldDetails.get(i), row, result[i], transformer, listInfo, additionalInfo);
				}
				// Without a request, rows are marked partial. Requests that come neither from a
				// client nor from a report mark rows as both not filled and partial.
				if(apiRequest == null ) {
					row.setPartialObject(true);
				}
				else if(!apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.fromReport) {
					row.setNotFilled(true);
					row.setPartialObject(true);
				}
				
				if(apiRequest !=null) {
					// additionalInfo is never null here; it is passed on only when some alias
					// matched no field.
					if(additionalInfo !=null && !additionalInfo.isEmpty()) {
						transformer.transformEntityJSON(row, listInfo, additionalInfo,apiRequest.navigationInfo);
					}
					else {
						transformer.transformEntityJSON(row, listInfo, null, apiRequest.navigationInfo);
					}
				}
				list.put(row);	
			}
		} catch (QueryConstructionException | IllegalArgumentException qex) {
			LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
			if(qex.getMessage().contains("Improper value")||qex.getMessage().contains("Illegal value")) {
				throw new SDPAPIException(4001);	
			}
			throw new SDPAPIException(4004);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
		return list;
	}
	
	/**
	 * Reads each table-backed settings field's first value through the settings handler, and a
	 * missing table gives JSON null. Fields without a table are skipped. For client requests,
	 * password fields are left out of the bean entirely.
	 */
	public static EntityBeanObject convertToSettingsJSON(DataObject dobj, SettingsEntity entity) throws Exception {
		
		List<Field> fields = EntityFields.getFields(entity);
		EntityBeanObject entityJSON = entity.getNewBeanObject();
		for(Field field : fields) {
			if(field.getTableName() == null) {
				continue;
			}
			if(dobj.containsTable(field.getTableName())) {
				SettingsDefaultHandler handler = (SettingsDefaultHandler)entity.getHandlerInstance();
				Object transformedValue = handler.getTransformedValue(field, dobj.getFirstValue(field.getTableName(), field.getColumnName()));
				
				if(field.getFieldType() == FieldType.PASSWORD) {
					APIRequest request = APIContext.getAPIRequest();
					if(request != null && request.requestPolicy.fromClient) {
						continue;
					}
				}
				
				entityJSON.put(field.getName(), transformedValue);
			}
			else {
				entityJSON.put(field.getName(), JSONObject.NULL);
			}
		}
		return entityJSON;
	}

	/**
	 * Puts one result column into the bean according to how its alias was parsed. Function columns
	 * go under their display name, reference columns go through the transformer's list view or a
	 * nested bean, and plain fields go through the transformer. Dotted paths are resolved through
	 * referenced entities, and aliases that match nothing go into additionalInfo.
	 */
	private static void fillData(Entity entity, FieldInfo fieldInfo, EntityBeanObject row, Object value, EntityTransformer transformer, ListInfo listInfo, Map additionalInfo)
			throws Exception {
		if (fieldInfo.isFunction) {
			Field field = fieldInfo.field;
			switch(field.getFieldType()) {
			// Date-time function results are stored as returned by the query.
			case DATETIME :	
				row.put(fieldInfo.displayName, value);
				break;
			default :	
				// Count and day results, and functions over date fields, are stored in string
				// form, with null kept as null.
				if("count".equals(fieldInfo.functionName) || ("day".equals(fieldInfo.functionName))
						 || field.getFieldType() == FieldType.DATE ) {
					if(fieldInfo.aliasName.contains(":"))
					{
						row.put(fieldInfo.displayName, value != null ? String.valueOf(value) : value);
					}
					else {
						row.put(fieldInfo.displayName, value != null ? field.getFieldType().getValueToDisplay(value, field) : value);
					}
				}
				else {
					// Other functions go through the transformer like an ordinary value.
					row.put(fieldInfo.displayName, transformer.getTransformedValue(field, value, listInfo));	
				}
				break;
			}		
		} else if (fieldInfo.isRefEntityField) {
			if (fieldInfo.childInfo == null) {
				handleRefEntityData(row, entity, value, listInfo, fieldInfo.field, fieldInfo.refEntityField);
			} else {
				handleNestedRefEntityData(row, value, listInfo, fieldInfo.field, fieldInfo.childInfo, additionalInfo);
			}
		} else if (fieldInfo.isPrimitiveField) {
			transformer.putInJSONObject(row, fieldInfo.field, value, listInfo);
		} else {
			Field pathField = fieldInfo.field;
			if(pathField !=null) {
				if(pathField.isDynamicField()) {
					transformer.putInJSONObject(row, pathField, value, listInfo);
				}
				else {
					Entity childEnt = pathField.getRefEntity();
					String[] pathNames = fieldInfo.subCols;
					// Walks the dotted path: each further name is looked up in the entity
					// referenced by the previous field. For "owner.department.name", the walk
					// starts at owner, finds department in owner's entity, and then name in
					// department's entity, whose transformer formats the value.
					for(int sub=1;sub<pathNames.length;sub++) {
						childEnt = (pathField != null ? pathField.getRefEntity() : childEnt);
						pathField = EntityFields.getFieldByName(childEnt, pathNames[sub]);
					}
					if(childEnt != null && pathField != null) {
						// The result is stored under the full alias as a string, or as JSON null.
						putInJSONObject(row, fieldInfo.aliasName, childEnt.getTransformer().getTransformedValue(pathField, value, listInfo));
					}
				}
			}
			else {
                // Aliases that match no field are collected for transformEntityJSON.
                additionalInfo.put(fieldInfo.aliasName, value);
            }
		}
	}

	/**
	 * Caches each holder's dynamic fields by holder name for one list conversion. A null lookup
	 * result is cached as well, so it is not fetched again.
	 */
	private static Field getDynamicFieldFromMap(Map<String, Map> udfFieldHolderMap, Field udfHolder, String fieldName) throws Exception {
		Map<String, Field> udfFields = null;
		if (!udfFieldHolderMap.containsKey(udfHolder.getName())) {
			udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			udfFieldHolderMap.put(udfHolder.getName(), udfFields);
		} else {
			udfFields = udfFieldHolderMap.get(udfHolder.getName());
		}
		return udfFields != null ? udfFields.get(fieldName) : null;
	}
	private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, Object value, ListInfo listInfo, Field field, Field refEntityField) throws Exception {
		Entity refEntity = field.getRefEntity();
		entity.getTransformer().putRefObjectForListView(entityJSON, field, refEntity, refEntityField, value, listInfo);
	}

	/**
	 * Creates the nested bean for the field on its first column, then follows the childInfo chain
	 * one level per call until the last level, which fillData fills.
	 */
	private static void handleNestedRefEntityData(EntityBeanObject entityJSON, Object value, ListInfo listInfo, Field field, FieldInfo childInfo, Map additionalInfo) throws Exception {
		Entity refEntity = field.getRefEntity();
		if (!entityJSON.has(field)) {
			entityJSON.put(field, EntityBeanObject.getNewBeanObject(refEntity));
		}
		EntityBeanObject refEntityJSON = entityJSON.getEntityBeanObject(field);
		if (refEntityJSON == null) {
			return;
		}
		if (childInfo.childInfo == null) {
			fillData(refEntity, childInfo, refEntityJSON, value, refEntity.getTransformer(), listInfo, additionalInfo);
		} else {
			handleNestedRefEntityData(refEntityJSON, value, listInfo, childInfo.field, childInfo.childInfo, additionalInfo);
		}
	}

	/**
	 * Looks up the field named by the text before '#'. colName must contain '#', because substring
	 * throws for a missing index.
	 */
	private static Field getRefField(Entity entity, String colName) {
		int hashIndex = colName.indexOf('#');
		String fieldName = colName.substring(0, hashIndex);
		return EntityFields.getFieldByName(entity, fieldName);
	}

	/**
	 * Parsed form of one list-query column alias, which tells fillData where and how the column's
	 * value goes.
	 */
	private static class FieldInfo {

		/**
		 * The alias exactly as received, used as the key for path and extra values.
		 */
		private String aliasName;

		private String fieldName;

		/**
		 * Text after the colon for function aliases, such as count or day.
		 */
		private String functionName;

		/**
		 * Key for function results, including any group or UDF holder prefix and the function
		 * suffix.
		 */
		private String displayName;

		private boolean isFunction = false;

		private boolean isRefEntityField = false;

		private boolean isPrimitiveField = false;

		private Field field;

		private Field refEntityField;

		/**
		 * Set when the part after '#' is not a direct field of the referenced entity and must be
		 * parsed again as a nested alias.
		 */
		private FieldInfo childInfo;
		
		/**
		 * The dot-separated parts of a path alias, with the first part naming a field of this
		 * entity.
		 */
		private String[] subCols;

		/**
		 * Recognizes the alias shapes in order: name:function, a plain field name, field#refField
		 * and dotted paths. Either side of the function or hash form may also be holder.inner. For
		 * "status:count", functionName is count, the field is status, displayName becomes
		 * "status:count", and the alias is marked as a function.
		 */
		public static FieldInfo constructFieldInfo(Entity entity, String aliasName, Map<String, Map> udfHolderVsFields) throws Exception {
			FieldInfo fieldInfo = new FieldInfo();
			fieldInfo.aliasName = aliasName;

			fieldInfo.fieldName = aliasName;
			int idx = fieldInfo.fieldName.indexOf(":");
			if (idx > -1) {
				fieldInfo.functionName = fieldInfo.fieldName.substring(idx + 1);
				fieldInfo.fieldName = fieldInfo.fieldName.substring(0, idx);
				
				// Before the colon, a holder.inner name resolves to a field of a group holder or
				// to a dynamic field of a UDF holder.
				int index = fieldInfo.fieldName.indexOf(".");	
				if(index > -1) {
					String innerName = fieldInfo.fieldName.substring(index + 1);
					fieldInfo.fieldName = fieldInfo.fieldName.substring(0, index);
					fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
					if(fieldInfo.field.isGroupHolder()) {
						fieldInfo.field = EntityFields.getFieldFromGroup(entity,fieldInfo.field, innerName);
					}
					else if (fieldInfo.field.isUDFFieldHolder()) {
						fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, fieldInfo.field, innerName);
					}
				}
				else {
					fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
				}
				// A grouped field named "cost" in group "finance" gets the display name
				// "finance.cost:count", and UDF fields are prefixed with their holder's name in
				// the same way.
				fieldInfo.displayName = fieldInfo.field.getName();
				if(fieldInfo.field.getGroup() != null) {
					fieldInfo.displayName = fieldInfo.field.getGroup() + "." + fieldInfo.field.getName();
				}
				else if(fieldInfo.field.isDynamicField() && ((DynamicField)fieldInfo.field).getUdfHolder() != null) {
					fieldInfo.displayName = ((DynamicField)fieldInfo.field).getUdfHolder().getName() + "." + fieldInfo.field.getName();
				}
				
				fieldInfo.displayName = fieldInfo.displayName + ":" + fieldInfo.functionName;
				
				fieldInfo.isFunction = true;
				return fieldInfo;
			}
			fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
			if (fieldInfo.field != null) {
				fieldInfo.isPrimitiveField = true;
				return fieldInfo;
			}

			// field#refField: the part before '#' may name a holder and an inner field, resolved
			// through the group or the UDF cache.
			if (aliasName.contains("#")) {
				int hashIndex = aliasName.indexOf('#');
				String fieldName = aliasName.substring(0, hashIndex);
				String refEntityFieldName = aliasName.substring(hashIndex + 1);
				fieldInfo.field = EntityFields.getFieldByName(entity, fieldName);					
				if(fieldInfo.field == null) {
					int holderPos = fieldName.indexOf(".");
					Field holder = EntityFields.getFieldByName(entity, fieldName.substring(0, holderPos));	
					if(holder != null) {
						if(holder.isUDFFieldHolder()) {
							fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, holder, fieldName.substring(holderPos +1));
						}
						else if(holder.isGroupHolder()) {
							fieldInfo.field = EntityFields.getFieldFromGroup(entity,holder, fieldName.substring(holderPos +1));
						}
					}
				}
				fieldInfo.refEntityField = EntityFields.getFieldByName(fieldInfo.field.getRefEntity(), refEntityFieldName);

				if (fieldInfo.refEntityField == null) {
					// Nested aliases get a fresh cache, since they belong to the referenced
					// entity's holders.
					fieldInfo.childInfo = constructFieldInfo(fieldInfo.field.getRefEntity(), refEntityFieldName, new HashMap<String, Map>());
				}

				fieldInfo.isRefEntityField = true;
			} else {
				// Dotted path: a group holder's inner field counts as a primitive field, a UDF
				// holder gives a dynamic field, and any other first field starts the path walk.
				// When the first part matches nothing, the field stays null and fillData puts the
				// value into additionalInfo.
				fieldInfo.subCols = aliasName.split("\\.");
				Field firstField = EntityFields.getFieldByName(entity, fieldInfo.subCols[0]);
				if(firstField !=null) {
					if(firstField.isUDFFieldHolder()) {
						fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, firstField, fieldInfo.subCols[1]);
					}
					else if(firstField.isGroupHolder()) {
						fieldInfo.field = EntityFields.getFieldFromGroup(entity, firstField, fieldInfo.subCols[1]);
						fieldInfo.isPrimitiveField = true;
					}
					else {
						fieldInfo.field = firstField;
					}
				}
			}

			return fieldInfo;
		}
	}

	/**
	 * Stores the value's string form, or JSON null when the value is null.
	 */
	private static void putInJSONObject(JSONObject obj, String key, Object val) throws JSONException {
		if(val != null) {
			obj.put(key, val.toString());
		}else {
			obj.put(key, JSONObject.NULL);
		}
	}
	/**
	 * Sets the default value of every non-nullable field of the entity in the input.
	 *
	 * @param inputJSON the input bean
	 * @param entity     the Entity
	 * @return {@link JSONObject} - the input bean with "not null" fields filled
	 * @throws Exception e
	 */
	public static JSONObject fillNonNullableFields(JSONObject inputJSON, Entity entity) throws Exception {

		// put replaces any value already in the input, so given values of non-nullable fields are
		// overwritten by the defaults.
		List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
		for(Field field : nonNullableFields) {
			inputJSON.put(field.getName(), FieldTypes.getDefaultValue(field.getType()));
		}
		return inputJSON;
	}
	
	/**
	 * Returns the text extracted from the HTML, cut to the field's trim length, where 0 means
	 * 64000 characters; null HTML gives an empty string. With a trim length of 10, extracted text
	 * of 25 characters keeps its first 10.
	 */
	public static String getInputValueForHtmlField(Field field, String htmlValue) throws Exception {
		if (htmlValue == null) {
			return "";
		}
	
		String inputValue = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(htmlValue);
	
		int trimLength = field.getTrimLength();
		if (trimLength == 0) {
			trimLength = 64000;
		}
		if (inputValue.length() > trimLength) {
			inputValue = inputValue.substring(0, trimLength);
		}
		return inputValue;
	}

    /**
     * Runs an ADD of the referenced entity, or an UPDATE when an id is known, with beginNewTxn
     * cleared, and returns the stored id. The nested request copies the caller's skip-validation,
     * import and user settings as well as its transient values. An UPDATE the handler does not
     * need is skipped, and the given id is returned. Failure raises error 4001 naming the field,
     * with the nested result attached when the caller's handler wants sub-request messages.
     */
    private static Long handleAddRefEntityBefore(JSONObject input, Field field, Entity refEntity, Long refEntityId, APIRequest apiRequest) throws Exception {
        InputData refEntityData = new InputData(input, null, refEntity, refEntityId, true);

        APIRequest req = APIRequest.getInstance(refEntityData, null, apiRequest.requestPolicy.skipBasicValidation, EntityOperation.ADD, apiRequest.requestPolicy.isImport, apiRequest.userId);
        if (refEntityId != null) {
            req.operation = EntityOperation.UPDATE;
        }
        req.beginNewTxn = false;

        PreDefaultEntityHandler handler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
        req.appendTransientValuesFrom(apiRequest);

        if ((req.operation == EntityOperation.UPDATE) && (!handler.isUpdateOperationNeededForAddRefEntityBefore())) {
            return refEntityId;
        }

        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS) {
            // optLong gives 0 when the result lacks a numeric identifier.
            return req.result.er.getResultJSON(req.operation).getJSONObject(req.result.er.entityOrRelationshipName).optLong(EntityFields.getIdentifierField(refEntity).getName());
        } else {
        	
        	if (((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).isSubReqErrorMsgNeeded()) {
        		throw new SDPAPIException(4001, field.getName(), req.er.getResultJSON(req.operation));
        	} else {
        		throw new SDPAPIException(4001, field.getName());
        	}
        }               
    }
    
    /**
     * Delegates to the referenced entity's handler, which must be an AbstractEntityHandler for the
     * cast to succeed.
     */
    public static void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {
		APIHandler handler = field.getRefEntity().getHandlerInstance();
		((AbstractEntityHandler)handler).modifyReferEntityData(field, oldValue, newValue, dataObject);
	}

}
