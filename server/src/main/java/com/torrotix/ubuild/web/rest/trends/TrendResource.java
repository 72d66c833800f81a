/*
 * Routes requests under /trends to three sub-resource classes through JAX-RS locator methods that
 * carry no HTTP verb of their own; each matching request builds a fresh sub-resource, which then
 * handles the rest of the path.
 */
package com.torrotix.ubuild.web.rest.trends;

import com.torrotix.ubuild.web.rest.trends.analytics.TrendAnalyticResource;
import com.torrotix.ubuild.web.rest.trends.coverages.TrendCoverageResource;
import com.torrotix.ubuild.web.rest.trends.tests.TrendTestResource;

import javax.ws.rs.Path;

@Path("/trends")
public class TrendResource {
    
    @Path("/tests")	
	public TrendTestResource getTestData() {
        return new TrendTestResource();
    }
	
    @Path("/coverages")	
	public TrendCoverageResource getCoverageData() {
        return new TrendCoverageResource();
    }
    
    @Path("/analytics")	
	public TrendAnalyticResource getAnalyticData() {
        return new TrendAnalyticResource();
    }
}
