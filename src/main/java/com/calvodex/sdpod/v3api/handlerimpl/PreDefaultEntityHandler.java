package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default handler: serves the records of an entity from its database tables. A call runs in
 * this order: the request is put in APIContext, client input is checked by APIRequestValidator,
 * the caller must be authorised, then each record of the call (one, or one per id / array element
 * for bulk input) is handled in its own transaction together with the child requests it queues. A
 * failure never leaves handleAPICall: it becomes the failed message of its record and that
 * record's transaction rolls back.
 */
public class PreDefaultEntityHandler extends AbstractEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

	/**
	 * The convenience operations every entity of this handler offers (URL tokens "metainfo" and
	 * "_allowed_values"; EntityLocator also names allowed_values for a lookup field in the URL).
	 */
	public enum DefaultOperations {
		METAINFO("metainfo") {
			@Override
			void run(PreDefaultEntityHandler handler, APIRequest request) throws Exception {
				handler.getMetaInfo(request);
			}
		},
		ALLOWED_VALUES("allowed_values") {
			@Override
			void run(PreDefaultEntityHandler handler, APIRequest request) throws Exception {
				handler.getAllowedValues(request);
			}
		};

		public static Map<String, DefaultOperations> OPERATIONS_MAP = new LinkedHashMap<>();

		static {
			for (DefaultOperations operation : values()) {
				OPERATIONS_MAP.put(operation.operationName, operation);
			}
		}

		private final String operationName;

		DefaultOperations(String operationName) {
			this.operationName = operationName;
		}

		public String getOperationName() {
			return operationName;
		}

		abstract void run(PreDefaultEntityHandler handler, APIRequest request) throws Exception;
	}

	/**
	 * The work done for one record of a call; returns the id of the record it handled.
	 */
	private interface RecordOperation {
		Long run(Long id, EntityBeanObject bean) throws Exception;
	}

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	public PreDefaultEntityHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Internal calls made while another request runs (children, lookups) put that request
		// back when they end.
		APIRequest callerRequest = APIContext.getAPIRequest();
		APIContext.setAPIrequest(request);
		try {
			EntityOrRelationshipResponse response = request.er;
			try {
				if (request.requestPolicy.fromClient) {
					APIRequestValidator.validate(request);
				}
				request.authInfo = getAuthInfo(request);
				if (!isAuthorized(request.authInfo, null, null, request)) {
					throw new SDPAPIException(4002);
				}
				response = dispatch(request);
				if (request.requestPolicy.fromClient) {
					response.removeInternalFields(entity);
				}
				if (request.operation == EntityOperation.GET) {
					// The allowed values of a field are localized with the entity that has the field.
					Entity localizedEntity = "allowed_values".equals(request.convenienceOperationName) && request.navigationInfo != null ? request.navigationInfo.getParentEntity() : entity;
					if (localizedEntity != null && ExperimentalFeature.LOCALIZATION.isEnabledForEntity(localizedEntity)) {
						response.appendLocalizedValues(localizedEntity);
					}
				}
			} catch (Exception ex) {
				LOGGER.log(ex instanceof SDPAPIException ? Level.FINE : Level.SEVERE, ex.getMessage(), ex);
				EntityMessages messages = new EntityMessages(request.entityId);
				messages.addFailure(ex);
				request.er.addMessages(messages);
				response = request.er;
			}
			request.setResult(new APIResult(response));
		} finally {
			if (callerRequest != null) {
				APIContext.setAPIrequest(callerRequest);
			} else {
				APIContext.removeAPIRequest();
			}
		}
	}

	private AuthInfo getAuthInfo(APIRequest request) {
		AuthInfo authInfo = new AuthInfo(entity, request.operation);
		authInfo.parentInfo = request.navigationInfo;
		authInfo.referringField = request.navigationInfo != null ? request.navigationInfo.getRefField() : null;
		authInfo.isGetList = request.operation == EntityOperation.GET && request.convenienceOperationName == null
				&& request.entityId == null && !request.isBulkOperation();
		return authInfo;
	}

	private EntityOrRelationshipResponse dispatch(APIRequest request) throws Exception {
		if (request.convenienceOperationName != null) {
			DefaultOperations operation = DefaultOperations.OPERATIONS_MAP.get(request.convenienceOperationName);
			if (operation == null) {
				throw new SDPAPIException(4007);
			}
			operation.run(this, request);
			return request.er;
		}
		switch (request.operation) {
		case ADD:
			add(request);
			return request.er;
		case UPDATE:
			edit(request);
			return request.er;
		case DELETE:
			delete(request);
			return request.er;
		default:
			if (request.authInfo.isGetList) {
				ListInfo listInfo = request.inputData.getListInfo();
				return getList(listInfo != null ? listInfo : new ListInfo(entity, null), request);
			}
			forEachRecord(request, (id, bean) -> {
				if (id == null) {
					throw new SDPAPIException(4007);
				}
				APIResult result = getEntity(id, request);
				if (result == null) {
					throw new SDPAPIException(4007);
				}
				return id;
			});
			return request.er;
		}
	}

	// ---------------------------------------------------------------- records of a call

	/**
	 * Runs the operation for every record of the call: the ids of "ids=1,2" (with one bean each
	 * when input was given), the beans of an input array, or the single record of the URL. Each
	 * record gets its own message (with its id) and its own transaction; an added or edited record
	 * is answered (and its event queued) once its child requests have run.
	 */
	private void forEachRecord(APIRequest request, RecordOperation operation) throws Exception {
		InputData inputData = request.inputData;
		Long[] ids = inputData.getEntityIDs();
		EntityBeanObject[] beans = inputData.getBeanObjectArrayInInput();
		int count;
		if (ids != null) {
			count = ids.length;
		} else if (beans != null) {
			count = beans.length;
		} else {
			count = 1;
		}
		for (int i = 0; i < count; i++) {
			Long id;
			EntityBeanObject bean;
			if (ids != null) {
				id = ids[i];
				bean = beans != null && i < beans.length ? beans[i] : inputData.getBeanObjectInInput();
			} else if (beans != null) {
				bean = beans[i];
				id = bean != null ? bean.getId() : null;
			} else {
				bean = inputData.getBeanObjectInInput();
				id = request.entityId != null ? request.entityId : inputData.getEntityId();
				if (id == null && bean != null && request.operation != EntityOperation.ADD) {
					id = bean.getId();
				}
			}
			if (bean == null) {
				bean = EntityBeanObject.getNewBeanObject(entity);
			} else if (id == null && (request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.DELETE)) {
				// e.g. a relationship record named by the pair it links
				id = getIdByCombinedUniqueFields(bean);
			}
			EntityMessages messages = new EntityMessages(id);
			try {
				request.beginTxn();
				inputData.setCurrentEntityID(id);
				inputData.setCurrentBeanObject(bean);
				request.authInfo.oldBean = null;
				Long recordId = operation.run(id, bean);
				messages.setEntityID(recordId);
				runSubRequests(request, recordId);
				if (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE) {
					// Read after the child requests, so that the answer and the event show them.
					EntityBeanObject newBean = putRecordInResponse(request, recordId);
					request.appendEvent(new EntityEvent(entity, request.operation, recordId, newBean, request.authInfo.oldBean));
				}
				request.commitTxn();
			} catch (Exception ex) {
				LOGGER.log(ex instanceof SDPAPIException ? Level.FINE : Level.SEVERE, ex.getMessage(), ex);
				messages.addFailure(ex);
			} finally {
				request.endTxn();
				request.er.addMessages(messages);
			}
		}
	}

	/**
	 * The id of the stored record whose combined unique fields (e.g. the two records a relationship
	 * links) hold the bean's values; null when the entity has none, the bean lacks one or no record
	 * matches.
	 */
	private Long getIdByCombinedUniqueFields(EntityBeanObject bean) throws Exception {
		List<Field> uniqueFields = entity.getCombinedUniqueFields();
		if (uniqueFields == null || uniqueFields.isEmpty()) {
			return null;
		}
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(idTable));
		query.addSelectColumn(Column.getColumn(idTable, idField.getColumnName(), idField.getName()));
		Criteria criteria = null;
		for (Field field : uniqueFields) {
			if (field.getTableName() == null || !bean.has(field)) {
				return null;
			}
			Object value = null;
			if (!bean.isNull(field)) {
				value = field.getRefEntity() != null ? bean.getEntityBeanObject(field).getId() : entity.getTransformer().getValueToStore(field, bean.opt(field));
			}
			addJoin(query, idTable, field);
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		query.setRange(1, 1);
		List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(query, true);
		// Row 0 holds the column names.
		return rows.size() > 1 ? ((Number) rows.get(1)[0]).longValue() : null;
	}

	/**
	 * Runs the child requests queued for one record (by JSONDOConverter) through their entities'
	 * handlers, inside the record's transaction. A child given for a field of the record is
	 * reached through that record (its navigation points at it), so it is linked to it. A failed
	 * child fails the record.
	 */
	private void runSubRequests(APIRequest request, Long recordId) throws Exception {
		while (request.subRequest != null && !request.subRequest.isEmpty()) {
			List<APIRequest.SubApiRequest> subRequests = new ArrayList<>(request.subRequest);
			request.subRequest.clear();
			for (APIRequest.SubApiRequest subRequest : subRequests) {
				if (subRequest.parentField != null && recordId != null) {
					subRequest.navigationInfo = new NavigationInfo(entity, recordId, subRequest.parentField, request.navigationInfo);
					subRequest.inputData.setParentInfoForBeanObjects(subRequest.navigationInfo);
				}
				subRequest.getAPIHandler().handleAPICall(subRequest);
				if (subRequest.er.getFinalStatus() == MessageType.FAILED) {
					String fieldName = subRequest.parentField != null ? subRequest.parentField.getName() : null;
					if (isSubReqErrorMsgNeeded()) {
						throw new SDPAPIException(4001, fieldName, subRequest.er.getResultJSON(subRequest.operation));
					}
					throw new SDPAPIException(4001, fieldName);
				}
			}
		}
	}

	private EntityValidator getValidator() {
		EntityValidator validator = EntityMetaDataHolder.getEntityValidatorFromMap(entity);
		return validator != null ? validator : new DefaultEntityValidator(entity);
	}

	/**
	 * Answers one record in the response (and returns it), read in the caller's transaction.
	 */
	private EntityBeanObject putRecordInResponse(APIRequest request, Long id) throws Exception {
		DataObject dobj = getDataObject(id);
		if (dobj == null) {
			throw new SDPAPIException(4007);
		}
		EntityBeanObject bean = JSONDOConverter.convertToJSON(dobj, entity, request);
		// A bulk call answers its records as an array, also when it answers one.
		if (request.isBulkOperation() && request.er.getData() == null) {
			request.er.setData(new JSONObject[] { bean });
		} else {
			request.er.setData(bean);
		}
		return bean;
	}

	@Override
	public void add(APIRequest request) throws Exception {
		forEachRecord(request, (id, bean) -> {
			request.inputData.setCurrentEntityID(null);
			getValidator().validateAndPreProcess(null, bean);
			DataObject dobj = JSONDOConverter.convertToDO(request);
			DataAccessUtil.getInstance().add(dobj);
			Field idField = EntityFields.getIdentifierField(entity);
			return (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
		});
	}

	@Override
	public void edit(APIRequest request) throws Exception {
		forEachRecord(request, (id, bean) -> {
			DataObject dobj = getRecordDO(request, id);
			EntityBeanObject oldBean = JSONDOConverter.convertToJSON(dobj, entity, null);
			request.authInfo.oldBean = oldBean;
			getValidator().validateAndPreProcess(oldBean, bean);
			JSONDOConverter.updateDOForEdit(request, dobj);
			DataAccessUtil.getInstance().update(dobj);
			return id;
		});
	}

	@Override
	public APIResult delete(APIRequest request) throws Exception {
		forEachRecord(request, (id, bean) -> {
			DataObject dobj = getRecordDO(request, id);
			EntityBeanObject oldBean = JSONDOConverter.convertToJSON(dobj, entity, null);
			deleteRecord(id);
			request.appendEvent(new EntityEvent(entity, EntityOperation.DELETE, id, null, oldBean));
			return id;
		});
		return new APIResult(request.er);
	}

	/**
	 * The stored DO of a record of the call; 4007 when there is no id, no such record, or the
	 * record is not a child of the parent the URL names.
	 */
	private DataObject getRecordDO(APIRequest request, Long id) throws Exception {
		if (id == null || !isChildOfParent(request.navigationInfo, id)) {
			throw new SDPAPIException(4007);
		}
		DataObject dobj = getDataObject(id);
		if (dobj == null) {
			throw new SDPAPIException(4007);
		}
		return dobj;
	}

	/**
	 * Removes the record: its rows in the tables of its own fields (mapping and UDF tables), then
	 * its row.
	 */
	protected void deleteRecord(Long id) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		Set<String> done = new HashSet<>();
		done.add(idTable.toUpperCase());
		for (Field field : EntityFields.getFields(entity)) {
			String table = field.getTableName();
			if (table == null || field.isStandaloneCRUD() || field.isUDFFieldHolder() || !done.add(table.toUpperCase())) {
				continue;
			}
			String column = getReferringColumnNameOrNull(field);
			if (column != null) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, column), id, Criteria.EQUAL));
			}
		}
		UDFValueHandler.deleteUDFData(entity, id);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(idTable, idField.getColumnName()), id, Criteria.EQUAL));
	}

	@Override
	public APIResult getEntity(Long id, APIRequest request) throws Exception {
		if (!isChildOfParent(request.navigationInfo, id) || getDataObject(id) == null) {
			return null;
		}
		putRecordInResponse(request, id);
		return new APIResult(request.er);
	}

	@Override
	public JSONObject get(Long id) throws Exception {
		DataObject dobj = getDataObject(id);
		return dobj != null ? JSONDOConverter.convertToJSON(dobj, entity, null) : null;
	}

	@Override
	public JSONObject get(APIRequest request) throws Exception {
		return request.entityId != null ? get(request.entityId) : null;
	}

	// ---------------------------------------------------------------- reading

	/**
	 * The stored rows of one record: its row and its rows in the tables of its fields (mapping
	 * tables, UDF and translation tables). Null when the record does not exist.
	 */
	protected DataObject getDataObject(Long id) throws Exception {
		if (id == null) {
			return null;
		}
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		DataObject dobj = DataAccessUtil.getInstance().get(idTable, new Criteria(Column.getColumn(idTable, idField.getColumnName()), id, Criteria.EQUAL));
		if (!dobj.containsTable(idTable)) {
			return null;
		}
		Set<String> done = new HashSet<>();
		done.add(idTable.toUpperCase());
		for (Field field : getAllFields()) {
			String table = field.getTableName();
			if (table == null || field.isUDFFieldHolder() || (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) || done.contains(table.toUpperCase())) {
				continue;
			}
			String column = getReferringColumnNameOrNull(field);
			if (column == null) {
				continue;
			}
			done.add(table.toUpperCase());
			DataObject tableDO = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), id, Criteria.EQUAL));
			if (tableDO.containsTable(table)) {
				dobj.merge(tableDO);
			}
		}
		return dobj;
	}

	/**
	 * The entity's fields with the dynamic fields of its UDF and translation holders.
	 */
	private List<Field> getAllFields() throws Exception {
		List<Field> fields = new ArrayList<>(EntityFields.getFields(entity));
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			fields.addAll(UDFValueHandler.getDynamicFields(holder).values());
		}
		for (Field holder : EntityFields.getTranslationHolderFields(entity)) {
			fields.addAll(APIFrameworkUtil.getTranslationFields(holder).values());
		}
		return fields;
	}

	private String getReferringColumnNameOrNull(Field field) {
		try {
			return getReferringColumnName(field);
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, "no column of " + field.getTableName() + " refers to " + entity.getName(), ex);
			return null;
		}
	}

	/**
	 * The column of the field's table that holds this entity's id: the identifier column in the
	 * entity's own table, the UDF key column in a UDF table, else the column whose foreign key
	 * points at the entity's table.
	 */
	public String getReferringColumnName(Field field) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		String table = field.getTableName();
		if (table == null || table.equalsIgnoreCase(idField.getTableName())) {
			return idField.getColumnName();
		}
		if (field.isDynamicField()) {
			Field holder = ((DynamicField) field).getUdfHolder();
			if (field.getUdfTemplateTablePK() != null) {
				return field.getUdfTemplateTablePK();
			}
			if (holder != null && holder.getUdfTemplateTablePK() != null) {
				return holder.getUdfTemplateTablePK();
			}
			return idField.getColumnName();
		}
		return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), table, entity);
	}

	/**
	 * True when there is no parent in the navigation, or the record belongs to the parent record.
	 */
	private boolean isChildOfParent(NavigationInfo navigationInfo, Long id) throws Exception {
		if (id == null || navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getParentId() == null) {
			return true;
		}
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(idTable));
		query.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()).count());
		Criteria criteria = new Criteria(Column.getColumn(idTable, idField.getColumnName()), id, Criteria.EQUAL);
		query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, getParentCriteria(query, navigationInfo)));
		return DButilities.getInstance().executeAndGetCountFromDB(query, 1) > 0;
	}

	/**
	 * Limits a query of this entity to the children of the navigation's parent record: through
	 * this entity's field that refers to the parent, or else through the mapping table of the
	 * parent's field (joined here). Null without a parent record.
	 */
	private Criteria getParentCriteria(SelectQuery query, NavigationInfo navigationInfo) throws Exception {
		if (navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getParentId() == null) {
			return null;
		}
		Entity parentEntity = navigationInfo.getParentEntity();
		Long parentId = navigationInfo.getParentId();
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		Field backField = EntityFields.getRelationshipField(entity, parentEntity);
		if (backField != null && backField.getTableName() != null && !backField.isCollection()) {
			addJoin(query, idTable, backField);
			return new Criteria(Column.getColumn(backField.getTableName(), backField.getColumnName()), parentId, Criteria.EQUAL);
		}
		Field refField = navigationInfo.getRefField();
		if (refField != null && refField.getTableName() != null && !refField.getTableName().equalsIgnoreCase(idTable)) {
			String mappingTable = refField.getTableName();
			APIHandler parentHandler = parentEntity.getHandlerInstance();
			String parentColumn = parentHandler instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) parentHandler).getReferringColumnName(refField)
					: SDPMetaDataUtil.getReferringColumnName(EntityFields.getIdentifierField(parentEntity).getTableName(), mappingTable, parentEntity);
			if (!containsTable(query, mappingTable)) {
				query.addJoin(new Join(idTable, mappingTable, new String[] { idField.getColumnName() }, new String[] { refField.getColumnName() }, Join.INNER_JOIN));
			}
			return new Criteria(Column.getColumn(mappingTable, parentColumn), parentId, Criteria.EQUAL);
		}
		return null;
	}

	private static boolean containsTable(SelectQuery query, String table) {
		for (Table t : query.getTableList()) {
			if (t.getTableName().equalsIgnoreCase(table)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Left-joins the field's table (one row per record) to the entity's table, once.
	 */
	private void addJoin(SelectQuery query, String idTable, Field field) throws Exception {
		String table = field.getTableName();
		if (table.equalsIgnoreCase(idTable) || containsTable(query, table)) {
			return;
		}
		Field idField = EntityFields.getIdentifierField(entity);
		query.addJoin(new Join(idTable, table, new String[] { idField.getColumnName() }, new String[] { getReferringColumnName(field) }, Join.LEFT_JOIN));
	}

	/**
	 * One page of records: the fields of list_info "fields_required" (else the list view's default
	 * fields), limited to the navigation's parent, sorted by "sort_field", from
	 * "start_index" for "row_count" rows; "has_more_rows" tells whether more follow.
	 */
	@Override
	public ListResponse getList(ListInfo listInfo, APIRequest request) throws Exception {
		JSONArray rows = getListRows(listInfo, request, request.navigationInfo);
		ListResponse response = new ListResponse(APIFrameworkUtil.getPluralName(request.navigationInfo, entity, request.firstTokenInPath), listInfo);
		JSONObject[] data = new JSONObject[rows.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = rows.getJSONObject(i);
		}
		response.setData(data);
		response.addMessages(new EntityMessages());
		return response;
	}

	private JSONArray getListRows(ListInfo listInfo, APIRequest request, NavigationInfo parentInfo) throws Exception {
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(idTable));
		query.addSelectColumn(Column.getColumn(idTable, idField.getColumnName(), idField.getName()));
		List<String> required = listInfo.getRequiredFields();
		for (Field field : EntityFields.getFields(entity)) {
			if (field.isIdentifier() || (required != null ? !required.contains(field.getName()) : !field.isDefaultFieldInListView())) {
				continue;
			}
			if (field.isUDFFieldHolder()) {
				UDFValueHandler.appendTableToQuery(query, field, true);
				continue;
			}
			if (field.getTableName() == null || field.isCollection() || field.isStandaloneCRUD()) {
				continue;
			}
			addJoin(query, idTable, field);
			query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
		}
		query.setCriteria(getParentCriteria(query, parentInfo));
		Field sortField = listInfo.getSortField() != null ? EntityFields.getFieldByName(entity, listInfo.getSortField()) : null;
		if (listInfo.getSortField() != null && (sortField == null || sortField.getTableName() == null || sortField.isCollection())) {
			throw new SDPAPIException(4001, "sort_field");
		}
		if (sortField != null) {
			addJoin(query, idTable, sortField);
			query.addSortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), !"desc".equals(listInfo.getSortOrder()));
		}
		query.addSortColumn(Column.getColumn(idTable, idField.getColumnName()), !"desc".equals(listInfo.getSortOrder()) || sortField != null);
		int rowCount = listInfo.getRowCount();
		// One row more than asked tells whether more rows follow.
		query.setRange(listInfo.getStartIndex(), rowCount + 1);
		JSONArray rows = JSONDOConverter.converToJSONArray(query, entity, listInfo, request);
		listInfo.setHasMoreRows(rows.length() > rowCount);
		while (rows.length() > rowCount) {
			rows.remove(rows.length() - 1);
		}
		return rows;
	}

	// ---------------------------------------------------------------- convenience operations

	/**
	 * "meta_info": each field's meta info (Field.getMetaInfo), a UDF holder with the meta info of
	 * each of its UDFs under "fields"; internal fields are left out.
	 */
	protected void getMetaInfo(APIRequest request) throws Exception {
		if (request.operation != EntityOperation.GET) {
			throw new SDPAPIException(4007);
		}
		String path = request.reqPath != null ? request.reqPath.replaceAll("/_?metainfo/?$", "") : "/" + entity.getPluralName();
		if (!path.startsWith("/api")) {
			path = "/api/v3" + path;
		}
		String forString = request.inputData.getContextParam();
		JSONObject fields = new JSONObject();
		for (Field field : EntityFields.getFields(entity)) {
			if (field.isInternal()) {
				continue;
			}
			fields.put(field.getName(), field.getMetaInfo(path, forString));
		}
		JSONObject metaInfo = new JSONObject();
		metaInfo.put("name", entity.getName());
		metaInfo.put("fields", fields);
		request.er.setMetaInfo(metaInfo);
		request.er.addMessages(new EntityMessages());
	}

	/**
	 * "allowed_values" of the field the URL names: the configured values of a pick-list UDF, or
	 * one page of the records of the referenced entity (this handler's entity), whatever the
	 * parent record in the URL holds.
	 */
	protected void getAllowedValues(APIRequest request) throws Exception {
		NavigationInfo navigationInfo = request.navigationInfo;
		Field field = navigationInfo != null ? navigationInfo.getRefField() : null;
		if (request.operation != EntityOperation.GET || field == null) {
			throw new SDPAPIException(4007);
		}
		JSONArray values;
		ListInfo listInfo = null;
		if (field.isDynamicField() && field.hasAllowedValues()) {
			values = field.getAllowedValues();
		} else if (field.getRefEntity() != null) {
			listInfo = request.inputData.getListInfo() != null ? request.inputData.getListInfo() : new ListInfo(entity, null);
			values = getListRows(listInfo, request, null);
		} else {
			throw new SDPAPIException(4007);
		}
		String nameSpace = field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null ? ((DynamicField) field).getUdfHolder().getName() : null;
		request.er.addAllowedValues(field.getName(), new AllowedValues(values), nameSpace);
		request.er.addListInfoForAllowedValues(field.getName(), listInfo);
		request.er.addMessages(new EntityMessages());
	}

	// ---------------------------------------------------------------- other operations

	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity childEntity, DataObject entityDO, Object idValue, EntityOperation operation) throws Exception {
		if (operation == EntityOperation.ADD) {
			JSONDOConverter.addMappingRowInMappingTable(navigationInfo, childEntity, entityDO, idValue);
		}
	}

	/**
	 * The id of the record of this entity that a reference value names, by its id or by a unique
	 * value (e.g. {"name": "Open"}), as APIFrameworkUtil.getIDForUniqueValue finds it. 4001 naming
	 * the referring field when there is none.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		if (thisEntityJSON == null || thisEntityJSON == JSONObject.NULL) {
			return null;
		}
		Long id = APIFrameworkUtil.getIDForUniqueValue(entity, thisEntityJSON);
		if (id == null) {
			throw new SDPAPIException(4001, referringField != null ? referringField.getName() : null);
		}
		return id;
	}

	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB) throws Exception {
		JSONArray ids = new JSONArray();
		if (thisEntityJSON == null) {
			return ids;
		}
		for (int i = 0; i < thisEntityJSON.length(); i++) {
			JSONObject value = thisEntityJSON.optJSONObject(i);
			if (value == null) {
				throw new SDPAPIException(4001, referringField != null ? referringField.getName() : null);
			}
			ids.put(checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, value, null));
		}
		return ids;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception {
		Object stored = value instanceof Object[] ? value : entity.getTransformer().getValueToStore(field, value);
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, comparator);
	}

	@Override
	protected boolean isTrashable() {
		return false;
	}

	@Override
	public boolean isTrashedInstance(EntityBeanObject bean) {
		return false;
	}

	@Override
	protected void moveToTrash(APIRequest request) throws Exception {
		throw new SDPAPIException(4007);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) throws Exception {
		throw new SDPAPIException(4007);
	}

	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}

	/**
	 * True when every given id is a stored record of this entity.
	 */
	@Override
	public boolean isValidEntity(Long[] ids) throws Exception {
		if (ids == null || ids.length == 0) {
			return false;
		}
		Set<Long> distinct = new LinkedHashSet<>(Arrays.asList(ids));
		if (distinct.contains(null)) {
			return false;
		}
		Field idField = EntityFields.getIdentifierField(entity);
		String idTable = idField.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(idTable));
		query.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()).count());
		query.setCriteria(new Criteria(Column.getColumn(idTable, idField.getColumnName()), distinct.toArray(new Long[0]), Criteria.IN));
		return DButilities.getInstance().executeAndGetCountFromDB(query, 1) == distinct.size();
	}

	// ---------------------------------------------------------------- hooks read by other parts

	/**
	 * Checks the field names used in a CRITERIA field's rule against this entity.
	 */
	public RuleValidator getRuleValidatorInstance(Entity entity, Field field, EntityBeanObject bean) throws SDPAPIException {
		return new RuleValidator(entity);
	}

	/**
	 * Tables whose row must be in the DO before a row of the given table; none here.
	 */
	public List<String> getPreRequisiteTables(String tableName) throws Exception {
		return Collections.emptyList();
	}

	/**
	 * Mapped records that are inactive (their inactive flag set) are kept when a mapping shrinks.
	 */
	public Criteria getInActiveFieldCriteria(Field inactiveField) throws Exception {
		return new Criteria(Column.getColumn(inactiveField.getTableName(), inactiveField.getColumnName()), Boolean.FALSE, Criteria.EQUAL);
	}

	/**
	 * Records of this entity are not divided by scope, so every mapped record may be deleted.
	 */
	public void applyEntityScopeForReferEntityDelete(SelectQuery query) throws Exception {
		LOGGER.log(Level.FINE, "no scope applies to {0}", entity.getName());
	}

	/**
	 * A child given with its id before its parent is saved is updated with the values given.
	 */
	public boolean isUpdateOperationNeededForAddRefEntityBefore() {
		return true;
	}

	/**
	 * A failed child request reports its response inside the parent's failure.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	public Field getFieldForJSONRuleConstruction(Entity entity, String fieldName) throws Exception {
		return EntityFields.getFieldByName(entity, fieldName);
	}

	/**
	 * In a list, a reference UDF is shown as a partial object holding its id
	 * ("holder.field#id").
	 */
	void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) throws Exception {
		String alias = field.getName();
		if (field instanceof DynamicField && ((DynamicField) field).getUdfHolder() != null) {
			alias = ((DynamicField) field).getUdfHolder().getName() + "." + alias;
		}
		Field refIdField = EntityFields.getIdentifierField(refEntity);
		query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), alias + "#" + refIdField.getName()));
	}
}
