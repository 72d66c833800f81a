/*
 * REST endpoint for a job's properties. POST lets admin or uBuild users upload an XML property
 * list, which JobPropertiesContentHandler writes onto the stored JobTrace. GET returns either one
 * resolved value as plain text or all of them as XML through JobPropertiesSaxRepresentation. Both
 * methods look up the job by the numeric jobId request attribute. Failures are logged, answered
 * with HTTP 500, and described in the body in the format the success case would use.
 */
package com.torrotix.ubuild.web.restlet.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class JobPropertiesResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(JobPropertiesResource.class); //$NON-NLS-1$
    
    @Post
    public Representation postProperties(Representation input) {
        // Long.valueOf below throws NumberFormatException for a missing or non-numeric id, which
        // lands in the catch block as a 500.
        String jobId = getRequestAttribute("jobId");
        Representation result;
        try {
            // check permissions
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // A plain Exception is thrown so that a refused user gets the same logged error and
            // 500 response as any other failure.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("TestCoverageUserBuildLifePermissionsException")); //$NON-NLS-1$
            }
            
            JobTrace jobTrace = JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            JobPropertiesContentHandler handler = new JobPropertiesContentHandler(jobTrace);
            
            SaxRepresentation saxRep = new SaxRepresentation(input);
            saxRep.parse(handler);
            // Parsing has finished, so the handler's buffer and current name are released before
            // the job is persisted; store and commit then make the uploaded values durable in one
            // unit of work.
            handler.clearState();
            jobTrace.store();
            UnitOfWork.getCurrent().commit();
            
            result = new StringRepresentation(TranslateMessage.translate("PropertiesUploadedSuccessfully")); //$NON-NLS-1$
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e); //$NON-NLS-1$
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage())); //$NON-NLS-1$
        }
        return result;
    }

    @Get
    public Representation getProperties() {
        String jobId = getRequestAttribute("jobId");
        String propName = getRequestAttribute("propName");
        
        Representation result;
        try {
            JobTrace jobTrace = JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            // check that the user may view the job's project
            Project project = jobTrace.getProject();
            // Only jobs with a project are checked against PROJECT_VIEW here.
            if (project != null) {
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            
            LookupContext context = new LookupContext(jobTrace);

            // A propName attribute selects the single-value plain-text form; without it the whole
            // set is written as XML, and the error branch below makes the same choice between text
            // and ExceptionSaxRepresentation.
            if (propName != null) {
                result = new StringRepresentation(getPropertyValue(jobTrace, context, propName));
            }
            else {
                result = new JobPropertiesSaxRepresentation(jobTrace, context);
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e); //$NON-NLS-1$
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            if (propName != null) {
                result = new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage())); //$NON-NLS-1$
            }
            else {
                result = new ExceptionSaxRepresentation(e);
            }
        }
        return result;
    }
    
    /**
     * Resolves one property's stored value through ParameterResolver with the job's LookupContext
     * bound, then restores whichever context was current before; returns null when the job has no
     * such property.
     */
    protected String getPropertyValue(JobTrace jobTrace, LookupContext context, String propName) throws PersistenceException {
        LookupContext origContext = LookupContext.getCurrent();
        if (getContext() != null) {
            LookupContext.bind(context);
        }
        String propValue = null;
        try {
            String value = jobTrace.getProperty(propName);
            if (value != null) {
                propValue = ParameterResolver.resolve(value);
            }
        } 
        finally {
            // The finally block always unbinds and rebinds the caller's context, so a resolver
            // failure cannot leave this job's context bound for later code.
            LookupContext.unbind();
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }
        return propValue;
    }
}
