/*
 * APIRequest holds the state of one entity API call: the target parsed from the URL, the
 * operation, the input and response holder, the credential and user, the policy flags, and the
 * events raised while the call runs. The getInstance factories build it in one of two ways, either
 * from a servlet call (parsing the path, marking the request as from the client and validating the
 * URL) or from InputData for an internal call. Sub requests share the parent's user and credential
 * and pass their events up the parent chain, so the outermost request collects them. The expected
 * order is beginTxn, then the work, then commitTxn, which fires the listeners and broadcasts the
 * queued events, then endTxn, which drops what is left.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Most state is held in public fields that the factories fill; instances come only from the
 * getInstance factories or from addSubRequest, because the constructor is protected.
 */
public class APIRequest {

	/**
	 * The target of the call comes from the parsed URL for servlet requests, or from the InputData
	 * for internal and sub requests.
	 */
	public EntityOperation operation;
	public Entity entity;
	public Long entityId;

	// The action name taken from the URL
	public String convenienceOperationName;

	/**
	 * Only the servlet factory sets this; in requests built from InputData it stays null.
	 */
	public String convenienceOperationParam;

	/**
	 * When non-null, the factories and the three-argument addSubRequest pass it to
	 * inputData.setParentInfoForBeanObjects.
	 */
	public NavigationInfo navigationInfo;
	/**
	 * Defaults to true; only the servlet factory overwrites it with APIContext.isJSON(), so
	 * internal requests always count as JSON.
	 */
	public boolean isJson = true;
	public InputData inputData;
	/**
	 * The response holder is named with the plural or singular name, depending on isBulkOperation
	 * at the moment it is built, and addMessage writes into it.
	 */
	public EntityOrRelationshipResponse er;
	public AuthInfo authInfo;
	/**
	 * This is read by getEntityOrRelationshipName, and it is null in requests built from
	 * InputData.
	 */
	public String firstTokenInPath;

	// constructor will set this value true for Sub requests
	transient boolean isSubRequest = false;
	/**
	 * Only beginTxn sets this, and it is never set on a sub request; endTxn closes it and nulls
	 * it.
	 */
	transient TxnInterface.SDTransaction transaction = null;
	/**
	 * Created on first use by addSubRequest; a high-priority sub request is moved to the front of
	 * this list, and endTxn sets it back to null.
	 */
	public List<SubApiRequest> subRequest = null;

	public APIResult result;

	// Whether this request begins its own transaction
	public boolean beginNewTxn = true;
	public Long userId = null;
	ApiCredential credential = null;
	/**
	 * Filled by appendEvent, sent to the listeners and then cleared by commitTxn, and set to null
	 * by endTxn.
	 */
	public List<EntityEvent> allEvents;
	/**
	 * Neither commitTxn nor endTxn touches this list, so it grows for as long as the request
	 * lives.
	 */
	public List<EntityEvent> bulkEvents;

	public List<QEvent> qEvents;

	/**
	 * Each request gets its own policy; a sub request copies only isImport from its parent unless
	 * the clone feature is enabled.
	 */
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();

	/**
	 * Created on the first setTransientValue, so reads before that return null.
	 */
	private transient HashMap<String, Object> transientValues = null;

	private boolean fillHtml = true;
	public String reqPath;

	/**
	 * Only the servlet factory sets this from the HTTP request; internal requests return null from
	 * getAgentInfo.
	 */
	private AgentInfo agentInfo = null;

	public boolean isInternalReq = false;

	public boolean isTrashOperation = false;
	public boolean isRestoreOperation = false;
	/**
	 * Objects are kept in the order they were added and are reachable only through
	 * getPreDBOperationsIterator.
	 */
	private LinkedList<Object> preDBOperationObjs = new LinkedList<Object>();

	@Deprecated
	public transient List<WorkFlow> postExecuteActions = new ArrayList<WorkFlow>(1);

	
	protected APIRequest(){}
	
	public boolean isSubRequest() {
		return isSubRequest;
	}

	public boolean isTrashOperation() {
		return isTrashOperation;
	}

	public boolean isRestoreOperation() {
		return isRestoreOperation;
	}

	/*
	 * New APIResult will get merged with exisiting result.
	 */
	public void setResult(APIResult res) {
		// A null argument is ignored. The first result is stored as is, and each later one is
		// merged into it, so two calls with results A and B leave A holding both.
		if(res != null){
			if (result != null) {
				result.merge(res);
			} else {
				result = res;
			}

		}
	}

	/*
	 * Sets the credential used for role and permission checks.
	 */
	public void setCredential(ApiCredential credential) {
		this.credential = credential;
	}

