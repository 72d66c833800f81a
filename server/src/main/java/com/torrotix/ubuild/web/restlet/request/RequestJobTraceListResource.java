package com.torrotix.ubuild.web.restlet.request;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * This class implements a resource for dealing with a build request's list of job traces
 *
 */
public class RequestJobTraceListResource extends UBuildServerResource {

    private static final Logger log = 
        Logger.getLogger(RequestJobTraceListResource.class);

    @Get
    public Representation getJobTraces() {
        String buildRequestId = getRequestAttribute("requestId");
        
        Representation result;
        try {
            BuildRequest buildRequest = lookupBuildRequest(buildRequestId);
            if (buildRequest != null) {
                // create a representation of the request's job traces
                result = new RequestJobTraceListSaxRepresentation(buildRequest);
            }
            else {
                // we were unable to find such an object, so return a 404
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                Exception e = new Exception(
                    TranslateMessage.translate("BuildRequestNotFoundError"));
                result = new ExceptionSaxRepresentation(e);
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        
        return result;
    }
    
    /**
     * Retrieves a build request using the build request's UBuild id.
     * 
     * @param buildRequestIdStr the UBuild id of the build request
     * @return the build request having the specified id.
     * @throws PersistenceException if there is an error retrieving the build request
     */
    protected BuildRequest lookupBuildRequest(String buildRequestIdStr) throws PersistenceException {
        Long buildRequestId = Long.valueOf(buildRequestIdStr);
        return BuildRequestFactory.getInstance().restore(buildRequestId);
    }
}
