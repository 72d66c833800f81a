/*
 * Handles project-level web requests. It resolves the current project from the request, forwards
 * to project JSPs and aborts build requests. It also answers tree and search calls with small XML
 * documents and lists a project's workflows as JSON. getProject is the shared lookup: it loads the
 * project named by the projectId parameter and keeps it in the "project" request attribute, so
 * later calls in the same request reuse it and the breadcrumb trail is built from it. The four
 * handlers named ...Ajax catch exceptions themselves, reply with result false and an escaped
 * message, and set Cache-Control to no-cache.
 */
package com.torrotix.ubuild.web.project;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.xml.XMLUtils;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.ubuild.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ubuild.web.util.TreeUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Trailable requires getTrail(HttpServletRequest); that method resolves the project and delegates
 * to the static getTrail(Project) overload, which does the building.
 */
public class ProjectTasks
    implements Trailable {

    private static final Logger log = Logger.getLogger(ProjectTasks.class);

    public static final String KEY_STATUS_SUMMARIES = "key_project_status_summaries";

    public static final String KEY_BUILD_LIFE_REQUEST_SUMMARIES = "key_project_BLR_summaries";

    public static final String KEY_BUILD_LIFE_SUMMARIES = "key_project_build_life_summaries";

    public static final String KEY_TASKS = "key_project_task_summaries";

    public static final String KEY_PROFILES = "key_project_profiles";

    public static final String KEY_WORKFLOW = "key_project_workflow";

    public static final String KEY_ARTIFACT_URLS = "key_project_artifact_urls";

    public static final String KEY_ARTIFACTS = "key_project_artifacts";

    public static final String KEY_JOB_TRACES = "key_project_job_traces";

    public static final String KEY_STAMP_ARRAY = "key_stamp_array";

    public static final String ALAS_DISABLED = "alas_disabled";

    /**
     * getProject and getProjectContentsAjax go through this shared factory instance, while
     * openProjectAjax and getFilteredProjectsAjax call ProjectFactory.getInstance() directly.
     */
    private static final ProjectFactory factory =
        ProjectFactory.getInstance();

    private static final DashboardFactory dashFactory =
            DashboardFactory.getInstance();

    /**
     * Builds the controller path for a handler of this class, e.g. methodUrl("viewDashboard")
     * gives the class URL followed by /viewDashboard; getTrail uses it for the project crumb link.
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(ProjectTasks.class) + "/" + method;
    }

    /**
     * Maps a short view name to its JSP, e.g. "dashboard" becomes
     * /WEB-INF/jsps/project/dashboard.jsp and "activityTabs" becomes
     * /WEB-INF/jsps/project/activityTabs.jsp.
     */
    private static String jspUrl(String jsp) {
        return "/WEB-INF/jsps/project/" + jsp + ".jsp";
    }

    /**
     * Prefers the project already stored in the "project" attribute and reloads only when the
     * projectId parameter names a different id. With no projectId the attribute alone decides. A
     * PersistenceException from restore is logged, not rethrown. If no project results, a
     * translated AttributeMissingException is thrown, so callers can rely on a non-null return.
     */
    public static Project getProject(HttpServletRequest request) throws AttributeMissingException {
        Project result = null;

        Long projectId = Form.getId(request, "projectId");
        result = (Project) request.getAttribute("project");
        // Reload when an id is given and either nothing is cached or the cached project has
        // another id; e.g. cached id 5 with projectId=7 restores project 7, while cached id 7 with
        // projectId=7 skips the database.
        if (((projectId != null) &&
          ((result == null) || (!(projectId.equals(result.getId())))))) {
            try {
                result = factory.restore(projectId);
            } catch (PersistenceException e) {
                log.error("Unable to restore the project", e);
            }

            request.setAttribute("project", result);
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ProjectMissingException"));
        }

        request.setAttribute("project", result);

        return result;
    }

    /**
     * Builds two crumbs: the global projects dashboard, then this project's dashboard linked
     * through viewDashboard with its id, e.g. ...viewDashboard?projectId=12. The trail is returned
     * so further crumbs can be appended after these two.
     */
    public static BreadCrumbTrail getTrail(Project proj) {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Projects"), "/tasks/dashboard/DashboardTasks/viewDashboard"));
        trail.add(new BreadCrumb(proj.getName(), methodUrl("viewDashboard") + "?" + "projectId" + "=" + proj.getId()));
        return trail;
    }


    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;

        try {
            trail = getTrail(getProject(request));
        }
        catch (AttributeMissingException e) {
            log.warn("Error generating UI trail: "+e.toString());
        }

        return trail;
    }

    /**
     * Always forwards to the dashboard JSP. viewGraphs is set to true only when both the
     * server-wide setting and the current user's preference allow project graphs; otherwise the
     * attribute is left unset.
     */
    public DynamicResponse viewDashboard(HttpServletRequest request,
        HttpServletResponse response)
        throws PersistenceException, AttributeMissingException, Exception {

        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        if(settings.getDashboardProjectGraphVisibility()) {
            UBuildUser user = LoginTasks.getCurrentUser(request);
            if(user.getDashboardProjectGraphVisibility()) {
                request.setAttribute("viewGraphs",true);
            }
        }

        return new ForwardResponse(jspUrl("dashboard"));
    }


    /**
     * Aborts the build request named by buildRequestId when the parameter is present and the
     * request restores to non-null. It then redirects back to viewDashboard, carrying the same
     * projectId parameter.
     */
    public DynamicResponse abortBuildRequest(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        Long abortId = Form.getId(request, "buildRequestId");
        if (abortId != null) {
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(abortId);

            if (buildRequest != null) {
                BuildService.getInstance().abortBuildRequest(buildRequest);
            }
        }

        return new RedirectResponse("viewDashboard").addParam("projectId", Form.getId(request, "projectId"));
    }

    /**
     * Answers the tree's expand call with XML holding one workflow element per workflow of the
     * project. Each element carries a last-activity block taken from a matching build summary when
     * one exists. It also marks the project node as open through TreeUtil before building the
     * reply.
     */
    public DynamicResponse getProjectContentsAjax(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        String xmlResponse = null;
        try {
            Project project = getProject(request);
            // mark this node open
            TreeUtil.open(request, project);

            Workflow[] workflows = project.getBuildProcessArray();
            // Summaries are restored once per call, the latest for each profile of the project;
            // each workflow is matched to them by id in the loop below.
            BuildWorkflowSummary[] summaries = BuildWorkflowSummaryFactory.getInstance().restoreLatestBuildWorkflowSummaryForEachProfileOfProject(project.getId());

            StringBuilder sb = new StringBuilder();
            sb.append("<response>");
            sb.append("<result>true</result>");
            sb.append("<workflows>");
            for (Workflow workflow : workflows) {
                sb.append("<workflow>")
                    .append("<id>").append(workflow.getId()).append("</id>")
                    .append("<name>").append(XMLUtils.escapeStringAndNull(workflow.getName())).append("</name>")
                    .append("<description>").append(workflow.getDescription() != null ? XMLUtils.escapeString(workflow.getDescription()) : "").append("</description>");

                for (BuildWorkflowSummary summary : summaries) {
                    // Only a summary for this workflow that has a case id counts. The break keeps
                    // at most one last-activity block per workflow: the first match in array
                    // order. A workflow with no match gets no last-activity element.
                    if (workflow.getId().equals(summary.getWorkflowId()) && summary.getCaseId() != null) {
                        sb.append("<last-activity>")
                            .append("<build-life-id>").append(summary.getBuildLifeId()).append("</build-life-id>")
                            .append("<start-date>").append(XMLUtils.escapeString(formatDate(summary.getStartDate()))).append("</start-date>")
                            .append("<end-date>").append(XMLUtils.escapeString(formatDate(summary.getEndDate()))).append("</end-date>")
                            .append("<duration>").append(XMLUtils.escapeString(summary.getDuration())).append("</duration>")
                            .append("<status-name>").append(TranslateMessage.translate(XMLUtils.escapeString(summary.getStatus().getName()))).append("</status-name>")
                            .append("<status-color>").append(XMLUtils.escapeString(summary.getStatus().getColor())).append("</status-color>")
                            .append("<latest-stamp>").append(XMLUtils.escapeString(summary.getLatestStamp())).append("</latest-stamp>")
                            .append("<request-type>").append(TranslateMessage.translate(XMLUtils.escapeString(summary.getRequestSource().name()))).append("</request-type>")
                            .append("<tests-run>").append(summary.getNumberOfTests()).append("</tests-run>")
                            .append("<tests-passed>").append(summary.getNumberOfSuccesses()).append("</tests-passed>")
                            .append("<issues>").append(summary.getNumberOfIssues()).append("</issues>")
                            .append("<changes>").append(summary.getNumberOfChanges()).append("</changes>")
                            .append("<files-changed>").append(summary.getNumberOfFilesChanged()).append("</files-changed>")
                            .append("<result-indicator>").append(summary.getResultIndicator()).append("</result-indicator>")
                            .append("</last-activity>");
                        break;
                    }
                }

                sb.append("</workflow>");
            }

            sb.append("</workflows>");
            sb.append("</response>");
            xmlResponse = sb.toString();
        }
        catch (Exception e) {
            // Any failure, including a missing project from getProject, becomes result false with
            // the escaped exception message, so the client still receives XML rather than an error
            // page.
            log.error(e.getMessage(), e);
            xmlResponse = "<response><result>false</result><error>" + XMLUtils.escapeStringAndNull(e.getMessage()) + "</error></response>";
        }

        // Per HTTP, no-cache makes the client revalidate instead of reusing a stored reply, so
        // each expand reflects current state.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("text/xml", xmlResponse);
    }

        /**
         * Mark project as open
         */
        public DynamicResponse openProjectAjax(HttpServletRequest request, HttpServletResponse response) throws Exception {
                String xmlResponse = null;
                try {
                        // Reads projectId and restores directly rather than through getProject, so
                        // the "project" request attribute is neither consulted nor updated here.
                        Long projectId = Form.getId(request, "projectId");
                        Project project = ProjectFactory.getInstance().restore(projectId);

                        // Records the node as open in the tree state kept by TreeUtil; the reply
                        // carries only the success flag.
                        TreeUtil.open(request, project);

                        StringBuilder sb = new StringBuilder();
                        sb.append("<response><result>true</result></response>");
                        xmlResponse = sb.toString();
                }
                catch (Exception e) {
                        log.error(e.getMessage(), e);
                        xmlResponse = "<response><result>false</result><error>" + XMLUtils.escapeStringAndNull(e.getMessage()) + "</error></response>";
                }

                response.setHeader("Cache-Control", "no-cache");
                return new ContentResponse("text/xml", xmlResponse);
        }

        /**
         * Mark project as closed
         */
        public DynamicResponse closeProjectAjax(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

                String xmlResponse = null;
                try {
                    // Goes through getProject, so a missing or unknown project surfaces as result
                    // false through the catch below.
                    Project project = getProject(request);
                    TreeUtil.close(request, project);

                    StringBuilder sb = new StringBuilder();
                    sb.append("<response><result>true</result></response>");
                    xmlResponse = sb.toString();
                    }
                catch (Exception e) {
                        log.error(e.getMessage(), e);
                        xmlResponse = "<response><result>false</result><error>" + XMLUtils.escapeString(e.getMessage()) + "</error></response>";
                }

                response.setHeader("Cache-Control", "no-cache");
                return new ContentResponse("text/xml", xmlResponse);

        }

        /**
         * Returns tree row ids of the projects matching a search. With non-empty searchtext it
         * calls restoreAllActiveWithFilter with the text wrapped in % on both sides, e.g. "core"
         * becomes "%core%"; with empty or absent text it lists every project from restoreAll.
         */
        public DynamicResponse getFilteredProjectsAjax(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
            String xmlResponse = null;
            try {
                List<Project> projectList = new ArrayList<Project>();
                String searchString = Form.getString(request, "searchtext");
                StringBuilder sb = new StringBuilder();

                // Apply filter if specified
                if (searchString != null && !searchString.isEmpty()) {
                    List<Project> filteredProjects = ProjectFactory.getInstance().restoreAllActiveWithFilter("%"+searchString+"%");
                    projectList.addAll(filteredProjects);
                }
                else {
                    Project[] allProjects = ProjectFactory.getInstance().restoreAll();
                    projectList.addAll( Arrays.asList(allProjects) );
                }

                sb.append("<response>");
                sb.append("<result>true</result>");
                sb.append("<projects>");
                for ( int i = 0; i < projectList.size(); i++) {
                    // The id is built in two steps; the final form is row_P<id>_, e.g. project 42
                    // yields row_P42_.
                    String nodeId = "P" + projectList.get(i).getId().toString() + "_";
                    nodeId = "row_" + nodeId;

                    sb.append("<project>");
                        sb.append("<nodeId>" + nodeId + "</nodeId>");
                    sb.append("</project>");
                }

                sb.append("</projects>");
                sb.append("</response>");
                xmlResponse = sb.toString();
            } catch ( Exception e) {
                // Failures are reported as result false with the escaped exception message.
                xmlResponse = "<response><result>false</result><error>" + XMLUtils.escapeStringAndNull(e.getMessage()) + "</error></response>";
            }

            response.setHeader("Cache-Control", "no-cache");
            return new ContentResponse("text/xml", xmlResponse );
    }

        public DynamicResponse viewActivityTabs(HttpServletRequest request, HttpServletResponse response) throws Exception {

            // The lookup runs first so a missing project raises AttributeMissingException before
            // the forward; on success the project is left in the request attribute.
            getProject(request); // To flag any project-related errors

            return new ForwardResponse(jspUrl("activityTabs"));
        }

    /**
     * Returns the project's workflows as JSON shaped
     * {"response":{"workflows":[{"id":..,"name":..},...]}}, with each name and value encoded by
     * Gson. Unlike the Ajax handlers, it lets exceptions propagate to the caller.
     */
    public DynamicResponse getOriginatingWorkflowsForProject(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {

        Project project = getProject(request);

        Workflow[] workflows = project.getBuildProcessArray();

        StringBuilder sb = new StringBuilder("{\"response\":{\"workflows\":[");
        for (Workflow workflow : workflows) {
            sb.append("{");
            addJSONNameValuePair(sb, "id", workflow.getId());
            addJSONNameValuePair(sb.append(","), "name", workflow.getName());
            sb.append("},");
        }
        // Each object was followed by a comma, so the last one is removed; with no workflows
        // nothing was appended, giving {"response":{"workflows":[]}}.
        if (workflows.length > 0) {
            sb.delete(sb.length() - 1, sb.length()); // remove last comma
        }
        sb.append("]}}");

        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", sb.toString());
    }

    /**
     * Appends a JSON-escaped name/value pair to the builder.
     */
    protected void addJSONNameValuePair(StringBuilder sb, String name, Object value) {
        // The name also passes through getJSONValue, so it comes out quoted like any JSON string,
        // e.g. id 3 yields "id":3.
        sb.append(getJSONValue(name)).append(":").append(getJSONValue(value));
    }

    /**
     * Serialises with a new Gson instance per call; null becomes the empty string, so a missing
     * value is written as "" rather than null.
     */
    protected String getJSONValue(Object value) {
        return new Gson().toJson(value != null ? value : "");
    }

    /**
     * Uses the shared short date-time format from DateHelper; a null date gives an empty string,
     * so the XML element is empty rather than failing.
     */
    private String formatDate(Date date) {
        DateFormat formater = DateHelper.getInstance().getShortDateTimeFormat();
        return date == null ? "" : formater.format(date);
    }

}
