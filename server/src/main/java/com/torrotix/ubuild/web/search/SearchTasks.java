/*
 * Serves the search pages for build requests, build lives, workflow runs, status history,
 * miscellaneous jobs and labels, plus the delete, abort and label actions that belong to them.
 * Each view method puts dropdown data into request attributes, then runs the query only when the
 * form's "search" button is present. A search counts matching rows, works out a page count and
 * fills one result array, then forwards to a JSP under /WEB-INF/jsps/search/. When several
 * projects are chosen, one page is built by walking the projects in order, skipping those whose
 * rows fall wholly before the start offset and joining the rest. Each action ends with a redirect
 * back to its view, carrying the form filters and a "search" parameter so the list is shown again,
 * with any errors passed through a session attribute.
 */
package com.torrotix.ubuild.web.search;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.dashboard.BuildLifeRequestSummary;
import com.torrotix.ubuild.dashboard.BuildLifeSummary;
import com.torrotix.ubuild.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.StatusSummary;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeNameComparator;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowStatusEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields, so every method works only from the request it is given and from the
 * factory singletons it calls.
 */
public class SearchTasks
    implements Trailable {
    
    /**
     * Request attribute names under which results and dropdown data are handed to the JSPs, so a
     * JSP must read the same strings.
     */
    public static final String KEY_MISC_JOBS = "dash_key_misc_jobs";
    public static final String KEY_TASKS = "dash_key_tasks";

    /**
     * The keys in this group name request attributes too; only the ones passed to setAttribute
     * below are filled by this class.
     */
    public static final String KEY_STATUS_SUMMARIES = "dash_key_status_summaries";
    public static final String KEY_STATUSES = "dash_key_statuses";
    public static final String KEY_BUILD_LIFE_REQUEST_SUMMARIES = "dash_key_BLR_summaries";
    public static final String KEY_BUILD_LIFE_SUMMARIES = "dash_key_build_life_summaries";
    public static final String KEY_BUILD_LIFE_WORKFLOW_SUMMARIES = "dash_key_build_life_workflow_summaries";
    public static final String KEY_OPERATION_SUMMARIES = "dash_key_operation_summaries";
    public static final String KEY_PROJECTS = "dash_key_projects";
    public static final String KEY_AUDIT_UOWS = "key_audit_uows";
    
    /**
     * Page size used when the form gives none or a value below 1; the view methods also cap any
     * requested size at 1000.
     */
    public static final int RESULTS_PER_PAGE = 40;
    public static final int UOW_AUDITS_PER_PAGE = 10;
    
    /**
     * Builds the controller path for a method of this class; every name passed here in this class
     * matches one of its own public methods, so renaming a method means updating these strings.
     */
    public static final String methodUrl(String method) {
        return "/tasks/search/SearchTasks/" + method;
    }
    
    /**
     * JSPs under WEB-INF cannot be requested directly by a browser under the servlet rules, so
     * they are reached only through the forwards returned here.
     */
    private static final String jspUrl(String jsp) {
        return "/WEB-INF/jsps/search/" + jsp + ".jsp";
    }


    /**
     * Ignores the request and returns the search breadcrumb trail, so every page of this class
     * shows the same trail.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        
    
        trail = BreadCrumbTrail.createSearchCrumbTrail();
        
        return trail;
    }
    
    
    /**
     * Entry point for the search area. Because it is a forward and not a redirect, the same
     * request and its parameters reach viewBuildLifeHistory, which is therefore the default search
     * page.
     */
    public DynamicResponse viewSearch(HttpServletRequest request, HttpServletResponse response) {
        // forward to build life history
        return new ForwardResponse(methodUrl("viewBuildLifeHistory"));
    }
    
    
    /**
     * Lists build requests, optionally filtered by projects and status name, one page at a time.
     * Unlike the other views, it clamps a negative page to 0, keeps at least one page and moves
     * the start offset into the last page, so an out-of-range page shows the last page.
     */
    public DynamicResponse viewBuildRequests(HttpServletRequest request, HttpServletResponse response) 
    throws PersistenceException {
        
        DashboardFactory dashboardFactory = DashboardFactory.getInstance();
        
        // Set before the search check, so the form's project and status pickers are filled even on
        // the first visit, when no search has been run.
        request.setAttribute(KEY_PROJECTS, ProjectFactory.getInstance().restoreAllNamedHandles());
        request.setAttribute(KEY_STATUSES, BuildRequestStatusEnum.getEnumTypes());

        // if they clicked the search button
        if (Form.isClicked(request, "search")) {
            Long[] projectId = Form.getIds(request, "projectId");
            String statusName = Form.get(request, "statusName");
            // A missing page means 0, and a negative one is raised to 0, so start below is never
            // negative before clamping.
            Integer page = Math.max(0, Form.getInteger(request, "page", 0));
            Integer resultsPerPage = Form.getInteger(request, "resultsPerPage", RESULTS_PER_PAGE);
            
            // Text typed in the project auto-complete box wins as the echoed search text;
            // otherwise a single selected project's name is shown instead.
            Set parameterNames = Form.getParameterNamesStartingWith(request, "auto-complete-projectSearch");
            
            if(!parameterNames.isEmpty()){
                String searchText = Form.getString(request, (String) parameterNames.toArray()[0]);
                request.setAttribute("searchtext", searchText);
            } 
            else if (projectId.length == 1) {
                request.setAttribute("searchtext", ProjectFactory.getInstance().restore(projectId[0]).getName());
            }
            
            // Keeps the page size in 1..1000: 0 or -5 become 40, 5000 becomes 1000, and values in
            // range pass through.
            if (resultsPerPage < 1) {
                resultsPerPage = RESULTS_PER_PAGE;
            }
            resultsPerPage = Math.min(resultsPerPage, 1000);
               
            // Total rows across all chosen projects, summed one count query per project; for
            // example counts of 30 and 25 give 55.
            int numResults = 0;
            if (projectId != null && projectId.length > 0) {
                for (int i = 0; i < projectId.length; i++) {
                    numResults += dashboardFactory.getBuildLifeRequestSummariesCount(projectId[i], statusName);
                }
            }
            else {
                numResults = dashboardFactory.getBuildLifeRequestSummariesCount(null, statusName);
            }
            
            // Ceiling division: 55 rows at 40 per page gives 1 with remainder 15, so 2 pages. The
            // floor of 1 turns zero rows into one empty page, so startOfLastPage below is 0 rather
            // than negative.
            int numPages = (numResults / resultsPerPage);
            if ((numResults % resultsPerPage) != 0) {
                numPages++;
            }
            numPages = Math.max(1, numPages);
            
            // Stored before the merge loop below reduces resultsPerPage, so the JSP sees the size
            // the user asked for.
            request.setAttribute("resultsPerPage", resultsPerPage);
            
            // With 2 pages of 40, a requested page 5 gives start 200, which is clamped to
            // startOfLastPage 40, so the last page is shown.
            Integer startOfLastPage = (numPages - 1) * resultsPerPage;
            Integer start = page * resultsPerPage;
            start = Math.min(Math.max(0, start), startOfLastPage);
            
            if (projectId != null && projectId.length > 0) {
                Project[] projects = new Project[projectId.length];
                for (int i = 0; i < projectId.length; i++) {
                    projects[i] = ProjectFactory.getInstance().restore(projectId[i]);
                }
                
                request.setAttribute("project_list", projects);
            }
            
            // Room for the rows from start to the end, capped at one page: 55 rows from start 40
            // gives 15 slots. Zero rows with start 0 gives an empty array.
            BuildLifeRequestSummary[] blrSummaries = new BuildLifeRequestSummary[Math.min(numResults - start, resultsPerPage)];
            
            // Joins per-project results as if they were one list in project order. Projects whose
            // count is at most start are skipped and their count is taken off start. With counts
            // 30 and 25 and start 40, the first project leaves start 10, and the second is read
            // from offset 10.
            if (projectId != null && projectId.length > 0) {
                int summaryPosition = 0;
                for (int i = 0; i < projectId.length; i++) {
                    int aSize = dashboardFactory.getBuildLifeRequestSummariesCount(projectId[i], statusName);
                    
                    if (aSize <= start) {
                        start = start - aSize;
                        continue;
                    }
                    else {
                        // Reads from this project's own offset; once a project has contributed,
                        // start is reset to 0, so each later project is read from its first row.
                        BuildLifeRequestSummary[] tempSums = dashboardFactory.getBuildLifeRequestSummaries(
                                projectId[i], statusName, start, resultsPerPage);
                        
                        // Copy length is limited by the free slots left in the array and by the
                        // rows this project has after start. In the 30/25 example, min(15, min(40,
                        // 15)) copies 15 rows at position 0.
                        System.arraycopy(tempSums, 0, blrSummaries, summaryPosition,
                                Math.min(blrSummaries.length - summaryPosition,
                                        Math.min(resultsPerPage, aSize - start)));
                        
                        // Advances the write position by the same amount just copied, so the next
                        // project's rows follow on directly.
                        summaryPosition += Math.min(blrSummaries.length - summaryPosition,
                                Math.min(resultsPerPage, aSize - start));
                        // Lowers the fetch size passed to later projects; the page size shown to
                        // the user was already stored above.
                        resultsPerPage = resultsPerPage - Math.min(blrSummaries.length - summaryPosition,
                                                Math.min(resultsPerPage, aSize - start));
                        start = 0;
                    }
                    
                }
            }
            else {
                // Without a project filter a single query passes null as the project and fetches
                // the page directly, with no merging.
                blrSummaries = dashboardFactory.getBuildLifeRequestSummaries(null, statusName, start, resultsPerPage);
            }
            
            request.setAttribute("numPages", numPages);
            request.setAttribute(KEY_BUILD_LIFE_REQUEST_SUMMARIES, blrSummaries);
            
                                        
        }
        
        // Forwards whether or not a search ran; without one only the picker attributes are set.
        return new ForwardResponse(jspUrl("requestHistory"));
    }
    

    /**
     * Deletes each checked build request. A persistence failure is recorded as a field error on
     * buildRequestId and the loop goes on with the remaining ids.
     */
    public DynamicResponse deleteBuildRequests(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        String[] deletedIds = request.getParameterValues("buildRequestId");
        if (deletedIds != null) {
            for (String deletedId : deletedIds) {
                try {
                    BuildRequestFactory.getInstance()
                    .restore(new Long(deletedId)).delete();
                }
                catch (PersistenceException pe) {
                    errors.addFieldError("buildRequestId", pe.getMessage());
                }
            }
        }

        // The errors are stored as a session attribute so they outlive the redirect. The filters
        // and "search" are sent back so viewBuildRequests runs the same search again.
        return new RedirectResponse(methodUrl("viewBuildRequests"))
            .addSessionAttr("errors", errors)
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("statusName", Form.get(request, "statusName"))
            .addParam("search", "Search")
            .addParam("auto-complete-projectSearch", Form.get(request, "auto-complete-projectSearch"));
    }

    
    /**
     * Deletes each checked workflow case; persistence failures are ignored, so nothing tells the
     * user that a case was not deleted.
     */
    public DynamicResponse deleteOperations(HttpServletRequest request, HttpServletResponse response) {
        String[] deletedIds = request.getParameterValues("workflow_case_id");
        if (deletedIds != null) {
            for (String deletedId : deletedIds) {
                try {
                    WorkflowCaseFactory.getInstance()
                    .restore(new Long(deletedId)).delete();
                }
                catch (PersistenceException pe) {
                    // ignore
                }
            }
        }

        // Sends the search parameter with the value "true" so the activity history view reruns its
        // search after the delete.
        return new RedirectResponse(methodUrl("viewBuildLifeActivityHistory"))
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("search", "true");
    }

    
    /**
     * Aborts one build request through the build service; a missing id, or an id that restores
     * nothing, just leads to the redirect.
     */
    public DynamicResponse abortBuildRequest(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        Long abortId = Form.getId(request, "buildRequestId");
        if (abortId != null) {
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(abortId);
            if (buildRequest != null) {
                BuildService.getInstance().abortBuildRequest(buildRequest);
            }
        }
        
        return new RedirectResponse(methodUrl("viewBuildRequests"))
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("statusName", Form.get(request, "statusName"))
            .addParam("search", "Search")
            .addParam("auto-complete-projectSearch", Form.get(request, "auto-complete-projectSearch"));
    }


    /**
     * Always loads every label for the picker; when a label is chosen and found, it also lists
     * that label's build lives, sorted with the name comparator.
     */
    public DynamicResponse viewLabels(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        Label[] labels = LabelFactory.getInstance().restoreAll();
        request.setAttribute("labelList", labels);

        Long labelId = Form.getId(request, "labelId");
        if (labelId != null) {
            Label label = LabelFactory.getInstance().restore(labelId);
            if (label != null) {
                request.setAttribute("label", label);

                BuildLife[] buildLives = BuildLifeFactory.getInstance()
                        .restoreAllForLabel(label);
                Arrays.sort(buildLives, new BuildLifeNameComparator());
                request.setAttribute("buildLifeList", buildLives);
            }
        }

        return new ForwardResponse(jspUrl("labelSearch"));
    }
    

    /**
     * Attaches a label to each checked build life. A typed newLabel takes precedence over
     * existingLabelId. A typed name is looked up first and only created and stored when no label
     * has that name, so typing an existing name reuses it.
     */
    public DynamicResponse assignLabels(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        Long labelId = Form.getId(request, "labelId");
        String newLabel = Form.get(request, "newLabel");
        Long existingLabelId = Form.getId(request, "existingLabelId");

        // Neither a new name nor an existing id was given, so only a message is stored in the
        // session and no build life is changed.
        if (StringUtil.isEmpty(newLabel) && existingLabelId == null) {
            request.getSession().setAttribute("labelSearchMessage",
                    TranslateMessage.translate("AssignmentLabelNotEntered"));
        }
        else {
            Label label = null;

            if (!StringUtil.isEmpty(newLabel)) {
                label = LabelFactory.getInstance().restoreForName(newLabel);

                if (label == null) {
                    label = new Label(newLabel);
                    label.store();
                }
            }
            else {
                label = LabelFactory.getInstance().restore(existingLabelId);
            }

            // Reached when existingLabelId restores nothing; a typed name always yields a label,
            // found or newly created.
            if (label == null) {
                request.getSession().setAttribute("labelSearchMessage",
                        TranslateMessage.translate("AssignmentLabelNotFound"));
            }
            else {
                // Counts only the ids that restore to a build life; unknown ids are skipped, so
                // the count can be lower than the number of checked boxes.
                int labelsAdded = 0;
                for (Long buildLifeId : Form.getIds(request, "buildLifeId")) {
                    BuildLife buildLife = BuildLifeFactory.getInstance()
                    .restore(buildLifeId);

                    if (buildLife != null) {
                        buildLife.addLabel(label);
                        labelsAdded++;
                    }
                }

                // The translated message gets its arguments as one pipe-joined string, for example
                // "release|3" for label release added to 3 build lives.
                request.getSession().setAttribute("labelSearchMessage",
                        TranslateMessage.translate("AssignedLabel",
                        label.getName() + "|" + labelsAdded));
            }
        }
        
        // Commits on every branch, message-only ones included, before the redirect.
        UnitOfWork.getCurrent().commit();

        // Redirects with the label being viewed, not the one assigned, so the page returns to the
        // list the user was looking at.
        return new RedirectResponse(methodUrl("viewLabels"))
                .addParam("labelId", labelId);
    }


    /**
     * Removes the viewed label from each checked build life. Distinct session messages cover a
     * missing label selection, a label id that restores nothing, and success with a count.
     */
    public DynamicResponse deleteLabels(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        Long labelId = Form.getId(request, "labelId");

        // Only build lives that restore count toward the removed number shown in the message.
        int labelsRemoved = 0;
        if (labelId != null) {
            Label label = LabelFactory.getInstance().restore(labelId);
            if (label != null) {
                for (Long buildLifeId : Form.getIds(request, "buildLifeId")) {
                    BuildLife buildLife = BuildLifeFactory.getInstance()
                    .restore(buildLifeId);

                    if (buildLife != null) {
                        buildLife.removeLabel(label);
                        labelsRemoved++;
                    }
                }

                request.getSession().setAttribute("labelSearchMessage",
                        TranslateMessage.translate("RemovedLabel",
                        label.getName() + "|" + labelsRemoved)); 
            }
            else {
                request.getSession().setAttribute("labelSearchMessage",
                        TranslateMessage.translate("LabelToRemoveNotFound"));
            }
        }
        else {
            request.getSession().setAttribute("labelSearchMessage",
                    TranslateMessage.translate("LabelToRemoveNotSelected"));
        }
        
        // Commits the current unit of work on every path before redirecting, including the paths
        // that only set a message.
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewLabels"))
                .addParam("labelId", labelId);
    }


    /**
     * Swaps the viewed label for another on each checked build life: remove first, then add. The
     * replacement is chosen as in assignLabels, so a typed name may create and store a new label
     * even if no build life is then changed.
     */
    public DynamicResponse replaceLabels(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        Long labelId = Form.getId(request, "labelId");

        int labelsReplaced = 0;
        if (labelId != null) {
            Label label = LabelFactory.getInstance().restore(labelId);
            if (label != null) {
                String newLabel = Form.get(request, "newLabel");
                Long existingLabelId = Form.getId(request, "existingLabelId");

                // A replacement must be named or picked; otherwise only a message is stored and
                // nothing changes.
                if (StringUtil.isEmpty(newLabel) && existingLabelId == null) {
                    request.getSession().setAttribute("labelSearchMessage",
                            TranslateMessage.translate("ReplacementLabelNotEntered"));
                }
                else {
                    Label replaceLabel = null;

                    if (!StringUtil.isEmpty(newLabel)) {
                        replaceLabel = LabelFactory.getInstance()
                        .restoreForName(newLabel);

                        if (replaceLabel == null) {
                            replaceLabel = new Label(newLabel);
                            replaceLabel.store();
                        }
                    }
                    else {
                        replaceLabel = LabelFactory.getInstance().restore(existingLabelId);
                    }
                    
                    if (replaceLabel == null) {
                        request.getSession().setAttribute("labelSearchMessage",
                                TranslateMessage.translate("ReplacementLabelNotFound"));
                    }
                    else {
                        for (Long buildLifeId : Form.getIds(request, "buildLifeId")) {
                            BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);

                            if (buildLife != null) {
                                buildLife.removeLabel(label);
                                buildLife.addLabel(replaceLabel);
                                labelsReplaced++;
                            }
                        }

                        // Three pipe-joined message arguments: old name, new name and count, for
                        // example "beta|release|4".
                        request.getSession().setAttribute("labelSearchMessage",
                                TranslateMessage.translate("ReplacedLabel",
                                label.getName() + "|" + replaceLabel.getName()
                                                        + "|" + labelsReplaced));
                    }
                }
            }
            else {
                request.getSession().setAttribute("labelSearchMessage",
                        TranslateMessage.translate("LabelToReplaceNotFound"));
            }
        }
        else {
            request.getSession().setAttribute("labelSearchMessage",
                    TranslateMessage.translate("LabelToReplaceNotSelected"));
        }

        // Commits on every branch before the redirect, as in the other label actions.
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewLabels"))
                .addParam("labelId", labelId);
    }

    
    /**
     * Lists build life summaries. A buildLifeId bypasses all other filters and gives at most one
     * row on one page. Otherwise it filters by projects, workflow and stamp. Unlike
     * viewBuildRequests, it does not clamp a negative page or force at least one page.
     */
    public DynamicResponse viewBuildLifeHistory(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        BuildLifeSummary[] buildLifeSummaries = null;
        DashboardFactory dashboardFactory = DashboardFactory.getInstance();

        Project[] project = null;
        Workflow workflow = null;
        Integer start = null;
        
        // Projects and labels are loaded on every call so the form renders even without a search.
        Project[] projects = ProjectFactory.getInstance().restoreAll();
        request.setAttribute(KEY_PROJECTS, projects);
        
        Label[] labels = LabelFactory.getInstance().restoreAll();
        request.setAttribute("labelList", labels);
        
        Long[] projectId = Form.getIds(request, "projectId");
        Long workflowId = Form.getId(request, "workflowId");
        String stamp = Form.getString(request, "stamp");
        Form.getString(request, "labelId");
        Long buildLifeId = Form.getId(request, "buildLifeId");
        Integer page = Form.getInteger(request, "page");
        Integer resultsPerPage = Form.getInteger(request, "resultsPerPage");
        
        List<Workflow> workflowList = new ArrayList<Workflow>();
        
        // Same 1..1000 page-size rule as the other views: null or below 1 means 40, above 1000
        // means 1000.
        if (resultsPerPage == null) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage < 1 ) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage > 1000 ) {
            resultsPerPage = 1000;
        }
        
        // With a direct buildLifeId, project, workflow and start stay null, so project_list and
        // the workflow dropdown are not set below.
        if (buildLifeId == null) {
            if (projectId != null && projectId.length != 0) {
                project = new Project[projectId.length];
                for (int i = 0; i < projectId.length; i++) {
                    project[i] = ProjectFactory.getInstance().restore(projectId[i]);
                    if (project[i] != null) {
                        // Collects the build processes of every chosen project that restores, for
                        // the workflow dropdown; ids that restore nothing are skipped.
                        Collections.addAll(workflowList, project[i].getBuildProcessArray());
                    }
                }
                request.setAttribute("dash_key_workflows", workflowList.toArray());
            }
            
            if (workflowId != null) {
                workflow = WorkflowFactory.getInstance().restore(workflowId);
            }
            
            // The start offset is page times page size, for example page 2 at 40 gives 80; it may
            // be moved later if the page is past the end.
            if (page != null) {
                start = new Integer(page * resultsPerPage);
            }
            else {
                start = new Integer(0);
            }
        }
        
        // if they clicked the search button
        if (Form.isClicked(request, "search")) {
            int results = 0;
            // An id that has no summary leaves buildLifeSummaries null, which is what the JSP
            // receives under KEY_BUILD_LIFE_SUMMARIES.
            if ( buildLifeId != null ) {
                BuildLifeSummary summary = dashboardFactory.getBuildLifeSummary(buildLifeId);
                if ( summary != null ) {
                    buildLifeSummaries = new BuildLifeSummary[] {summary};
                    results = 1;
                }
                request.setAttribute("numPages", new Integer(1));
                request.setAttribute("resultsPerPage", resultsPerPage);
            }
            else {
                // The echoed search text comes, in priority order, from the first auto-complete
                // parameter, then the single selected project's name, then the raw search value.
                Set parameterNames = Form.getParameterNamesStartingWith(request, "auto-complete");

                if (!parameterNames.isEmpty()) {
                    String searchText = Form.getString(request, (String) parameterNames.toArray()[0]);
                    request.setAttribute("searchtext", searchText);
                }
                else if (projectId.length == 1) {
                    request.setAttribute("searchtext", ProjectFactory.getInstance().restore(projectId[0]).getName());
                }
                else {
                    request.setAttribute("searchtext", Form.getString(request, "search"));
                }
                if (projectId != null && projectId.length > 0) {
                    for (int i = 0; i < projectId.length; i++) {
                        results += dashboardFactory
                        .getBuildLifeSummariesCount(projectId[i], workflowId, stamp);
                    }
                }
                else {
                    results += dashboardFactory.getBuildLifeSummariesCount(null, workflowId, stamp);
                }
    
                // Ceiling division with no floor: zero results gives 0 pages here, unlike
                // viewBuildRequests.
                int numPages = (results / resultsPerPage);
                if ((results % resultsPerPage) != 0) {
                    numPages++;
                }
    
                request.setAttribute("numPages", new Integer(numPages));
                request.setAttribute("resultsPerPage", resultsPerPage);
    
                // A page past the end moves to the last page: 55 rows at 40 per page with page 3
                // becomes page 1 and start 40. With 0 pages the page becomes -1, and Math.max
                // keeps start at 0.
                if (page != null && page > numPages - 1) {
                    page = new Integer(numPages - 1);
                    start = new Integer(Math.max(0, page) * resultsPerPage);
                }
    
                if (projectId != null && projectId.length > 0) {
                    // Same project-by-project merge as in viewBuildRequests. Counts are taken by
                    // project id but rows are fetched with the restored Project objects, whose
                    // index matches the id array.
                    buildLifeSummaries = new BuildLifeSummary[Math.min(results - start, resultsPerPage)];
                    int summaryPosition = 0;
                    for (int i = 0; i < projectId.length; i++) {
                        int aSize = dashboardFactory.getBuildLifeSummariesCount(projectId[i], workflowId, stamp);
    
                        if (aSize <= start) {
                            start = start - aSize;
                            continue;
                        }
                        else {
                            // The workflow may be null when no workflowId was given; the stamp
                            // filter is passed through unchanged.
                            BuildLifeSummary[] tempSums = dashboardFactory.getBuildLifeSummariesForProjectWithStamp(project[i], workflow, stamp, start, resultsPerPage);
                            System.arraycopy(tempSums, 0, buildLifeSummaries, summaryPosition, Math.min(buildLifeSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start)));
                            summaryPosition += Math.min(buildLifeSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            resultsPerPage = resultsPerPage - Math.min(buildLifeSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            start = 0;
                        }
                    }
                }
                else {
                    // No project filter: a single query with null as the project returns the page
                    // directly.
                    buildLifeSummaries = dashboardFactory.getBuildLifeSummariesForProjectWithStamp(null, workflow, stamp, start, resultsPerPage);
                }
            }
            request.setAttribute(KEY_BUILD_LIFE_SUMMARIES, buildLifeSummaries);
        }
        // project_list is set whenever projects were restored, whether or not a search ran.
        if (project != null) {
            request.setAttribute("project_list", project);
        }

        return new ForwardResponse(jspUrl("buildLifeHistory"));
    }

    
    /**
     * Helper for the delete handlers, reporting through the caller's errors. The Delete button
     * deletes each checked build life; any other submit deactivates those still active and leaves
     * inactive ones alone. It does not commit the unit of work itself.
     */
    public void deleteBuildLife(HttpServletRequest request, FormErrors errors) {
        String[] deletedIds = request.getParameterValues("buildLifeId");
        boolean isDelete = Form.isClicked(request, "Delete");

        if (deletedIds != null) {
            for (String deletedId : deletedIds) {
                try {
                    BuildLife bl = BuildLifeFactory.getInstance().restore(new Long(deletedId));
                    if (isDelete) {
                        bl.delete();
                    }
                    else if (bl.isActive()) {
                        bl.deactivate();
                    }
                }
                catch (PersistenceException pe) {
                    // Both exception types are recorded against buildLifeId and the loop continues
                    // with the next id.
                    errors.addFieldError("buildLifeId", pe.getMessage());
                }
                catch (UnableToDeleteException ude) {
                    errors.addFieldError("buildLifeId", ude.getMessage());
                }
            }
        }
    }

    
    // Deletes the workflow case, or acts on its build life if the workflow is originating
    public void deleteWorkflowCase(HttpServletRequest request, FormErrors errors) {
        // The unit of work is committed after each case, so cases handled before a later failure
        // stay changed.
        UnitOfWork uow = UnitOfWork.getCurrent();
        String[] deletedIds = request.getParameterValues("workflow_case_id");
        boolean isDelete = Form.isClicked(request, "Delete");

        if (deletedIds != null) {
            for (String deletedId : deletedIds) {
                try {
                    WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(Long.valueOf(deletedId));
                    // A case with no workflow is skipped silently, with no error recorded.
                    Workflow workflow = workflowCase.getWorkflow();
                    
                    if (workflow != null) {
                        // For an originating workflow the action applies to the case's build life,
                        // deleting or deactivating it as in deleteBuildLife, rather than to the
                        // case alone.
                        if (workflow.isOriginating()) {
                            BuildLife bl = workflowCase.getBuildLife();
                            
                            if (isDelete) {
                                bl.delete();
                            }
                            else if (bl.isActive()) {
                                bl.deactivate();
                            }
                            
                            uow.commit();
                        }
                        else {
                            workflowCase.delete();
                            uow.commit();
                        }
                    }
                }
                catch (PersistenceException pe) {
                    // Errors are recorded under buildLifeId even when the failing item was a
                    // workflow case, so they appear with the other delete errors.
                    errors.addFieldError("buildLifeId", pe.getMessage());
                }
                catch (UnableToDeleteException ude) {
                    errors.addFieldError("buildLifeId", ude.getMessage());
                }
            }
        }
    }
    
    
    /**
     * Deletes or deactivates the checked build lives and returns to build life history, sending
     * back the filters and the typed auto-complete text.
     */
    public DynamicResponse deleteBuildLifeFromBuildLifeTab(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        
        deleteBuildLife(request, errors);
        
        Set autoComplete = Form.getParameterNamesStartingWith(request, "auto-complete");
        // Takes the value of the first parameter whose name starts with auto-complete and sends it
        // back as the single auto-complete parameter; it is null when there is none.
        String searchText = autoComplete.isEmpty() ? null : Form.getString(request, (String) autoComplete.toArray()[0]);
        
        return new RedirectResponse(methodUrl("viewBuildLifeHistory"))
            .addSessionAttr("errors", errors)
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("stamp", Form.get(request, "stamp"))
            .addParam("workflowId", Form.getId(request, "workflowId"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("search", "Search")
            .addParam("auto-complete", searchText);
    }

    
    /**
     * Acts on checked workflow cases through deleteWorkflowCase and returns to activity history,
     * passing through the search value the form sent.
     */
    public DynamicResponse deleteBuildLifeFromProcessTab(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        
        deleteWorkflowCase(request, errors);
        
        return new RedirectResponse(methodUrl("viewBuildLifeActivityHistory"))
            .addSessionAttr("errors", errors)
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("status", Form.getString(request, "status"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("search", Form.getString(request, "search"));
    }
    
    
    /**
     * Uses the same build life helper as the build life tab but returns to status history with its
     * status filter.
     */
    public DynamicResponse deleteBuildLifeFromStatusTab(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        
        deleteBuildLife(request, errors);
        
        return new RedirectResponse(methodUrl("viewStatusHistory"))
            .addSessionAttr("errors", errors)
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("statusId", Form.getId(request, "statusId"))
            .addParam("page", Form.getInteger(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("search", Form.getString(request, "search"));
    }
    
    
    /**
     * Lists workflow-case summaries filtered by workflow, projects or status. A workflowId
     * overrides both the project and status filters, and the status name must be a
     * WorkflowStatusEnum constant name.
     */
    public DynamicResponse viewBuildLifeActivityHistory(HttpServletRequest request, HttpServletResponse response) 
    throws PersistenceException {
        BuildLifeWorkflowCaseSummary[] buildLifeActivitySummaries = null;
        DashboardFactory dashboardFactory = DashboardFactory.getInstance();
        Integer start = null;

        // All enum constants in declaration order fill the status dropdown, stored below under
        // KEY_STATUSES.
        List<WorkflowStatusEnum> statuses = Arrays.asList(WorkflowStatusEnum.values());
        
        Project[] projects = ProjectFactory.getInstance().restoreAll();
        request.setAttribute(KEY_PROJECTS, projects);
        
        String statusName = Form.getString(request, "status");
        Long[] projectId = Form.getIds(request, "projectId");
        Long processId = Form.getId(request, "workflowId");
        Integer page = Form.getInteger(request, "page");
        Integer resultsPerPage = Form.getInteger(request, "resultsPerPage");
        
        if (resultsPerPage == null) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage < 1 ) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage > 1000 ) {
            resultsPerPage = 1000;
        }

        request.setAttribute(KEY_STATUSES, statuses);
        WorkflowStatusEnum status = null;
        // A blank status means no filter. A non-blank value that is not a constant name makes
        // Enum.valueOf throw IllegalArgumentException.
        if (!StringUtils.isBlank(statusName)) {
            status = WorkflowStatusEnum.valueOf(statusName);
        }
        
        // Start offset before any past-the-end correction: page 2 at 40 per page gives 80.
        if (page != null) {
            start = new Integer(page * resultsPerPage);
        }
        else {
            start = new Integer(0);
        }
        
        // if they clicked the search button
        if (Form.isClicked(request, "search")) {
            Set parameterNames = Form.getParameterNamesStartingWith(request, "auto-complete");

            if (!parameterNames.isEmpty()) {
                String searchText = Form.getString(request, (String) parameterNames.toArray()[0]);
                request.setAttribute("searchtext", searchText);
            }
            else if (projectId.length == 1) {
                request.setAttribute("searchtext", ProjectFactory.getInstance().restore(projectId[0]).getName());
            }
            else {
                request.setAttribute("searchtext", Form.getString(request, "search"));
            }

            int numResults = 0;
            // A workflow search lists the workflow's runs alone, so they alone are counted.
            if (processId != null) {
                // Counts by fetching every summary of the workflow, passing null as offset and
                // size, and taking the array length.
                numResults = dashboardFactory.getAllBuildLifeWorkflowSummariesByWorkflow(processId, null, null).length;
            }
            else if (projectId != null && projectId.length > 0) {
                for (int i = 0; i < projectId.length; i++) {
                    // The status filter is passed by its name, or as null when no status was
                    // chosen.
                    numResults += dashboardFactory.getAllBuildLifeWorkflowSummaryCount(projectId[i], status == null ? null : status.getName());
                }
            }
            else {
                numResults = dashboardFactory.getAllBuildLifeWorkflowSummaryCount(null, status == null ? null : status.getName());
            }

            int numPages = (numResults / resultsPerPage);
            if ((numResults % resultsPerPage) != 0) {
                numPages++;
            }

            request.setAttribute("numPages", new Integer(numPages));
            request.setAttribute("resultsPerPage", resultsPerPage);

            // Past-the-end pages move to the last page as in the build life view; zero results
            // gives page -1, and Math.max keeps start at 0.
            if (page != null && page > numPages - 1) {
                page = new Integer(numPages - 1);
                start = new Integer(Math.max(0, page) * resultsPerPage);
            }

            // Presized for the project merge below; the workflow branch replaces it with the array
            // its query returns.
            buildLifeActivitySummaries = new BuildLifeWorkflowCaseSummary[Math.min(numResults - start, resultsPerPage)];
            if (processId != null) {
                buildLifeActivitySummaries = dashboardFactory.getAllBuildLifeWorkflowSummariesByWorkflow(processId, start, resultsPerPage);
            }
            else {
                if (projectId != null && projectId.length > 0) {
                    int summaryPosition = 0;
                    for (int i = 0; i < projectId.length; i++) {
                        // Counts are taken again per project so the skip-and-copy walk follows the
                        // same per-project sizes that were summed above.
                        int aSize = dashboardFactory.getAllBuildLifeWorkflowSummaryCount(projectId[i], status == null ? null : status.getName());
                        
                        if (aSize <= start) {
                            start = start - aSize;
                            continue;
                        }
                        else {
                            BuildLifeWorkflowCaseSummary[] tempSums = dashboardFactory.getAllBuildLifeWorkflowSummaries(projectId[i], status == null ? null : status.getName(), start, resultsPerPage);
                            System.arraycopy(tempSums, 0, buildLifeActivitySummaries, summaryPosition, Math.min(buildLifeActivitySummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start)));
                            summaryPosition += Math.min(buildLifeActivitySummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            resultsPerPage = resultsPerPage - Math.min(buildLifeActivitySummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            start = 0;
                        }
                    }
                }
                else {
                    buildLifeActivitySummaries = dashboardFactory.getAllBuildLifeWorkflowSummaries(null, status == null ? null : status.getName(), start, resultsPerPage);
                }
            }
            
            request.setAttribute(KEY_BUILD_LIFE_WORKFLOW_SUMMARIES, buildLifeActivitySummaries);
            // The parsed enum value, or null, is stored so the JSP can show the selected status.
            request.setAttribute("status", status);
        }
        // The chosen projects are restored and set as project_list on every call, whether or not a
        // search ran.
        if (projectId != null && projectId.length > 0) {
                projects = new Project[projectId.length];
                for (int i = 0; i < projectId.length; i++) {
                    projects[i] = ProjectFactory.getInstance().restore(projectId[i]);
                }
                request.setAttribute("project_list", projects);            
        }
        
        return new ForwardResponse(jspUrl("buildLifeActivityHistory"));
    }
    
    
    /**
     * Lists status summaries filtered by projects and by one status id. Statuses come from
     * StatusFactory, not an enum, and the status filter is passed to the count by its id and to
     * the fetch as the restored Status.
     */
    public DynamicResponse viewStatusHistory(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        StatusSummary[] statusSummaries = null;
        DashboardFactory dashboardFactory = DashboardFactory.getInstance();
        Status status = null;
        Project[] project = null;
        Integer start = null;
        Status[] statuses = null;
        LinkedHashSet<Project> project_set = new LinkedHashSet<Project>();
        // Only named handles are loaded for the project picker; full Project objects are restored
        // only for the selected ids.
        NamedHandle[] projects = ProjectFactory.getInstance().restoreAllNamedHandles();
        request.setAttribute(KEY_PROJECTS, projects);
        
        
        // form selected parameters
        Long statusId = Form.getId(request, "statusId");
        Long[] projectId = Form.getIds(request, "projectId");
        Integer page = Form.getInteger(request, "page");
        Integer resultsPerPage = Form.getInteger(request, "resultsPerPage");

        // Page size rule: null or below 1 becomes 40, above 1000 becomes 1000.
        if ( resultsPerPage == null ) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage < 1 ) {
            resultsPerPage = RESULTS_PER_PAGE;
        }
        else if ( resultsPerPage > 1000 ) {
            resultsPerPage = 1000;
        }

        
        // Restored up front because the paged fetch below takes Project objects, indexed the same
        // as projectId.
        if (projectId != null && projectId.length > 0) {
            project = new Project[projectId.length];
            for (int i = 0; i < projectId.length; i++) {
                project[i] = ProjectFactory.getInstance().restore(
                        projectId[i]);
            }
        }
        
        // Every status is loaded for the dropdown; a statusId that restores nothing leaves status
        // null, which removes the status filter.
        statuses = StatusFactory.getInstance().restoreAll();
        request.setAttribute(KEY_STATUSES, statuses);
        if (statusId != null) {
            status = StatusFactory.getInstance().restore(statusId);
        }
        
        if (page != null) {
            start = new Integer(page * resultsPerPage);
        }
        else {
            start = new Integer(0);
        }

        // if they clicked the search button
        if (Form.isClicked(request, "search")) {
            Set parameterNames = Form.getParameterNamesStartingWith(request, "auto-complete");

            if (!parameterNames.isEmpty()) {
                String searchText = Form.getString(request, (String) parameterNames.toArray()[0]);
                request.setAttribute("searchtext", searchText);
            }
            else if (projectId.length == 1) {
                request.setAttribute("searchtext", ProjectFactory.getInstance().restore(projectId[0]).getName());
            }
            else {
                request.setAttribute("searchtext", Form.getString(request, "search"));
            }
            
            int numResults = 0;
            if (projectId != null && projectId.length > 0) {
                for (int i = 0; i < projectId.length; i++) {
                    // Per-project counts are summed, with the status id or null as the filter.
                    numResults += dashboardFactory.getStatusSummaryHistoryCount(projectId[i], status == null ? null : status.getId());
                }
            }
            else {
                numResults = dashboardFactory.getStatusSummaryHistoryCount(null, status == null ? null : status.getId());
            }

            // Ceiling division with no floor, so zero rows gives 0 pages.
            int numPages = (numResults / resultsPerPage);
            if ((numResults % resultsPerPage) != 0) {
                numPages++;
            }
            
            // Moves a page past the end back to the last one; for example 90 rows at 40 per page
            // has 3 pages, so page 7 becomes page 2 and start 80.
            if (page != null && page > numPages - 1) {
                page = new Integer(numPages - 1);
                start = new Integer(Math.max(0, page) * resultsPerPage);
            }

            request.setAttribute("resultsPerPage", resultsPerPage);

            // Length is the rows left after start, capped at one page: 90 rows from start 80 gives
            // 10 slots.
            statusSummaries = new StatusSummary[Math.min(numResults - start, resultsPerPage)];
            if (projectId != null && projectId.length > 0) {
                int summaryPosition = 0;
                for (int i = 0; i < projectId.length; i++) {
                    int aSize = dashboardFactory.getStatusSummaryHistoryCount(projectId[i], status == null ? null : status.getId());
                    
                    if (aSize <= start) {
                        start = start - aSize;
                        continue;
                    }
                    else {
                        // Rows are fetched with the Project object and the Status itself, while
                        // the count above used ids.
                        StatusSummary[] tempSums = dashboardFactory.getStatusSummaryHistory(project[i], status, start, resultsPerPage);
                        System.arraycopy(tempSums, 0, statusSummaries, summaryPosition, Math.min(statusSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start)));
                        summaryPosition += Math.min(statusSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                        resultsPerPage = resultsPerPage - Math.min(statusSummaries.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                        start = 0;
                    }
                        
                }
            }
            else {
                statusSummaries = dashboardFactory.getStatusSummaryHistory(null, status, start, resultsPerPage);
            }

            request.setAttribute("numPages", new Integer(numPages));
            request.setAttribute(KEY_STATUS_SUMMARIES, statusSummaries);
            // The selected id is sent back so the JSP can keep it selected in the dropdown.
            request.setAttribute("statusId", statusId);
            
        }
        // Set whenever the id array is non-null; project stays null when no id was given, so the
        // attribute can be null.
        if (projectId != null) {
                request.setAttribute("project_list", project);            
        }
        return new ForwardResponse(jspUrl("statusHistory"));
    }


    /**
     * Lists miscellaneous job traces for the chosen projects. Unlike the other views, the page and
     * page-size parameters are read only inside the search branch.
     */
    public DynamicResponse viewMiscJobs(HttpServletRequest request, HttpServletResponse response)
    throws PersistenceException {
        NamedHandle[] project_handles = ProjectFactory.getInstance().restoreAllNamedHandles();
        request.setAttribute(KEY_PROJECTS, project_handles);
        
        VanillaJobTraceFactory jobTraceFactory = VanillaJobTraceFactory.getInstance();

        // if they clicked the search button
        if (Form.isClicked(request, "search")) {
            Set<String> parameterNames = Form.getParameterNamesStartingWith(request, "auto-complete");
            Long[] projectId = Form.getIds(request, "projectId");
            if (!parameterNames.isEmpty()) {
                String searchText = Form.getString(request, (String) parameterNames.toArray()[0]);
                request.setAttribute("searchtext", searchText);
            }
            else if (projectId.length == 1) {
                request.setAttribute("searchtext", ProjectFactory.getInstance().restore(projectId[0]).getName());
            }
            else {
                request.setAttribute("searchtext", Form.getString(request, "search"));
            }
            
            Project[] projects = null;
            if (projectId != null && projectId.length > 0) {
                projects = new Project[projectId.length];
                
                for (int i = 0; i < projectId.length; i++) {
                    projects[i] = ProjectFactory.getInstance().restore(projectId[i]);
                }
            }
            
            Integer page = Form.getInteger(request, "page");
            Integer resultsPerPage = Form.getInteger(request, "resultsPerPage");
            
            if (resultsPerPage == null) {
                resultsPerPage = RESULTS_PER_PAGE;
            }
            else if ( resultsPerPage < 1 ) {
                resultsPerPage = RESULTS_PER_PAGE;
            }
            else if ( resultsPerPage > 1000 ) {
                resultsPerPage = 1000;
            }
            
            request.setAttribute("resultsPerPage", resultsPerPage);
            
            Integer start = null;
            if (page != null) {
                start = new Integer(page * resultsPerPage);
            }
            else {
                start = new Integer(0);
            }

            // Project ids that restore nothing are skipped both here and in the merge loop, so the
            // summed count and the walk cover the same projects.
            int numResults = 0;
            
            if (projectId != null && projectId.length > 0) {
                for (int i = 0; i < projectId.length; i++) {
                    if ( projects[i] != null ) {
                        numResults += jobTraceFactory.getAllMiscCountForProject(projects[i]);
                    }
                }
            }
            else {
                // The cast gives the null argument the Project static type, selecting the
                // Project-typed parameter of the call.
                numResults = jobTraceFactory.getAllMiscCountForProject((Project) null);
            }
            
            int numPages = (numResults / resultsPerPage);
            if ((numResults % resultsPerPage) != 0) {
                numPages++;
            }
            // A page past the end is moved back to the last page; with zero results start stays at
            // 0.
            if (page != null && page > numPages - 1) {
                page = new Integer(numPages - 1);
                start = new Integer(Math.max(0, page) * resultsPerPage);
            }

            if (projectId != null && projectId.length > 0) {
                request.setAttribute("project_list", projects);
            }
            request.setAttribute("numPages", new Integer(numPages));
            
            // Room for the rows from start, capped at one page; filled by the merge below or
            // replaced by the single query.
            VanillaJobTrace[] jobs = new VanillaJobTrace[Math.min(numResults - start, resultsPerPage)];
            
            if (projectId != null && projectId.length > 0) {
                int summaryPosition = 0;
                for (int i = 0; i < projectId.length; i++) {
                    if ( projects[i] != null ) {
                        int aSize = jobTraceFactory.getAllMiscCountForProject(projects[i]);

                        if (aSize <= start) {
                            start = start - aSize;
                            continue;
                        }
                        else {
                            // Reads this project's traces from its own offset; later projects
                            // start from offset 0 once start has been reset.
                            VanillaJobTrace[] tempSums = jobTraceFactory.restoreAllMiscForProject(projects[i], start, resultsPerPage);
                            System.arraycopy(tempSums, 0, jobs, summaryPosition, Math.min(jobs.length - summaryPosition, Math.min(resultsPerPage, aSize - start)));
                            summaryPosition += Math.min(jobs.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            resultsPerPage = resultsPerPage - Math.min(jobs.length - summaryPosition, Math.min(resultsPerPage, aSize - start));
                            start = 0;
                        }
                    }
                }
            }
            else {
                jobs = jobTraceFactory.restoreAllMiscForProject((Project) null, start, resultsPerPage);
            }

            request.setAttribute(KEY_MISC_JOBS, jobs);
        }
        
        return new ForwardResponse(jspUrl("miscJobs"));
    }

    
    /**
     * Deletes each checked job trace and records both persistence and delete failures under
     * job_trace_id, continuing with the other ids.
     */
    public DynamicResponse deleteMiscJobs(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        String[] deletedIds = request.getParameterValues("job_trace_id");
        if (deletedIds != null) {
            for (String deletedId : deletedIds) {
                try {
                    VanillaJobTraceFactory.getInstance()
                            .restore(new Long(deletedId)).delete();
                }
                catch (PersistenceException pe) {
                    errors.addFieldError("job_trace_id", pe.getMessage());
                }
                catch (UnableToDeleteException e) {
                    errors.addFieldError("job_trace_id", e.getMessage());
                }
            }
        }

        // Redirects to the misc job list with the same filters and "search", so it lists again,
        // with errors passed in the session.
        return new RedirectResponse(methodUrl("viewMiscJobs"))
            .addSessionAttr("errors", errors)
            .addParam("projectId", Form.getId(request, "projectId"))
            .addParam("page", Form.getId(request, "page"))
            .addParam("resultsPerPage", Form.getInteger(request, "resultsPerPage"))
            .addParam("search", "Search")
            .addParam("auto-complete-projectSearch", Form.get(request, "auto-complete-projectSearch"));
    }
    

    /**
     * Clamps a value into [minimum, maximum], where a null bound means no bound, and returns
     * defaultValue for a null value. A default outside the bounds throws IllegalArgumentException
     * even when value is not null. For example, 1500 with bounds 1 and 1000 gives 1000.
     */
    protected Long readValue(Long value, Long minimum, Long maximum, Long defaultValue) {
        long max = maximum == null ? Long.MAX_VALUE : maximum;
        long min = minimum == null ? Long.MIN_VALUE : minimum;

        if (defaultValue != null && (defaultValue < min || defaultValue > max) ) {
            throw new IllegalArgumentException(TranslateMessage
                    .translate("DefaultValueMustBeInRange"));
        }

        if (value == null) {
            return defaultValue;
        }

        // Math.min applies the upper bound first and Math.max the lower, so with min above max the
        // result is min.
        return Math.max(min, Math.min(max, value));
    }


    /**
     * Integer form of the clamp above with the same rules: -3 with minimum 0 and maximum 100 gives
     * 0, and null with default 40 gives 40.
     */
    protected Integer readValue(Integer value, Integer minimum, Integer maximum, Integer defaultValue) {
        int max = maximum == null ? Integer.MAX_VALUE : maximum;
        int min = minimum == null ? Integer.MIN_VALUE : minimum;

        if (defaultValue != null
        && (defaultValue < min || defaultValue > max)) {
            throw new IllegalArgumentException(TranslateMessage
                    .translate("DefaultValueMustBeInRange"));
        }

        if (value == null) {
            return defaultValue;
        }

        // As in the Long form, the upper bound is applied first and the lower bound last.
        return Math.max(min, Math.min(max, value));
    }
}
