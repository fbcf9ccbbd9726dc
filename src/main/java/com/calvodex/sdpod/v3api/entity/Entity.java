package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One API entity, read from its configuration JSON (keys are EntityFieldConstants):
 * "entity_name" (required), "plural_name" (default: the name with an "s"), "display_name",
 * "path" (e.g. "/requests"; none for entities reached only through a field), "paths",
 * "handler" (a class of &lt;base&gt;.handlerimpl, default PreDefaultEntityHandler), "personality",
 * "listeners" (class names of &lt;base&gt;.listener), "transformer" (a class of &lt;base&gt;.handlerimpl
 * taking the Entity, default EntityTransformer), "type" ("settings", "relationship", else a plain
 * entity), "unique" (the names of the combined unique fields), "operations" (extra convenience
 * operations: {"name", "url_token"}), "do_fields_authorization", "entity_group", "validator"
 * (a class of &lt;base&gt;.entity.validator taking the Entity), "fields" (see Field).
 */
public class Entity implements EntityFieldConstants {

    public static final String DEFAULT_HANDLER = "PreDefaultEntityHandler";

    /**
     * The kind of an entity; only DEFAULT entities get localized values.
     */
    public enum EntityType {
        DEFAULT, SETTINGS, RELATIONSHIP
    }

    private final String name;
    private final String path;
    private final String handler;
    private final String personality;
    private final List<String> listenerClassNames;
    private String pluralName;
    private String displayName;
    private String portal = DEFAULT_PORTAL;
    private boolean isDynamicEntity = false;
    private JSONObject entityJSON = new JSONObject();
    private List<String> paths;
    private List<Field> fields = Collections.emptyList();
    private Map<String, Field> fieldMap = Collections.emptyMap();
    private Field identifierField;
    private List<String> combinedUniqueFieldNames = Collections.emptyList();
    private final Map<String, String> operationTokens = new HashMap<>();
    private List<EntityListener> listeners;
    private EntityTransformer transformer;

    /**
     * An entity without fields yet; initDynamicEntity or the configuration constructor reads them.
     * An empty path or handler counts as absent.
     */
    public Entity(String name, String path, String handler, String personality, List<String> listenerClassNames) {
        this.name = name;
        this.path = (path == null || path.isEmpty()) ? null : path;
        this.handler = (handler == null || handler.isEmpty()) ? DEFAULT_HANDLER : handler;
        this.personality = (personality == null || personality.isEmpty()) ? null : personality;
        this.listenerClassNames = listenerClassNames;
        this.pluralName = getDefaultPluralName(name);
        this.displayName = name;
    }

    /**
     * An entity of the given portal read from its configuration JSON.
     */
    public Entity(JSONObject entityJSON, String portal) {
        this(entityJSON.getString(ENTITY_NAME), entityJSON.optString(PATH), entityJSON.optString(HANDLER),
                entityJSON.optString(PERSONALITY, null), getListenerClassNames(entityJSON));
        readConfiguration(this, entityJSON, fieldsOf(this, entityJSON, null), pluralName, null, portal);
    }

    private static String getDefaultPluralName(String name) {
        if (name == null) {
            return null;
        }
        if (name.endsWith("y") && name.length() > 1 && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        if (name.endsWith("s")) {
            return name + "es";
        }
        return name + "s";
    }

    private static List<String> getListenerClassNames(JSONObject entityJSON) {
        JSONArray names = entityJSON.optJSONArray(LISTENERS);
        if (names == null) {
            return null;
        }
        List<String> classNames = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            classNames.add(String.join(".", APIConfiguration.getBaseDirectory(), "listener", names.getString(i)));
        }
        return classNames;
    }

