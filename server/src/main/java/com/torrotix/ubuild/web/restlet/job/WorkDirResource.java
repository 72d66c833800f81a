/*
 * REST endpoint for the working directory a job uses. POST, allowed for admin or uBuild users,
 * reads a work-dir element from the body and sets it as the job's path through WorkDirPath under
 * the job's LookupContext, with scope and release options taken from its attributes; jobs already
 * done are refused. GET reports the current path as a work-dir element whose scope attribute says
 * whether the lock on that directory belongs to a workflow or to the job. Errors are logged and
 * answered with HTTP 500.
 */
package com.torrotix.ubuild.web.restlet.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.lock.TemporaryResource;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.properties.WorkDirPath;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkDirResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(WorkDirResource.class); //$NON-NLS-1$

    @Post
    public Representation postLockWorkDir(Representation input) {
        String jobId = getRequestAttribute("jobId");
        
        Representation result;
        try {
            // Only admin or uBuild users may lock a working directory
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("WorkingDirectoryUserPermissionsExcpetion")); //$NON-NLS-1$
            }
            JobTrace jobTrace = JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            // A finished job gets an explanatory message without an error status, and the body is
            // neither parsed nor acted on.
            if (jobTrace.getStatus().isDone()) {
                result = new StringRepresentation(TranslateMessage.translate("WorkingDirectoryLockException", jobTrace.getStatus().getName())); //$NON-NLS-1$
            }
            else {
                DomRepresentation domRep = new DomRepresentation(input);
                Document doc = domRep.getDocument();
                
                Element workDirElement = doc.getDocumentElement();
                // DOM getAttribute returns an empty string for an absent attribute, so a missing
                // scope means job scope and a missing releasePrior parses as false.
                String scope = workDirElement.getAttribute("scope"); //$NON-NLS-1$
                String workDir = DOMUtils.getChildText(workDirElement);
                // Scope matching ignores case: "Workflow" or "WORKFLOW" both lock for the
                // workflow; any other value locks for the job.
                boolean lockForWorkflow = "workflow".equalsIgnoreCase(scope); //$NON-NLS-1$
                boolean releasePriorWorkDirs = Boolean.valueOf(workDirElement.getAttribute("releasePrior")); //$NON-NLS-1$
                
                LookupContext context = new LookupContext(jobTrace);
                // setPath runs with this job's context bound; the finally block unbinds it even if
                // setPath throws, and no earlier context is rebound here.
                LookupContext.bind(context);
                try {
                    WorkDirPath.setPath(workDir, lockForWorkflow, releasePriorWorkDirs);
                }
                finally {
                    LookupContext.unbind();
                }
                result = new StringRepresentation(TranslateMessage.translate("WorkingDirectoryLockedSuccessfully")); //$NON-NLS-1$
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e); //$NON-NLS-1$
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage())); //$NON-NLS-1$
        }
        return result;
    }
    
    @Get
    public Representation getCurrentWorkDir() {
        // TODO check user permissions
        String jobId = getRequestAttribute("jobId");
        
        Representation result;
        try {
            JobTrace jobTrace = JobTraceFactory.getBaseInstance().restore(Long.valueOf(jobId));
            
            String workDir = null;
            LookupContext lc = new LookupContext(jobTrace);
            LookupContext.bind(lc);
            try {
                workDir = WorkDirPath.getPath();
            }
            finally {
                LookupContext.unbind();
            }
            
            // Scope defaults to job; it becomes workflow only when a lock on the agent's
            // work-directory resource exists and its first holder was acquired by a WorkflowCase.
            String scope = "job";
            try {
                Agent agent = jobTrace.getAgent();
                if (agent != null) {
                    LockableResourceFactory lockableResourceFactory = LockableResourceFactory.getInstance();
                    // A temporary resource object stands for the agent's directory so the lock
                    // manager can be asked for the locks held on that path.
                    TemporaryResource workDirRes = lockableResourceFactory.createTemporaryResourceForAgentWorkDir(jobTrace.getAgent(), workDir);
                            
                    LockManager lm = LockManagerService.getLockManager();
                    List<Lock> locks = lm.getAllLocksForResource(workDirRes);
                    // Only the first lock returned is inspected; with none the scope stays job.
                    if (locks != null && locks.size() > 0) {
                        Lock lock = locks.get(0);
                        if (lock.getHolder().getAcquirer() instanceof WorkflowCase) {
                            scope = "workflow";
                        }
                    }
                }
            }
            catch (Exception e) {
                // Failing to find the lock owner is not fatal: it is logged as a warning and the
                // response still reports the path with job scope.
                log.warn("An error occurred during a request for the current working directory when determining if the lock is held by the workflow or the job.");   
            }
            
            DomRepresentation domRep = new DomRepresentation(MediaType.TEXT_XML);
            Document doc = domRep.getDocument();
            
            Element workDirElement = doc.createElement("work-dir"); //$NON-NLS-1$
            workDirElement.setAttribute("scope", scope);
            // The path becomes the element's text, e.g. <work-dir
            // scope="workflow">/builds/ws1</work-dir>.
            workDirElement.appendChild(doc.createTextNode(workDir));
            
            doc.appendChild(workDirElement);
            result = domRep;
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e); //$NON-NLS-1$
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // Unlike POST, GET errors come back as XML through ExceptionSaxRepresentation rather
            // than as plain text.
            result = new ExceptionSaxRepresentation(e);
        }
        return result;
    } 
}
