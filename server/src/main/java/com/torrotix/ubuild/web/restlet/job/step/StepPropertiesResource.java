/*
 * Reads and writes a job step's properties over REST: POST loads an uploaded XML property document
 * into a step trace and persists it, and GET returns either one property value or the full
 * property list. Both methods restore the job trace from "jobId" and select the step in the same
 * way. "current" means the last step; any other value is a zero-based number checked against the
 * step count. POST requires an admin or the build system user and commits the current unit of
 * work. GET asserts project view permission when the job has a project. Errors are returned as
 * plain-text response bodies rather than raised.
 */
package com.torrotix.ubuild.web.restlet.job.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderContentHandler;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderHelper;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class StepPropertiesResource 
extends UBuildServerResource {
    //**********************************************************************************************
    // VARIABLES
    //**********************************************************************************************
    
    private static final Logger log = 
        Logger.getLogger(StepPropertiesResource.class);
    
    
    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    
    @Post
    public Representation postProperties(Representation input) 
    throws Exception {
        String jobId = getRequestAttribute("jobId");
        String stepIndex = getRequestAttribute("stepIndex");
        Representation result;
        
        try {
            // check permissions
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // A user who is neither admin nor the build system user gets an exception that the
            // catch below returns as text, so nothing is parsed or stored for them.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("TestCoverageUserBuildLifePermissionsException"));
            }
            
            JobTrace jobTrace = 
                JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            if (jobTrace == null) {
                // A job id that parses but matches no trace produces a message instead of an
                // exception.
                return new StringRepresentation(TranslateMessage.translate("JobNotFoundForIdError", jobId));
            }
            
            // get the step traces
            StepTrace[] stepTraces = jobTrace.getStepTraceArray();
            // Checked before indexing so an empty job is reported as such rather than as a bad
            // index from "current" resolving to -1.
            if (stepTraces.length == 0) {
                return new StringRepresentation(TranslateMessage.translate("StepsNotFoundForJobException", jobId));
            }
            
            // get the index of the requested step
            int index;
            // "current" resolves to the last step, e.g. 3 when there are 4 steps; anything else
            // goes through parseInt and throws into the catch if it is not a number.
            if ("current".equals(stepIndex)) {
                index = stepTraces.length - 1;
            }
            else {
                index = Integer.parseInt(stepIndex);
            }
            
            // verify the requested step index is valid
            if ((index < 0) || (index > (stepTraces.length - 1))) {
                // Only 0 to length - 1 is accepted; the message carries the raw index and the job
                // id joined by "|".
                return new StringRepresentation(TranslateMessage.translate("StepIndexNotFoundForJobException", stepIndex+"|"+jobId));
            }
            
            // Cast to PropertyValueHolder below; a step trace of another type raises
            // ClassCastException, which the catch returns as text.
            StepTrace stepTrace = stepTraces[index];
            
            // convert xml to properties
            PropertyValueHolderContentHandler handler = 
                new PropertyValueHolderContentHandler((PropertyValueHolder) stepTrace);
            // Wraps the request body so the SAX events from parsing are fed to the handler, which
            // applies the values to the chosen step trace.
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // do not resolve external entities in the uploaded document
            saxRep.setExpandingEntityRefs(false);
            saxRep.parse(handler);
            handler.clearState();
            
            // persist the work
            jobTrace.store();
            // The trace is stored and the current unit of work committed before the success
            // message is built, so a failure here reports the exception instead of success.
            UnitOfWork.getCurrent().commit();
            
            // generate the result
            result = new StringRepresentation(TranslateMessage.translate("PropertiesUploadedSuccessfully"));
        }
        catch (Exception e) {
            // Only the message is logged here, and the exception text becomes the response body.
            log.error("Service error: " + e.getMessage());
            result = new StringRepresentation(e.toString());
        }
        
        return result;
    }

    
    @Get
    public Representation getProperties() {
        String jobId = getRequestAttribute("jobId");
        String stepIndex = getRequestAttribute("stepIndex");
        // Optional: when absent, the whole property list is returned instead of a single value.
        String propName = getRequestAttribute("propName");
        Representation result;
        
        try {
            JobTrace jobTrace = 
                JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            if (jobTrace == null) {
                return new StringRepresentation(TranslateMessage.translate("JobNotFoundForIdError", jobId));
            }
            // check that the user may view the job's project
            Project project = jobTrace.getProject();
            // Jobs without a project skip the check; for others, view permission is asserted
            // before any step data is read or returned.
            if (project != null) {
                Authority.getInstance().assertPermission(project, UBuildAction.PROJECT_VIEW);
            }
            
            // get the step traces
            StepTrace[] stepTraces = jobTrace.getStepTraceArray();
            // An empty job is reported before the index is resolved, matching the POST path.
            if (stepTraces.length == 0) {
                return new StringRepresentation(TranslateMessage.translate("StepsNotFoundForJobException", jobId));
            }
            
            // get the index of the requested step
            int index;
            // Same rule as POST: "current" means the last step, otherwise a decimal index.
            if ("current".equals(stepIndex)) {
                index = stepTraces.length - 1;
            }
            else {
                index = Integer.parseInt(stepIndex);
            }
            
            // verify the requested step index is valid
            if ((index < 0) || (index > (stepTraces.length - 1))) {
                // Rejects indexes outside 0 to length - 1 with the raw index and job id joined by
                // "|".
                return new StringRepresentation(TranslateMessage.translate("StepIndexNotFoundForJobException", stepIndex+"|"+jobId));
            }
            
            // get the step trace
            StepTrace stepTrace = stepTraces[index];
            
            // get the representation
            LookupContext context = new LookupContext(jobTrace);
            if (propName != null) {
                // return the property value
                PropertyValueHolderHelper helper =
                    new PropertyValueHolderHelper((PropertyValueHolder) stepTrace, context);
                // A single property value is returned as plain text.
                result = new StringRepresentation(helper.getValue(propName));
            }
            else {
                // return the property list
                result = new PropertyValueHolderSaxRepresentation((PropertyValueHolder) stepTrace, context);
            }
        }
        catch (Exception e) {
            // The stack trace is logged, while the client only receives the exception's toString
            // text.
            log.error("Service error: " + e.getMessage(), e);
            result = new StringRepresentation(e.toString());
        }
        
        return result;
    }
}