    private static List<Field> fieldsOf(Entity entity, JSONObject entityJSON, Map<String, JSONObject> dynamicFields) {
        List<Field> fieldList = new ArrayList<>();
        JSONArray fieldArray = entityJSON.optJSONArray(FIELDS);
        for (int i = 0; fieldArray != null && i < fieldArray.length(); i++) {
            fieldList.add(new Field(entity, fieldArray.getJSONObject(i)));
        }
        if (dynamicFields != null) {
            for (Map.Entry<String, JSONObject> entry : dynamicFields.entrySet()) {
                JSONObject fieldJSON = new JSONObject(entry.getValue().toString());
                if (!fieldJSON.has(FIELD_NAME)) {
                    fieldJSON.put(FIELD_NAME, entry.getKey());
                }
                fieldList.add(new DynamicField(entity, fieldJSON));
            }
        }
        return fieldList;
    }

    private static void readConfiguration(Entity entity, JSONObject entityJSON, List<Field> fieldList, String pluralName, String displayName, String portal) {
        entity.entityJSON = entityJSON;
        entity.pluralName = entityJSON.optString(PLURAL_NAME, pluralName != null ? pluralName : entity.pluralName);
        entity.displayName = entityJSON.optString(DISPLAY_NAME, displayName != null ? displayName : entity.name);
        if (portal != null) {
            entity.portal = portal;
        }
        JSONArray pathArray = entityJSON.optJSONArray(PATHS);
        if (pathArray != null) {
            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < pathArray.length(); i++) {
                pathList.add(pathArray.getString(i));
            }
            entity.paths = Collections.unmodifiableList(pathList);
        }
        JSONArray unique = entityJSON.optJSONArray(UNIQUE);
        if (unique != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < unique.length(); i++) {
                names.add(unique.getString(i));
            }
            entity.combinedUniqueFieldNames = Collections.unmodifiableList(names);
        }
        JSONArray operations = entityJSON.optJSONArray(OPERATIONS);
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationName = operation.getString(OPERATION_NAME);
            String urlToken = operation.optString(URL_TOKEN, "");
            entity.operationTokens.put(urlToken.isEmpty() ? "_" + operationName : urlToken, operationName);
        }
        Map<String, Field> map = new LinkedHashMap<>();
        for (Field field : fieldList) {
            map.put(field.getName(), field);
            if (field.isIdentifier() && entity.identifierField == null) {
                entity.identifierField = field;
            }
        }
        entity.fields = Collections.unmodifiableList(fieldList);
        entity.fieldMap = Collections.unmodifiableMap(map);
    }

    /**
     * Reads a dynamic entity's configuration JSON into it (called right after its construction).
     * A null isDynamicEntity counts as true.
     */
    static void initDynamicEntity(Entity entity, JSONObject entityJSON, String pluralName, String displayName, Boolean isDynamicEntity, String portal) {
        readConfiguration(entity, entityJSON, fieldsOf(entity, entityJSON, null), pluralName, displayName, portal);
        entity.isDynamicEntity = isDynamicEntity == null || isDynamicEntity;
    }

    /**
     * Builds a dynamic entity from a template entity: the template's configuration and fields
     * (bound to the new entity), plus the given fields (name to field JSON) as dynamic fields. The
     * sub-module id is kept in the configuration under "sub_module_id".
     */
    static void initDynamicEntity(Entity entity, Entity templateEntity, String pluralName, String displayName, Map<String, JSONObject> dynamicFields, String portal, Long subModuleId, boolean isDynamicEntity) {
        JSONObject entityJSON = new JSONObject(templateEntity.entityJSON.toString());
        entityJSON.put(ENTITY_NAME, entity.name);
        entityJSON.remove(PLURAL_NAME);
        entityJSON.remove(DISPLAY_NAME);
        if (subModuleId != null) {
            entityJSON.put("sub_module_id", subModuleId);
        }
        if (entity.path != null) {
            entityJSON.put(PATH, entity.path);
        } else {
            entityJSON.remove(PATH);
        }
        readConfiguration(entity, entityJSON, fieldsOf(entity, entityJSON, dynamicFields), pluralName, displayName, portal);
        entity.isDynamicEntity = isDynamicEntity;
    }

    /**
     * The entity of this name in the current portal, else in fw_default; null when neither has it.
     */
    public static Entity getByName(String name) {
        return EntityMetaDataHolder.getEntityByName(name);
    }

    /**
     * The entity at this path (e.g. "/requests") in the current portal, else in fw_default.
     */
    public static Entity getByPath(String path) {
        return EntityMetaDataHolder.getEntityByPath(path);
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    public String getPath() {
        return path;
    }

    /**
     * The further paths of the entity, or null when it has only its own path.
     */
    public List<String> getPaths() {
        return paths;
    }

    public String getHandler() {
        return handler;
    }

    /**
     * The handler instance of this entity, built once per entity (EntityLocator).
     */
    public APIHandler getHandlerInstance() throws SDPAPIException {
        return EntityLocator.getEntityHandler(this);
    }

    public String getPersonalityName() {
        return personality;
    }

    public String getPortal() {
        return portal;
    }

    /**
     * Instances of the configured listener classes (created once), or null when none is
     * configured. A class that cannot be created throws.
     */
    public synchronized List<EntityListener> getListeners() throws Exception {
        if (listeners == null && listenerClassNames != null) {
            List<EntityListener> instances = new ArrayList<>();
            for (String className : listenerClassNames) {
                instances.add((EntityListener) Class.forName(className).getDeclaredConstructor().newInstance());
            }
            listeners = Collections.unmodifiableList(instances);
        }
        return listeners;
    }

    /**
     * The kind of entity its class makes it (EntityConfLoader picks the class from "type").
     */
    public EntityType getEntityType() {
        if (this instanceof SettingsEntity) {
            return EntityType.SETTINGS;
        }
        return isRelationEntity() ? EntityType.RELATIONSHIP : EntityType.DEFAULT;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }

    public Field getFieldByName(String fieldName) {
        return fieldMap.get(fieldName);
    }

    public Field getIdentifierField() {
        return identifierField;
    }

    /**
     * The fields named by "unique", which together identify one record.
     */
    public List<Field> getCombinedUniqueFields() {
        List<Field> uniqueFields = new ArrayList<>();
        for (String fieldName : combinedUniqueFieldNames) {
            Field field = getFieldByName(fieldName);
            if (field != null) {
                uniqueFields.add(field);
            }
        }
        return uniqueFields;
    }

    /**
     * The configured transformer (a class of &lt;base&gt;.handlerimpl with an (Entity) constructor),
     * else an EntityTransformer; created once.
     */
    public synchronized EntityTransformer getTransformer() throws Exception {
        if (transformer == null) {
            String transformerName = entityJSON.optString(TRANSFORMER, "");
            if (transformerName.isEmpty()) {
                transformer = new EntityTransformer(this);
            } else {
                Class<?> transformerClass = Class.forName(String.join(".", APIConfiguration.getBaseDirectory(), "handlerimpl", transformerName));
                transformer = (EntityTransformer) transformerClass.getConstructor(Entity.class).newInstance(this);
            }
        }
        return transformer;
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        return EntityBeanObject.getNewBeanObject(this);
    }

    public EntityBeanObject getBeanObject(JSONObject json) throws Exception {
        return EntityBeanObject.getNewBeanObject(this, json);
    }

    /**
     * The operation named by a URL token such as "_metainfo": the entity's own operations first,
     * then the default ones; 4007 when neither knows it.
     */
    public String getOperationName(String urlToken) throws SDPAPIException {
        String operationName = operationTokens.get(urlToken);
        if (operationName == null) {
            operationName = Operation.DEFAULT_OPERATIONS_NAME_MAP.get(urlToken);
        }
        if (operationName == null) {
            throw new SDPAPIException(4007);
        }
        return operationName;
    }

    public boolean isDynamicEntity() {
        return isDynamicEntity;
    }

    public boolean isRelationEntity() {
        return this instanceof ManyToManyRelationship;
    }

    public boolean doFieldsAuthorization() {
        return entityJSON.optBoolean(DO_FIELDS_AUTHORIZATION);
    }

    @Override
    public String toString() {
        return name + "@" + portal;
    }
}
