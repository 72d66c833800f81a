/*
 * Handles the web requests for one workflow: its dashboard, starting and aborting builds, a JSON
 * list of active build lives, and updates to derived properties. Most handlers first resolve the
 * workflow through getWorkflow. That method reads the workflowId parameter and stores the restored
 * object as the request attribute "workflow", so later calls in the same request reuse it.
 * viewDashboard picks the originating or the non-originating page by whether the workflow has a
 * build profile. buildProject collects validation problems in a FormErrors. It then either stores,
 * commits and queues a build request and redirects, or forwards back to the dashboard with the
 * entered values as attributes.
 */
package com.torrotix.ubuild.web.project;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.workflow.ProcessSuccessReportTimeTypeEnum;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowBuildException;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.metrics.WorkflowResultSummary;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.myactivity.MyActivityTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.WorkflowResultSummaryUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Also provides the breadcrumb trail for workflow pages through the Trailable interface.
 */
public class WorkflowTasks
    implements Trailable {

    private static final Logger log = Logger.getLogger(WorkflowTasks.class);

    public static String KEY_STATUS_SUMMARIES = "key_workflow_status_summaries";
    public static String KEY_BUILD_LIFE_SUMMARIES = "key_workflow_build_life_summaries";
    public static String KEY_PROFILES = "key_project_profiles";
    public static String KEY_WORKFLOW = "key_project_workflow";
    public static String KEY_ARTIFACT_URLS = "key_project_artifact_urls";
    public static String KEY_ARTIFACTS = "key_project_artifacts";
    public static String KEY_JOB_TRACES = "key_project_job_traces";
    public static String KEY_STAMP_ARRAY = "key_stamp_array";
    public static String ALAS_DISABLED = "alas_disabled";

    public static int BUILD_CONFIG_NAME_LENGTH = 255;

    /**
     * Appends '/' and the handler method name to the servlet URL of this class; for example,
     * methodUrl("viewDashboard") addresses the dashboard handler below.
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(WorkflowTasks.class) + "/" + method;
    }

    /**
     * Maps a view name under project/ to its JSP path, so "workflow/originatingWorkflowDashboard"
     * becomes /WEB-INF/jsps/project/workflow/originatingWorkflowDashboard.jsp.
     */
    public static String jspUrl(String jsp) {
        return "/WEB-INF/jsps/project/" + jsp + ".jsp";
    }
    
    /**
     * The buildLifeId parameter wins over the cached "buildLife" attribute. The attribute is
     * reused only when no id is given or its id matches. A restore failure is only logged and
     * leaves the result null, which then ends in AttributeMissingException, so callers never
     * receive null.
     */
    public static BuildLife getBuildLife(HttpServletRequest request) throws AttributeMissingException {
        BuildLife result = null;
        Long id = Form.getId(request, "buildLifeId");
        result = (BuildLife) request.getAttribute("buildLife");
        if (id != null) {
            if (result == null || !id.equals(result.getId())) {
                // Evicts the handle before restoring so that the restore below cannot hand back an
                // instance already held by the current unit of work.
                UnitOfWork.getCurrent().evict(new Handle(BuildLife.class, id)); // don't allow stale values
                try {
                    result = BuildLifeFactory.getInstance().restore(id);
                } catch (PersistenceException e) {
                    //TODO: We need to handle this, this would be thrown if the buildlife with the particular id did not exist
                    log.error("Unable to restore the build life", e);
                }
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("BuildLifeIsMissingException"));
        }
        else {
            // Caching the result under "buildLife" lets a later call in the same request skip the
            // restore.
            request.setAttribute("buildLife", result);
        }
        return result;
    }
    
    /**
     * Uses the same lookup order as getBuildLife, with the workflowId parameter first and then the
     * "workflow" attribute, but without the eviction step. A restore failure is logged, and a null
     * result becomes AttributeMissingException.
     */
    public static Workflow getWorkflow(HttpServletRequest request)
            throws  AttributeMissingException {

        Workflow result = null;

        Long workflowId = Form.getId(request, "workflowId");
        result = (Workflow) request.getAttribute("workflow");
        if (workflowId!=null) {
            if (result == null || !workflowId.equals(result.getId())) {
                try {
                    result = WorkflowFactory.getInstance().restore(workflowId);
                } catch (PersistenceException e) {
                    // TODO: We need to handle this, this would be thrown if the workflow with the particular id did not 
                    // exist.
                    log.error("Unable to restore the workflow", e);
                }
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowIsMissingException"));
        }
        else {
            request.setAttribute("workflow", result);
        }
        return result;
    }


    /**
     * A missing workflow is printed and turned into a null trail here instead of an exception
     * reaching the caller.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        try {
            return getTrail(getWorkflow(request));
        }
        catch (AttributeMissingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the project's trail and adds one crumb named after the workflow, linking to
     * viewDashboard?workflowId= followed by the workflow id.
     */
    public static BreadCrumbTrail getTrail(Workflow workflow) {
        BreadCrumbTrail trail = ProjectTasks.getTrail(workflow.getProject());
        trail.add(new BreadCrumb(workflow.getName(),
                                 methodUrl("viewDashboard")
                                         + "?"
                                         + "workflowId"
                                         + "="
                                         + workflow.getId()));
        return trail;
    }
    
    /** Display the popup to show pools that a workflow might run in */
    public DynamicResponse viewAgentPoolErrorPopup(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
    
        return new ForwardResponse("/WEB-INF/jsps/project/workflow/viewAgentPoolErrorPopup.jsp");
    }

   /**
    * Dashboard for the workflow
    */
    public DynamicResponse viewDashboard(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {
        final Workflow workflow = getWorkflow(request);
        DynamicResponse result;
        
        // Determine why the Workflow cannot run, in order to provide this info to the page
        try {
            // This call is made only for its exception. Its return value is ignored, and a
            // WorkflowBuildException message is handed to the page as buildableErrorMessage, while
            // the dashboard still renders.
            workflow.isBuildable();
        }
        catch (WorkflowBuildException e) {
            request.setAttribute("buildableErrorMessage", e.getMessage());
        }
        //if originating workflow show a specific page, if non-originating show the other one
        if (workflow.getBuildProfile() != null) {
            result = viewOriginatingWorkflowDashboard(request, response);
        } else {
            result = viewNonOriginatingWorkflowDashboard(request, response);
        }
        
        return result;
    }
    
    /**
     * Originating workflow dashboard page
     */
    private DynamicResponse viewOriginatingWorkflowDashboard(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {
        
        // viewDashboard has already resolved the workflow, so this call reuses the cached request
        // attribute.
        final Workflow workflow = getWorkflow(request);
        
        // update the buildConfigurationList
        request.setAttribute("buildConfigurationList", workflow.getBuildProfile().getBuildConfigurations());
        
        //show the summary statistics
        try {
        	// Any failure while computing the summary is logged, and the page then renders without
        	// workflowResultSummary, so statistics errors do not stop the dashboard.
        	final int timeNum = workflow.getSuccessReportTimeNum();
            ProcessSuccessReportTimeTypeEnum timeType = workflow.getSuccessReportTimeType();
        	WorkflowResultSummary workflowResultSummary = 
                    WorkflowResultSummaryUtil.getWorkflowResultSummary(timeNum, timeType, workflow);
            request.setAttribute("workflowResultSummary", workflowResultSummary);    
        } catch (Exception e) {
            log.error("Error querying workflow result summary", e);
        }
        
        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        // Graphs are shown only when both the server-wide setting and the current user's own
        // setting are on; otherwise viewGraphs stays unset.
        if (settings.getDashboardWorkflowGraphVisibility()) {
            UBuildUser user = LoginTasks.getCurrentUser(request);
            if (user.getDashboardWorkflowGraphVisibility()) {
                request.setAttribute("viewGraphs", true);
            }
        }
        
        return new ForwardResponse(jspUrl("workflow/originatingWorkflowDashboard"));
    }
    
    /** Non-originating workflow dashboard page */
    private DynamicResponse viewNonOriginatingWorkflowDashboard(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {
    return new ForwardResponse(jspUrl("workflow/nonOriginatingWorkflowDashboard"));
    } 
    
    
    /**
     * Handle initiating a build based on the BuildProfile.
     */
    public DynamicResponse buildProject(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        // The private overload fills this FormErrors. When it holds any errors, they are exposed
        // as the "errors" attribute to the dashboard that the overload forwards to.
        final FormErrors errors = new FormErrors();
        
        final Workflow workflow = getWorkflow(request);
        
        final DynamicResponse result = buildProject(request, response, workflow, errors);
        
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
        }
        
        return result;
    }


    private DynamicResponse buildProject(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Workflow workflow,
                                            FormErrors errors)
            throws Exception {

        // Permission is checked before any form data is read, so a user without WORKFLOW_RUN gets
        // AuthorizationException and nothing is stored.
        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(TranslateMessage.translate("WorkflowPermissionsException"));
        }
        //get the form data
        final boolean forced = Form.isSelected(request, "forced");

        final boolean isDelayedBuild = Form.isSelected(request, "delayed");
        final String delayDateTime = Form.get(request, "delayDateTime");
        final String delayMeridiem = Form.get(request, "delayMeridiem");

        final Long buildConfigurationId = Form.getId(request, "buildConfigurationId");
        
        Date delayDate = null;
        // A delayed build joins delayDateTime and delayMeridiem and parses them as "MM/dd/yyyy
        // hh:mm a", so hour 09 with PM parses as 21:00. An empty value, a parse failure or a time
        // already past adds a field error instead of throwing.
        if (isDelayedBuild) {
            if (delayDateTime == null || delayDateTime.length() == 0) {
                errors.addFieldError("delayDateTime",
                                     TranslateMessage.translate("DelayedBuildDateTimeRequiredError"));
            }
            else {
                String delay = delayDateTime.trim() + " " + delayMeridiem.trim();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                try {
                    delayDate = df.parse(delay);
                    //also make sure the delay date is actually in the future
                    if (delayDate.before(new Date())) {
                        errors.addFieldError("delayDateTime",
                                TranslateMessage.translate("DelayDateTimeFutureException"));
                    }
                }
                catch (Exception e) {
                    errors.addFieldError("delayDateTime",
                                         TranslateMessage.translate("DelayedBuildDateTimeFormatError"));
                }
            }
        }
        
        UBuildUser user = LoginTasks.getCurrentUser(request);
        
        //gather and validate buildConfiguration
        BuildConfiguration buildConfiguration = null;
        // Without a buildConfigurationId, the request is created with a null configuration.
        if (buildConfigurationId != null) {
            buildConfiguration = BuildConfigurationFactory.getInstance().restore(buildConfigurationId);
        }
        
        final Project project = workflow.getProject();

        // get user-selected properties
        final BuildRequestPropertiesHelper propsHelper = new BuildRequestPropertiesHelper();
        // Property read errors go into the same FormErrors, so they also keep the build from being
        // stored.
        PropertyValueMap propertyMap =
                propsHelper.readWorkflowPropertiesFromRequest(request, project, workflow, null, buildConfiguration,
                                                              errors);

        //create the new request
        final BuildRequest buildRequest =
                BuildRequest.createOriginatingRequest(workflow.getBuildProfile(),
                                                      user,
                                                      RequestSourceEnum.Manual,
                                                      user,
                                                      buildConfiguration,
                                                      propertyMap);
        final DynamicResponse result;
        // Only an error-free form is stored, committed and queued. The commit comes before
        // runBuild, so the request is already persisted when it is handed to the build service.
        if (errors.isEmpty()) {
            //finish setting up the request
            buildRequest.logMessage("Requested by User " + user.getName()
                                + " (" + user.getId() + ")");

            if (forced) {
                buildRequest.setForcedFlag(true);
            }

            if (isDelayedBuild) {
                buildRequest.setDelayUntilDate(delayDate);
                buildRequest.logMessage("Requested to run at " + delayDate);
            }

            buildRequest.store();
            UnitOfWork.getCurrent().commit();

            //run the queued request
            BuildService.getInstance().runBuild(buildRequest);

            final RedirectResponse redirect =
                    new RedirectResponse(MyActivityTasks.methodUrl("viewMyWorkflowActivity"));
            // Redirects to the user's workflow activity page, passing this workflow's id as
            // workflowId.
            redirect.addParam("workflowId", workflow.getId());
            result = redirect;
        }
        else {
            // Echoes the submitted delay values and the forced choice back as attributes so the
            // dashboard can show the form as it was entered.
            if (isDelayedBuild) {
                request.setAttribute("delayed", "checked");
                request.setAttribute("delayDateTime", delayDateTime);
                request.setAttribute("delayMeridiem", delayMeridiem);
            }

            if (!forced) {
                request.setAttribute("nonforced", Boolean.TRUE);
            }
            
            // A forward rather than a redirect keeps this request's attributes, including the
            // errors that the public buildProject sets before the response is sent.
            result = new ForwardResponse(methodUrl("viewDashboard"));
        }
        return result;      
    }



    /**
     * Abort the requested build.
     */
    public DynamicResponse abortBuildRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A missing id, or a request that restores as null, is silently ignored, and the method
        // still redirects back to the dashboard.
        final Long abortId = Form.getId(request, "buildRequestId");
        if (abortId != null) {
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(abortId);
            if (buildRequest != null) {
                BuildService.getInstance().abortBuildRequest(buildRequest);
            }
        }

        return new RedirectResponse("viewDashboard").addParam("workflowId", Form.getId(request, "workflowId"));
    }

    /**
     * Get Active Build Lives For workflow
     */
    public DynamicResponse getActiveBuildLivesForWorkflow(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        final Workflow workflow = getWorkflow(request);
        final BuildProfile profile = workflow.getBuildProfile();
        // Only a workflow with a build profile has active build lives to look up, so any other
        // workflow is rejected with an exception.
        if (profile == null) {
            throw new Exception(TranslateMessage.translate("WorkflowOriginatingException"));
        }
        
        final BuildLife[] buildLives = 
                BuildLifeFactory.getInstance().restoreAllActiveForProfile(profile);

        final StringBuilder sb = new StringBuilder();
        // Produces {"response":{"buildlives":[{"id":…,"stamp":…},…]}}. Each stamp is the latest
        // stamp value, or the build life id when that value is empty.
        sb.append("{\"response\":{");
        sb.append("\"buildlives\":[");
            for (final BuildLife buildLife : buildLives) {
                sb.append("{");
                addJSONNameValuePair(sb, "id", buildLife.getId());
                
                final String latestStamp = buildLife.getLatestStampValue();
                addJSONNameValuePair(sb.append(","), "stamp", StringUtil.isEmpty(latestStamp) ? buildLife.getId() : latestStamp);
                sb.append("},");
            }

            // Removes the comma after the last entry. With no build lives there is no comma to
            // remove, and the array stays empty.
            if (buildLives.length > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
        sb.append("]");
        sb.append("}}");

        // Disables caching so each Ajax call sees the current set of active build lives.
        response.setHeader("Cache-Control", "no-cache");

        return new ContentResponse("application/json", sb.toString());
     
    }
    
    /**
     * Both the name and the value go through Gson, so quotes and backslashes are escaped; a
     * numeric id is written as an unquoted number.
     */
    protected void addJSONNameValuePair(final StringBuilder sb, String name, Object value) {
        sb.append(getJSONValue(name)).append(":").append(getJSONValue(value));
    }

    protected String getJSONValue(Object value) {
        // A null value is written as the empty JSON string "" instead of null.
        return new Gson().toJson(value == null ? "" : value);
    }
    
    
    /**
     * Handle the Ajax property state update for derived properties.
     * <p>
     * We are given the user property selections for SPs (override properties) and CPs. Note that this is forwarded 
     * from the dashboard page, so we don't re-verify the permissions on the user values / properties. The user can 
     * forge the web request, but then they must have permission to produce such a workflow run, so they aren't doing
     * anything isn't already allowed.
     */
    public DynamicResponse updateDerivedPropertiesAjax(HttpServletRequest request, HttpServletResponse response)
            throws AttributeMissingException {
        // Delegates to WorkflowPropertyTaskHelper once the workflow is resolved; a missing
        // workflow raises AttributeMissingException.
        final Workflow workflow = getWorkflow(request);
        WorkflowPropertyTaskHelper helper = new WorkflowPropertyTaskHelper();
        return helper.updateDerivedPropertiesAjax(workflow, request, response);
    }
    
}