	public APIHandler getAPIHandler() throws Exception {
		APIHandler handler = null;
		// Without an entity there is no handler, so callers get null instead of an exception.
		if (entity != null) {
			handler = entity.getHandlerInstance();
		}
		return handler;
	}

	public static APIRequest getInstance() throws Exception {
		// This always returns null and builds no request.
		return null;
	}
	
	public static String getFirstTokenInPath(String path){
		// A path of "requests/12" yields "requests"; a null path throws NullPointerException.
		return path.split("/")[0];
		
	}

	public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response,
			EntityOperation operation) throws Exception {
		APIContext.storeAcceptsHeaderInfo(request);
		String reqPath = request.getPathInfo();
		URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
		APIContext.storeURIContext(uriParseResult);
		APIRequest apiReq = new APIRequest();
		apiReq.reqPath = reqPath;
		apiReq.firstTokenInPath = uriParseResult.firstTokenInPath;
		// Only requests built from a servlet call are marked as from the client; their beans
		// record the keys the client sent, so values the program fills in are not taken as input.
		apiReq.requestPolicy.fromClient = true;
		apiReq.requestPolicy.trackInputKeys = true;
		apiReq.convenienceOperationName = uriParseResult.convenienceOperationName;
		apiReq.convenienceOperationParam = uriParseResult.convenienceOperationParam;
		apiReq.entity = uriParseResult.entity;
		apiReq.entityId = uriParseResult.entityId;
		apiReq.navigationInfo = uriParseResult.navigationInfo;
		apiReq.operation = operation;
		apiReq.isJson = APIContext.isJSON();
		// isJson must already be set here, because it is passed to the InputData that is built.
		apiReq.inputData = InputData.constructInputData(uriParseResult, request, apiReq.isJson);
		// This must come after inputData, navigationInfo, entity and firstTokenInPath are set,
		// since both the name and the bulk check read them.
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = false;
		apiReq.agentInfo = new AgentInfo(request);
		
		// The user comes from the credential when there is one; otherwise the mandatory user id is
		// used, and credential stays null, so role checks in isUserInRole return false.
		apiReq.credential  = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		if(apiReq.credential != null){
			apiReq.userId = apiReq.credential.getUserId();
		}else{
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		// URL validation runs last; if it throws, no request is returned.
		validateRequest(apiReq);

		return apiReq;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo,
			boolean skipBasicValidation, EntityOperation operation, boolean isimport, Long userid) throws Exception {
		if (navigationInfo != null) {
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation);
		apiReq.requestPolicy.isImport = isimport;
		// The given user overrides the one that was resolved from the credential only when it is
		// non-null.
		if (userid != null) {
			apiReq.userId = userid;
		}
		return apiReq;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo,
			boolean skipBasicValidation, EntityOperation operation, boolean isimport, boolean isRetrospectiveImport,
			Long userid) throws Exception {
		APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation, isimport, userid);
		// This only adds the retrospective flag on top of the import factory; commitTxn uses it to
		// still run the after-DB listeners for imports.
		apiReq.requestPolicy.isRetrospectiveImport = isRetrospectiveImport;
		return apiReq;
	}

	/*
	 * Builds a request for an internal call from the given input data.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo,
			boolean skipBasicValidation, EntityOperation operation) throws Exception {

		// Unlike the servlet factory, this leaves fromClient false, firstTokenInPath null and
		// isJson true, runs no URL validation, and marks the source as INTERNAL_CALL.
		if (navigationInfo != null) {
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		APIRequest apiReq = new APIRequest();
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.navigationInfo = navigationInfo;
		apiReq.operation = operation;
		apiReq.inputData = inputData;
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		apiReq.credential  = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		if(apiReq.credential != null){
			apiReq.userId = apiReq.credential.getUserId();
		}else{
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		apiReq.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL;
		
		return apiReq;
	}

	private APIRequest addSubRequest(Field parentField, InputData inputData) throws Exception {
		// The SubApiRequest constructor copies the parent's requestSource, marks the request as a
		// sub request and keeps a link to the parent for event forwarding.
		SubApiRequest apiReq = new SubApiRequest(this, parentField);
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.inputData = inputData;
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.operation = operation;
		// With the feature enabled, the whole parent policy is cloned, which replaces the copied
		// source; otherwise the sub request keeps a fresh policy with only isImport copied.
		if (ExperimentalFeature.CLONE_REQUEST_POLICY.isEnabledForEntity(apiReq.entity)) {
			apiReq.requestPolicy = requestPolicy.clone();
		} else {
			apiReq.requestPolicy.isImport = requestPolicy.isImport;
		}
		if (subRequest == null) {
			subRequest = new ArrayList<SubApiRequest>(1);
		}
		subRequest.add(apiReq);
		// The user and credential are shared with the parent, so role and permission checks give
		// the same answers; navigationInfo is not set here.
		apiReq.userId = userId;
		apiReq.credential = credential;
		return apiReq;
	}

	public APIRequest addSubRequest(InputData inputData) throws Exception {
		// No parent field and no navigationInfo, so the input gets no parent info.
		return addSubRequest(null, inputData);
	}

	public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation)
			throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField, inputData);
		// The sub request inherits the parent's navigation and sets its beans' parent info from it
		// before its own validation flag is applied.
		apiReq.navigationInfo = navigationInfo;
		if (apiReq.navigationInfo != null) {
			apiReq.inputData.setParentInfoForBeanObjects(apiReq.navigationInfo);
		}
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		return apiReq;
	}

	public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation,
			boolean isHighestPriority) throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField, inputData, skipBasicValidation);
		// For example, with sub requests [A, B], a new high-priority C is first appended and then
		// moved, giving [C, A, B].
		if (isHighestPriority) {
			subRequest.remove(apiReq);
			subRequest.add(0, apiReq);
		}
		return apiReq;
	}

	/*
	 * Checks whether the requested operation is bulk operation or not.
	 */
	public boolean isBulkOperation() {
		// A request is bulk when the input carries a bean array or a list of ids; inputData must
		// already be set, which every factory does before calling this.
		return inputData.getBeanObjectArrayInInput() != null || inputData.getEntityIDs() != null;
	}

	public boolean canBeginTxn() {
		return beginNewTxn;
	}

	public String getEntityOrRelationshipName() {
		if (isBulkOperation()) {
			return APIFrameworkUtil.getPluralName(navigationInfo, entity, firstTokenInPath);
		} else {
			return APIFrameworkUtil.getSingularName(navigationInfo, entity, firstTokenInPath);
		}
	}

	public void beginTxn() throws Exception {
		// Sub requests, GETs and requests that opted out open no transaction; their work relies on
		// one held elsewhere.
		if (!isSubRequest && operation != EntityOperation.GET && beginNewTxn) {
			transaction = ApiInterfaceUtil.getTxnInterfaceImpl().beginTxn();
		}
	}

	/*
	 * Commits the transaction, then notifies the event listeners and
	 * broadcasts the queued events.
	 */
	public void commitTxn() throws Exception {
		// Nothing happens when no transaction was opened and beginNewTxn is true, for example on a
		// GET or on a sub request, whose events were passed to the parent anyway.
		if (transaction != null || !beginNewTxn) {
			if (transaction != null) {
				ApiInterfaceUtil.getTxnInterfaceImpl().commitTxn(transaction);
			}
			if (allEvents != null) {
				EntityListenerUtil.notifyGlobalEventListeners(allEvents);
				// The global listeners always run. The after-DB listeners run for non-imports and
				// for retrospective imports, and are skipped only for a plain import.
				if (!requestPolicy.isImport || requestPolicy.isRetrospectiveImport) {
					EntityListenerUtil.notifyAfterDBListeners(allEvents);
				}
				// Clearing the lists stops a second commitTxn from notifying or broadcasting the
				// same events again.
				allEvents.clear();
			}
			if (qEvents != null) {
				for (QEvent qEvent : qEvents) {
					ApiInterfaceUtil.getApiInterfaceImpl().broadcast(qEvent);
				}
				qEvents.clear();
			}
		}
	}

	public void endTxn() {
		// Nulling the transaction makes a repeated call harmless; events, queued events and sub
		// requests are dropped even when no transaction was open.
		if (transaction != null) {
			ApiInterfaceUtil.getTxnInterfaceImpl().endTxn(transaction);
			transaction = null;
		}
		allEvents = null;
		qEvents = null;
		subRequest = null;
	}

	/*
	 * Checks if the logged-in user belongs to a Particular role
	 */
	public boolean isUserInRole(String role) {
		// The check is bypassed only when authorization is skipped and ROLE_CHECK is not
		// requested; otherwise the credential decides.
		if (requestPolicy.skipAuthorization
				&& (!requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK))) {
			return true;
		}
		if (credential != null) {
			return credential.isUserInRole(role);
		} else {
			return false;
		}
	}

	/*
	 * Entity based validations for the entity URL.
	 */
	public static void validateRequest(APIRequest apiRequest) throws Exception {
		Long[] ids = null;
		// For a bulk request, the ids come from getEntityIDs, which may be null when the bulk
		// input is a bean array alone; a single id is wrapped in an array; otherwise ids stays
		// null.
		if (apiRequest.isBulkOperation()) {
			ids = apiRequest.inputData.getEntityIDs();
		} else if (apiRequest.inputData.getEntityId() != null) {
			ids = new Long[] { apiRequest.inputData.getEntityId() };
		}
		APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.entity, ids);
	}

	public void appendEvent(EntityEvent event) {
		if (allEvents == null) {
			allEvents = new ArrayList<EntityEvent>();
		}
		allEvents.add(event);
	}

	public void appendBulkEvent(EntityEvent event) {
		if (bulkEvents == null) {
			bulkEvents = new ArrayList<EntityEvent>();
		}
		bulkEvents.add(event);
	}

	/*
	 * Queues the Qevent; queued events are broadcast on commit.
	 */
	public void appendQEvent(QEvent qevent) {
		if (qEvents == null) {
			qEvents = new ArrayList<QEvent>();
		}
		qEvents.add(qevent);
	}

	public void addMessage(EntityMessages message) {
		er.addMessages(message);
	}

	public List<EntityEvent> getAllEvents() {
		return allEvents;
	}

	/**
	 * This inner class is created through the parent's addSubRequest. Its event appends go to
	 * parentReq, which may itself be a sub request, so events reach the outermost request.
	 */
	public class SubApiRequest extends APIRequest {

		APIRequest parentReq = null;
		public Field parentField = null;

		public SubApiRequest(APIRequest parentReq, Field pField) {
			this.parentReq = parentReq;
			// This flag makes beginTxn a no-op for the sub request.
			super.isSubRequest = true;
			parentField = pField;
			this.requestPolicy.requestSource = parentReq.requestPolicy.requestSource;
		}

		@Override
		public void appendEvent(EntityEvent event) {
			parentReq.appendEvent(event);
		}

		@Override
		public void appendBulkEvent(EntityEvent event) {
			parentReq.appendBulkEvent(event);
		}

		@Override
		public void appendQEvent(QEvent qevent) {
			parentReq.appendQEvent(qevent);
		}

		public APIRequest getParentRequest() {
			return parentReq;
		}

		@Override
		public void addMessage(EntityMessages msg) {
			er.addMessages(msg);
			// Each message stays in the sub request's own response, and only messages whose final
			// status is FAILED are also pushed to the parent.
			if (msg.getFinalStatus().equals(MessageType.FAILED)) {
				parentReq.addMessage(msg);
			}
		}

	}

	public boolean isUserContainsPermission(Long id, String role) {
		// Unlike isUserInRole, the bypass here depends on fromClient: any request not built from a
		// servlet call passes unless ROLE_CHECK is requested.
		if (!requestPolicy.fromClient
				&& (!requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK))) {
			return true;
		}
		if (credential != null) {
			return credential.isUserContainsPermission(id, role);
		} else {
			return false;
		}
	}

	public Object getTransientValue(String key) {
		// A missing key and a key stored with a null value both return null.
		if (transientValues != null && transientValues.containsKey(key)) {
			return transientValues.get(key);
		} else {
			return null;
		}
	}

	public void setTransientValue(String key, Object value) {
		if (transientValues == null) {
			transientValues = new HashMap<String, Object>();
		}
		transientValues.put(key, value);
	}

	public void addToPreDBOperations(Object obj) {
		preDBOperationObjs.add(obj);
	}

	public Iterator<Object> getPreDBOperationsIterator() {
		// This is a live iterator over the list, so adding to it through addToPreDBOperations
		// while iterating throws ConcurrentModificationException on the next step.
		return preDBOperationObjs.listIterator();
	}

	public boolean isFillHtml() {
		return fillHtml;
	}

	public void setFillHtml(boolean fillHtml) {
		this.fillHtml = fillHtml;
	}

	public boolean isInternalCall() {
		// Each of these checks compares the single requestSource with one value, so at most one of
		// them is true at a time.
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL);
	}

	public boolean isFromMobileClient() {
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT);
	}

	public String getAPIClient() {
		return requestPolicy.apiClient;
	}

	public boolean isFromWebClient() {
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.SDP_CLIENT);
	}

	public boolean isExternalCall() {
		return requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT);
	}

	// Copies the transient values of the given request into this one
	@Deprecated
	void appendTransientValuesFrom(APIRequest req) {
		// Entries from the other request overwrite keys that already exist here; the values are
		// shared as references, not copied.
		if (req.transientValues != null && !req.transientValues.isEmpty()) {
			if (transientValues == null) {
				transientValues = new HashMap<String, Object>();
			}
			for (Map.Entry<String, Object> entry : req.transientValues.entrySet()) {
				transientValues.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public AgentInfo getAgentInfo() {
		return agentInfo;
	}
}
