/*
 * Root of the current-activity REST paths. Each method is a sub-resource locator that builds a
 * fresh handler for each request, and only the agent work-directory handler receives the injected
 * UriInfo.
 */
package com.torrotix.ubuild.web.rest.currentactivity;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/currentActivity")
public class CurrentActivityResource {
    
    @Path("/agentDirLocks")
    public CurrentActivityAgentsDirLocksResource getActivityAgentsResource(@Context UriInfo uriInfo) {
        return new CurrentActivityAgentsDirLocksResource(uriInfo);
    }
    
    @Path("/schedules")
    public CurrentActivitySchedulesResource getActivitySchedulesResource() {
        return new CurrentActivitySchedulesResource();
    }
    
    @Path("/lockableResources")
    public CurrentActivityLockableResourcesResource getActivityLockableResourcesResource() {
        return new CurrentActivityLockableResourcesResource();
    }
}
