/*
 * Maps /build-lives onto the project-process BuildLifeCollectionResource. It reads only the
 * "extended" query flag and passes null as that constructor's first argument.
 */
package com.torrotix.ubuild.web.rest.buildlife;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@Path("/build-lives")
public class BuildLifeCollectionResource {
    
    @Path("/")
    public com.torrotix.ubuild.web.rest.project.process.buildlife.BuildLifeCollectionResource 
            getBuildConfig(@Context UriInfo uriInfo) {
        //parse query parameters
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String extendedStr = queryParams.getFirst("extended");
        // Boolean.valueOf gives true only for "true" in any letter case. An absent parameter
        // (null) or any other value gives false.
        boolean isExtended = Boolean.valueOf(extendedStr);
        
        return new com.torrotix.ubuild.web.rest.project.process.buildlife.BuildLifeCollectionResource(null, isExtended);
    }
}
