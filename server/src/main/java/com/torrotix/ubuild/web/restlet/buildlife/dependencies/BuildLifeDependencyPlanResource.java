/*
 * Answers a GET for a build life's dependency plan. It restores the build life named by the
 * buildLifeId attribute, converts it to a JAXB Project through CodestationXmlHelper, and returns
 * that object to be marshalled as indented XML. Errors raised while building the object yield a
 * 500 status with an ExceptionSaxRepresentation body.
 */
package com.torrotix.ubuild.web.restlet.buildlife.dependencies;

import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.ubuild.codestation.CodestationXmlHelper;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.jaxb.JaxbRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class BuildLifeDependencyPlanResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(BuildLifeDependencyPlanResource.class);

    @Get
    public Representation getDependencies() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        Representation result;

        try {
            // A missing or non-numeric id fails in Long.valueOf and lands in the catch below.
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            CodestationXmlHelper xmlHelper = new CodestationXmlHelper();
            Project projectXml = xmlHelper.buildLifeToProjectConfigXml(buildLife, false);
            JaxbRepresentation<Project> jaxbRep = new JaxbRepresentation<Project>(projectXml);
            // Formatting changes only whitespace and indentation, not the XML content.
            jaxbRep.setFormattedOutput(true);
            // JAXB marshalling happens when Restlet writes this representation after the method
            // returns, so marshalling errors are not caught by this block.
            result = jaxbRep;
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        return result;
    }

    /**
     * Each call builds a new acquirer keyed by a new random UUID, so acquirers from separate calls
     * do not share an id.
     */
    protected CodestationClientAcquirer getNewCodestationClientAcquirer() {
        return new CodestationClientAcquirer(UUID.randomUUID());
    }
}
