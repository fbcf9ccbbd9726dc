/*
 * Keeps entity metadata registries for each portal: lookups by name, id and path, hierarchy and
 * group lists, and maps of handlers, validators, event hooks, field properties and table
 * relations. The static PORTAL_MAP holds one instance per portal, and init must run first with the
 * portal list. Static name, path and id lookups consult the holder of the current portal and fall
 * back to the default portal. Merged views copy the default portal first, so current-portal
 * entries override it. Per-entity handlers, validators, field properties and table relations live
 * in the holder of the entity's own portal, and removeDynamicEntity clears a dynamic entity from
 * that holder.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EntityMetaDataHolder 
{
    private Map<String,Entity> entityNameMap;
    /**
     * Entity ids to entities; public, so it can also be written directly, not only through
     * addToEntityIdMap.
     */
    public Map<Long,Entity> entityIdMap;
    private Map<String,Entity> entityPathMap;
    private Map<String, List<String>> entityHierarchyMap;
    private Map<String, List<String>> entityGroupMap; 

    private Map<Entity, APIHandler> entityHandlerMap;
    /**
     * Entity to (property name to field list), held in an LRUCache created with a capacity of
     * 10000.
     */
    private Map<Entity, Map<String, List<Field>>> entityFieldPropertyMap;
    private Map<Entity, EntityValidator> entityValidatorMap;
    private List<EntityGlobalListener> globalListeners;
    /**
     * Entity to each listener and the set of strings registered for it.
     */
    private Map<Entity, HashMap<EntityListener,HashSet<String>>> entityEventHookMap;
    private Map<Entity, EntityTableRelation> entityTableRelations;
    
    /**
     * Portal name to its holder; filled only by init, since the constructor is private.
     */
    private static final Map<String, EntityMetaDataHolder> PORTAL_MAP = new HashMap<>();
    
    /**
     * Clearing first discards all holders from an earlier call; a portal listed twice keeps one
     * fresh holder.
     */
    protected static void init(List<String> portals)
    {
        PORTAL_MAP.clear();

        for(String portal: portals)
        {
            PORTAL_MAP.put(portal, new EntityMetaDataHolder());
        }
    }

    /**
     * Null when the current portal was not passed to init, and callers then fail on dereference.
     */
    private static EntityMetaDataHolder getEntityMetaDataHolder()
    {
        return getHolderForPortal(APIFrameworkUtil.getCurrentPortal());
    }

    protected static EntityMetaDataHolder getDefaultPortal()
    {
        return PORTAL_MAP.get(EntityFieldConstants.DEFAULT_PORTAL);
    }

    public static EntityMetaDataHolder getHolderForPortal(String portal)
    {
        return PORTAL_MAP.get(portal);
    }

    private EntityMetaDataHolder() 
    {
        this.entityNameMap = new HashMap<>();
        this.entityIdMap = new HashMap<>();
        this.entityPathMap = new HashMap<>();
        this.entityHierarchyMap = new HashMap<>();
        this.entityGroupMap = new HashMap<>();
        this.entityHandlerMap =new HashMap<>();
        this.entityFieldPropertyMap = new LRUCache<>(10000);
        this.entityValidatorMap = new HashMap<>();
        this.globalListeners = new ArrayList<>();
        this.entityEventHookMap = new HashMap<>(2);
        this.entityTableRelations = new HashMap<>();
    }
    
    public Map<String, Entity> getEntityMap()
    {
        return entityNameMap;
    }
    
    private Map<String, Entity> getEntityPathMap()
    {
        return entityPathMap;
    }
    
    public void addToEntityIdMap(Long entityId,Entity entity)
    {
        entityIdMap.put(entityId, entity);
    }
    
    protected void addToEntityNameMap(Entity entity)
    {
        entityNameMap.put(entity.getName(), entity);        
    }
    
    /**
     * Returns a new map, so changes to it do not reach the holders; a name present in both portals
     * maps to the current portal's entity.
     */
    public static Map<String,Entity> getEntityNameMap()
    {
        Map<String,Entity> mergedEntityNameMap = new HashMap<>();
        
        EntityMetaDataHolder holder = getDefaultPortal();
        mergedEntityNameMap.putAll(holder.entityNameMap);
        
        holder = getEntityMetaDataHolder();
        mergedEntityNameMap.putAll(holder.entityNameMap);
        
        return mergedEntityNameMap;
    }
    
    /**
     * The current portal's entity wins; the default portal is consulted only when the name is
     * absent there.
     */
    protected static Entity getEntityByName(String name)
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.getEntityMap().get(name);
        
        if(entity == null)
        {
            holder = getDefaultPortal();
            entity = holder.getEntityMap().get(name);
        }

        return entity;
    }
    protected static Entity getEntityByPath(String path)
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.entityPathMap.get(path);

        if(entity == null)
        {
            holder = getDefaultPortal();
            entity = holder.entityPathMap.get(path);
        }
        return entity;
    }
    protected static Entity getEntityById(Long id)
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.entityIdMap.get(id);
        if(entity == null)
        {
            holder = getDefaultPortal();
            entity = holder.entityIdMap.get(id);
        }

        return entity;
    }
        
    protected void addToEntityPathMap(String path, Entity entity)
    {
        entityPathMap.put(path, entity);
    }
    
    /**
     * Reads the default and current-portal holders rather than this instance's own map, so the
     * result is the same whichever holder it is called on.
     */
    public Map<String, List<String>> getEntityHierarchyMap()
    {
        Map<String, List<String>> entityHierarchyMap = new HashMap<>();
        
        EntityMetaDataHolder holder = getDefaultPortal();
        entityHierarchyMap.putAll(holder.entityHierarchyMap);

        holder = getEntityMetaDataHolder();
        entityHierarchyMap.putAll(holder.entityHierarchyMap);

        return entityHierarchyMap;
    }
    
    public static Map<String, List<String>> getHierarchyMap()
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Map<String, List<String>> entityHierarchyMap = holder.getEntityHierarchyMap();

        if(entityHierarchyMap == null)
        {
            holder = getDefaultPortal();
            entityHierarchyMap = holder.getEntityHierarchyMap();
        }
        return entityHierarchyMap;
    }
    
    /**
     * Returns the live map of the current portal, so changes made through it affect that holder.
     */
    protected static Map<String, List<String>> getEntityGroupMap()
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Map<String, List<String>> entityGroupMap = holder.entityGroupMap;

        if(entityGroupMap == null)
        {
            holder = getDefaultPortal();
            entityGroupMap = holder.entityGroupMap;
        }
        return entityGroupMap;
    }
    
    /**
     * Creates the list on the first entity of a group; the same entity name can be added more than
     * once.
     */
    protected void addEntityToGroup(String groupName,String entityName)
    {
        if(entityGroupMap.containsKey(groupName) && entityGroupMap.get(groupName)!= null)
        {
            entityGroupMap.get(groupName).add(entityName);
        }
        else
        {
            List<String> temp=new ArrayList<>();
            temp.add(entityName);
            entityGroupMap.put(groupName,temp);
        }
    }
    
    /**
     * Keyed by the entity's own portal, not the current one, so an entity's handler is shared by
     * requests from any portal.
     */
    protected static APIHandler getApiHandler(Entity entity)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        return holder.entityHandlerMap.get(entity);
    }
    
    protected static void addToHandlerMap(Entity entity, APIHandler handler)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        
        holder.entityHandlerMap.put(entity, handler);
    }
    
    /**
     * Creates the inner map on the entity's first property; a property added again replaces its
     * field list.
     */
    protected static void addToFieldPropertyMap(Entity entity, String property, List<Field> fields)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        
        if(!holder.entityFieldPropertyMap.containsKey(entity))
        {
            Map<String, List<Field>> fieldPropertyMap = new HashMap<>();
            holder.entityFieldPropertyMap.put(entity, fieldPropertyMap);
        }
        holder.entityFieldPropertyMap.get(entity).put(property, fields); 
    }   
    
    /**
     * Null when the entity has no entry, whether never added or evicted from the LRU cache, or
     * when the property was never added.
     */
    protected static List<Field> getFromFieldPropertyMap(Entity entity,String property)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        
        if(holder.entityFieldPropertyMap.containsKey(entity))
        {
            return holder.entityFieldPropertyMap.get(entity).get(property);
        }
        return null;
    }
    
    public static void addEntityValidatorInstanceToMap(Entity entity, EntityValidator validator)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        holder.entityValidatorMap.put(entity, validator);
    }        
    
    public static EntityValidator getEntityValidatorFromMap(Entity entity)
    {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        return holder.entityValidatorMap.get(entity);
    }   
   
    public void addToGlobalListeners(EntityGlobalListener listener)
    {
        globalListeners.add(listener);
    }
    
    /**
     * Only the default portal's listeners are returned, as a copy.
     */
    public static List<EntityGlobalListener> getGlobalListeners()
    {
        List<EntityGlobalListener> listeners = new ArrayList<>();
        listeners.addAll(getDefaultPortal().globalListeners);
        
        return listeners;
    }
    
    public static Map<Entity, HashMap<EntityListener, HashSet<String>>> getEntityEventHookMap()
    {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        return holder.entityEventHookMap;
    }
    
    protected static List<String> getPortals()
    {
        return ApiInterfaceUtil.getApiInterfaceImpl().getPortals();
    }
    
    /**
     * A dynamic entity with a template uses the template's relations; any failure in that check
     * falls back to the given entity.
     */
    public EntityTableRelation getEntityTableRelations(Entity entity)
    {
        try
        {
            if(entity.isDynamicEntity() && ((DynamicEntity) entity).getTemplateEntity() != null)
            {
                entity = ((DynamicEntity) entity).getTemplateEntity();
            }
        }
        catch(Exception e)
        {
            //fall back to the given entity
        }
        return entityTableRelations.get(entity);
    }

    public void setEntityTableRelations(Entity entity, EntityTableRelation tableRelations)
    {
        this.entityTableRelations.put(entity, tableRelations);
    }
    
    public void removeEntityTableRelation(Entity entity)
    {
        entityTableRelations.remove(entity);
    }
    
    /**
     * After this call the map is read-only, so setEntityTableRelations and
     * removeEntityTableRelation throw UnsupportedOperationException; all relations must be set
     * before it.
     */
    public void finalizeEntityTableRelation()
    {
        entityTableRelations = Collections.unmodifiableMap(entityTableRelations);
    }
    
    public static EntityTableRelation getEntityTableRelation(Entity entity)
    {
        return getHolderForPortal(entity.getPortal()).getEntityTableRelations(entity);
    }
    
    /**
     * Null and non-dynamic entities are ignored. Name, path and hierarchy entries and per-entity
     * configurations are removed, while id map and group map entries stay.
     */
    protected static void removeDynamicEntity(Entity entity)
    {
        if(entity != null && entity.isDynamicEntity())
        {
            EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
            String entityName = entity.getName();
            holder.resetEntityConfigurations(entity);
            String path = entity.getPath();

            holder.entityNameMap.remove(entityName);
            
            if(path != null)
            {
                holder.entityPathMap.remove(path);
            }

            holder.entityHierarchyMap.remove(entityName);
        }
    }

    /**
     * Drops the cached handler, validator, event hooks and field properties, so the next
     * getEntityHandler call builds a new handler.
     */
    protected void resetEntityConfigurations(Entity entity)
    {
        entityHandlerMap.remove(entity);
        entityValidatorMap.remove(entity);
        entityEventHookMap.remove(entity);
        entityFieldPropertyMap.remove(entity);
    }
}
