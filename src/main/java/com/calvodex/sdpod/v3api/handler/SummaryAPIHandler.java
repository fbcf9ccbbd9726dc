package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary endpoint for an entity. Only GET is served, through handleAPICall; the CRUD, trash and
 * lookup overrides below do nothing or return null or false.
 */
public class SummaryAPIHandler extends AbstractEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(SummaryAPIHandler.class.getName());

    /**
     * Constructs a SummaryAPIHandler object with the specified entity.
     *
     * @param entity The entity associated with this handler.
     */
    public SummaryAPIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public final void handleAPICall(APIRequest request) throws Exception {
        // The request is put in APIContext for the whole call. The finally block removes it even
        // when the operation check or summary building throws.
        APIContext.setAPIrequest(request);
        try {
            // Any operation other than GET is rejected with 4007 before any summary work runs.
            if (!request.operation.equals(EntityOperation.GET)) {
                throw new SDPAPIException(4007);
            }
            request.setResult(getSummary(request));
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    public APIResult getSummary(APIRequest request) throws Exception {
        InputData inputData = request.inputData;
        Long[] ids = null;

        // Bulk requests take their ids from the input. A single request uses the navigation parent
        // id, if there is one. With neither, the overall summary is used.
        if (request.isBulkOperation()) {
            ids = inputData.getEntityIDs();
        } else {
            Long parentID = request.navigationInfo != null ? request.navigationInfo.getParentId() : null;
            if (parentID != null) {
                ids = new Long[]{request.navigationInfo.getParentId()};
            }
        }

        ListInfo listInfo = inputData.getListInfo();
        List<Field> summaryFields = getFieldsToReturn(listInfo);

        // Both a null and an empty id array fall back to one summary for the whole navigation
        // context.
        if (ids == null || ids.length == 0) {
            EntityMessages em = new EntityMessages();
            JSONObject overallSummary = getOverallSummary(request.navigationInfo, listInfo, summaryFields);
            request.er.setData(overallSummary);
            request.er.addMessages(em);
        } else {
            // This is cloned because the loop overwrites request.navigationInfo for each id.
            // Parent, reference field and grandparent are always read from this unchanged copy;
            // a top-level request has none of them.
            NavigationInfo originalNavigationInfo = request.navigationInfo != null ? (NavigationInfo) request.navigationInfo.clone() : null;
            Entity parent = originalNavigationInfo != null ? originalNavigationInfo.getParentEntity() : null;
            Field refField = originalNavigationInfo != null ? originalNavigationInfo.getRefField() : null;
            NavigationInfo grandParentInfo = originalNavigationInfo != null ? originalNavigationInfo.getGrandParentInfo() : null;
            ArrayList<Long> authorizedIds = new ArrayList<>();
            for (Long id : ids) {
                EntityMessages em = new EntityMessages(id);
                try {
                    NavigationInfo parentInfo = originalNavigationInfo != null ? new NavigationInfo(parent, id, refField, grandParentInfo) : null;
                    // After the loop, request.navigationInfo holds the info built for the last id
                    // whose modifyNavigationInfo call returned. That is the value passed to
                    // getSummaryData.
                    request.navigationInfo = modifyNavigationInfo(id, parentInfo);
                    AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.GET);
                    authInfo.referringField = (request.navigationInfo != null ? request.navigationInfo.getRefField() : null);
                    authInfo.parentInfo = request.navigationInfo;
                    // A failed id is recorded in its own message as a failure and skipped. The
                    // remaining ids are still checked.
                    if (!isAuthorized(authInfo, null, null, request)) {
                        throw new SDPAPIException(4002);
                    }
                    authorizedIds.add(id);
                } catch (Exception ex) {
                    em.addFailure(ex);
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                } finally {
                    // Every id gets a message entry, whether it succeeded or failed.
                    request.er.addMessages(em);
                }
            }
            // Only authorized ids are summarized. If every id failed, the array is empty and only
            // the messages are returned.
            JSONObject[] summary = getSummaryData(authorizedIds, request.navigationInfo, listInfo, summaryFields);
            if (summary.length > 0) {
                if (request.isBulkOperation()) {
                    request.er.setData(summary);
                } else {
                    // A non-bulk request returns a single object rather than an array.
                    request.er.setData(summary[0]);
                }
            }
        }
        return new APIResult(request.er);
    }

    /**
     * With listInfo, only the requested names that resolve on this entity are kept. Unknown names
     * are dropped, and a null name list gives an empty list. Without listInfo, every field of the
     * entity is returned.
     */
    protected List<Field> getFieldsToReturn(ListInfo listInfo) {
        List<Field> summaryFields = new ArrayList<>();
        if (listInfo != null) {
            List<String> summaryFieldNames = listInfo.getRequiredFields();
            if (summaryFieldNames != null) {
                for (String fieldName : summaryFieldNames) {
                    Field field = EntityFields.getFieldByName(this.entity, fieldName);
                    if (field != null) {
                        summaryFields.add(field);
                    }
                }
            }
        } else if (summaryFields.isEmpty()) {
            summaryFields.addAll(EntityFields.getFields(this.entity));
        }

        return summaryFields;
    }

    /**
     * Retrieves summary data for multiple entities based on the provided IDs.
     *
     * @param ids            The IDs of the entities for which summary data is to be retrieved.
     * @param parentInfo     The navigation information of the parent entity.
     * @param listInfo       Information about the list of entities.
     * @param requiredFields The fields required in the summary data.
     * @return An array of JSONObjects containing summary data for the entities.
     * @throws Exception If an error occurs during the summary data retrieval.
     */
    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo,
                                       List<Field> requiredFields) throws Exception {
        // One slot per id, in id order. This class's single-id overload returns null, so the slots
        // stay null unless a subclass overrides it.
        JSONObject[] summary = new JSONObject[ids.size()];
        int index = 0;
        for (Long id : ids) {
            summary[index++] = getSummaryData(id, parentInfo, listInfo, requiredFields);
        }
        return summary;
    }

    /**
     * Retrieves summary data for a single entity based on the provided ID.
     *
     * @param id             The ID of the entity for which summary data is to be retrieved.
     * @param parentInfo     The navigation information of the parent entity.
     * @param listInfo       Information about the list of entities.
     * @param requiredFields The fields required in the summary data.
     * @return A JSONObject containing summary data for the entity.
     * @throws Exception If an error occurs during the summary data retrieval.
     */
    @Deprecated
    public JSONObject getSummaryData(Long id, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields)
            throws Exception {
        // Returns null unless overridden.
        return null;
    }

    /**
     * Retrieves an overall summary based on the provided navigation information, list information, and required fields.
     *
     * @param parentInfo     The navigation information of the parent entity.
     * @param listInfo       Information about the list of entities.
     * @param requiredFields The fields required in the overall summary.
     * @return A JSONObject containing the overall summary.
     * @throws Exception If an error occurs during the overall summary retrieval.
     */
    public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
        // Returns null unless overridden, so the overall-summary data is null.
        return null;
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        // The parent's own handler rewrites the grandparent chain, keyed by the parent id, so each
        // level is adjusted recursively. Parent entity, parent id and reference field are kept. A
        // null info is returned unchanged.
        if (info != null) {
            Entity parent = info.getParentEntity();
            Long parentID = info.getParentId();
            AbstractEntityHandler parentHandler = (AbstractEntityHandler) parent.getHandlerInstance();
            NavigationInfo modifiedInfo = parentHandler.modifyNavigationInfo(parentID, info.getGrandParentInfo());
            return new NavigationInfo(parent, parentID, info.getRefField(), modifiedInfo);
        }
        return info;
    }

    @Override
    public void add(APIRequest apiRequest) {
    }

    @Override
    public void edit(APIRequest apiRequest) {
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        return null;
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        return null;
    }

    @Override
    public APIResult delete(APIRequest apiRequest) {
        return null;
    }

    @Override
    public JSONObject get(Long id) throws Exception {
        return null;
    }

    @Override
    public JSONObject get(APIRequest apiRequest) throws Exception {
        return null;
    }

    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {

    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        return null;
    }

    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB) throws Exception {
        return null;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        return null;
    }

    @Override
    protected boolean isTrashable() {
        return false;
    }

    @Override
    public boolean isTrashedInstance(EntityBeanObject ebo) {
        return false;
    }

    @Override
    protected void moveToTrash(APIRequest request) {

    }

    @Override
    protected void restoreFromTrash(APIRequest request) {

    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return null;
    }

    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        return false;
    }
}
