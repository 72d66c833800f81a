/*
 * Handles web requests for a single workflow case: showing it or its errors, deleting it, and the
 * abort, suspend, resume and prioritize actions. getWorkflowCase is the shared lookup. It evicts
 * any copy held by the current UnitOfWork before reloading, and keeps the result in the
 * "workflow_case" request attribute. Cases tied to a build life are shown and linked through
 * BuildLifeTasks; other cases use this class's own JSP and the workflow's trail. Each control
 * action logs a user-attributed message on the case's build request, commits the unit of work,
 * calls WorkflowService, and redirects back to viewWorkflowCase.
 */
package com.torrotix.ubuild.web.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.myactivity.MyActivityTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WorkflowCaseTasks 
    implements Trailable {

    private static final Logger log =
        Logger.getLogger(WorkflowCaseTasks.class);
    
    public static String ALAS_DISABLED = "alas_disabled";
    
    /**
     * Controller path for a handler of this class; used for breadcrumb links and for the redirects
     * after each control action.
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(WorkflowCaseTasks.class) + "/" + method;
    }
    
    /**
     * E.g. "errorsPopup" becomes /WEB-INF/jsps/project/workflowcase/errorsPopup.jsp.
     */
    public static String jspUrl(String jsp) {
        return "/WEB-INF/jsps/project/workflowcase/" + jsp + ".jsp";
    }

    /**
     * Reloads only when workflow_case_id names a case other than the one in the "workflow_case"
     * attribute. A PersistenceException is logged. If nothing is found, a translated
     * AttributeMissingException is thrown, so callers always get a non-null case.
     */
    public static WorkflowCase getWorkflowCase(HttpServletRequest request) throws AttributeMissingException {
        WorkflowCase result = null;
                
        Long id = Form.getId(request, "workflow_case_id");
        result = (WorkflowCase) request.getAttribute("workflow_case");
        if (id != null && (result == null || !id.equals(result.getId()))){
        	// clear the workflow case from the cache before looking it up
        	// then re-lookup fresh from the DB
        	UnitOfWork.getCurrent().evict(new Handle(WorkflowCase.class, id));
        	
            try {
                result = WorkflowCaseFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the workflow instance", e);
            }
        } 
        
        if (result == null){
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowInstanceMissingException"));
        } 
        
        request.setAttribute("workflow_case", result);
        
        return result;
    }
    
    /**
     * Resolves the workflow from the workflowId parameter with the same reuse rule, keeping it
     * under the "workflow" attribute. Unlike getWorkflowCase, it does not evict from the unit of
     * work before restoring.
     */
    public static Workflow getWorkflow(HttpServletRequest request) throws AttributeMissingException {
        Workflow result = null;
                
        Long workflowId = Form.getId(request, "workflowId");
        result = (Workflow) request.getAttribute("workflow");
        
        if (workflowId != null && 
        		(result == null || !workflowId.equals(result.getId()))) {    
            try {
                result = WorkflowFactory.getInstance().restore(workflowId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the workflow", e);
            }
        }
            
        if (result == null){
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowIsMissingException"));
        } 
        
        request.setAttribute("workflow", result);
        
        return result;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        try {
            return getTrail(getWorkflowCase(request));
        }
        catch (AttributeMissingException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Picks the parent trail by whether the case has a build life. Without one, it extends the
     * workflow's trail with an OperationAndId crumb; with one, it extends the build life's trail
     * with a WorkflowAndId crumb. Both crumbs link to viewWorkflowCase, e.g. case 9 gives
     * ...viewWorkflowCase?workflow_case_id=9.
     */
    public static BreadCrumbTrail getTrail(WorkflowCase workflowCase) {
        BreadCrumbTrail trail = null;
        
        if (workflowCase.getBuildLife() == null) {
            trail = WorkflowTasks.getTrail(workflowCase.getWorkflow());
            
            trail.add(new BreadCrumb(
                TranslateMessage.translate("OperationAndId", workflowCase.getId().toString()),
                methodUrl("viewWorkflowCase") + 
                    "?" + "workflow_case_id" + "=" + workflowCase.getId()));     
        }
        else {
            trail = BuildLifeTasks.getTrail(workflowCase.getBuildLife());
            
            trail.add(new BreadCrumb(
                TranslateMessage.translate("WorkflowAndId", workflowCase.getId().toString()),
                methodUrl("viewWorkflowCase") + 
                    "?" + "workflow_case_id" + "=" + workflowCase.getId()));            
        }
                
        return trail;
    }
    
    public DynamicResponse viewWorkflowCase(HttpServletRequest request, HttpServletResponse response)
        throws PersistenceException, AttributeMissingException {
        
        DynamicResponse result = null;
        
        WorkflowCase workflowCase = getWorkflowCase(request);
        
        // A case with a build life is shown on the build life page, reached by redirect with
        // buildLifeId; other cases forward to the workflowCase JSP.
        if (workflowCase.getBuildLife() != null) {
            result =  new RedirectResponse(BuildLifeTasks.methodUrl("viewBuildLife"))
                .addParam("buildLifeId", workflowCase.getBuildLife().getId());
        }
        else {
            result = new ForwardResponse(jspUrl("workflowCase"));
        }
        
        return result;
    }
    
    public DynamicResponse viewErrors(HttpServletRequest request, HttpServletResponse response)
        throws AttributeMissingException {
        
        // The lookup runs first so a missing case raises AttributeMissingException, and the case
        // is placed in the request attribute before the popup is forwarded.
        getWorkflowCase(request);
        
        return new ForwardResponse(jspUrl("errorsPopup"));
    }
    
    public DynamicResponse deleteWorkflowCase(HttpServletRequest request, HttpServletResponse response)
        throws PersistenceException, AttributeMissingException {        
        
        WorkflowCase workflowCase = getWorkflowCase(request);
        		
		// The build life and workflow are read before delete, so the redirect target can still be
		// chosen after the case is gone.
		BuildLife buildLife = workflowCase.getBuildLife();
		Workflow current = workflowCase.getWorkflow();
		
        DynamicResponse result;

        try {
            workflowCase.delete();
    		// After deletion, go to the build life page if the case had one; otherwise go to the
    		// user's workflow activity for the case's workflow.
    		if (buildLife != null) {
                result =  new RedirectResponse(BuildLifeTasks.methodUrl("viewBuildLife"))
                    .addParam("buildLifeId", BuildLifeTasks.getBuildLife(request).getId());
    		}
    		else {
    		    result = new RedirectResponse(MyActivityTasks.methodUrl("viewMyWorkflowActivity"))
                    .addParam("workflowId", current.getId());
    		}
        }
        catch (Exception e) {
            // Any failure shows the case page again with errorMsg set; this is a forward within
            // the same request, not a redirect.
            request.setAttribute("errorMsg", e.getMessage());
            result = new ForwardResponse(methodUrl("viewWorkflowCase"));
        }
        
		return result;
    }

    public DynamicResponse abortWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkflowCase workflowCase = getWorkflowCase(request);
        BuildRequest buildRequest = workflowCase.getRequest();

        UBuildUser user = LoginTasks.getCurrentUser(request);
        buildRequest.logMessage("Aborting workflow by user " + user.getName());
        // setDirty flags the build request so that the commit below saves the new log line, which
        // names the acting user.
        buildRequest.setDirty();

        // Commit the log message before aborting
        UnitOfWork.getCurrent().commit();

        // Runs after the commit, so the abort message is already persisted whatever the service
        // call does.
        WorkflowService.getInstance().abort(workflowCase);

        DynamicResponse result = new RedirectResponse(methodUrl("viewWorkflowCase"))
            .addParam("workflow_case_id", workflowCase.getId());
        return result;
    }

    /**
     * Same sequence as abortWorkflow: log with the user's name, mark dirty, commit, then ask the
     * service to suspend and redirect to the case page.
     */
    public DynamicResponse suspendWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkflowCase workflowCase = getWorkflowCase(request);
        BuildRequest buildRequest = workflowCase.getRequest();

        UBuildUser user = LoginTasks.getCurrentUser(request);
        buildRequest.logMessage("Suspending workflow by user " + user.getName());
        buildRequest.setDirty();

        // Commit the log message before suspending
        UnitOfWork.getCurrent().commit();

        WorkflowService.getInstance().suspend(workflowCase);

        DynamicResponse result = new RedirectResponse(methodUrl("viewWorkflowCase"))
            .addParam("workflow_case_id", workflowCase.getId());
        return result;
    }

    /**
     * Same sequence as abortWorkflow, ending in WorkflowService.resume and a redirect to the case
     * page.
     */
    public DynamicResponse resumeWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkflowCase workflowCase = getWorkflowCase(request);
        BuildRequest buildRequest = workflowCase.getRequest();

        UBuildUser user = LoginTasks.getCurrentUser(request);
        buildRequest.logMessage("Resuming workflow by user " + user.getName());
        buildRequest.setDirty();

        // Commit the log message before resuming
        UnitOfWork.getCurrent().commit();

        WorkflowService.getInstance().resume(workflowCase);

        DynamicResponse result = new RedirectResponse(methodUrl("viewWorkflowCase"))
            .addParam("workflow_case_id", workflowCase.getId());
        return result;
    }

    public DynamicResponse prioritizeWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WorkflowCase workflowCase = getWorkflowCase(request);
        BuildRequest buildRequest = workflowCase.getRequest();

        UBuildUser user = LoginTasks.getCurrentUser(request);
        buildRequest.logMessage("Prioritizing workflow by user " + user.getName());
        buildRequest.setDirty();

        // Commit the log message before prioritizing
        UnitOfWork.getCurrent().commit();

        // Always raises the case to HIGH; the request carries no parameter to choose another
        // level.
        WorkflowService.getInstance().prioritize(workflowCase, WorkflowPriorityEnum.HIGH);

        DynamicResponse result = new RedirectResponse(methodUrl("viewWorkflowCase"))
            .addParam("workflow_case_id", workflowCase.getId());
        return result;
    }
}
