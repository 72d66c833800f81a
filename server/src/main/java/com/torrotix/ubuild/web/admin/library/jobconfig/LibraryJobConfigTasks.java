package com.torrotix.ubuild.web.admin.library.jobconfig;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigException;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.clipboard.ClipboardTasks;
import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.clipboard.Clipboard;
import com.torrotix.ubuild.web.clipboard.ClipboardException;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.security.TeamInputHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SnippetBase;
import com.torrotix.ubuild.web.util.SnippetDispatcher;
import com.torrotix.ubuild.web.util.StepConfigSnippetRegistry;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * UI task for viewing and editing job config steps, and applying permissions to a job config.
 */
public class LibraryJobConfigTasks
        extends ProjectAdminSecured
        implements Trailable {
    
    /**
     * @return null if jobConfig is not required and not found, throws an exception if it is required
     *         and isn't found.
     */
    public JobConfig getJobConfig(HttpServletRequest request, boolean required) 
            throws AttributeMissingException {
        JobConfig result = null;
        
        Long jobConfigId = Form.getId(request, "jobConfigId");
        if (jobConfigId != null) {
            try {
                result = JobConfigFactory.getInstance().restore(jobConfigId);
            }
            catch (PersistenceException e) {
                // no-op, result is null
            }
            // The attribute is set whenever an id was given, so it is null when the restore
            // failed.
            request.setAttribute("jobConfig", result);
        }

        // A missing id and an id that failed to restore are handled alike: null, or an exception
        // when required.
        if (result == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("JobConfigIsMissing"));
        }
        
        return result;
    }
    
    /**
     * @return the step config; throws a redirecting exception if the step config isn't found.
     */
    protected StepConfig getStepConfig(HttpServletRequest request) 
        throws AttributeMissingException, DynamicResponseException {
        return getStepConfig(request, true);
    }

    protected StepConfig getStepConfig(HttpServletRequest request, boolean required) 
            throws AttributeMissingException, DynamicResponseException {
        StepConfig stepConfig = null;
        
        // The job config is always required, even when the step is optional. A missing or
        // unrestorable job throws AttributeMissingException before any step lookup.
        JobConfig jobConfig = getJobConfig(request, true);
        
        Long stepId = Form.getId(request, "stepConfigId");
        if (stepId != null) {
            try {
                // A failed restore of a given step id becomes an unchecked exception rather than a
                // redirect. Only an absent id, or a restore that yields null, reaches the redirect
                // below.
                stepConfig = StepConfigFactory.getInstance().restore(stepId);
            }
            catch (PersistenceException e) {
                String message = TranslateMessage.translate("StepNotFoundForException", 
                        stepId.toString());
                throw new PersistenceRuntimeException(message, e);
            }
        }
        
        if (stepConfig != null) {
            request.setAttribute("stepConfig", stepConfig);
            request.setAttribute("stepConfigId", stepConfig.getId());
        }

        // A missing step sends the user back to the job's main view instead of failing.
        if (stepConfig == null && required) {
            RedirectResponse redirect = 
                new RedirectResponse(methodUrl("viewMain", false));
            redirect.addParam("jobConfigId", jobConfig.getId());
            throw new DynamicResponseException(redirect);
        }
        
        return stepConfig;
    }
    
    @SuppressWarnings("unchecked")
    protected Class<? extends StepConfig> getStepConfigClass(HttpServletRequest request)
            throws AttributeMissingException, DynamicResponseException  {
        String stepConfigClassName = Form.get(request, "stepConfigClass");
        if (StringUtils.isNotBlank(stepConfigClassName)) {
            try {
                return loadStepConfigClass(stepConfigClassName);
            }
            catch (ClassNotFoundException e) {
                RedirectResponse redirect = 
                    new RedirectTopResponse(methodUrl("viewMain", false));
                
                // The redirect needs the job id, so a missing job here throws
                // AttributeMissingException instead.
                JobConfig jobConfig = getJobConfig(request, true);
                redirect.addParam("jobConfigId", jobConfig.getId());
                
                throw new DynamicResponseException(redirect);
            }
        }
        else {
            // A blank class name is reported as AttributeMissingException.
            throw new AttributeMissingException(TranslateMessage.translate("JobConfigIsMissing"));
        }
    }
    
    private static Class<? extends StepConfig> loadStepConfigClass(String className)
            throws ClassNotFoundException {
        // Passing false means the class is not initialized, so no static initializer runs for a
        // request-supplied name before the StepConfig check.
        Class<?> result = Class.forName(className, false, LibraryJobConfigTasks.class.getClassLoader());
        // A class that is not a StepConfig is reported as ClassNotFoundException, so callers
        // handle it exactly like an unknown name.
        if (!StepConfig.class.isAssignableFrom(result)) {
            throw new ClassNotFoundException(className);
        }
        return result.asSubclass(StepConfig.class);
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createTemplateCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("Jobs"), methodUrl("viewList", false)));
        
        // Any failure is swallowed so the trail still renders with at least the Jobs crumb.
        try {
            JobConfig jobConfig = getJobConfig(request, false);
            if (jobConfig != null) {
                trail.add(new BreadCrumb(jobConfig.getName(),
                        methodUrl("viewJobConfig", false) + "?" + "jobConfigId" + "=" + jobConfig.getId()));
            }
            else if (super.isEditMode(request)) {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewJobConfig"), methodUrl("viewJobConfig", false)));
            }
        }
        catch (Exception ex) {
            // ignore exception, null is ok for job
        }
        
        return trail;
    }

    /**
     * View the job config list
     * @return a dynamic response that will redirect to view the job config list
     * @throws Exception
     */
    public DynamicResponse viewList(HttpServletRequest req, HttpServletResponse response) throws Exception {
        JobConfig[] configs = JobConfigFactory.getInstance().restoreAll();
        req.setAttribute("jobConfigList", configs);
        return new ForwardResponse(jspUrl("viewList"));
    }
    
    /**
     * Action goes to editMain
     * @return a dynamic response that will redirect to editMain
     * @throws Exception
     */
    public DynamicResponse newJobConfig(HttpServletRequest req, HttpServletResponse response) throws Exception {
        return new ForwardResponse(methodUrl("editMain"));
    }

    /**
     * Action goes to viewMain
     * @return the dynamic response that will send them to viewMain
     * @throws Exception
     */
    public DynamicResponse viewJobConfig(HttpServletRequest req, HttpServletResponse response) throws Exception {
        return new ForwardResponse(methodUrl("viewMain"));
    }

    /**
     * Delete the job config when the delete action is executed
     * @return the dynamic response that will redirect to view the list of job configs again or stay on the current page
     * @throws Exception
     */
    public DynamicResponse deleteJobConfig(HttpServletRequest req, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(req, true);
        DynamicResponse result;
        try {
            jobConfig.delete();
            
            UnitOfWork.getCurrent().commit();
            
            // Redirect after commit so a browser refresh does not repeat the delete.
            result = new RedirectResponse(methodUrl("viewList"));
        }
        catch (UnableToDeleteException e) {
            /* this exception is reported to the user; all others are allowed to 
             * bubble up. */
            FormErrors errors = new FormErrors();
            errors.addFieldError("jobConfig", e.getMessage());
            req.setAttribute("errors", errors);
            
            // The unit of work is cancelled before forwarding so the partial delete is not
            // committed later. The forward keeps the errors attribute for the list page.
            UnitOfWork.getCurrent().cancel();
            
            result = new ForwardResponse(methodUrl("viewList"));
        }
        
        return result;
    }

    /**
     * Duplicate the job when the duplicate action is executed
     * @return the dynamic response that will redirect to view the list of job configs again
     * @throws Exception
     */
    public DynamicResponse duplicateJobConfig(HttpServletRequest req, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(req, true);
        // The copy is named from the "CopyNoun" message with the original name as its argument.
        JobConfig dupe = jobConfig.duplicate(TranslateMessage.translate("CopyNoun", 
                jobConfig.getName()));
        dupe.store();
        UnitOfWork.getCurrent().commit();
        return new RedirectResponse(methodUrl("viewList"));
    }
    
    /**
     * Show the mainView page.
     * @return a dynamic response that will forward to the step config mainView screen
     * @throws Exception
     */
    public DynamicResponse viewMain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // getJobConfig in here to ensure it gets into the request if it exists.
        getJobConfig(request, false);
        
        return new ForwardResponse(jspUrl("viewMain"));
    }

    
    /**
     * Shows the editMain screen
     * @return the dynamic response that will go to editMain
     * @throws Exception
     */
    public DynamicResponse editMain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Team and role choices are needed only for a new job, because team assignment happens
        // only at creation in saveMain.
        JobConfig jobConfig = getJobConfig(request, false);
        if (jobConfig == null) {
            // on creation, set up team stuff
            List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();
            SecurityResourceType resType = UBuildResourceType.TYPE_JOB.getResourceType();
            List<SecurityResourceRole> resourceRoleList = 
                SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resType);
            
            request.setAttribute("teamSpaceList", teamList);
            request.setAttribute("resourceRoleList", resourceRoleList);
        }
        
        setEditMode(request);
        return new ForwardResponse(jspUrl("editMain"));
    }
    
    /**
     * Saves the main job information when the save action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse saveMain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, false);
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        
        // a trivial validation
        if (StringUtils.isBlank(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            JobConfig conflict = JobConfigFactory.getInstance().restoreForName(name);
            // A name match with the job being edited is not a conflict, so saving an existing job
            // under its current name passes.
            if (conflict != null && !conflict.equals(jobConfig)) {
                errors.addFieldError("name", TranslateMessage.translate("JobNameUsedError", name));
            }
        }
        
        List<TeamSpace> teams = null;
        SecurityResourceRole role = null;
        if (jobConfig == null) {
            // Teams and role are read only when creating a job, matching editMain, which only
            // supplies the team and role lists then. TeamInputHelper may add its own errors.
            teams = TeamInputHelper.getTeams(request, errors);
            
            String resourceRoleId = Form.get(request, "resourceRoleId");
            // With no resourceRoleId the role stays null and is passed as-is to addResource below.
            if (resourceRoleId != null) {
                role = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(resourceRoleId);
            }
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            if (jobConfig == null) {
                jobConfig = new JobConfig(name);
                
                TeamSpace systemTeam = new SecurityHelper().getSystemTeamSpace();
                SecurityResource resource = jobConfig.getSecurityResource();
                
                for (TeamSpace team : teams) {
                    // The system team is compared by reference and is never given the resource
                    // explicitly.
                    if (team != systemTeam) {
                        team.addResource(role, resource);
                    }
                }
            }
            else {
                jobConfig.setName(name);
            }
            
            jobConfig.setDescription(description);
            
            jobConfig.store();
            
            UnitOfWork.getCurrent().commit();
            
            // The id is read after store and commit, so a newly created job has one for the
            // redirect.
            result = new RedirectTopResponse(methodUrl("viewMain")).addParam("jobConfigId", jobConfig.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // Forward rather than redirect, so the errors request attribute reaches the edit form.
            result = new ForwardResponse(methodUrl("editMain"));
        }
        
        return result;
    }
    
    /**
     * Cancels the editing of the main job information when the cancel action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse cancelMain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, false);
        
        // Any uncommitted changes from this request are discarded before leaving.
        UnitOfWork.getCurrent().cancel();
        
        DynamicResponse result;
        // An existing job is edited in a popup, which is closed. A new job returns to the list in
        // the top window.
        if (jobConfig != null) {
            result = new ClosePopupResponse();
        }
        else {
            result = new RedirectTopResponse(methodUrl("viewList"));
        }
        
        return result;
    }
    
    /**
     * This action is executed when the Add Step button is pressed
     * This goes to the selectStepConfigTypes.jsp
     * @return the dynamic response that will redirect to the selectStepType action method
     * @throws Exception
     */
    public DynamicResponse selectStepType(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getJobConfig(request, true);
        
        request.setAttribute("showStepConfigTypes", "true");
        
        // The requested insertion position is carried through to newStep and then saveStep.
        request.setAttribute("stepIndex", Form.get(request, "stepIndex"));
        
        setEditMode(request);
        
        return new ForwardResponse(jspUrl("selectStepConfigTypes"));
    }

    /**
     * This action is executed when choosing which kind of step to add and pressing Next
     * This goes to editStep
     * @return the dynamic response that will redirect to the editStep method
     * @throws Exception
     */
    public DynamicResponse newStep(HttpServletRequest req, HttpServletResponse response) throws Exception {
        getJobConfig(req, true);
        
        FormErrors errors = new FormErrors();
        
        Integer newStepIndex = Form.getIndex(req, "stepIndex");
        String stepSelection = Form.get(req, "stepSelection");
        if (StringUtils.isBlank(stepSelection)) {
            errors.addFieldError("stepSelection", TranslateMessage.translate("JobSelectStepError"));
        }
        else {
            // The selection holds a type prefix and a value, e.g. "pluginCommandId:" followed by a
            // UUID, or "builtInStep:" followed by a class name.
            if (stepSelection.startsWith("pluginCommandId:")) {
                String pluginCommandIdStr = stepSelection.substring("pluginCommandId:".length());
                // A malformed UUID throws IllegalArgumentException out of this action.
                UUID pluginCommandId = UUID.fromString(pluginCommandIdStr);
                PluginCommand pluginCommand = PluginFactory.getInstance().getCommandForId(pluginCommandId);
                req.setAttribute("pluginCommand", pluginCommand);
                req.setAttribute("stepConfigClass", PluginCommandStepConfig.class);
            }
            else if (stepSelection.startsWith("builtInStep:")) {
                String stepConfigClassName = stepSelection.substring("builtInStep:".length());
                // Unlike getStepConfigClass, a ClassNotFoundException here is not turned into a
                // redirect and propagates.
                Class<? extends StepConfig> stepConfigClass = loadStepConfigClass(stepConfigClassName);
                req.setAttribute("stepConfigClass", stepConfigClass);
            }
            else {
                errors.addFieldError("stepSelection", TranslateMessage.translate("JobUnrecognizedStepError"));
            }
            
            req.setAttribute("newStep", Boolean.TRUE);
            req.setAttribute("stepIndex", newStepIndex);
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            // Forward, not redirect, so newStep, stepIndex, stepConfigClass and pluginCommand
            // reach editStep.
            result = new ForwardResponse(methodUrl("editStep"));
        }
        else {
            req.setAttribute("errors", errors);
            // Set again here because the blank-selection branch never sets it, so the selection
            // page keeps the position.
            req.setAttribute("stepIndex", newStepIndex);
            result = new ForwardResponse(methodUrl("selectStepType"));
        }
        
        return result;
    }

    /**
     * Edit the details of the step when the edit step action is activated
     * @return the dynamic response that will take them either back to the list of builtInSteps or execution steps page
     * @throws Exception
     */
    public DynamicResponse editStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);

        // The step is optional because editStep also serves the new-step flow, where no id exists
        // yet.
        getStepConfig(request, false);

        Authority permission = Authority.getInstance();
        // Users without JOB_EDIT get the same page in view mode.
        if (permission.hasPermission(jobConfig, UBuildAction.JOB_EDIT)) {
            setEditMode(request);
        }

        return new ForwardResponse(jspUrl("viewSteps"));
    }
    
    /**
     * Show the step in view mode
     * @return a dynamic response that will show the step in view mode
     * @throws Exception
     */
    public DynamicResponse viewStep(HttpServletRequest req, HttpServletResponse response) throws Exception {
        // purposely call edit step because the code for viewSteps.jsp handles both.
        return editStep(req, response);
    }
    
    /**
     * Saves the step details when the save step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    public DynamicResponse saveStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request, false);
        FormErrors errors = new FormErrors();
        // The errors object goes into the request before the snippet runs, so the snippet adds its
        // validation errors to this same instance and the errors.isEmpty() check below sees them.
        request.setAttribute("errors", errors);
        
        Class<? extends StepConfig> stepConfigClass;
        if (stepConfig == null) {
            stepConfigClass = getStepConfigClass(request);
            
            if (!PluginCommandStepConfig.class.equals(stepConfigClass)) {
                // This requires a public no-argument constructor on the chosen StepConfig class.
                stepConfig = stepConfigClass.newInstance();
                stepConfig.setJobConfig(jobConfig);
                
                request.setAttribute("stepConfig", stepConfig);
            }
        }
        else {
            // For an existing step the snippet is chosen by its runtime class.
            stepConfigClass = stepConfig.getClass();
        }
        
        SnippetBase snippet = StepConfigSnippetRegistry.getSnippet(stepConfigClass);
        SnippetDispatcher.call(snippet, request);

        DynamicResponse result;
        if (errors.isEmpty()) {
            if (stepConfig == null) {
                // For plugin command steps no instance is created above, so the snippet must have
                // put the new step into the "stepConfig" request attribute. Otherwise stepConfig
                // is still null when isNew() is called below.
                stepConfig = (StepConfig) request.getAttribute("stepConfig");
            }
            
            if (stepConfig.isNew()) {
                Integer stepIndex = Form.getIndex(request, "stepIndex");
                // An absent index, or one at or past the end, appends. With 3 steps, index 3
                // appends and index 1 inserts at position 1.
                if (stepIndex != null && stepIndex < jobConfig.getStepConfigArray().length) {
                    jobConfig.addStep(stepIndex, stepConfig);
                }
                else {
                    jobConfig.addStep(stepConfig);
                }
            }
            
            // The job is stored before the step when new. The step was attached to it through
            // addStep or setJobConfig.
            if (jobConfig.isNew()) {
                jobConfig.store();
            }
            if (stepConfig.isNew()) {
                stepConfig.store();
            }
            
            request.removeAttribute("newStep");
            request.removeAttribute("stepConfig");

            UnitOfWork.getCurrent().commit();
            
            result = new RedirectTopResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
        }
        else {
            if (stepConfig != null) {
                try {
                    // Cancel only when a step object exists: a step being edited, or a new
                    // built-in one. Either may have been changed by the snippet, and those changes
                    // must not reach a later commit.
                    UnitOfWork.getCurrent().cancel();
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            
            // The class is put back so the editStep form re-renders for the same step type,
            // including plugin command steps that have no instance yet.
            request.setAttribute("stepConfigClass", stepConfigClass);
            request.setAttribute("errors", errors);

            result = new ForwardResponse(methodUrl("editStep"));
        }
        
        return result;
    }
    
    /**
     * Cancels the editing of the step details when the cancel step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse cancelStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);

        return new RedirectTopResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }
    
    /**
     * Moves the step up in the list when the action is performed
     * @return the dynamic response that will refresh the page
     * @throws Exception
     */
    public DynamicResponse moveStepUp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request);
        
        // The step's sequence number identifies its position to the job config.
        jobConfig.moveStepUp(stepConfig.getSeq());

        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }
    
    /**
     * Move a step to a new position
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A redirect to stay on the page
     * @throws Exception
     */
    public DynamicResponse moveStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        
        // Both parameters must be present; Form.getIndex returns Integer and a missing value fails
        // when unboxed to int.
        int old = Form.getIndex(request, "old");
        int newval = Form.getIndex(request, "new");
        
        jobConfig.moveStep(old, newval);
        UnitOfWork.getCurrent().commit();
        
        RedirectResponse redirect = new RedirectResponse(methodUrl("viewMain"));
        redirect.addParam("jobConfigId", jobConfig.getId());
        return redirect;
    }
    
    /**
     * Moves the step down in the list when the action is performed
     * @return the dynamic response that will refresh the page
     * @throws Exception
     */
    public DynamicResponse moveStepDown(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request);
        
        jobConfig.moveStepDown(stepConfig.getSeq());
        
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }
    
    /**
     * Activates the step when the activate step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse activateStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        // performs the redirect if the step is not found
        StepConfig stepConfig = getStepConfig(request);

        // The change to the restored step is saved by the commit below, with no explicit store.
        stepConfig.setActive(true);

        UnitOfWork.getCurrent().commit();
        
        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }

    /**
     * Deactivates the step when the deactivate step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse deactivateStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        // performs the redirect if the step is not found
        StepConfig stepConfig = getStepConfig(request);

        stepConfig.setActive(false);

        UnitOfWork.getCurrent().commit();
        
        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }

    /**
     * Copies the step when the copy step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse copyStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request);

        StepConfig dupe = stepConfig.duplicate();
        // The duplicate is inserted at the original step's sequence position.
        jobConfig.addStep(stepConfig.getSeq(), dupe);
        UnitOfWork.getCurrent().commit();
        
        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }
    
    /**
     * Deletes the step when the delete step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse deleteStep(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request);
        
        jobConfig.removeStep(stepConfig);
        UnitOfWork.getCurrent().commit();
    
        return new RedirectResponse(methodUrl("viewMain", false)).addParam("jobConfigId", jobConfig.getId());
    }

    /**
     * Copies the step to the clipboard when the copy to clipboard step action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse copyStepToClipboard(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        StepConfig stepConfig = getStepConfig(request);
        
        final String CLIPBOARD_MESSAGE = TranslateMessage.translate("LibraryJobClipboardMessage");
        
        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        // The group key embeds the job id, e.g. job 42 gives "job-steps-42". The step object
        // itself is held; pasting duplicates it.
        clipboard.add("job-steps-" + jobConfig.getId(),
                CLIPBOARD_MESSAGE + " '" + jobConfig.getName() + "'", 
                stepConfig, stepConfig.getName());
        
        // Nothing is persisted here, so no commit is needed.
        RedirectResponse redirect = new RedirectResponse(methodUrl("viewMain"));
        redirect.addParam("jobConfigId", jobConfig.getId());
        return redirect;
    }
    
    /**
     * Pastes the step(s) from the clipboard when the paste from clipboard action is performed
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse pasteFromClipboard(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        // The group name is taken from the raw request parameter and passed unchanged to the
        // clipboard.
        String groupName = request.getParameter("clipboard-param-group-name");
        
        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        copyClipboardStepsToJob(clipboard, groupName, jobConfig);
        UnitOfWork.getCurrent().commit();

        RedirectResponse redirect = new RedirectResponse(methodUrl("viewMain"));
        redirect.addParam("jobConfigId", jobConfig.getId());
        return redirect;            
    }
    
    /**
     * Pastes the step(s) from the clipboard and removes them from the clipboard 
     * when the paste from clipboard action is performed and remove is clicked
     * @return the dynamic response that will refresh the page or stay on the same page
     * @throws Exception
     */
    public DynamicResponse pasteAndRemoveFromClipboard(HttpServletRequest request, 
        HttpServletResponse response) throws Exception {
        JobConfig jobConfig = getJobConfig(request, true);
        String groupName = request.getParameter("clipboard-param-group-name");
        
        Clipboard clipboard = new ClipboardTasks().getClipboard(request);
        copyClipboardStepsToJob(clipboard, groupName, jobConfig);
        UnitOfWork.getCurrent().commit();
        
        // The group is removed only after the commit returns, so a failed paste leaves the
        // clipboard unchanged.
        clipboard.removeGroup(groupName);
        
        RedirectResponse redirect = new RedirectResponse(methodUrl("viewMain"));
        redirect.addParam("jobConfigId", jobConfig.getId());
        return redirect;
    }
    
    /**
     * Takes the steps from the clipboard and adds them to the job config.
     * @param clipboard
     * @param groupName
     * @param job
     * @throws ClipboardException
     * @throws StepConfigException
     */
    protected void copyClipboardStepsToJob(Clipboard clipboard, String groupName, JobConfig job)
            throws ClipboardException, StepConfigException {
        Iterator iterator = clipboard.getObjectList(groupName).iterator();
        while (iterator.hasNext()) {
            Serializable item = (Serializable) iterator.next();
            // Items that are not StepConfig instances are skipped.
            if (item instanceof StepConfig) {
                StepConfig step = (StepConfig) item;
                // Each item is duplicated, so the object held by the clipboard is never attached
                // to this job. The copy is stored and then appended at the end, in clipboard
                // order.
                step = step.duplicate();
                step.store();
                job.addStep(step);
            }
        }
    }
}
