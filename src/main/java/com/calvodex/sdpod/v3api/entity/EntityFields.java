/*
 * Static lookups of an Entity's Field metadata: by name, column, type, group, dotted path, or by a
 * named property such as identifier, partial, unique or reference. Property lists come from the
 * FieldProperty enum, whose constants either test each field or build the list themselves. Each
 * result is computed on first request and stored in EntityMetaDataHolder under the property name,
 * so later calls get the stored list. Name and column lookups that miss the entity's own fields
 * fall through to dynamic fields reached via UDFValueHandler from the entity's UDF holder fields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class EntityFields {

	/**
	 * Records failures from UDFValueHandler during column and partial-field lookups, which are
	 * logged and skipped rather than thrown.
	 */
	protected static final Logger LOGGER = Logger.getLogger(EntityFields.class.getName());

	public static List<Field> getFields(Entity entity) {
		return entity.getFields();
	}

	public static Map<String, Field> getFieldMap(Entity entity) {
		return entity.getFieldMap();
	}

	/**
	 * True as soon as any list has been stored for the property, including an empty one, so an
	 * empty result is not recomputed.
	 */
	private static boolean hasEntityFieldProperty(Entity entity, String property) {
		List<Field> fields = EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
		if (fields == null) {
			return false;
		}
		return true;
	}

	private static List<Field> getEntityFieldsForProperty(Entity entity, String property) {
		return EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
	}

	private static void putEntityFieldProperty(Entity entity, String property, List<Field> fields) {
		EntityMetaDataHolder.addToFieldPropertyMap(entity, property, fields);
	}

	/*
	 * Returns the collection field which refers to the childEntity parameter.
	 * Present in the Entity object refered by parentEntity. Returns null if not
	 * present
	 */
	public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity) {
		// Scans in the parent's field order and returns the first field that both references the
		// child entity and is a collection; a non-collection reference to the same entity is
		// passed over.
		List<Field> fields = getFields(parentEntity);
		for (Field field : fields) {
			if ((field.getRefEntity() != null) && (field.getRefEntity().equals(childEntity)) && (field.isCollection())) {
				return field;
			}
		}
		return null;
	}

	/*
	 * Returns the corresponding relationship field between entity1 and
	 * entity2. Returns null if not present
	 */
	@Deprecated
	public static Field getRelationshipField(Entity entity1, Entity entity2) {
		// Unlike the collection lookup, any referencing field matches, so the first one in
		// entity1's field order wins.
		List<Field> fields = getFields(entity1);
		for (Field field : fields) {
			Entity refEntity = field.getRefEntity();
			if ((refEntity != null) && (refEntity.equals(entity2))) {
				return field;
			}
		}
		return null;
	}

	public static Field getFieldByName(Entity entity, String fieldName) {
		// A direct hit on the entity's own fields takes priority; dynamic fields are searched only
		// on a miss.
		Field field = entity.getFieldByName(fieldName);
		if (field == null) {
			List<Field> fields = getUDFHolderFields(entity);
			Field dynamicField = null;
			// Each UDF holder is asked in turn and the first holder that knows the name wins; if
			// none does, the null from the direct lookup is returned.
			for (Field tempField : fields) {
				dynamicField = UDFValueHandler.getDynamicField(tempField, fieldName);
				if (dynamicField != null) {
					return dynamicField;
				}
			}
		}
		return field;
	}

	public static Field getFieldByColumnName(Entity entity, String columnName) {
		List<Field> fields = getFields(entity);
		for (Field field : fields) {
			// Dummy-column fields never match directly, but a holder that is a dummy column still
			// has its dynamic fields searched below.
			if (!field.isDummyColumn() && columnName.equals(field.getColumnName())) {
				return field;
			}
			if (field.isUDFFieldHolder()) {
				try {
					// A failure here is logged and the scan moves on to the next field, so one
					// broken holder does not stop the search.
					Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
					if(udfFields == null) {
						continue;
					}
					for (Field udf : udfFields.values()) {
						if (columnName.equals(udf.getColumnName())) {
							return udf;
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Collects only dynamic fields that reference another entity and are marked delete-on-cascade;
	 * unlike the column lookup, an exception from UDFValueHandler propagates to the caller.
	 */
	public static List<Field> getDeleteOnCascadeUDFFields(Entity entity) throws Exception {
		List<Field> deleteCascadeUDFFields = new ArrayList<Field>();
		List<Field> udfHolders = getUDFHolderFields(entity);
		for(Field udfHolder : udfHolders) {
			Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(udfHolder);
			for(Map.Entry<String, Field> entry : udfFieldsMap.entrySet()) {
				Field field = entry.getValue();
				if(field.getRefEntity() == null) {
					continue;
				}				
				if(field.deleteOnCascade()) {
					deleteCascadeUDFFields.add(field);
				}
			}
		}
		return deleteCascadeUDFFields;
	}

	/**
	 * Rebuilt on every call, not stored. Fields keep the order of the cached group list, e.g.
	 * a(g1), b(g2), c(g1) gives {g1=[a, c], g2=[b]}.
	 */
	public static HashMap<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
		List<Field> groupedFields = getFieldsToBeGrouped(entity);
		HashMap<String, ArrayList<Field>> toRet = new HashMap<>();
		for (Field field : groupedFields) {
			String group = field.getGroup();
			if (toRet.containsKey(group) && toRet.get(group) != null) {
				toRet.get(group).add(field);
			} else {
				ArrayList<Field> temp = new ArrayList<Field>();
				temp.add(field);
				toRet.put(group, temp);
			}
		}
		return toRet;
	}

	public static Field getFieldFromGroup(Entity entity, Field groupField, String fieldName) {
		return getFieldFromGroup(entity, groupField.getName(), fieldName);
	}

	public static Field getFieldFromGroup(Entity entity, String groupFieldName, String fieldName) {
		// The group key is the holder's field name, so an unknown group yields null rather than an
		// empty result.
		List<Field> fields = getGroupFieldsWithGroupName(entity).get(groupFieldName);
		if (fields == null) {
			return null;
		}
		for (Field field : fields) {
			if (fieldName.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns, in array order, each depends-on name that matches no field name already in the
	 * list; a name repeated in the array is returned once per occurrence.
	 */
	private static List<String> getUnAddedDependsOnField(JSONArray dependsOnField, List<Field> addedFields) {
		List<String> nonAddedFields = new ArrayList<String>();
		boolean isDependsOnAdded = false;
		for (int i = 0; i < dependsOnField.length(); i++) {
			isDependsOnAdded = false;
			for (int j = 0; j < addedFields.size(); j++) {
				if (dependsOnField.getString(i).equals(addedFields.get(j).getName())) {
					isDependsOnAdded = true;
					break;
				}
			}
			if (!isDependsOnAdded) {
				nonAddedFields.add(dependsOnField.getString(i));
			}
		}
		return nonAddedFields;
	}

	/**
	 * Inserts a reference field and then, recursively, the fields it depends on. With insertPosn
	 * -1 or an empty list the field is appended; otherwise it goes to index (size - 1) -
	 * insertPosn. Trace: A is appended with -1 to give [A]; its missing dependency B is added with
	 * insertPosn 0 at index 0 to give [B, A]; B's dependency C is added with insertPosn 1 at index
	 * (2 - 1) - 1 = 0 to give [C, B, A].
	 */
	private static void addRefFieldToList(List<Field> refEntityFields, Field field, Entity entity, int insertPosn) {
		if (!refEntityFields.contains(field)) {
			if ((insertPosn == -1) || (refEntityFields.size() == 0)) {
				refEntityFields.add(field);
			} else {
				refEntityFields.add((refEntityFields.size() - 1) - insertPosn, field);
			}
		}

		// Runs even when the field was already in the list, so its dependencies are still checked.
		if (field.getDependsOnFields() != null) {
			List<String> nonAddedFields = getUnAddedDependsOnField(field.getDependsOnFields(), refEntityFields);
			nonAddedFields.forEach((String fieldName) -> {
				// Dependencies are resolved only among the entity's own fields, not dynamic ones.
				Field unAddedField = entity.getFieldByName(fieldName);
				addRefFieldToList(refEntityFields, unAddedField, entity, insertPosn + 1);
			});
		}
	}

	public static List<Field> getFieldsByType(Entity entity, FieldType type) {
		// A null type returns null and stores nothing.
		if (type == null) {
			return null;
		}
		String typeName = type.getTypeAsStr();
		if (!hasEntityFieldProperty(entity, typeName)) {
			List<Field> fields = getFields(entity);
			List<Field> toRet = new ArrayList<>();
			for (Field field : fields) {
				// Types are compared by identity. The list is stored under the type's string form
				// in the same map the FieldProperty lists use.
				if (field.getFieldType() == type) {
					toRet.add(field);
				}
			}
			putEntityFieldProperty(entity, typeName, toRet);
			return toRet;
		}
		return getEntityFieldsForProperty(entity, typeName);
	}

	public static Field getIdentifierField(Entity entity) {
		// The first field in field order that passes the identifier test.
		return FieldProperty.getFieldForProperty(FieldProperty.ID, entity);
	}

	public static List<Field> getNotNullableFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.NOT_NULLABLE, entity);
	}

	public static List<Field> getPartialFields(Entity entity) {
		// The stored list also holds identifier fields, since PARTIAL accepts them too.
		List<Field> partialFields = FieldProperty.getFieldsForProperty(FieldProperty.PARTIAL, entity);
		// Copied because the stored list is shared by later callers; adding dynamic fields to it
		// directly would change every later result.
		List<Field> partialFieldsClone = new ArrayList<Field>(partialFields);
		for (Field field : partialFields) {
			// Dynamic partial fields are added only when the entity itself is dynamic; otherwise
			// holders add nothing.
			if (field.isUDFFieldHolder() && entity.isDynamicEntity()) {
				Collection<Field> udfFields = new ArrayList<>();
				try {
					// If this throws, udfFields stays the empty list and the holder contributes
					// nothing.
					udfFields = UDFValueHandler.getDynamicFields(field).values();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Cannot fetch dynamic fields from holder", e);
				}
				for (Field udfField : udfFields) {
					if (udfField.isPartialField()) {
						partialFieldsClone.add(udfField);
					}
				}
			}
		}
		return partialFieldsClone;
	}

	public static List<Field> getUniqueFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.UNIQUE, entity);
	}

	public static List<Field> getDefaultFieldsForListView(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.LISTVIEW_DEFAULT, entity);
	}

	public static List<Field> getAutoFillFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.AUTOFILL_FIELDS, entity);
	}

	public static List<Field> getDeleteOnCascadeFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.DELETE_CASCADE, entity);
	}

	public static List<Field> getHtmlFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity);
	}
	
	public static List<Field> getMemoryFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.MEMORY, entity);
	}

	public static boolean hasHtmlFields(Entity entity) {
		return !FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity).isEmpty();
	}

	public static List<Field> getTranslatedFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATED_FIELD, entity);
	}

	public static List<Field> getTranslatedSubEntityFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATED_SUBENTITY_FIELD, entity);
	}

	public static List<Field> getFieldsToBeGrouped(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.GROUP, entity);
	}

	public static List<Field> getFieldsToValidate(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.VALIDATE, entity);
	}

	public static List<Field> getRefEntityFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.REF_ENTITY, entity);
	}

	public static List<Field> getInternalFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.INTERNAL, entity);
	}

	public static List<Field> getStandaloneCrudFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.STANDALONE_CRUD, entity);
	}

	public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.FILL_ALLOWED_VALUES, entity);
	}

	public static List<Field> getUDFHolderFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.UDF_HOLDER, entity);
	}
	
	public static List<Field> getTranslationHolderFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATION_HOLDER, entity);
	}
	
	public static List<Field> getNonEditableFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.NON_EDITABLE, entity);
	}

	// PII
	public static List<Field> getPIIFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.PII, entity);
	}

	/**
	 * Each constant either overrides the per-field test, which the default getFieldsForProperty
	 * applies to every field, or replaces getFieldsForProperty outright, as LISTVIEW_DEFAULT and
	 * REF_ENTITY do. A constant that does neither gets the default test, which rejects every field
	 * and so yields an empty list.
	 */
	private static enum FieldProperty {

		ID {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isIdentifier();
			}
		},

		NOT_NULLABLE {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return (!field.isNullable());
			}
		},

		PARTIAL {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isPartialField() || field.isIdentifier();
			}
		},

		UNIQUE {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isUnique();
			}
		},

		LISTVIEW_DEFAULT {
			// A grouped field counts only if its group field is also a list-view default; a hidden
			// group hides its members.
			protected Object getFieldsForProperty(Entity entity) {
				List<Field> fields = getFields(entity);
				List<Field> listViewDefaultFields = new ArrayList<Field>();
				if (fields != null) {
					for (Field field : fields) {
						if (field.isDefaultFieldInListView()) {
							String group = field.getGroup();
							if(group != null) {
								// The group name is looked up as a field name, so dynamic fields
								// can serve as the group.
								Field groupField = EntityFields.getFieldByName(entity, group);
								if(!groupField.isDefaultFieldInListView()) {
									continue;
								}
							}
							listViewDefaultFields.add(field);
						}
					}
				}
				return listViewDefaultFields;
			}
		},

		AUTOFILL_FIELDS {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.hasDefaultValue();
			}
		},

		DELETE_CASCADE {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.deleteOnCascade();
			}
		},

		HTML {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isHtml();
			}
		},

		GROUP {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.getGroup() != null;
			}
		},

		VALIDATE {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.getValidationRules() != null;
			}
		},

		REF_ENTITY {
			protected Object getFieldsForProperty(Entity entity) {
				List<Field> fields = getFields(entity);
				// A LinkedList, since addRefFieldToList inserts at positions inside the list, not
				// only at the end.
				List<Field> refEntityFields = new LinkedList<Field>();
				for (Field field : fields) {
					if (field.getRefEntityName() != null) {
						// Depended-on fields are pulled in even when they reference no entity, and
						// are placed ahead of the fields that depend on them.
						addRefFieldToList(refEntityFields, field, entity, -1);
					}
				}
				return refEntityFields;
			}
		},

		INTERNAL {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isInternal();
			}
		},

		STANDALONE_CRUD {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isStandaloneCRUD();
			}
		},

		FILL_ALLOWED_VALUES {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				// Needs both a target to draw values from, either a referenced entity or a UDF
				// holder, and the field's own permission to fill them.
				return (field.getRefEntity() != null || field.isUDFFieldHolder()) && field.canFillAllowedValues();
			}
		},

		UDF_HOLDER {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isUDFFieldHolder();
			}
		},
		
		NON_EDITABLE {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return !field.isEditable();
			}
		},
		
		PII {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isPIIField();
			}
		},
		
		TRANSLATED_FIELD {
			@Override
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isTranslatedField();
			}
		},
		
		TRANSLATED_SUBENTITY_FIELD {
			@Override
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isTranslatedSubEntity();
			}
		},
		
		TRANSLATION_HOLDER {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isTranslationHolder();
			}
		},
		
		MEMORY {
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return field.isMemoryField();
			}
		};

		protected boolean isFieldCanBeFilteredForProperty(Field field) {
			return false;
		}

		protected Object getFieldsForProperty(Entity entity) {
			List<Field> fields = getFields(entity);
			List<Field> filteredFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (isFieldCanBeFilteredForProperty(field)) {
					filteredFields.add(field);
				}
			}
			return filteredFields;
		}

		/**
		 * Checks the store without a lock first; on a miss, it locks on EntityFields.class and
		 * checks again so that one thread computes and stores the list. The stored list object
		 * itself is returned to every caller.
		 */
		public static List<Field> getFieldsForProperty(FieldProperty fieldProperty, Entity entity) {
			List<Field> fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
			if (fieldsList == null) {
				synchronized (EntityFields.class) {
					fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
					if (fieldsList == null) {
						Object objectReturned = fieldProperty.getFieldsForProperty(entity);
						// A constant returning a single Field has it wrapped in a mutable
						// one-element list so the stored value is always a list.
						if (objectReturned instanceof Field) {
							fieldsList = new ArrayList<Field>(Arrays.asList((Field) objectReturned));
						} else {
							fieldsList = (List<Field>) objectReturned;
						}
						putEntityFieldProperty(entity, fieldProperty.name(), fieldsList);
						return fieldsList;
					}
				}
			}
			return fieldsList;
		}

		/**
		 * Returns the first entry of the property's list, in field order.
		 */
		public static Field getFieldForProperty(FieldProperty fieldProperty, Entity entity) {
			List<Field> fieldList = getFieldsForProperty(fieldProperty, entity);
			return fieldList != null ? fieldList.get(0) : null;
		}

	}

	@Deprecated
	public static String getAbsoluteName(Field field) {
		StringBuilder builder = new StringBuilder();
		builder.append(field.getName());
		if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
			Field udfHolder = ((DynamicField) field).getUdfHolder();
			builder.insert(0, ".");
			builder.insert(0, udfHolder.getName());
		} else if (field.getGroup() != null) {
			String groupName = field.getGroup();
			builder.insert(0, ".");
			builder.insert(0, groupName);
		}
		return builder.toString();
	}

	/**
	 * Example Usages: getFieldByAbsoluteName("group1.glu1"); - Field group1
	 * -> Field glu1 getFieldByAbsoluteName("<SomeEntityName>.local.uname");
	 * {Corresponding field glu1 (Group field) of Entity local field Glu3 (Reference
	 * field of type woLocal) field uname}
	 * 
	 * If you don't know the absolute name of the field and your source belongs to
	 * entity's Group field Try using
	 * {@link #getFieldFromGroup(Entity, String, String)} If you don't know the
	 * absolute name of the field and you're non-sure about the group
	 * {@link #getFieldByName(Entity, String)} is the safe way to to get the
	 * fields(local and group).
	 * 
	 * @param entity            local entity (in memory)
	 * @param absoluteFieldName name of the form parentGroupName.parentGroupName2
	 * @return actual field form the local entity argument, Null if there's no such
	 *         local present
	 * @see #getFieldByName(Entity, String)
	 * @see #getFieldFromGroup(Entity, String, String)
	 * @see #getFieldFromGroup(Entity, Field, String)
	 */
	public static Field getFieldByAbsoluteName(Entity entity, String absoluteFieldName) {
		// Without a dot the name goes straight to getFieldByName, which also searches dynamic
		// fields.
		if (absoluteFieldName.contains(".")) {
			String[] tokens = absoluteFieldName.split("\\.");
			// A leading token equal to the entity's name is skipped, so "Req.group1.glu1" on an
			// entity named Req starts resolving at group1.
			int pos = tokens[0].equals(entity.getName()) ? 1 : 0;
			Field field = null;
			for (; pos < tokens.length; pos++) {
				String currentFieldName = tokens[pos];
				// Each token is resolved against the previous field: a UDF holder's dynamic
				// fields, a group holder's group members, a referenced entity's fields, or the
				// starting entity when there is no earlier field.
				if (field != null && field.isUDFFieldHolder()) {
					field = UDFValueHandler.getDynamicField(field, currentFieldName);
				} else if (field != null && field.isGroupHolder()) {
					field = getFieldFromGroup(field.getEntity(), field, currentFieldName);
				} else {
					field = getFieldByName((field != null) ? ((field.getRefEntity() != null) ? field.getRefEntity() : entity) : entity, currentFieldName);
				}
				// Stops once the current field is missing, primitive, or neither a holder nor a
				// reference. Later tokens are ignored, so for "a.b.c" with a primitive a, field a
				// is returned.
				if ((field == null) || (FieldType.isPrimitive(field.getFieldType())) || (!(field.isGroupHolder() || field.isUDFFieldHolder() || field.getRefEntity() != null))) {
					break;
				}
			}
			return field;
		} else {
			return getFieldByName(entity, absoluteFieldName);
		}
	}

}
