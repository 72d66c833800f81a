/*
 * Contract for producing an artifact's representation from parsed request attributes, reporting
 * absence through Maven2NotFoundException.
 */
package com.torrotix.ubuild.web.restlet.maven;

import org.restlet.representation.Representation;

public interface Maven2ArtifactResolver {

    public Representation getArtifact(Maven2RequestAttributes attributes)
    throws Maven2NotFoundException, Exception;

}
