package com.calvodex.sdpod.v3api.entity.metadata;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the table relation of every entity of a portal at start-up.
 */
public class DynamicTableJoinUtil {

    private static final Logger LOGGER = Logger.getLogger(DynamicTableJoinUtil.class.getName());

    private DynamicTableJoinUtil() {
    }

    /**
     * Records an EntityTableRelation for each entity of the holder that has none yet, then
     * freezes the holder's relations. fromGeneration is not used by this program.
     */
    public static void initializeRelationDefinitions(String portal, EntityMetaDataHolder holder, boolean fromGeneration) throws Exception {
        if (holder == null) {
            LOGGER.log(Level.WARNING, "no entity holder for portal {0}", portal);
            return;
        }
        List<Entity> entities = new ArrayList<>(holder.getEntityMap().values());
        for (Entity entity : entities) {
            if (holder.getEntityTableRelations(entity) == null) {
                holder.setEntityTableRelations(entity, new EntityTableRelation(entity));
            }
        }
        holder.finalizeEntityTableRelation();
    }
}
