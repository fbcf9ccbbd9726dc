package com.calvodex.sdpod.v3api.entity.metadata;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tables one entity is stored in: the table of its identifier (the base table) and the
 * other tables its fields name, in field order.
 */
public class EntityTableRelation {

    private final String baseTable;
    private final List<String> relatedTables;

    public EntityTableRelation(Entity entity) {
        Field identifier = entity.getIdentifierField();
        this.baseTable = identifier != null ? identifier.getTableName() : null;
        List<String> tables = new ArrayList<>();
        for (Field field : entity.getFields()) {
            String table = field.getTableName();
            if (table != null && !table.equalsIgnoreCase(baseTable) && !tables.contains(table)) {
                tables.add(table);
            }
        }
        this.relatedTables = Collections.unmodifiableList(tables);
    }

    public String getBaseTable() {
        return baseTable;
    }

    public List<String> getRelatedTables() {
        return relatedTables;
    }
}
