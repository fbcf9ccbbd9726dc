/*
 * Looks up an entity's user-defined (dynamic) fields through the ApiInterfaceUtil implementation,
 * and uses them to add left joins and select columns to a SelectQuery or to delete a record's UDF
 * rows. Every method gets its fields through getDynamicFields, and every join is built by
 * getJoinForDynamicField. The join paths check the query's table list first, so a UDF table is
 * joined once. appendTableToQuery reads the current request from APIContext, so the columns it
 * picks depend on whether a request is set for the thread.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDFValueHandler {

    private static final Logger LOGGER = Logger.getLogger(UDFValueHandler.class.getName());

    /**
     * Returns null both when no field matches and when the lookup throws, so a caller cannot tell
     * the two apart. A name match wins over an id match, so the token "301" first tries the map
     * key and then any field whose getId() is 301.
     */
    public static Field getDynamicField(Field holder, String fieldName) {
        try {
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
            if (fields.get(fieldName) == null) {
                // Entities other than dynamic ones address a UDF by its numeric id (see
                // DynamicField.getMetaInfo), so the token may be the id.
                for (Field field : fields.values()) {
                    if (fieldName.equals(String.valueOf(field.getId()))) {
                        return field;
                    }
                }
                return null;
            } else {
                return fields.get(fieldName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error while forming dynamic fields..", ex);
        }
        return null;
    }

    /**
     * Reference-type UDFs are skipped when they are collections, or when they are standalone-CRUD
     * with add-ref-entity disabled. Non-reference fields always go on to the per-field overload.
     */
    public static void appendTableToQuery(SelectQuery selQuery, Field holder, boolean includeInSelectColumns)
            throws Exception {
        Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
        for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
            Field udfField = fieldEntry.getValue();
            if (udfField.getRefEntity() != null) {
                if (udfField.isCollection() || (!udfField.isAddRefEntityEnabled() && udfField.isStandaloneCRUD())) {
                    continue;
                }
            }
            UDFValueHandler.appendTableToQuery(selQuery, holder, fieldEntry.getValue(), includeInSelectColumns);
        }
    }

    public static void appendTableToQuery(SelectQuery selQuery, Field holder, Field dynamicField,
                                          boolean includeInSelectColumns) throws Exception {
        // A null query or a null field makes this a no-op. With no request in APIContext,
        // isGetList is true, so collection fields are skipped in that case too.
        if (selQuery != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            boolean isGetList = apiRequest == null || isGetListOperation(apiRequest);
            if (dynamicField != null) {
                if (isGetList && dynamicField.isCollection()) {
                    return;
                }
                String tableName = dynamicField.getTableName();
                List<Table> selTableList = selQuery.getTableList();
                // Collection fields of the referred type are never joined, whatever the operation.
                if (dynamicField.isCollection() && FieldType.REFERED_FIELD.equals(dynamicField.getFieldType())) {
                    return;
                }
                if (tableName != null) {
                    // The join and its key columns are added only the first time this table shows
                    // up. If the UDF table's first primary-key column differs from the join
                    // column, it is selected as well, ahead of the join column.
                    if (!selTableList.contains(Table.getTable(tableName))) {
                        Join join = getJoinForDynamicField((DynamicField) dynamicField);
                        selQuery.addJoin(join);
                        if (includeInSelectColumns) {
                            Column col = Column.getColumn(join.getReferencedTableName(),
                                    join.getReferencedTableColumn(0));
                            String colName = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey()
                                    .getColumnList().get(0);
                            if (!colName.equals(col.getColumnName())) {
                                selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), colName));
                            }
                            selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(),
                                    join.getReferencedTableColumn(0)));
                        }
                    }
                    // Value columns are added even when the table was already joined, so several
                    // fields stored in one UDF table each get their own column.
                    if (includeInSelectColumns) {
                        Entity refEntity = dynamicField.getRefEntity();
                        if (refEntity != null) {
                            // Unlike isGetList, this branch needs a non-null request. Without a
                            // request, the raw column with its alias is selected instead. The
                            // owning entity's handler must be a PreDefaultEntityHandler, because
                            // of the cast.
                            if (apiRequest != null && isGetListOperation(apiRequest) && (!(APIFrameworkUtil.isEntityDataCached(refEntity)))) {
                                APIHandler handler = dynamicField.getEntity().getHandlerInstance();
                                ((PreDefaultEntityHandler) handler).addPartialDataColumnsForRefEntity(selQuery,refEntity,dynamicField);
                            }
                            else{
                                // The alias is the holder name and the field name joined by a dot,
                                // e.g. holder "udf_fields" and field "txt1" give
                                // "udf_fields.txt1".
                                selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(),
                                        dynamicField.getColumnName(), holder.getName() + "." + dynamicField.getName()));

                            }
                        } else {
                            // Plain UDFs without a table or column name add no select column.
                            if (dynamicField.getTableName() != null && dynamicField.getColumnName() != null){
                                selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(),
                                        dynamicField.getColumnName(), holder.getName() + "." + dynamicField.getName()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a left join from the entity's identifier column to a column of the UDF table. That
     * column is the holder's template-table PK when one is set, otherwise the identifier's own
     * column name. For example, an identifier column WORKORDERID with no template PK joins on
     * WORKORDERID on both sides.
     */
    public static Join getJoinForDynamicField(DynamicField dynamicField) {
        Field udfHolder = dynamicField.getUdfHolder();
        Entity entity = dynamicField.getEntity();
        Field identifierField = EntityFields.getIdentifierField(entity);
        String pkUDFPKColumn = identifierField.getColumnName();
        if (udfHolder != null && udfHolder.getUdfTemplateTablePK() != null) {
            pkUDFPKColumn = udfHolder.getUdfTemplateTablePK();
        }
        // join type 1: left join
        return (new Join(identifierField.getTableName(), dynamicField.getTableName(),
                new String[]{identifierField.getColumnName()}, new String[]{pkUDFPKColumn}, 1));
    }

    public static void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        // Holder fields recurse into each of their dynamic fields. Non-holder fields are cast to
        // DynamicField, so they must be instances of it.
        if (field.isUDFFieldHolder()) {
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
            for (Field udfField : fields.values()) {
                UDFValueHandler.addJoinToQuery(selectQuery, udfField);
            }
        } else {
            // By operator precedence, this skips any standalone-CRUD field, and also collections
            // that name a referenced entity.
            if ((field.isStandaloneCRUD()) || (field.isCollection()) && (field.getRefEntityName() != null)) {
                return;
            }
            String tableName = field.getTableName();
            if (selectQuery != null && !selectQuery.getTableList().contains(Table.getTable(tableName))) {
                selectQuery.addJoin(getJoinForDynamicField((DynamicField) field));
            }
        }

    }

    private static boolean isGetListOperation(APIRequest apiRequest) {
        // A GET with no entity id and no convenience operation counts as a list request.
        return (EntityOperation.GET.equals(apiRequest.operation) && apiRequest.convenienceOperationName == null)
                && apiRequest.entityId == null;
    }

    /**
     * Returns the implementation's map as is. It returns an empty map when no implementation is
     * registered or when a ClassNotFoundException is raised. Any other exception propagates to the
     * caller.
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Map<String, Field> udfFieldMap = new HashMap<String, Field>();
        try {
            if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
                udfFieldMap = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
            }
        }catch (ClassNotFoundException e) {
        }
        return udfFieldMap;
    }

    /**
     * Collects every dynamic field that has a reference entity, across all UDF holders of the
     * entity, in holder order and then map iteration order.
     */
    public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
        List<Field> referEntityFields = new ArrayList<>();
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        for (Field udfHolder : udfHolders) {
            Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(udfHolder);
            for (Map.Entry<String, Field> entry : udfFieldsMap.entrySet()) {
                if (entry.getValue().getRefEntity() != null) {
                    referEntityFields.add(entry.getValue());
                }
            }
        }
        return referEntityFields;
    }

    /**
     * Deletes UDF (User-Defined Fields) data from the UDF tables for a given entity and ID.
     *
     * @param entity The entity for which UDF data needs to be deleted.
     * @param id     The ID of the record whose UDF data should be deleted.
     * @throws Exception If an error occurs during the deletion process.
     */
    protected static void deleteUDFData(Entity entity, Long id) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        // Tracks table names, so a UDF table shared by several fields gets one delete per call.
        Collection<String> deletedTables = new HashSet<String>();
        for (Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
            // The delete column is picked in this order: the field's template PK, then the
            // holder's template PK, then the identifier column name.
            String pkUDFColumn = udfHolder.getUdfTemplateTablePK();
            if (pkUDFColumn == null) {
                pkUDFColumn = idField.getColumnName();
            }
            for (Field udfField : UDFValueHandler.getDynamicFields(udfHolder).values()) {
                Table udfTable = udfField.getTable();
                if (udfTable != null) {
                    if (deletedTables.add(udfTable.getTableName())) {
                        String fieldPkUdfColumn = pkUDFColumn;
                        if (udfField.getUdfTemplateTablePK() != null) {
                            fieldPkUdfColumn = udfField.getUdfTemplateTablePK();
                        }
                        // The delete runs only when QueryConstructor finds no suitable foreign key
                        // between the entity table and the UDF table. A table with such a key is
                        // still marked as handled in deletedTables.
                        if (QueryConstructor.getSuitableFK(idField.getTableName(), udfTable.getTableName()) == null) {
                            Criteria delCriti = new Criteria(Column.getColumn(udfTable.getTableName(), fieldPkUdfColumn), id, Criteria.EQUAL);
                            DataAccessUtil.getInstance().delete(delCriti);
                        }
                    }
                }
            }
        }
    }


}
