/*
 * Exposes the Archive-on-Demand service as JSON GET endpoints. Each handler checks its required
 * query parameters, calls AODService and returns a Response labelled with the operation name. Any
 * exception, including a missing parameter, is put into the response through setError rather than
 * thrown, so callers always receive a body. aodService is set through setAodService before
 * requests arrive.
 */
package com.alvotro.skm.aod.ws;

import com.alvotro.skm.aod.AODService;
import com.alvotro.skm.aod.Request;

import java.util.EnumSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/")
@Produces("application/json")
public class AODServiceRestImpl {
	/**
	 * If this is still null, the resulting NullPointerException is caught like any other error and
	 * reported in the response.
	 */
	private AODService aodService;

	@GET
	@Path("/submit")
    public Response submitRequest(@QueryParam("objid") Integer objid,
    							  @QueryParam("start")	Integer startTs,
    							  @QueryParam("end") Integer endTs,
    							  @QueryParam("isPrivate") Boolean isPrivate,
    							  @QueryParam("streamNum") Integer streamNum) {
		Response response = new Response("submit");
		try {
			if (objid == null)
				throw new Exception("Parameter 'objid' is missing");
			if (startTs == null)
				throw new Exception("Parameter 'start' is missing");
			if (endTs == null)
				throw new Exception("Parameter 'end' is missing");
			if (isPrivate == null)
				throw new Exception("Parameter 'isPrivate' is missing");
			if (streamNum == null)
				throw new Exception("Parameter 'streamNum' is missing");
			// The null checks above make unboxing safe here; note that streamNum comes before
			// isPrivate in the service call.
			response.addRequest(aodService.submitRequest(objid, startTs, endTs, streamNum, isPrivate));
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}
	
	@GET
	@Path("/pause")
    public Response pauseRequest(@QueryParam("requestid") Integer requestid) {
		Response response = new Response("pause");
		try {
			if (requestid == null)
				throw new Exception("Parameter 'requestid' is missing");
			// Only the id is checked here; whether pausing is allowed is decided by the service.
			aodService.pauseRequest(requestid);
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}	
	
	@GET
	@Path("/resume")
    public Response resumeRequest(@QueryParam("requestid") Integer requestid) {
		Response response = new Response("resume");
		try {
			if (requestid == null)
				throw new Exception("Parameter 'requestid' is missing");
			// Resuming maps to a move back to the queued state, so a rejected transition surfaces
			// through setError.
			aodService.resumeRequest(requestid);
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}
	
	@GET
	@Path("/cancel")
    public Response cancelRequest(@QueryParam("requestid") Integer requestid) {
		Response response = new Response("cancel");
		try {
			if (requestid == null)
				throw new Exception("Parameter 'requestid' is missing");
			aodService.cancelRequest(requestid);
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}
	
	@GET
	@Path("/setpriority")
    public Response setRequestPriority(@QueryParam("requestid") Integer requestid,
									   @QueryParam("priority") Integer priority) {
		Response response = new Response("setpriority");
		try {
			if (requestid == null)
				throw new Exception("Parameter 'requestid' is missing");
			if (priority == null)
				throw new Exception("Parameter 'priority' is missing");
			aodService.setRequestPriority(requestid, priority);
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}
	
	/**
	 * Every filter is optional, and each absent one is passed on as null.
	 */
	@GET
	@Path("/get")
	public Response getRequests(@QueryParam("requestid") Integer[] requestIds,
								@QueryParam("nodeid") Integer nodeid,
								@QueryParam("avatarid") Integer avatarid,
								@QueryParam("objid") Integer objid,
								@QueryParam("userid") Integer userid,
								@QueryParam("status") String[] statuses,
								@QueryParam("created_from") Integer createdFrom,
								@QueryParam("created_to") Integer createdTo,
								@QueryParam("isPrivate") Boolean isPrivate) {
		Response response = new Response("get");
		try {
			int[] rids = null;
			// An absent or empty id list becomes null rather than an empty array; a null element
			// in the array would fail on unboxing and be reported as an error.
			if (requestIds != null && requestIds.length > 0) {
				rids = new int[requestIds.length];
				for (int i=0; i<requestIds.length; i++)
					rids[i] = requestIds[i];
			}
			EnumSet<Request.Status> statusSet = null;
			if (statuses != null && statuses.length != 0) {
				statusSet = EnumSet.noneOf(Request.Status.class);
				for (String status : statuses) {
					try {
						// Matching is case-insensitive because values are upper-cased, so "queued"
						// selects QUEUED. Unknown names are rethrown with the offending value in
						// the message.
						statusSet.add(Request.Status.valueOf(status.toUpperCase()));
					} catch(IllegalArgumentException e) {
						throw new Exception("Unexpected value of 'status' parameter: " + status);
					}
				}
			}
			response.setRequests(aodService.getRequests(
				rids, nodeid, avatarid, objid, userid,
				statusSet, createdFrom, createdTo, isPrivate));
		} catch (Exception e) {
			response.setError(e);
		}
		return response;
	}

	/**
	 * Setter injection point for the service used by every handler.
	 */
	public void setAodService(AODService aodService) {
		this.aodService = aodService;
	}
}
