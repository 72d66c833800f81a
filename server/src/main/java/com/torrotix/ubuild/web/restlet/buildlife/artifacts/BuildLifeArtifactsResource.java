/*
 * Answers a GET for a build life's artifacts. The buildLifeId request attribute is turned into a
 * BuildLife, its published artifact set names are read through CodestationFileAccess, and both are
 * handed to ArtifactSetSaxRepresentation. That representation does the per-file lookups only when
 * it is written. A failure in these steps sets a 500 status and returns an
 * ExceptionSaxRepresentation instead.
 */
package com.torrotix.ubuild.web.restlet.buildlife.artifacts;

import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class BuildLifeArtifactsResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(BuildLifeArtifactsResource.class);

    //
    // REST API methods
    //

    @Get
    public Representation getArtifacts() {
        String buildLifeID = getRequestAttribute("buildLifeId");
        List<String> setList = null;
        BuildLife buildLife = null;
        Representation result;
        try {
            buildLife = lookupBuildLife(buildLifeID);
            CodestationFileAccess codestation = new CodestationFileAccess();
            setList = codestation.getPublishedArtifactSets(buildLife);
            // Only the set names are fetched here; errors from the per-set lookups arise later
            // during writing and are not caught by this block.
            result = new ArtifactSetSaxRepresentation(buildLife, setList);
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            // The exception message becomes the status description and the body describes the same
            // exception.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        return result;
    }

    //
    // Miscellaneous Methods

    protected BuildLife lookupBuildLife(String buildLifeIDStr) throws PersistenceException{
        // A missing or non-numeric id makes Long.valueOf throw NumberFormatException, which
        // getArtifacts reports as a server error.
        Long buildLifeID = Long.valueOf(buildLifeIDStr);

        return BuildLifeFactory.getInstance().restore(buildLifeID);
    }
}
