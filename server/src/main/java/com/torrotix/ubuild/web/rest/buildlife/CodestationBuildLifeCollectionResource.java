/*
 * Maps the root of /codestation-build-lives to the Codestation build-life collection resource,
 * built with a null argument on every request.
 */
package com.torrotix.ubuild.web.rest.buildlife;

import javax.ws.rs.Path;

@Path("/codestation-build-lives")
public class CodestationBuildLifeCollectionResource {
    @Path("/")
    public com.torrotix.ubuild.web.rest.codestation.buildlife.CodestationBuildLifeCollectionResource getBuildConfig() {
        return new com.torrotix.ubuild.web.rest.codestation.buildlife.CodestationBuildLifeCollectionResource(null);
    }
}
