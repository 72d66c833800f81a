/*
 * Serves the change history pages, listed by build or by change set, for all projects, one project
 * or one workflow. Each view method hands a callback to getBuilds or getBuildsByUsers. These load
 * paging and date state from the request under the "changeSets" prefix. They let the callback
 * query the reporting factory for the page's date range and keep only the entries on the page,
 * then store the state back on the request. The view method then records a breadcrumb trail in the
 * nextCrumbTrail field and forwards to a JSP; getTrail reads that field, so it gives the trail of
 * the view last run on this instance.
 */
package com.torrotix.ubuild.web.changeset;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.dashboard.changes.ChangeSetFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.reporting.sourcechange.BuildWithChanges;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.DateOnlyPageState;
import com.torrotix.ubuild.web.PageState;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.project.ProjectTasks;
import com.torrotix.ubuild.web.project.WorkflowTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeSetTasks implements Trailable {

    /**
     * Used only by getBuilds for the by-build views; the by-users views page by date alone through
     * DateOnlyPageState, which takes no size.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Prefix under which the page state is read from and stored to the request, shared by all six
     * views.
     */
    public static final String CHANGE_SETS = "changeSets";

    /**
     * Crumbs that follow the fixed "Projects" crumb; each view method replaces it before
     * returning, and getTrail only reads it.
     */
    private BreadCrumbTrail nextCrumbTrail;

    public static String methodUrl(String method) {
        return "/tasks/changeset/ChangeSetTasks/" + method;
    }

    private static String jspUrl(String jsp) {
        return "/WEB-INF/jsps/changeset/" + jsp + ".jsp";
    }

    /**
     * Builds a new trail each call: "Projects" linking to the dashboard, then every crumb the last
     * view method put in nextCrumbTrail.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Projects"),
                                 "/tasks/dashboard/DashboardTasks/" + "viewDashboard"));
        trail.addAll(nextCrumbTrail);
        return trail;
    }

    public DynamicResponse viewChangeSets(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        // getBuilds may run this callback more than once, once per page it tries, so it must only
        // read.
        getBuilds(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                // Fetches every build with changes in the page's date range, then slices out the
                // page's entries, so the total count below covers the whole range and not just the
                // page.
                List<BuildWithChanges> buildsWithChanges =
                    SourceChangeReportingFactory.getInstance().getBuildsWithChangesBetweenDates(page.getStart(), page.getEnd());

                List<BuildWithChanges> result = getBuildsOnPage(page, buildsWithChanges);
                return new PageQueryResult(buildsWithChanges.size(), page, result);
            }
        });

        // Set after getBuilds, so a PersistenceException from the query leaves the earlier trail
        // in place.
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb("Changes", methodUrl("viewChangeSets")));

        return new ForwardResponse(jspUrl("changeSetHistory"));
    }

    public DynamicResponse viewProjectChangeSets(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException, AttributeMissingException, DynamicResponseException {
        // Declared final so the anonymous callback can use it.
        final Project project = ProjectTasks.getProject(request);

        getBuilds(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                List<BuildWithChanges> buildsWithChanges =
                    SourceChangeReportingFactory.getInstance().
                        getBuildsWithChangesForProjectBetweenDates(project, page.getStart(), page.getEnd());

                List<BuildWithChanges> result = getBuildsOnPage(page, buildsWithChanges);
                return new PageQueryResult(buildsWithChanges.size(), page, result);
            }
        });

        // The same projectId query string is appended to both crumb links, so each returns to this
        // project.
        String projectIdQuery = "?projectId=" + project.getId();
        String projectName = project.getName();
        String projectUrl = ProjectTasks.methodUrl("viewDashboard");
        projectUrl += projectIdQuery;
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, projectUrl));

        String changesUrl = ChangeSetTasks.methodUrl("viewProjectChangeSets");
        changesUrl += projectIdQuery;
        BreadCrumb changesCrumb = new BreadCrumb("Changes", changesUrl);
        nextCrumbTrail.add(changesCrumb);

        return new ForwardResponse(jspUrl("projectChangeSetHistory"));
    }

    public DynamicResponse viewWorkflowChangeSets(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        DynamicResponse result = null;

        // Declared final so the callback can query changes for this workflow.
        final Workflow workflow = WorkflowTasks.getWorkflow(request);

        getBuilds(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                List<BuildWithChanges> buildsWithChanges =
                    SourceChangeReportingFactory.getInstance()
                        .getBuildsWithChangesForBuildProcessBetweenDates(workflow, page.getStart(), page.getEnd());

                List<BuildWithChanges> result = getBuildsOnPage(page, buildsWithChanges);
                return new PageQueryResult(buildsWithChanges.size(), page, result);
            }
        });

        // The workflow's own project supplies the first crumb, giving project, workflow, Changes.
        Project project = workflow.getProject();
        long projectId = project.getId();

        String projectIdQuery = "?projectId=" + projectId;
        // Used for both the workflow dashboard crumb and the Changes crumb.
        String workflowIdQuery = "?workflowId=" + workflow.getId();
        String projectName = project.getName();
        String projectUrl = ProjectTasks.methodUrl("viewDashboard");
        projectUrl += projectIdQuery;
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, projectUrl));

        String workflowName = workflow.getName();
        String workflowUrl = WorkflowTasks.methodUrl("viewDashboard");
        workflowUrl += workflowIdQuery;
        BreadCrumb workflowCrumb = new BreadCrumb(workflowName, workflowUrl);
        nextCrumbTrail.add(workflowCrumb);

        String changesUrl = ChangeSetTasks.methodUrl("viewWorkflowChangeSets");
        changesUrl += workflowIdQuery;
        BreadCrumb changesCrumb = new BreadCrumb("Changes", changesUrl);
        nextCrumbTrail.add(changesCrumb);

        result = new ForwardResponse(jspUrl("workflowChangeSetHistory"));

        return result;
    }

    /**
     * Same flow as viewChangeSets, but queries change sets instead of builds and pages them
     * through getBuildsByUsers.
     */
    public DynamicResponse viewChangeSetsByUsers(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        getBuildsByUsers(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                List<ChangeSet> changeSets =
                    SourceChangeReportingFactory.getInstance().getChangeSetsBetweenDates(page.getStart(), page.getEnd());

                // Slices the full list of change sets the same way getBuildsOnPage slices builds.
                List<ChangeSet> result = getChangeSetsOnPage(page, changeSets);
                return new PageQueryResult(changeSets.size(), page, result);
            }
        });

        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb("Changes", methodUrl("viewChangeSetsByUsers")));

        return new ForwardResponse(jspUrl("changeSetHistoryByUsers"));
    }

    public DynamicResponse viewProjectChangeSetsByUsers(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException, AttributeMissingException, DynamicResponseException {
        final Project project = ProjectTasks.getProject(request);
        // Read once before the callback so the crumb code below uses the same id.
        final long projectId = project.getId();

        getBuildsByUsers(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                List<ChangeSet> changeSets =
                    SourceChangeReportingFactory.getInstance().
                        getChangeSetsForProjectBetweenDates(project, page.getStart(), page.getEnd());

                List<ChangeSet> result = getChangeSetsOnPage(page, changeSets);
                return new PageQueryResult(changeSets.size(), page, result);
            }
        });

        String projectIdQuery = "?projectId=" + projectId;
        String projectName = project.getName();
        String projectUrl = ProjectTasks.methodUrl("viewDashboard");
        projectUrl += projectIdQuery;
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, projectUrl));

        String changesUrl = ChangeSetTasks.methodUrl("viewProjectChangeSetsByUsers");
        changesUrl += projectIdQuery;
        BreadCrumb changesCrumb = new BreadCrumb("Changes", changesUrl);
        nextCrumbTrail.add(changesCrumb);

        return new ForwardResponse(jspUrl("projectChangeSetHistoryByUsers"));
    }

    public DynamicResponse viewWorkflowChangeSetsByUsers(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException, AttributeMissingException {
        final Workflow workflow = WorkflowTasks.getWorkflow(request);
        // Read once for the workflowId query string of both workflow crumbs.
        final long workflowId = workflow.getId();

        getBuildsByUsers(CHANGE_SETS, request, new GetBuilds() {
            public PageQueryResult run(Page page) throws PersistenceException {
                List<ChangeSet> changeSets =
                    SourceChangeReportingFactory.getInstance()
                        .getChangeSetsForBuildProcessBetweenDates(workflow, page.getStart(), page.getEnd());

                List<ChangeSet> result = getChangeSetsOnPage(page, changeSets);
                return new PageQueryResult(changeSets.size(), page, result);
            }
        });

        Project project = workflow.getProject();
        long projectId = project.getId();

        String projectIdQuery = "?projectId=" + projectId;
        String workflowIdQuery = "?workflowId=" + workflowId;
        String projectName = project.getName();
        String projectUrl = ProjectTasks.methodUrl("viewDashboard");
        projectUrl += projectIdQuery;
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, projectUrl));

        String workflowName = workflow.getName();
        String workflowUrl = WorkflowTasks.methodUrl("viewDashboard");
        workflowUrl += workflowIdQuery;
        BreadCrumb workflowCrumb = new BreadCrumb(workflowName, workflowUrl);
        nextCrumbTrail.add(workflowCrumb);

        String changesUrl = ChangeSetTasks.methodUrl("viewWorkflowChangeSetsByUsers");
        changesUrl += workflowIdQuery;
        BreadCrumb changesCrumb = new BreadCrumb("Changes", changesUrl);
        nextCrumbTrail.add(changesCrumb);

        return new ForwardResponse(jspUrl("workflowChangeSetHistoryByUsers"));
    }

    /**
     * Runs the callback for the requested page and gives the result to the page state, repeating
     * until the state accepts the page, then writes the state back to the request.
     */
    private void getBuilds(String prefix, HttpServletRequest request, GetBuilds callback)
    throws PersistenceException {
        PageState pageState = new PageState(prefix, PAGE_SIZE, DateHelper.getInstance().getShortDateFormat());
        // Reads page number and date range from the request, filling default dates where none are
        // given.
        pageState.loadStateWithDefaultDates(request);

        Page page = pageState.getRequestPage();

        PageQueryResult result = callback.run(page);

        pageState.setPageQueryResult(result);

        // Each pass asks the page state again for the page to request. The loop ends only when
        // setPageQueryResult leaves a state that isPageValid accepts, so it relies on the page
        // state changing the requested page once it sees the result.
        while (!pageState.isPageValid()) {
            page = pageState.getRequestPage();
            result = callback.run(page);
            pageState.setPageQueryResult(result);
        }

        // Stored only after a valid page is found, so the next request starts from the page that
        // was shown.
        pageState.storeState(request);
    }

    /**
     * Same loop as getBuilds but with DateOnlyPageState, which has no page size and is loaded by
     * loadState without default dates.
     */
    private void getBuildsByUsers(String prefix, HttpServletRequest request, GetBuilds callback)
    throws PersistenceException {
        ChangeSetFactory.getInstance();
        DateOnlyPageState pageState = new DateOnlyPageState(prefix, DateHelper.getInstance().getShortDateFormat());
        pageState.loadState(request);

        Page page = pageState.getRequestPage();

        PageQueryResult result = callback.run(page);

        pageState.setPageQueryResult(result);

        while (!pageState.isPageValid()) {
            page = pageState.getRequestPage();
            result = callback.run(page);
            pageState.setPageQueryResult(result);
        }

        pageState.storeState(request);
    }

    /**
     * Walks every index of the full list and keeps those the page contains, in list order. For
     * example, a page that contains indices 10 to 19, applied to a list of 25, keeps the ten
     * entries at those positions. An empty list or a page past the end gives an empty list.
     */
    private List<BuildWithChanges> getBuildsOnPage(Page page, List<BuildWithChanges> buildsWithChanges) {
        List<BuildWithChanges> result = new ArrayList<BuildWithChanges>();

        for (int i = 0; i < buildsWithChanges.size(); ++i) {
            if (page.contains(i)) {
                result.add(buildsWithChanges.get(i));
            }
        }

        return result;
    }

    /**
     * Same index filter as getBuildsOnPage, applied to change sets.
     */
    private List<ChangeSet> getChangeSetsOnPage(Page page, List<ChangeSet> changeSets) {
        List<ChangeSet> result = new ArrayList<ChangeSet>();

        for (int i = 0; i < changeSets.size(); ++i) {
            if (page.contains(i)) {
                result.add(changeSets.get(i));
            }
        }

        return result;
    }

    /**
     * Callback through which the view methods supply the query for a given page; getBuilds and
     * getBuildsByUsers decide how often it runs.
     */
    interface GetBuilds {
        public PageQueryResult run(Page page) throws PersistenceException;
    }
}
