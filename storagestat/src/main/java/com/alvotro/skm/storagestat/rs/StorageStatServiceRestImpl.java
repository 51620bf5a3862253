/*
 * Exposes the storage service as a GET endpoint. It checks the query parameters, delegates to the
 * injected StorageStatService, and turns any exception into the error attribute of the returned
 * Response rather than an HTTP error status.
 */
package com.alvotro.skm.storagestat.rs;

import com.alvotro.skm.storagestat.StorageStatService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/")
@Produces("application/json")
public class StorageStatServiceRestImpl {
    /**
     * Must be injected through the setter before requests arrive.
     */
    private StorageStatService service;

    /**
     * Returns the number of missed chunks for the camera device
     * in the given time range, or an error message.
     * 
     * @param objid
     * @param startTs
     * @param endTs
     * @return
     */
    @GET @Path("/getMissedChunks")
    public Response getCoverage(@QueryParam("objid") Integer objid, 
            @QueryParam("start") Integer startTs, 
            @QueryParam("end") Integer endTs) {
        
        Response response = new Response();
        try {
            // The parameters are boxed Integers, so an absent query parameter arrives as null and
            // can be reported by name.
            if (objid == null) {
                throw new Exception("Parameter 'objid' is missing");
            }
            if (startTs == null) {
                throw new Exception("Parameter 'start' is missing");
            }
            if (endTs == null) {
                throw new Exception("Parameter 'end' is missing");
            }
            
            int missedChunks = service.getMissedChunks(objid, startTs, endTs); 
            
            response.setMissedChunks(new MissedChunks(missedChunks));
        }
        catch (Exception e) {
            // Every failure, including service errors, becomes error text; missedChunks then stays
            // null.
            response.setError(e);
        }
        return response;
    }
    
    public void setStorageStatService(StorageStatService service) {
        this.service = service;
    }    
}
