package com.alvotro.skm.aod;

import java.util.EnumSet;
import java.util.List;

public interface AODService {

	/** 
	 * Submit new Archive On Demand request for specified object. 
	 * @return created request
	 */
	Request submitRequest(int objid, int from, int to, int streamNum, boolean isPrivate) throws Exception;

	/**
	 * Cancel Archive On Demand request
	 * @param requestid 
	 */
	
	void cancelRequest(int requestid) throws Exception;

	void pauseRequest(int requestid) throws Exception;

	void resumeRequest(int requestid) throws Exception;
	
	void setRequestPriority(int requestid, int priority) throws Exception;
	
	/**
	 * Filters are boxed so each may be passed as null; how a null filter is treated is left to the
	 * implementation.
	 */
	List<Request> getRequests(int[] requestids, Integer nodeid, Integer avatarid, 
			Integer objid, Integer userid, EnumSet<Request.Status> statusSet, Integer createdFrom, 
			Integer createdTo, Boolean isPrivate) throws Exception;

}
