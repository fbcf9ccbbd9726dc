/*
 * Handles each HTTP request under the mapped path. It picks the EntityOperation whose HTTP method
 * matches, sets the per-thread request, user and portal, builds an APIRequest and runs its
 * handler. The response used is the handler's stored result if there is one, and otherwise the
 * response kept on the request; any exception is turned into a response carrying one failure
 * message instead. Thread state is reset in finally. The JSON is then written with status 400 when
 * the final status is failed, and 200 otherwise.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.sdpod.v3api.api.validator.APISecurityException;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceImpl;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /api/v3/*: maps the HTTP method to an EntityOperation, builds the APIRequest, hands it to
 * the entity's handler and writes the response JSON (HTTP 400 when its status is failed).
 */
public class APIServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		EntityOperation operation = null;
		// The four method strings differ, so at most one operation can match; a method such as
		// PATCH or HEAD leaves operation null and gets 405 before any thread state is set.
		for (EntityOperation op : EntityOperation.values()) {
			if (op.getHttpMethod().equalsIgnoreCase(request.getMethod())) {
				operation = op;
			}
		}
		if (operation == null) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		SecurityUtil.setCurrentRequest(request);
		ApiInterfaceImpl.setCurrentUser(request.getHeader("X-User"));
		String portal = request.getHeader("X-Portal");
		// A request without an X-Portal header is served against the default portal.
		APIFrameworkUtil.setCurrentPortal(portal != null ? portal : EntityFieldConstants.DEFAULT_PORTAL);
		EntityOrRelationshipResponse er;
		try {
			APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
			apiRequest.getAPIHandler().handleAPICall(apiRequest);
			er = apiRequest.result != null ? apiRequest.result.er : apiRequest.er;
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			// A parameter that breaks its security rule answers 4001, as APIRequestValidator does.
			messages.addFailure(ex instanceof IAMSecurityException ? new APISecurityException(ex.getMessage(), 4001, ex) : ex);
			er = new EntityOrRelationshipResponse(null);
			er.addMessages(messages);
		} finally {
			SecurityUtil.setCurrentRequest(null);
			ApiInterfaceImpl.setCurrentUser(null);
			APIFrameworkUtil.setCurrentPortal(null);
			// Container threads are reused, so without these resets the next request on this
			// thread would see a stale user, portal or APIContext values.
			APIContext.clear();
		}
		response.setStatus(er.getFinalStatus() == MessageType.FAILED ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(er.getResultJSON(operation).toString());
	}
}
