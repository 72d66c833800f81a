/*
 * Serves the web pages and form posts for one build life: viewing it and its artifacts, reports,
 * trends and notes; adding stamps, labels, statuses and notes; archiving or deleting it; and
 * running or restarting workflows on it. The static getters read an id parameter, reuse a matching
 * object already stored under a request attribute or restore it otherwise, and store the result
 * back under that attribute. Later calls in the same request, forwarded handlers and JSPs
 * therefore all share one instance. Handlers return a DynamicResponse that forwards to a JSP,
 * forwards to another handler through methodUrl with the same request, or redirects. Multi-step
 * forms chain through these forwards, and validation errors are placed under the "errors"
 * attribute before forwarding back to the step that shows them.
 */
package com.torrotix.ubuild.web.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.ReportSummary;
import com.torrotix.ubuild.dashboard.StampSummary;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLabelCascade;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatusOriginUser;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValueMap;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowBuildException;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticTrend;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticTrendHelper;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.reporting.coverage.CoverageReporting;
import com.torrotix.ubuild.reporting.coverage.CoverageTrendHelper;
import com.torrotix.ubuild.reporting.coverage.CoverageTrendView;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.reporting.test.TestTrendHelper;
import com.torrotix.ubuild.reporting.test.TestTrendView;
import com.torrotix.ubuild.runtime.scripting.helpers.ChangeTrend;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.runtime.scripting.helpers.IssueTrend;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.build.WorkflowRestartConfig;
import com.torrotix.ubuild.services.workflow.JobRestartConfig;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.web.UITimeout;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.FileDownloadResponse;
import com.torrotix.ubuild.web.controller.FileViewResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.controller.ZippedFileDownloadResponse;
import com.torrotix.ubuild.web.rest.buildlife.artifacts.repository.ArtifactRepositoryHelper;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

/**
 * Instance handlers take the servlet request and response and return a DynamicResponse. Targets
 * are built with methodUrl (another handler of this class) or jspUrl (a page under the build life
 * JSP folder). As a Trailable, the class also supplies the breadcrumb trail for a build life page.
 */
public class BuildLifeTasks implements Trailable {
    /*
     * Static Variables
     */
    private final static Logger log = Logger.getLogger(BuildLifeTasks.class);
    
    /** A key for the project status summaries */
    public static final String KEY_STATUS_SUMMARIES = "key_project_status_summaries";
    
    /**
     * A key for the project BLR summaries
     */
    public static final String KEY_BUILD_LIFE_REQUEST_SUMMARIES =
                                    "key_project_BLR_summaries";
    
    /**
     * A key for the project BL summaries
     */
    public static final String KEY_BUILD_LIFE_SUMMARIES =
                                    "key_project_build_life_summaries";

    /** A key for the project task summaries */
    public static final String KEY_TASKS =
        "key_project_task_summaries";
    

    /**
     * A key for secondary workflows attribute
     */
    public static final String KEY_SECONDARY_WORKFLOWS =
                                    "key_secondary_workflows";

    /**
     * A key for project workflow
     */
    public static final String KEY_WORKFLOW =
                                    "key_project_workflow";

    /**
     * Key for project artifact codestation URLs.
     */
    public static final String KEY_ARTIFACT_URLS = "key_project_artifact_urls";

   /**
    * Key for a list of all the report summaries.
    */
   public static final String KEY_ARTIFACTS = "key_project_artifacts";

    /**
     * A key for a project's build life traces
     */
     public static final String KEY_JOB_TRACES =
         "key_project_job_traces";

    /**
     * A key for the stampSummary Array
     */
    public static final String KEY_STAMP_ARRAY =
        "key_stamp_array";

    /**
     * A key showing if the ALAS config on this page has been disabled.
     */
    public static final String ALAS_DISABLED = "alas_disabled";

    /*
     * Constructors
     */

    /**
     * Empty Constructor.
     */
    public BuildLifeTasks() {}

    /*
     * Methods
     */

    /**
     * Takes a method and gives a URL
     *
     * @param   method      e.g. "viewBuildLife"
     * @return  a URL for the method of this class
     */
    public static String methodUrl(String method) {
        // Appends the method name to the controller URL registered for this class. For example,
        // methodUrl("viewBuildLife") yields that class URL followed by "/viewBuildLife". Forwards
        // and redirects here go through it, so the name must match a public handler of this class
        // for the controller to dispatch it.
        return ControllerServlet.classUrl(BuildLifeTasks.class) + "/" + method;
    }

    /**
     * Gets a URL for the given jsp name.
     *
     * @param   jsp     e.g. "buildLife"
     * @return  a URL for the given jsp name
     */
    private static String jspUrl(String jsp) {
        // Maps a page name to its path under WEB-INF. For example, "buildLife" becomes
        // "/WEB-INF/jsps/project/buildlife/buildLife.jsp". Such paths are reachable through a
        // server-side forward rather than a browser redirect.
        return "/WEB-INF/jsps/project/buildlife/" + jsp + ".jsp";
    }

    /**
     * Resolves the job trace named by the "job_trace_id" parameter. Unlike the other getters, it
     * never consults an existing request attribute. A persistence failure is logged and then
     * treated the same as a missing id, so callers only ever see AttributeMissingException.
     */
    public static JobTrace getBuildLifeJobTrace(
    		HttpServletRequest request) 
    throws AttributeMissingException {
    	JobTrace result = null;
    	Long id = Form.getId(request, "job_trace_id");
    	if (id != null) {
    		try {
    			result = BuildLifeJobTraceFactory.getInstance().restore(id);
    		}
    		catch (PersistenceException e) {
    			log.error("Unable to restore the job trace", e);
    		}
    		// The "jobTrace" attribute is set whenever an id was given, even if the restore
    		// produced null; the exception just below then stops the request.
    		request.setAttribute("jobTrace", result);
    	}
    	if (result == null) {
    		throw new AttributeMissingException(TranslateMessage.translate("JobTraceNotFoundException"));
    	}
    	
    	// The restored trace is evicted from the current unit of work before it is handed back.
    	// The restart handlers read it only to validate a request and to pass to the workflow
    	// service.
    	UnitOfWork.getCurrent().evict(result);
    	
    	return result;
    }


    /**
     * Gets the BuildLife from the request attribute if set, else restores it
     * by the requested id
     *
     * @param   request the HTTP request
     *
     * @return  the BuildLife
     */
    public static BuildLife getBuildLife(HttpServletRequest request)
            throws AttributeMissingException {
        // Resolution order: the "buildLifeId" parameter is read first, then any build life already
        // stored under the "buildLife" attribute by an earlier step of this request.
        BuildLife result = null;

        Long id = Form.getId(request, "buildLifeId");

        // if the attribute exists, use it, not what's on the DB yet
        result = (BuildLife) request.getAttribute("buildLife");

        // Restores only when an id was posted and the cached attribute is absent or holds a
        // different id. For example, if the attribute holds build life 7 and the request carries
        // buildLifeId=9, build life 9 is restored. With no id parameter, the attribute is used as
        // is, which is how viewBuildLifeByRequest hands its build life on.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            // Drops any copy of this build life held by the current unit of work before restoring
            // it, so the restore is not served from an instance loaded earlier in the unit of
            // work.
            UnitOfWork.getCurrent().evict(new Handle(BuildLife.class, id));
            try {
                result = BuildLifeFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the build life", e);
            }
        }

