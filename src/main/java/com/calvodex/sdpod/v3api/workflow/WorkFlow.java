package com.calvodex.sdpod.v3api.workflow;

/**
 * An action to run after a request has executed (APIRequest.postExecuteActions, deprecated).
 */
public interface WorkFlow {

	void execute() throws Exception;
}
