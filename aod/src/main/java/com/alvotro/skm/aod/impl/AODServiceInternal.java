/*
 * Internal operations, separate from the public API, that apply a request's status update and list
 * a node's current requests.
 */
package com.alvotro.skm.aod.impl;

import com.alvotro.skm.aod.Request;

import java.util.List;

public interface AODServiceInternal {
	void updateRequestStatus(int requestid, Request.Status status, String message, int size, int downloaded) throws Exception;

	List<Request> getCurrentRequests(int nodeid) throws Exception;
}
