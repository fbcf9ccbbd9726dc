package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.sql.Types;

/**
 * Entity facts read from the table definitions of the database.
 */
public class SDPMetaDataUtil {

    private SDPMetaDataUtil() {
    }

    /**
     * True when the field's column is a DATE or TIMESTAMP column (false for a number column or a
     * field without a column).
     */
    public static boolean isDateInDBColumn(Field field) throws Exception {
        if (field.getTableName() == null || field.getColumnName() == null) {
            return false;
        }
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(field.getTableName());
        Integer type = definition != null ? definition.getColumnType(field.getColumnName()) : null;
        return type != null && (type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE);
    }

    /**
     * The column of childTable that refers to parentTable: the first column of the child's
     * foreign key to the parent; the parent's identifier column when both are the same table or
     * no such key exists.
     */
    public static String getReferringColumnName(String parentTable, String childTable, Entity parentEntity) throws Exception {
        Field identifier = parentEntity != null ? parentEntity.getIdentifierField() : null;
        String fallback = identifier != null ? identifier.getColumnName() : null;
        if (parentTable == null || childTable == null || parentTable.equalsIgnoreCase(childTable)) {
            return fallback;
        }
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(childTable);
        if (definition != null) {
            for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
                if (parentTable.equalsIgnoreCase(foreignKey.getReferencedTableName())) {
                    return (String) foreignKey.getFkColumns().get(0);
                }
            }
        }
        return fallback;
    }
}
