/*
 * Builds an entity whose definition is supplied at run time and records the module and sub-module
 * ids it belongs to. The definition comes either from an entity JSON or from a template entity.
 * Both routes first resolve listener class names and pass them to the Entity constructor, then
 * hand the remaining setup to initDynamicEntity. When a set of combined unique field names is
 * supplied, getCombinedUniqueFields resolves those names against this entity's own fields instead
 * of using the inherited definition.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicEntity extends Entity {
	private static final Logger LOGGER = Logger.getLogger(DynamicEntity.class.getName());
    private Long moduleId;
    private Long subModuleId;
    private Entity templateEntity;
    private Set<String> dynamicCombinedUniqueFields;

    public DynamicEntity(JSONObject entityJSON, Long moduleId, Long subModuleId, Boolean isDynamicEntity, String portal) {
        // The entity name is required, since getString throws when it is missing. Path and handler
        // default to empty strings and personality defaults to null.
        super(entityJSON.getString(ENTITY_NAME), entityJSON.optString(PATH), entityJSON.optString(HANDLER), entityJSON.optString(PERSONALITY, null), getListenersList(entityJSON));
        // The fields below are assigned only after initDynamicEntity returns, so during that call
        // getModuleId, getSubModuleId and getTemplateEntity still return null.
        initDynamicEntity(this, entityJSON, getPluralName(), null, isDynamicEntity, portal);
        this.templateEntity = null;
        this.moduleId = moduleId;
        this.subModuleId = subModuleId;
        dynamicCombinedUniqueFields = null;
    }

    public DynamicEntity(Entity templateEntity, String name, String displayName, String path, String pluralName, Long moduleId, Long subModuleId, Set<String> combinedUniqueFields, Map<String, JSONObject> fields, String portal, boolean isDynamicEntity) {
        // Handler, personality and listener classes are inherited from the template, while name
        // and path come from the caller.
        super(name, path, templateEntity.getHandler(), templateEntity.getPersonalityName(), getListenersList(templateEntity));
        initDynamicEntity(this, templateEntity, pluralName, displayName, fields, portal, subModuleId, isDynamicEntity);
        this.templateEntity = templateEntity;
        this.moduleId = moduleId;
        this.subModuleId = subModuleId;
        this.dynamicCombinedUniqueFields = combinedUniqueFields;
    }

    public DynamicEntity(Entity templateEntity, String name, String path, String pluralName, Long moduleId, Long subModuleId, String portal, boolean isDynamicEntity) {
        // Delegates with no display name, no combined unique fields and no field map, so
        // getCombinedUniqueFields falls back to the inherited definition.
        this(templateEntity, name, null, path, pluralName, moduleId, subModuleId, null, null, portal, isDynamicEntity);
    }

    /**
     * Returns null, not an empty list, when the JSON has no listeners key. Each entry must be a
     * string and is qualified as base directory + ".listener." + name, so with base "com.acme" the
     * entry "AuditListener" becomes "com.acme.listener.AuditListener".
     */
    private static List<String> getListenersList(JSONObject entityJSON) {
        List<String> listeners = null;
        if (entityJSON.has(LISTENERS)) {
            listeners = new ArrayList<>();
            JSONArray list = entityJSON.getJSONArray(LISTENERS);
            for (Object listener : list) {
                listeners.add(String.join(".", APIConfiguration.getBaseDirectory(), "listener", (String) listener));
            }
        }
        return listeners;
    }

    /**
     * Maps the template's listener instances to their class names so the new entity is configured
     * with the same listener classes. A failure is logged rather than thrown, and the result is
     * then null or holds only the names gathered before the failure.
     */
    private static List<String> getListenersList(Entity entity) {
    	List<String> list = null;
    	try {
			List<EntityListener> listeners = entity.getListeners();
			if (listeners != null) {
				list = new ArrayList<>();
				for(EntityListener listener: listeners) {
					list.add(listener.getClass().getName());
				}
			}
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE,"Failed to initialize listener classes for DynamicEntity", e);
    	}
        return list;
    }


    public Long getModuleId() {
        return this.moduleId;
    }

    public Long getSubModuleId() {
        return this.subModuleId;
    }

    public Entity getTemplateEntity() {
        return this.templateEntity;
    }

    @Override
    public List<Field> getCombinedUniqueFields() {
        if (dynamicCombinedUniqueFields != null) {
            ArrayList<Field> updatedFields = new ArrayList<>();
            for (String fieldName : dynamicCombinedUniqueFields) {
                Field field = EntityFields.getFieldByName(this, fieldName);
                if (field != null) {
                    updatedFields.add(field);
                }
            }
            return updatedFields;
        }
        return super.getCombinedUniqueFields();
    }
}