        // Reached when there is neither a usable attribute nor a restorable id, including when the
        // restore threw and was only logged above.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("BuildLifeIsMissingException"));
        }

        // ensure the current user may view this
        result.assertReadPermission();

        // Stored back after the read permission check so that every later getBuildLife call in
        // this request and the forwarded JSP reuse the same checked instance.
        request.setAttribute("buildLife", result);

        return result;
    }
    
    /**
     * See if the request has the given argument for a buildLifeId
     * @param request
     * @return if the request contains a buildlife id 
     */
    public static boolean hasRequestBuildLife(HttpServletRequest request) {
        // Checks only the request parameter. A build life passed on through the "buildLife"
        // attribute alone makes this return false.
        Long id = Form.getId(request, "buildLifeId");
        
        if (id != null) {
            // there's a buildLifeId
            return true;
        }
        return false;
    }

    /**
     * Same resolution as getBuildLife, keyed on the "workflowId" parameter and the "workflow"
     * attribute, but without evicting anything first. viewRunWorkflow relies on the attribute
     * path: it stores the single runnable workflow and forwards to step 1 without a workflowId
     * parameter.
     */
    protected static Workflow getWorkflow(HttpServletRequest request)
        throws AttributeMissingException {

        Workflow result = null;

        Long workflowId = Form.getId(request, "workflowId");

        // if the attribute exists, use it, not what's on the DB yet
        result = (Workflow) request.getAttribute("workflow");

        // Restores only when the posted id differs from the cached workflow or nothing is cached
        // yet. An equal id reuses the attribute instance.
        if (workflowId != null && (result == null || !workflowId.equals(result.getId()))) {
            try {
                result = WorkflowFactory.getInstance().restore(
                            workflowId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the workflow", e);
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowIsMissingException"));
        }

        request.setAttribute("workflow", result);

        return result;
    }
    
    /**
     * Resolves a workflow case from the "workflow_case_id" parameter or the "workflow_case"
     * attribute, using the same attribute-first, restore-on-mismatch rule as the other getters.
     * The restart handlers use it to find the build life and workflow they act on.
     */
    protected static WorkflowCase getWorkflowCase(HttpServletRequest request)
        throws AttributeMissingException {

        WorkflowCase result = null;

        Long workflowId = Form.getId(request, "workflow_case_id");

        // if the attribute exists, use it, not what's on the DB yet
        result = (WorkflowCase) request.getAttribute("workflow_case");

        // The local named workflowId holds the posted workflow case id. It is compared against the
        // cached case's id.
        if (workflowId != null && (result == null || !workflowId.equals(result.getId()))) {
            try {
                result = WorkflowCaseFactory.getInstance().restore(
                            workflowId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the workflow case", e);
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowCaseIsMissingException"));
        }

        request.setAttribute("workflow_case", result);

        return result;
    }

    /**
     * Gets the Environment from the request.
     *
     * @param   request the HTTP request
     *
     * @return  the Environment
     */
    public static AgentPool getAgentPool(HttpServletRequest request)
            throws AttributeMissingException {
        // Resolves an agent pool from "agentPoolId" or the "agentPool" attribute, with the same
        // rules as getWorkflow. A failed restore is logged and then reported as missing.
        AgentPool result = null;

        Long id = Form.getId(request, "agentPoolId");

        // if the attribute exists, use it, not what's on the DB yet
        result = (AgentPool) request.getAttribute("agentPool");

        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = AgentPoolFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the environment", e);
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("EnvironmentIsMissing"));
        }
        request.setAttribute("agentPool", result);

        return result;
    }

    /**
     * Gets the Status from the request.
     *
     * @param   request the HTTP request
     *
     * @return  the Status
     */
    public static Status getStatus(HttpServletRequest request)
            throws AttributeMissingException {
        // Resolves a Status from "statusId" or the "status" attribute. addStatus turns the thrown
        // AttributeMissingException into a form error rather than letting it escape.
        Status result = null;

        Long id = Form.getId(request, "statusId");

        // if the attribute exists, use it, not what's on the DB yet
        result = (Status) request.getAttribute("status");

        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = StatusFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the status", e);
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("StatusIsMissing"));
        }
        request.setAttribute("status", result);

        return result;
    }

    /**
     * Gets a trail from projects to the given build life.
     *
     * @param   life    the given BuildLife
     * @return  a trail from projects to the given build life
     */
    public static BreadCrumbTrail getTrail(BuildLife life) {
        // Builds on the workflow's own trail from WorkflowTasks and appends one crumb for this
        // build life. For example, build life 42 adds a crumb whose label is the "BuildLifeCrumb"
        // translation given "42", linking to viewBuildLife?buildLifeId=42.
        BreadCrumbTrail trail =
            WorkflowTasks.getTrail(life.getProfile().getWorkflow());
        trail.add(new BreadCrumb(
                TranslateMessage.translate("BuildLifeCrumb", String.valueOf(life.getId())),
                methodUrl("viewBuildLife")
                + "?" + "buildLifeId"
                + "=" + life.getId()));

        return trail;
    }


    /**
     * Gets the bread crumb trail for a viewBuildLife request.
     *
     * @param   request     the HTTP request
     * @return  a bread crumb trail for the view build life request
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
            // Resolves the build life through getBuildLife, which also stores it on the request,
            // then delegates to the static trail builder. When no build life can be resolved, the
            // exception is printed and no trail is returned.
            try {
                return getTrail(getBuildLife(request));
            }
            catch (AttributeMissingException e) {
                e.printStackTrace();
            }
        return null;
    }

    public DynamicResponse viewBuildLife(HttpServletRequest request,
                                         HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {

        // Forwards directly to the page without resolving the build life here.
        return new ForwardResponse(jspUrl("buildLife"));
    }

    public DynamicResponse viewBuildLifeByRequest(HttpServletRequest request,
            HttpServletResponse response)
throws PersistenceException, AttributeMissingException {
        // Looks up the build request named by "buildRequestId" and shows the build life it
        // produced. A missing parameter and a request without a build life both end in
        // AttributeMissingException with different messages.
        DynamicResponse dr = null;
        Long requestId = Form.getId(request, "buildRequestId");
        if (requestId != null) {

            BuildRequest buildRequest =
                BuildRequestFactory.getInstance().restore(requestId);
            BuildLife buildLife = buildRequest.getBuildLife();
            if (buildLife != null) {
                // Placing the build life under the "buildLife" attribute lets the forwarded
                // viewBuildLife request resolve it through getBuildLife without any buildLifeId
                // parameter.
                request.setAttribute("buildLife", buildLife);
                dr = new ForwardResponse(methodUrl("viewBuildLife"));
            }
            else {
                throw new AttributeMissingException(TranslateMessage.translate("BuildLifeNotFoundFor", "buildRequestId"));
            }
        }
        else {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "buildRequestId"));
        }

        return dr;
    }

    public DynamicResponse viewArtifactList(HttpServletRequest request,
        HttpServletResponse response)
    throws AttributeMissingException, IOException, JSONException {
        // Lists the artifact set names published for the build life, plus any artifact
        // repositories attached to it. Unlike viewFile and downloadFile, this listing does not
        // call assertArtifactDownload.
        BuildLife buildLife = getBuildLife(request);

        CodestationFileAccess codestation =
            new CodestationFileAccess();

        List<String> artifactList =
            codestation.getPublishedArtifactSets(buildLife);

        // Sorts in place by natural String order, which is case-sensitive. For example, ["lib",
        // "Docs", "bin"] becomes ["Docs", "bin", "lib"], because uppercase letters sort before
        // lowercase.
        Collections.sort(artifactList);

        ArtifactRepositoryHelper helper = new ArtifactRepositoryHelper();
        // The "artifactRepositoryList" attribute is set only when the build life has repositories,
        // so the page sees no attribute at all in the empty case.
        if (helper.buildLifeHasArtifactRepositories(buildLife)) {
            List<ArtifactRepository> artifactRepositories =
                helper.getArtifactRepositories(buildLife);
            request.setAttribute("artifactRepositoryList", artifactRepositories);
        }

        request.setAttribute("setList", artifactList);
        // Passes the long date-time pattern string to the page for formatting timestamps in the
        // artifact list.
        request.setAttribute("dateFormat",
            DateHelper.getInstance().getLongDateTimeFormatString());

        return new ForwardResponse(jspUrl("artifactList"));
    }

    public DynamicResponse viewFile(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        BuildLife buildLife = getBuildLife(request);
        // The artifact set name, the path within it and an optional alias file name all come from
        // request parameters. The alias is handed to the response unchanged.
        String artifactSet = Form.get(request, "setName");
        String filePath = Form.get(request, "filePath");
        String alias = Form.get(request, "aliasFileName");

        // The permission check runs before any artifact lookup, so a user without access gets an
        // AuthorizationException even for a path that does not exist.
        assertArtifactDownload(buildLife);

        CodestationFileAccess codestation =
            new CodestationFileAccess();
        PathEntry entry =
            codestation.getPathEntry(buildLife, artifactSet, filePath);

        // A path not found in the set is reported as a plain Exception. Its message joins the path
        // and the set name with "|", for example "lib/a.jar|dist".
        if (entry == null) {
            throw new Exception(TranslateMessage.translate("ArtifactNotFoundInArtifactSetException", (filePath + "|" + artifactSet)));
        }

        File file =
            codestation.getFile(entry);
        InputStream input = new FileInputStream(file);

        // Opens the stored file and returns it with the entry's name and length as a view
        // response. downloadFile repeats the same steps and differs only in returning a
        // FileDownloadResponse.
        return new FileViewResponse(entry.getName(), entry.getLength(),input, alias);
    }

    public DynamicResponse downloadFile(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        BuildLife buildLife = getBuildLife(request);
        String artifactSet = Form.get(request, "setName");
        String filePath = Form.get(request, "filePath");
        String alias = Form.get(request, "aliasFileName");

        assertArtifactDownload(buildLife);

        CodestationFileAccess codestation =
            new CodestationFileAccess();
        PathEntry entry =
            codestation.getPathEntry(buildLife, artifactSet, filePath);

        if (entry == null) {
            throw new Exception(TranslateMessage.translate("ArtifactNotFoundInArtifactSetException", (filePath + "|" + artifactSet)));
        }

        File file =
            codestation.getFile(entry);
        InputStream input = new FileInputStream(file);

        // Same lookup and permission rules as viewFile. Only the response type differs.
        return new FileDownloadResponse(entry.getName(), entry.getLength(),input, alias);
    }

    public DynamicResponse downloadAllFiles(HttpServletRequest request,
        HttpServletResponse response)
            throws Exception {

        // Streams a whole artifact set as one zip. The set's change set supplies the entries, the
        // shared FileStore service supplies their contents, and the set's path prefix is passed as
        // the base directory for the zip response.
        BuildLife buildlife = getBuildLife(request);
        String artifactSet = Form.get(request, "setName");

        assertArtifactDownload(buildlife);

        CodestationFileAccess codestation =
            new CodestationFileAccess();
        String baseDirectory =
            codestation.getPathPrefixForArtifactSet(artifactSet);

        ChangeSet changeSet = codestation.getChangeSet(buildlife, artifactSet);
        FileStore fileStore =
            ServiceRegistry.getInstance().getInstance(
                FileStore.class);

        return new ZippedFileDownloadResponse(
            fileStore, changeSet, baseDirectory, artifactSet);
    }

    /**
     * Allows download when the user has artifact access at either the project level or the build
     * process level. For example, a user with only the process permission passes, and the
     * exception is thrown only when both checks fail.
     */
    protected void assertArtifactDownload(BuildLife buildLife)
    throws PersistenceException, AuthorizationException {

        Project project = buildLife.getProject();
        BuildProfile profile = buildLife.getProfile();
        Workflow buildProcess = profile.getWorkflow();

        if (!Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_ARTIFACT_SET_ACCESS)
                && !Authority.getInstance().hasPermission(buildProcess, UBuildAction.PROCESS_ARTIFACT_SET_ACCESS)) {
            throw new AuthorizationException(TranslateMessage.translate("ArtifactsPermissionsException"));
        }
    }

	/**
	 * Collects the report summaries of each job trace restored for this build life into one flat
	 * array. The order follows the traces, then the summaries within each trace.
	 */
	public DynamicResponse viewReportList(HttpServletRequest request, HttpServletResponse response)
	throws PersistenceException, AttributeMissingException {
		BuildLife buildLife = getBuildLife(request);
		
		BuildLifeJobTraceFactory jtFactory = BuildLifeJobTraceFactory.getInstance();
		BuildLifeJobTrace[] traces = jtFactory.restoreArrayForBuildLife(buildLife, 0, 100);
		
		List<ReportSummary> artifactList = new ArrayList<ReportSummary>();
		for (JobTrace curJT : traces) {
			ReportSummary[] summaries =
				DashboardFactory.getInstance().
					getArtifactSummariesForJobTrace(curJT);
			
			for (ReportSummary summary : summaries) {
				artifactList.add(summary);
			}
		}

		ReportSummary[] summaryArray = new ReportSummary[artifactList.size()];
		artifactList.toArray(summaryArray);
		// Published under KEY_ARTIFACTS for the reportList page as an array rather than a list.
		request.setAttribute(BuildLifeTasks.KEY_ARTIFACTS, summaryArray);		
		
		return new ForwardResponse(jspUrl("reportList"));
	}
    
    public DynamicResponse viewBuildLifeStatusHistory(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        // Called for its side effects: it validates the id, checks read permission and stores the
        // build life under the "buildLife" attribute for the page. The returned value is not
        // needed.
        getBuildLife(request);
        return new ForwardResponse(jspUrl("buildLifeStatusHistory"));
    }

    public DynamicResponse viewBuildLifeDependencies(HttpServletRequest request,
                                                     HttpServletResponse response)
            throws AttributeMissingException {
        getBuildLife(request);
        return new ForwardResponse(jspUrl("buildLifeDependencies"));
    }

    public DynamicResponse viewStampList(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        BuildLife buildLife = getBuildLife(request);
        // Stamp summaries are looked up by the build life id and exposed under KEY_STAMP_ARRAY.
        StampSummary[] stampSummaryArray = DashboardFactory.getInstance().
                getStampSummariesForBuildLife(buildLife.getId());
        request.setAttribute(KEY_STAMP_ARRAY, stampSummaryArray);
        return new ForwardResponse(jspUrl("stampList"));
    }
    
    public DynamicResponse viewChangeList(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        getBuildLife(request);
        return new ForwardResponse(jspUrl("changeList"));
    }
    
    public DynamicResponse viewAnalytics(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        // Exposes the build life's source analytic reports, plus two maps that give each report
        // its own chart container ids.
        BuildLife buildLife = getBuildLife(request);
        List<SourceAnalyticReport> reports = buildLife.getSourceAnalyticReportList();
        request.setAttribute("analyticsReports", reports);
        HashMap<SourceAnalyticReport, String> severityDivMap = new HashMap<SourceAnalyticReport, String>();
        HashMap<SourceAnalyticReport, String> findingDivMap = new HashMap<SourceAnalyticReport, String>();
        int count = 0;
        // Ids are assigned by list position: the first report gets "severityChartContainer0" and
        // "findingChartContainer0", the second gets the same names ending in 1, and so on. The
        // maps are keyed on the report objects, so two reports that are equal by equals would
        // share one entry.
        for (SourceAnalyticReport report : reports) {
            String div1 = "severityChartContainer"+count;
            String div2 = "findingChartContainer"+count;
            severityDivMap.put(report, div1);
            findingDivMap.put(report, div2);
            count++;
        }
        request.setAttribute("severityDivMap", severityDivMap);
        request.setAttribute("findingDivMap", findingDivMap);
        return new ForwardResponse(jspUrl("analyticsReports"));
    }
    
    public DynamicResponse viewAnalyticsTrends(HttpServletRequest request,
            HttpServletResponse response) throws Exception{
        // Trend results are attached to this ForwardResponse through addAttr, while the candidate
        // build life list goes on the request directly.
        ForwardResponse result = new ForwardResponse(jspUrl("analyticsTrends"));
        BuildLife buildLife = getBuildLife(request);
        Long sinceId = Form.getId(request, "buildLifeSinceId");
        String reportName = Form.get(request, "analyticReportName");
        String stampPattern = Form.get(request, "stampPattern");
        boolean applyFilterOnly = Form.isClicked(request, "Apply");
        SourceAnalyticReporting reporting = new SourceAnalyticReporting();
        Long buildProcessId = buildLife.getProfile().getWorkflow().getId();
        // Finds earlier build lives that carry the named report. The search passes this build
        // process id as a string, the report name, this build life's start date and its
        // originating request's build configuration, and gets the ids back as strings.
        List<String> buildLifeIdList = reporting.getPriorBuildLivesWithReport(
                buildProcessId.toString(), reportName,
                buildLife.getStartDate(),
                buildLife.getOriginatingRequest().getBuildConfiguration());
        List<Long> ids = new ArrayList<Long>();
        // Each returned id string is parsed with Long.valueOf, so a non-numeric value would throw
        // NumberFormatException before any build life is restored.
        for (String id : buildLifeIdList) {
            ids.add(Long.valueOf(id));
        }
        List<BuildLife> buildLives = BuildLifeFactory.getInstance().restoreAllForIds(ids);
        request.setAttribute("buildLifeList", buildLives);
        // The trend is computed only when the user did not press "Apply" and both a comparison
        // build life and a report name were given. "Apply" only refreshes the candidate list, for
        // example after changing the stamp pattern.
        if (!applyFilterOnly && (sinceId != null && reportName != null)) {
                BuildLife since = BuildLifeFactory.getInstance().restore(sinceId);
                SourceAnalyticTrend trend = SourceAnalyticTrendHelper.trendSince(
                        buildLife, since, reportName, stampPattern);
                result.addAttr("analyticsTrend", trend);
                result.addAttr("buildLifeSince", since);
        }
        return result;
    }
    
    public DynamicResponse viewErrors(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        getBuildLife(request);
        return new ForwardResponse(jspUrl("errorsPopup"));
    }
    
    public DynamicResponse viewTestList(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException, Exception {
        BuildLife buildLife = getBuildLife(request);
        // Exposes the build life's test report list under "testReports" for the testList page.
        request.setAttribute("testReports", buildLife.getTestReportList());
        return new ForwardResponse(jspUrl("testList"));
    }
    
    public DynamicResponse viewTestTrends(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException, Exception {
        // Follows the same steps as viewAnalyticsTrends for test reports, keyed on
        // "testReportName". Here the results are set directly on the request rather than on the
        // response.
        BuildLife buildLife = getBuildLife(request);
        Long sinceId = Form.getId(request, "buildLifeSinceId");
        String reportName = Form.get(request, "testReportName");
        String stampPattern = Form.get(request, "stampPattern");
        boolean applyFilterOnly = Form.isClicked(request, "Apply");
        Long buildProcessId = buildLife.getProfile().getWorkflow().getId();
        List<String> priorBuildLivesWithReport = new TestReporting()
                .getPriorBuildLivesWithReport(buildProcessId.toString(),
                        reportName, 
                        buildLife.getStartDate(),
                        buildLife.getOriginatingRequest().getBuildConfiguration());
        List<Long> ids = new ArrayList<Long>();
        for (String id : priorBuildLivesWithReport) {
            ids.add(Long.valueOf(id));
        }
        List<BuildLife> buildLives = BuildLifeFactory.getInstance().restoreAllForIds(ids);
        request.setAttribute("buildLifeList", buildLives);
        // As with the other trends, "Apply" or a missing since id or report name leaves only
        // "buildLifeList" set, and the page shows no trend.
        if (!applyFilterOnly && (sinceId != null && reportName != null)) {
                BuildLife since = BuildLifeFactory.getInstance().restore(sinceId);
                request.setAttribute("buildLifeSince", since);
                TestTrendView view = TestTrendHelper.getTestTrends(
                        buildLife, since, reportName, stampPattern);
                request.setAttribute("testTrendView", view);
        }
        return new ForwardResponse(jspUrl("testTrends"));
    }
    
    public DynamicResponse viewChangeTrends(HttpServletRequest request,
            HttpServletResponse response) throws Exception, InterruptedException {
        ForwardResponse result = new ForwardResponse(jspUrl("changeTrends"));
        // Offers every build life restored as before this one as a comparison choice. No report
        // filter applies, unlike the report-based trends.
        BuildLife buildLife = getBuildLife(request);
        Long sinceId = Form.getId(request, "buildLifeSinceId");
        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
        List<BuildLife> buildLives = Arrays.asList(buildLifeFactory.restoreAllBefore(buildLife));
        request.setAttribute("buildLifeList", buildLives);
        // The "changeTrendsIncludeDependencies" flag is passed to ChangeTrend to decide whether
        // dependency build lives are included.
        boolean showDependencies = Form.getBoolean(request, "changeTrendsIncludeDependencies");
        if (sinceId != null) {
                BuildLife since = buildLifeFactory.restore(sinceId);
                ChangeTrend changeTrend = new ChangeTrend(buildLife, since, showDependencies);
                // The change trend is pre-initialized within the UI timeout before the page is
                // rendered.
                changeTrend.preInitialize(new UITimeout().getTimeout());
                result.addAttr("changeTrend", changeTrend);
        }
        return result;
    }
    
    public DynamicResponse viewCoverageList(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException, Exception {
        BuildLife buildLife = getBuildLife(request);
        // Exposes the coverage reports, plus a map from each report to a chart container id.
        List<CoverageReport> reports = buildLife.getCoverageReportList();
        request.setAttribute("coverageReportArray", reports);
        
        HashMap<CoverageReport, String> divMap = new HashMap<CoverageReport, String>();
        // The map is placed on the request before it is filled. Because the same object is stored,
        // the entries added in the loop are visible to the page. The first report gets
        // "chartContainer0", the second "chartContainer1", and so on.
        request.setAttribute("divMap", divMap);
        int count = 0;
        for (CoverageReport report : reports) {
            String div = "chartContainer"+count;
            divMap.put(report, div);
            count++;
        }
        
        return new ForwardResponse(jspUrl("coverageList"));
    }
    
    public DynamicResponse viewCoverageTrends(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Same structure as viewTestTrends for coverage reports, keyed on "coverageReportName",
        // producing a CoverageTrendView when a since build life and a report name are given and
        // "Apply" was not pressed.
        BuildLife buildLife = getBuildLife(request);
        Long sinceId = Form.getId(request, "buildLifeSinceId");
        String reportName = Form.get(request, "coverageReportName");
        String stampPattern = Form.get(request, "stampPattern");
        boolean applyFilterOnly = Form.isClicked(request, "Apply");
        
        CoverageReporting reporting = new CoverageReporting();
        Long buildProcessId = buildLife.getProfile().getWorkflow().getId();
        List<String> buildLifeIdList = reporting.getPriorBuildLivesWithReport(
                buildProcessId.toString(), reportName,
                buildLife.getStartDate(),
                buildLife.getOriginatingRequest().getBuildConfiguration());
        List<Long> ids = new ArrayList<Long>();
        for (String id : buildLifeIdList) {
            ids.add(Long.valueOf(id));
        }
        List<BuildLife> buildLives = BuildLifeFactory.getInstance().restoreAllForIds(ids);
        request.setAttribute("buildLifeList", buildLives);
        if (!applyFilterOnly && (sinceId != null && reportName != null)) {
                BuildLife since = BuildLifeFactory.getInstance().restore(sinceId);
                request.setAttribute("buildLifeSince", since);
                CoverageTrendView view = CoverageTrendHelper.getCoverageTrends(
                        buildLife, since, reportName, stampPattern);
                request.setAttribute("coverageTrendView", view);
        }
        
        return new ForwardResponse(jspUrl("coverageTrends"));
    }
    
    public DynamicResponse viewIssueList(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        BuildLife buildLife = getBuildLife(request);
        // Exposes the build life's issue list under "issueArray".
        request.setAttribute("issueArray", buildLife.getIssueList());
        return new ForwardResponse(jspUrl("issueList"));
    }
    
    public DynamicResponse viewIssueTrends(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception, InterruptedException {
            ForwardResponse result = new ForwardResponse(jspUrl("issueTrends"));
            // Mirrors viewChangeTrends for issues: candidates are all build lives before this one,
            // and the "issueTrendsIncludeDependencies" checkbox controls dependency inclusion.
            BuildLife buildLife = getBuildLife(request);
            Long sinceId = Form.getId(request, "buildLifeSinceId");
            BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
            List<BuildLife> buildLives = Arrays.asList(buildLifeFactory.restoreAllBefore(buildLife));
            request.setAttribute("buildLifeList", buildLives);
            boolean showDependencies = Form.getBoolean(request, "issueTrendsIncludeDependencies");
            if (sinceId != null) {
                    BuildLife since = buildLifeFactory.restore(sinceId);
                    IssueTrend issueTrend = new IssueTrend(buildLife, since, showDependencies);
                    // Like the change trend, the issue trend is pre-initialized within the UI
                    // timeout before forwarding.
                    issueTrend.preInitialize(new UITimeout().getTimeout());
                    result.addAttr("issueTrend", issueTrend);
            }
            return result;
        
    }
    
    public DynamicResponse viewAddStamp(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        // The system-wide MANUALLY_ADD_STAMP permission is asserted before the build life is even
        // resolved.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STAMP);
        BuildLife buildLife = getBuildLife(request);
        BuildProfile profile = buildLife.getProfile();
        profile.getProject();
        return new ForwardResponse(jspUrl("addStamp"));
    }
    
    
    public DynamicResponse addStamp(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {        
        // The permission is asserted again on submit, because the form can be posted without first
        // loading viewAddStamp.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STAMP);

        DynamicResponse result;
        FormErrors errors = new FormErrors();
        BuildLife buildLife = getBuildLife(request);
        String stampValue = Form.get(request, "stampValue");
        // A null or empty stamp value becomes a field error. Processing continues so the
        // dependency option is still read, but nothing is stamped.
        if (StringUtil.isEmpty(stampValue)) {
            errors.addFieldError("stampValue", TranslateMessage.translate("StampValueRequiredError"));
        }
        
        Collection<BuildLife> depBuildLives = null;
        String stampDependencies = Form.get(request, "stampDependencies");
        // "direct" and "all" are compared case-insensitively. For example, "ALL" stamps all non-cs
        // dependency build lives recursively. Any other value, including an absent parameter,
        // stamps only this build life.
        if ("direct".equalsIgnoreCase(stampDependencies)) {
            // just include direct non-cs dependency build lives
            depBuildLives = buildLife.getNonCsDependencyBuildLives();
        }
        else if ("all".equalsIgnoreCase(stampDependencies)) {
            // recursively including non-cs dependency build lives 
            depBuildLives = buildLife.getAllNonCsDependencyBuildLives();
        }
        
        if (errors.isEmpty()) {
            // The same stamp value is added to this build life first, then to each selected
            // dependency build life.
            buildLife.addManualStamp(stampValue);
            // add the stamp to dependency build lives
            if (depBuildLives != null) {
                for (BuildLife depBuildLife : depBuildLives) {
                    depBuildLife.addManualStamp(stampValue);
                }
            }
            // A single commit after all stamps are added saves this build life's stamp and those
            // of its dependencies together.
            UnitOfWork.getCurrent().commit();
            // On success the top-level window is redirected to the build life page. On error the
            // request is forwarded back to viewAddStamp, which asserts the permission again and
            // shows the form with the "errors" attribute.
            result = new RedirectTopResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("viewAddStamp"));
        }
        
        return result;
    }

    public DynamicResponse viewAssignLabel(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        // Guarded by the same MANUALLY_ADD_STAMP permission as the stamp form. It lists every
        // restored label for the selection.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STAMP);
        getBuildLife(request);

        Label[] labels = LabelFactory.getInstance().restoreAll();
        request.setAttribute("labelList", labels);

        return new ForwardResponse(jspUrl("assignLabel"));
    }

    public DynamicResponse assignLabel(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {        
        // Assigns either an existing label chosen by id or a label given by name, optionally
        // cascading it to dependencies.
        DynamicResponse result = null;

        FormErrors errors = new FormErrors();
        BuildLife buildLife = getBuildLife(request);

        String labelValue = Form.get(request, "label");
        Long labelId = Form.getId(request, "labelId");

        String labelDependencies = Form.get(request, "labelDependencies");
        // An absent "labelDependencies" means BuildLifeLabelCascade.NONE. Otherwise Enum.valueOf
        // must match a constant name exactly, and an unknown value throws IllegalArgumentException
        // before any label is resolved.
        BuildLifeLabelCascade dependency = (labelDependencies == null) ? (BuildLifeLabelCascade.NONE) : 
            BuildLifeLabelCascade.valueOf(labelDependencies);

        // find the matching label

        Label label = null;
        // Resolution order: with neither a name nor an id, both fields get an error; a given id
        // takes precedence over a name; a name that matches no label creates one. For example, the
        // name "release" with no such label stores new Label("release") before it is attached.
        if (StringUtil.isEmpty(labelValue) && labelId == null) {
            errors.addFieldError("label", TranslateMessage.translate("LabelNeededError"));
            errors.addFieldError("labelId", TranslateMessage.translate("LabelNeededError"));
        }
        else if (labelId != null) {
            label = LabelFactory.getInstance().restore(labelId);
            // An id that restores nothing is reported on the labelId field rather than falling
            // back to the name.
            if (label == null) {
                errors.addFieldError("labelId", TranslateMessage.translate("LabelNotFoundError"));
            }
        }
        else {
            label = LabelFactory.getInstance().restoreForName(labelValue);
            if (label == null) {
                label = new Label(labelValue);
                label.store();
            }
        }

        if (errors.isEmpty()) {
            // The cascade value decides whether the label is also applied to dependency build
            // lives.
            buildLife.addLabel(label, dependency);
            result = new RedirectTopResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("viewAssignLabel"));
        }

        return result;
    }

    public DynamicResponse viewRunWorkflow(HttpServletRequest request,
                    HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {

        DynamicResponse dr = null;
        // The project is reached through the build life's profile. The candidates are the
        // project's workflows that have no build profile and that the current user may run.
        Project project = getBuildLife(request).getProfile().getProject();

        Workflow[] workflowArray = project.getWorkflowArray();
        List<Workflow> workflowList = new ArrayList<Workflow>();
        for (Workflow element : workflowArray) {
            if (element.getBuildProfile() == null && Authority.getInstance().hasPermission(element, UBuildAction.WORKFLOW_RUN)) {
                workflowList.add(element);
            }
        }

        Workflow[] workflowResultArray = new Workflow[workflowList.size()];
        workflowList.toArray(workflowResultArray);

        // The "doNotForward" attribute is set only by runNonOriginatingWorkflowStep1 when it has
        // errors. Without it, the single-workflow case would forward straight back to step 1.
        Boolean doNotForward = (Boolean)request.getAttribute("doNotForward");
        if (doNotForward == null) {
            doNotForward = false;
        }

        // With exactly one runnable workflow and no prior error, the selection screen is skipped:
        // the workflow is stored under the "workflow" attribute and step 1 is run directly. Zero
        // workflows, two or more, or an error bounce all show the selection list as screen "one".
        if (workflowResultArray.length == 1 && !doNotForward) {
            request.setAttribute("workflow", workflowResultArray[0]);
            dr = new ForwardResponse(methodUrl("runNonOriginatingWorkflowStep1"));
        }
        else {
            request.setAttribute(KEY_SECONDARY_WORKFLOWS, workflowResultArray);
            request.setAttribute("screen", "one");
            dr = new ForwardResponse(jspUrl("runWorkflowStep"));
        }

        return dr;
    }

    public DynamicResponse runNonOriginatingWorkflowStep1(
            HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        // First step of running a secondary workflow on a build life: the selected workflow must
        // exist and be buildable before the properties screen is shown.
        FormErrors errors = new FormErrors();

        Workflow workflow = null;

        try {
            workflow = getWorkflow(request);
            // isBuildable signals problems by throwing WorkflowBuildException. Its message becomes
            // a field error on "workflowId" instead of failing the request.
            workflow.isBuildable();
        }
        catch (AttributeMissingException e) {
            errors.addFieldError("workflowId", TranslateMessage.translate("ProcessRequiredException"));
        }
        catch (WorkflowBuildException e) {
            errors.addFieldError("workflowId", e.getMessage());
        }

        ForwardResponse result;
        // The run permission is checked only after the form is valid, and it throws rather than
        // adding a field error. Success shows screen "two" via runWorkflowStep2.
        if (errors.isEmpty()) {
            // check permissions
            if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
                throw new AuthorizationException(TranslateMessage.translate("ProcessPermissionsException"));
            }

            request.setAttribute("workflow", workflow);
            request.setAttribute("screen", "two");
            result = new ForwardResponse(jspUrl("runWorkflowStep2"));
        }
        else {
            request.setAttribute("errors", errors);

            // Back on the selection handler, doNotForward makes it render the list with these
            // errors even when only one workflow qualifies.
            result = new ForwardResponse(methodUrl("viewRunWorkflow"));
            result.addAttr("doNotForward", Boolean.TRUE);
        }

        return result;
    }

    public DynamicResponse runNonOriginatingWorkflowStep2(
            HttpServletRequest request, HttpServletResponse response)
                    throws Exception {

        FormErrors errors = new FormErrors();
        // Second step: validates the optional delayed-start time and carries the delay fields
        // forward. The permission is re-checked because each step arrives as a separate request.
        Workflow workflow = getWorkflow(request);

        // check permissions
        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(TranslateMessage.translate("WorkflowPermissionsException"));
        }

        // Check properties
        boolean isDelayedBuild = Form.isSelected(request,
                "delayed");
        // The date-time text and the AM/PM field are read separately and joined with a space
        // before parsing.
        String delayDateTime = Form.get(request, "delayDateTime");
        String delayMeridiem = Form.get(request, "delayMeridiem");
        Date delayDate = null;

        if (isDelayedBuild) {
            if ((delayDateTime == null || delayDateTime.length() == 0)) {
                errors.addFieldError("delayDateTime",
                        TranslateMessage.translate("DelayedBuildDateTimeRequiredError"));
            }
            else {
                // The combined value is parsed with the pattern "MM/dd/yyyy hh:mm a": two-digit
                // month, day, four-digit year, 12-hour clock, then the meridiem. For example, a
                // time field "02:30" with meridiem "PM" parses to 14:30 on that day. Text that
                // does not fit the pattern fails with the format error below.
                String delay = delayDateTime.trim() + " " + delayMeridiem.trim();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                try {
                    delayDate = df.parse(delay);
                    // Compared with the server's current time. A moment already passed is
                    // rejected, while exactly now passes because before() is false for equal
                    // times.
                    if (delayDate.before(new Date())) {
                        errors.addFieldError("delayDateTime",
                                TranslateMessage.translate("DelayDateTimeFutureException"));
                    }
                }
                catch (Exception e) {
                    errors.addFieldError("delayDateTime", TranslateMessage.translate("DelayedBuildDateTimeFormatError"));
                }
            }
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            // The delay fields are echoed back as request attributes, with "delayed" set to
            // "checked", so the next page keeps the user's choices. This happens on success and on
            // error alike.
            if (isDelayedBuild) {
                request.setAttribute("delayed", "checked");
                request.setAttribute("delayDateTime", delayDateTime);
                request.setAttribute("delayMeridiem", delayMeridiem);
            }
            result = new ForwardResponse(jspUrl("runWorkflowStep3"));
        }
        else {
            request.setAttribute("errors", errors);

            if (isDelayedBuild) {
                request.setAttribute("delayed", "checked");
                request.setAttribute("delayDateTime", delayDateTime);
                request.setAttribute("delayMeridiem", delayMeridiem);
            }
            // Errors go back through the step 1 handler, which re-validates the workflow and
            // re-renders the step 2 page with the errors and echoed fields.
            result = new ForwardResponse(methodUrl("runNonOriginatingWorkflowStep1"));
        }

        return result;
    }

    public DynamicResponse runNonOriginatingWorkflowStep3(
            HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        FormErrors errors = new FormErrors();
        // Final step: both the build life and the workflow are resolved again from this request,
        // and the delay is validated once more. The values are re-checked here because this is the
        // request that actually creates the build.
        BuildLife buildLife = getBuildLife(request);
        Workflow workflow = getWorkflow(request);

        // check permissions
        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(TranslateMessage.translate("WorkflowPermissionsException"));
        }

        // Check properties
        boolean isDelayedBuild = Form.isSelected(request,
                "delayed");
        // Same delay parsing and future-time rule as step 2.
        String delayDateTime = Form.get(request, "delayDateTime");
        String delayMeridiem = Form.get(request, "delayMeridiem");
        Date delayDate = null;

        if (isDelayedBuild) {
            if ((delayDateTime == null || delayDateTime.length() == 0)) {
                errors.addFieldError("delayDateTime",
                        TranslateMessage.translate("DelayedBuildDateTimeRequiredError"));
            }
            else {
                String delay = delayDateTime.trim() + " " + delayMeridiem.trim();
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                try {
                    delayDate = df.parse(delay);
                    if (delayDate.before(new Date())) {
                        errors.addFieldError("delayDateTime",
                                TranslateMessage.translate("DelayDateTimeFutureException"));
                    }
                }
                catch (Exception e) {
                    errors.addFieldError("delayDateTime", TranslateMessage.translate("DelayedBuildDateTimeFormatError"));
                }
            }
        }

        // The non-originating build request is created before the error check. It is stored only
        // on the success path below.
        UBuildUser currentUser = LoginTasks.getCurrentUser(request);

        BuildRequest buildrequest = BuildRequest.createNonOriginatingRequest(
            buildLife, workflow, currentUser, RequestSourceEnum.Manual,
            currentUser);

        BuildRequestPropertiesHelper propsHelper = new BuildRequestPropertiesHelper();

        // Workflow property values are read from the posted form for the project, workflow, build
        // life and build configuration of the new request. The helper records invalid values in
        // the same errors object, so property errors also block the run.
        PropertyValueMap propertyMap = propsHelper.readWorkflowPropertiesFromRequest(
                request, buildrequest.getProject(), workflow,
                buildrequest.getBuildLife(), buildrequest.getBuildConfiguration(), errors);
        propsHelper.setWorkflowPropertiesOnRequest(buildrequest, propertyMap);

        DynamicResponse result;
        if (errors.isEmpty()) {

            // run the build from the request
            buildrequest.logMessage("Requested by User "
                + currentUser.getName() + " (" + String.valueOf(currentUser.getId()) + ")");

            // A delayed run logs the requested time and sets the delay-until date on the request.
            // Otherwise no delay is set.
            if (isDelayedBuild) {
                buildrequest.logMessage("Requested to run at " + delayDate);
                buildrequest.setDelayUntilDate(delayDate);
            }

            if (errors.isEmpty() && buildrequest != null) {
                // The request is stored before it is passed to BuildService.runWorkflow, then the
                // top window is redirected to the build life page.
                buildrequest.store();
                BuildService buildService = BuildService.getInstance();
                buildService.runWorkflow(buildrequest);

                result = new RedirectTopResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
            }
            else {
                request.setAttribute("errors", errors);

                if (isDelayedBuild) {
                    request.setAttribute("delayed", "checked");
                    request.setAttribute("delayDateTime", delayDateTime);
                    request.setAttribute("delayMeridiem", delayMeridiem);
                }
                result = new ForwardResponse(methodUrl("runNonOriginatingWorkflowStep2"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            if (isDelayedBuild) {
                request.setAttribute("delayed", "checked");
                request.setAttribute("delayDateTime", delayDateTime);
                request.setAttribute("delayMeridiem", delayMeridiem);
            }
            // Any delay or property error returns to the step 1 handler, with the delay fields
            // echoed back.
            result = new ForwardResponse(methodUrl("runNonOriginatingWorkflowStep1"));
        }

        return result;
    }

    public DynamicResponse inactivateBuildLife(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        DynamicResponse dr = null;

        // Only an active build life is deactivated. A failure in deactivate is shown on the build
        // life page through the "errorMsg" attribute.
        BuildLife buildLife = getBuildLife(request);

        if (buildLife != null && buildLife.isActive()) {
            try {
                buildLife.deactivate();
                dr = new RedirectResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
            }
            catch (Exception e) {
                request.setAttribute("errorMsg", e.getMessage());
                dr = new ForwardResponse(methodUrl("viewBuildLife"));
            }
        }

        return dr;
    }

    public DynamicResponse deleteBuildLife(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        DynamicResponse dr = null;

        BuildLife buildLife = getBuildLife(request);

        if (buildLife != null) {
            try {
                //Get workflow id before deleting the build life.
                BuildProfile bp = buildLife.getProfile();
                Workflow wf = bp.getWorkflow();
                Long workflowId = wf.getId();
                buildLife.delete();

                // The workflow id is needed because after deletion the user is redirected to that
                // workflow's dashboard rather than to the removed build life.
                dr = new RedirectResponse(WorkflowTasks.methodUrl("viewDashboard"))
                    .addParam("workflowId", workflowId);

            }
            catch (Exception e) {
                // If deletion throws, the message goes under "errorMsg" and the request is
                // forwarded to the build life page.
                request.setAttribute("errorMsg", e.getMessage());
                dr = new ForwardResponse(methodUrl("viewBuildLife"));
            }
        }

        return dr;
    }

    public DynamicResponse archiveBuildLife(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        DynamicResponse dr = null;

        BuildLife buildLife = getBuildLife(request);

        if (buildLife != null) {
            try {
                // On success the browser is redirected so that a reload does not repeat the
                // archive. On failure the message is shown on the build life page.
                buildLife.archive();
                dr = new RedirectResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
            }
            catch (Exception e) {
                request.setAttribute("errorMsg", e.getMessage());
                dr = new ForwardResponse(methodUrl("viewBuildLife"));
            }
        }

        return dr;
    }

    public DynamicResponse unarchiveBuildLife(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException{
        DynamicResponse dr = null;
        // Failures are recorded both as "errorMsg" and as a field error under "serverGroupId". The
        // non-empty errors object is what selects the forward instead of the redirect.
        FormErrors errors = new FormErrors();

        BuildLife buildLife = getBuildLife(request);
        if (buildLife != null && errors.isEmpty()) {
            try {
                buildLife.unarchive();
            }
            catch (Exception e) {
                request.setAttribute("errorMsg", e.getMessage());
                errors.addFieldError("serverGroupId", e.getMessage());
            }
        }

        if (errors.isEmpty()) {
            dr = new RedirectResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("viewBuildLife"));
        }

        return dr;
    }

    public DynamicResponse viewNotes(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        getBuildLife(request);
        return new ForwardResponse(jspUrl("viewNotes"));
    }


    public DynamicResponse addNote(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        BuildLife buildLife = getBuildLife(request);
        // Beyond the read permission checked by getBuildLife, adding a note also requires the
        // PROJECT_VIEW permission on the build life's project.
        Authority.getInstance().assertPermission(buildLife.getProfile().getProject(), UBuildAction.PROJECT_VIEW);
        return new ForwardResponse(jspUrl("addNote"));
    }


    public DynamicResponse saveNote(HttpServletRequest request,
            HttpServletResponse response)
    throws AttributeMissingException {
        BuildLife buildLife = getBuildLife(request);
        // The same project permission is asserted again on submit.
        Authority.getInstance().assertPermission(buildLife.getProfile().getProject(), UBuildAction.PROJECT_VIEW);

        DynamicResponse dr = null;
        FormErrors errors = new FormErrors();

        String newNote = Form.get(request, "note");
        // A null, empty or whitespace-only note is rejected. A valid note is stored as entered,
        // without trimming, so " done " keeps its spaces.
        if (newNote == null || newNote.trim().length() == 0) {
            errors.addFieldError("note", TranslateMessage.translate("SpecifyNoteContent"));
        }

        if (errors.isEmpty()) {
            buildLife.addNote(newNote);
            // After saving, the top window is redirected to the notes view for this build life. On
            // error the request is forwarded back to addNote with the errors.
            dr = new RedirectTopResponse(methodUrl("viewNotes")).addParam("buildLifeId", buildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("addNote"));
        }

        return dr;
    }

    public DynamicResponse popupRestartRunningWorkflowJob(HttpServletRequest request,
                    HttpServletResponse response)
            throws Exception {


        // Opens the restart dialog for one job: the workflow case and the job trace must both
        // resolve, which also stores the trace under the "jobTrace" attribute, and the user needs
        // run permission on the case's workflow.
        WorkflowCase wcase = BuildLifeTasks.getWorkflowCase(request);
        Workflow workflow = wcase.getWorkflow();
        
        BuildLifeTasks.getBuildLifeJobTrace(request);

        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(TranslateMessage.translate("WorkflowPermissionsException"));
        }

        // The page gets the case's build life rather than one resolved from a buildLifeId
        // parameter.
        request.setAttribute("buildLife", wcase.getBuildLife());

        return new ForwardResponse(jspUrl("restartRunningWorkflowJob"));
    }

    public DynamicResponse restartRunningWorkflowJob(HttpServletRequest request,
                    HttpServletResponse response)
            throws Exception {

        WorkflowCase wcase = BuildLifeTasks.getWorkflowCase(request);
        BuildLife buildLife = wcase.getBuildLife();
        Workflow workflow = wcase.getWorkflow();
        // The trace from job_trace_id is cast to WorkflowDefinitionJobTrace, so a trace of another
        // kind ends with a ClassCastException.
        WorkflowDefinitionJobTrace jobTrace =
        	(WorkflowDefinitionJobTrace)BuildLifeTasks.getBuildLifeJobTrace(request);

        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(
                TranslateMessage.translate("WorkflowPermissionsException"));
        }

        // Confirms that the posted trace belongs to the posted workflow case, since the two ids
        // arrive as separate parameters. Ids are compared as strings; for example, trace 15
        // matches a case trace whose id also renders as "15".
        boolean traceInCase = false;
        for (JobTrace caseTrace : wcase.getJobTraceArray()) {
            if (String.valueOf(caseTrace.getId()).equals(String.valueOf(jobTrace.getId()))) {
                traceInCase = true;
                break;
            }
        }
        if (!traceInCase) {
            throw new AttributeMissingException(TranslateMessage.translate("JobTraceNotFoundException"));
        }

        FormErrors errors = new FormErrors();

        // Collect agent selection choice and restart step index.
        String agentSelection = Form.get(request, "agentSelection");
        // "existing" restarts on the current agent from a chosen step and needs a valid step
        // index. "new" selects a new agent and ignores the index. Any other value, including none,
        // is an error.
        Integer restartStepIndex = Form.getIndex(request, "restartStepIndex");
        JobRestartConfig restartConfig = null;

        // Build the restart config from the selected agent selection choice.
        if ("existing".equals(agentSelection)) {
            if (restartStepIndex == null) {
                errors.addFieldError("restartStepIndex",
                    TranslateMessage.translate("StepRestartError"));
            }
            else if ((restartStepIndex < 0)
                    || (restartStepIndex > (jobTrace.getStepTraceArray().length - 1))) {
                // The index must lie within the trace's step array. For example, with four steps 0
                // to 3 are accepted and 4 or -1 are rejected.
                errors.addFieldError("restartStepIndex",
                    TranslateMessage.translate("StepRestartCorrespondingJobStepError"));
            }
            else {
                restartConfig =
                    JobRestartConfig.createStepRestartConfig(restartStepIndex);
            }
        }
        else if ("new".equals(agentSelection)) {
            restartConfig =
                JobRestartConfig.createSelectNewAgentConfig();
        }
        else {
            errors.addFieldError("agentSelection",
                TranslateMessage.translate("AgentSelectionError"));
        }
        if (errors.isEmpty()) {
            // Restartability is checked only after the form is valid. A trace that cannot be
            // restarted raises a plain Exception rather than a form error.
            if (jobTrace.isRestartable()) {

                WorkflowService.getInstance().restartJob(jobTrace,
                    restartConfig);

                return new RedirectTopResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
            }
            else {
                // workflow is not in a restartable state
                throw new Exception(TranslateMessage.translate("WorkflowRestartException"));
            }
        }
        else {
            request.setAttribute("errors", errors);
            // Form errors return through the popup handler, which resolves the case and trace
            // again and re-checks the permission before showing the dialog.
            return new ForwardResponse(methodUrl("popupRestartRunningWorkflowJob"));
        }
    }

    public DynamicResponse popupRestartWorkflow(HttpServletRequest request,
                    HttpServletResponse response)
            throws Exception {

        // Opens the whole-workflow restart dialog. It needs only the workflow case and run
        // permission on its workflow.
        WorkflowCase wcase = BuildLifeTasks.getWorkflowCase(request);
        Workflow workflow = wcase.getWorkflow();

        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(TranslateMessage.translate("WorkflowPermissionsException"));
        }

        request.setAttribute("buildLife", wcase.getBuildLife());

        return new ForwardResponse(jspUrl("restartWorkflow"));
    }

    public DynamicResponse restartWorkflow(HttpServletRequest request,
                    HttpServletResponse response)
            throws Exception {

        FormErrors errors = new FormErrors();
        // Builds a restart configuration, either from explicitly chosen jobs or the default, then
        // restarts the case's build request.
        WorkflowCase wcase = BuildLifeTasks.getWorkflowCase(request);
        BuildLife buildLife = wcase.getBuildLife();
        Workflow workflow = wcase.getWorkflow();

        if (!Authority.getInstance().hasPermission(workflow, UBuildAction.WORKFLOW_RUN)) {
            throw new AuthorizationException(
                TranslateMessage.translate("WorkflowPermissionsException"));
        }

        // collect agent selection choices

        WorkflowRestartConfig restartConfig = null;

        // "restartJobId" may carry several values, one per job the user chose to restart.
        String[] restartJobIds = Form.getStringValues(request, "restartJobId");

        if ((restartJobIds != null) && (restartJobIds.length > 0)) {

            restartConfig = WorkflowRestartConfig.createDefinedRestartConfig();

            // Each chosen id must match a job trace of this case, and its step index comes from
            // the parameter "restartStepIndex_" followed by that id. For example, job 15 reads
            // "restartStepIndex_15". The first unmatched job or missing index adds an error and
            // stops the loop.
            for (String restartJobId : restartJobIds) {
            	WorkflowDefinitionJobTrace restartJobTrace = null;
                for (JobTrace jobTrace : wcase.getJobTraceArray()) {
                    if (String.valueOf(jobTrace.getId()).equals(restartJobId)) {
                        restartJobTrace = (WorkflowDefinitionJobTrace)jobTrace;
                        break;
                    }
                }

                if (restartJobTrace == null) {
                    errors.addFieldError("restartSelection",
                            TranslateMessage.translate("JobSelectedForRestartNotFoundInWorkflowException"));
                    break;
                }
                else {
                    Integer restartStepIndex =
                        Form.getIndex(request, "restartStepIndex_" + restartJobId);
                    if (restartStepIndex == null) {
                        errors.addFieldError("restartSelection",
                                TranslateMessage.translate("JobSelectedForRestartException"));
                        break;
                    }
                    else {
                        restartConfig.addDefinedJobRestart(
                                restartJobTrace, restartStepIndex);
                    }
                }
            }
        }
        else {
            // With no jobs chosen, the default restart configuration is used.
            restartConfig = WorkflowRestartConfig.createDefaultConfig();
        }

        if (errors.isEmpty()) {
            // Unlike the single-job restart, a case that cannot be restarted is reported as a form
            // error here rather than thrown.
            if (!wcase.isRestartable()) {
                errors.addFieldError("restartSelection",
                        TranslateMessage.translate("WorkflowRestartError"));
            }
        }

        DynamicResponse result = null;
        if (errors.isEmpty()) {
            // restart the workflow
            BuildService buildService = BuildService.getInstance();

            // The restart is logged with the user's name on the build request, then the request is
            // marked dirty, stored and committed before it is handed to the build service.
            UBuildUser user = LoginTasks.getCurrentUser(request);
            BuildRequest buildRequest = wcase.getRequest();
            buildRequest.logMessage(
                "Restarting workflow by user " + user.getName());
            buildRequest.setDirty();
            buildRequest.store();
            UnitOfWork.getCurrent().commit();

            // An originating workflow is restarted as a build, and any other workflow is restarted
            // as a workflow. Both use the same restart configuration.
            if (workflow.isOriginating()) {
                buildService.restartBuild(buildRequest, restartConfig);
            }
            else {
                buildService.restartWorkflow(buildRequest, restartConfig);
            }

            RedirectResponse redirect =
                new RedirectTopResponse(
                    methodUrl("viewBuildLife")).addParam(
                        "buildLifeId", buildLife.getId());
            result = redirect;
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("popupRestartWorkflow"));
        }

        return result;
    }

	/*
	 * Recomputes the derived workflow properties for an Ajax request.
	 */
    public DynamicResponse updateDerivedPropertiesAjax(HttpServletRequest request,
        HttpServletResponse response) throws AttributeMissingException{
        
        // Resolves the workflow and delegates the recalculation and the Ajax response to
        // WorkflowPropertyTaskHelper.
        Workflow workflow = getWorkflow(request);
        
        WorkflowPropertyTaskHelper helper = new WorkflowPropertyTaskHelper();
        return helper.updateDerivedPropertiesAjax(workflow, request, response);
    }

    public DynamicResponse viewAddStatus(HttpServletRequest request,
            HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        // Requires the system-wide MANUALLY_ADD_STATUS permission before the build life is
        // resolved.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STATUS);
        BuildLife buildLife = getBuildLife(request);
        BuildProfile profile = buildLife.getProfile();
        profile.getProject();
        Status[] statuses = StatusFactory.getInstance().restoreAll();
        List<Status> filteredStatuses = new ArrayList<Status>();
        // Only statuses that are neither archived nor deleted are offered.
        for (Status status : statuses) {
        	if (!status.isArchived() && !status.isDeleted()) {
        		filteredStatuses.add(status);
        	}
        }
        request.setAttribute("statusList", filteredStatuses.toArray(new Status[0]));
        
    	return new ForwardResponse(jspUrl("addStatus"));
    }

    public DynamicResponse addStatus(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        DynamicResponse result = null;
        // The permission is asserted again on submit, independently of the form page.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STATUS);
        FormErrors errors = new FormErrors();
        BuildLife buildLife = getBuildLife(request);
        Status status = null;
        
        try {
        	// A missing or unrestorable status becomes a "statusId" field error instead of
        	// propagating.
        	status = getStatus(request);
        } catch(AttributeMissingException e) {
        	// Status is required - was not chosen or didn't exist
        	errors.addFieldError("statusId", TranslateMessage.translate("StatusIsRequired"));
        }
        
        if (errors.isEmpty()) {
        	// The manual status is added and committed before redirecting to the build life page.
        	buildLife.addManualStatus(status);
            UnitOfWork.getCurrent().commit();
            result = new RedirectTopResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
        } else {
        	request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("viewAddStatus"));
        }
        
        return result;
    }
    
    public DynamicResponse deleteStatus(HttpServletRequest request,
    		HttpServletResponse response)
    throws AttributeMissingException {
        // Deleting a status uses the same MANUALLY_ADD_STATUS permission as adding one.
        SystemFunction.assertPermission(UBuildAction.MANUALLY_ADD_STATUS);
    	DynamicResponse dr = null;
    	BuildLife buildLife = getBuildLife(request);
    	
    	String errorMsg = null;
    	
        try {
        	// There could be more than one status on the same build life.
        	// The status is identified by its index in the build life's
        	// status array
            String strReversedIndex = request.getParameter("status_index");
	        // A missing or blank "status_index" raises IllegalArgumentException, which the catch
	        // below turns into the error message.
	        if (StringUtils.isBlank(strReversedIndex)) {
	        	throw new IllegalArgumentException(TranslateMessage.translate("StatusIndexNotFound"));
	        }
	        
            // A non-numeric index makes parseInt throw NumberFormatException. Like every exception
            // in this block, it ends as "errorMsg" via toString.
            Integer reversedIndex = Integer.parseInt(strReversedIndex);
            int statusArraySize = 0;
            int convertedIndex = 0; 
            statusArraySize = buildLife.getStatusArray().length;
            if (statusArraySize == 0) {
            	throw new IllegalArgumentException(TranslateMessage.translate("StatusArrayEmpty"));
            }
            
            // the posted index counts from the end of the status array
            convertedIndex = statusArraySize - reversedIndex - 1;
            // The posted index counts back from the end of the status array. With five statuses,
            // index 0 selects element 4 (the last) and index 4 selects element 0. An index of 5 or
            // more, or a negative one, falls outside the array, and the resulting exception is
            // reported through the catch.
            BuildLifeStatus blStatus = buildLife.getStatusArray()[convertedIndex];
            
            // only allow deletion of manually added statuses
            if (!(blStatus.getOrigin() instanceof BuildLifeStatusOriginUser)) {
                // Statuses whose origin is not a user are refused with a message rather than
                // deleted.
                errorMsg = TranslateMessage.translate("StatusOriginIsNotUser");
            } else {
            	buildLife.deleteManualStatus(blStatus);
            }
            
        } catch (Exception e) {
            errorMsg = e.toString();
        }
        
        // Any error forwards to the build life page with the message. Success redirects so that a
        // reload does not repeat the deletion.
        if (errorMsg != null) {
            request.setAttribute("errorMsg", errorMsg);
            dr = new ForwardResponse(methodUrl("viewBuildLife"));
        } else {
        	dr = new RedirectResponse(methodUrl("viewBuildLife")).addParam("buildLifeId", buildLife.getId());
        }
        return dr;
    }
}
