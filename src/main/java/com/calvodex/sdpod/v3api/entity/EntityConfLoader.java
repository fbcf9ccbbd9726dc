/*
 * Fills the per-portal EntityMetaDataHolder instances with entity metadata. load resets the
 * holders of the given portals and requires the default portal among them. It parses each
 * configured file into an Entity, SettingsEntity or ManyToManyRelationship, chosen by "type", and
 * registers it in the default holder. Global listeners are added only after every file has loaded.
 * loadDynamicEntity instead builds one DynamicEntity for each portal in scope and registers it in
 * that portal's holder alone. register is the step both paths share: it indexes the entity and its
 * validator, and adds its listeners to the hook map.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the entity configuration into EntityMetaDataHolder: the entity files named by
 * api_conf.json "entity_files" (under "entity_conf_directory") into the fw_default portal, whose
 * entities every portal serves, and each dynamic entity into the portals of its "scope".
 */
public class EntityConfLoader {

    private static final Logger LOGGER = Logger.getLogger(EntityConfLoader.class.getName());

    private EntityConfLoader() {
    }

    /**
     * Starts the holders of the given portals afresh and loads the entity files in order, then the
     * global listeners ("global_listeners", classes of &lt;base&gt;.listener).
     */
    public static void load(List<String> portals) throws Exception {
        // init must run first, because getDefaultPortal reads the holders that init creates;
        // without the default portal in the list, the holder is null and loading stops.
        EntityMetaDataHolder.init(portals);
        EntityMetaDataHolder holder = EntityMetaDataHolder.getDefaultPortal();
        if (holder == null) {
            throw new IllegalStateException("the portals must include " + EntityFieldConstants.DEFAULT_PORTAL);
        }
        JSONObject conf = APIConfiguration.getConfigObject();
        String directory = conf.optString(EntityFieldConstants.ENTITY_CONF_DIR, "conf/entities");
        JSONArray files = conf.optJSONArray("entity_files");
        // Files load in array order; a missing resource throws at once, and entities from earlier
        // files stay registered.
        for (int i = 0; files != null && i < files.length(); i++) {
            String file = directory + "/" + files.getString(i);
            String text = APIConfiguration.readResource(file);
            if (text == null) {
                throw new IllegalStateException("entity file not found: " + file);
            }
            JSONObject entityJSON = new JSONObject(text);
            // Passing the whole portal list means a default entity's listeners are hooked in every
            // given portal that has a holder.
            register(holder, createEntity(entityJSON, EntityFieldConstants.DEFAULT_PORTAL), entityJSON, portals);
        }
        JSONArray globalListeners = conf.optJSONArray(EntityFieldConstants.GLOBAL_LISTENERS);
        for (int i = 0; globalListeners != null && i < globalListeners.length(); i++) {
            String className = String.join(".", APIConfiguration.getBaseDirectory(), "listener", globalListeners.getString(i));
            // Each class needs a public no-argument constructor; a class that is not an
            // EntityGlobalListener fails with a ClassCastException.
            holder.addToGlobalListeners((EntityGlobalListener) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        LOGGER.log(Level.INFO, "loaded {0} entities", holder.getEntityMap().size());
    }

    /**
     * Creates the dynamic entity of this JSON in each portal of its scope (portals without a
     * holder are skipped), replacing an earlier one of the same name.
     */
    public static void loadDynamicEntity(JSONObject entityJSON) throws Exception {
        // module_id is optional; when it is absent, null is passed to DynamicEntity.
        Long moduleId = entityJSON.has("module_id") ? entityJSON.getLong("module_id") : null;
        for (String portal : Scope.getScopeObject(entityJSON).getAllowedPortalsList()) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            if (holder == null) {
                LOGGER.log(Level.WARNING, "portal {0} of dynamic entity {1} is not configured", new Object[]{portal, entityJSON.optString(EntityFieldConstants.ENTITY_NAME)});
                continue;
            }
            // The earlier entity of this name in this portal is removed before the new one is
            // registered; the lookup gives null when there is none.
            EntityMetaDataHolder.removeDynamicEntity(holder.getEntityMap().get(entityJSON.getString(EntityFieldConstants.ENTITY_NAME)));
            DynamicEntity entity = new DynamicEntity(entityJSON, moduleId, null, true, portal);
            register(holder, entity, entityJSON, Collections.singletonList(portal));
        }
    }

    /**
     * The match is exact and case sensitive, so "Settings", an absent "type" or any other value
     * gives a plain Entity.
     */
    private static Entity createEntity(JSONObject entityJSON, String portal) {
        String type = entityJSON.optString(EntityFieldConstants.TYPE, "");
        if ("settings".equals(type)) {
            return new SettingsEntity(entityJSON, portal);
        }
        if ("relationship".equals(type)) {
            return new ManyToManyRelationship(entityJSON, portal);
        }
        return new Entity(entityJSON, portal);
    }

    /**
     * Registers the entity's name, paths, group and validator in the holder, and its listeners in
     * the event-hook map of each of the given portals (all operations hooked).
     */
    private static void register(EntityMetaDataHolder holder, Entity entity, JSONObject entityJSON, List<String> listenerPortals) throws Exception {
        holder.addToEntityNameMap(entity);
        if (entity.getPath() != null) {
            holder.addToEntityPathMap(entity.getPath(), entity);
        }
        if (entity.getPaths() != null) {
            for (String path : entity.getPaths()) {
                holder.addToEntityPathMap(path, entity);
            }
        }
        // The optional numeric id indexes the entity by number as well; a value that is not
        // numeric makes getLong throw.
        if (entityJSON.has(EntityFieldConstants.FIELD_ID)) {
            holder.addToEntityIdMap(entityJSON.getLong(EntityFieldConstants.FIELD_ID), entity);
        }
        String group = entityJSON.optString(EntityFieldConstants.ENTITY_GROUP, "");
        if (!group.isEmpty()) {
            holder.addEntityToGroup(group, entity.getName());
        }
        String validator = entityJSON.optString(EntityFieldConstants.VALIDATOR_CLASS, "");
        if (!validator.isEmpty()) {
            // With base directory "b" and validator "V", the class loaded is
            // "b.entity.validator.V", and it must have a public (Entity) constructor.
            String className = String.join(".", APIConfiguration.getBaseDirectory(), "entity", "validator", validator);
            EntityMetaDataHolder.addEntityValidatorInstanceToMap(entity,
                    (EntityValidator) Class.forName(className).getConstructor(Entity.class).newInstance(entity));
        }
        // The listener instances are created once per entity, so every portal's hook map holds the
        // same objects.
        List<EntityListener> listeners = entity.getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            // getEntityEventHookMap takes no portal argument, so the current portal is switched
            // before each call, and finally restores the caller's portal even when a step throws.
            String currentPortal = APIFrameworkUtil.getCurrentPortal();
            try {
                for (String portal : listenerPortals) {
                    if (EntityMetaDataHolder.getHolderForPortal(portal) == null) {
                        continue;
                    }
                    APIFrameworkUtil.setCurrentPortal(portal);
                    HashMap<EntityListener, HashSet<String>> hooks = EntityMetaDataHolder.getEntityEventHookMap().computeIfAbsent(entity, e -> new HashMap<>());
                    for (EntityListener listener : listeners) {
                        // Registering again replaces a listener's existing set with a new empty
                        // one.
                        hooks.put(listener, new HashSet<>());
                    }
                }
            } finally {
                APIFrameworkUtil.setCurrentPortal(currentPortal);
            }
        }
    }
}
