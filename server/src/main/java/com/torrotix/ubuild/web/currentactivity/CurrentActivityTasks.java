/*
 * Serves the current-activity web pages and their JSON endpoints: a combined list of running
 * workflow cases and their active jobs, paged agent activity, bulk actions on cases (abort,
 * suspend, resume, prioritize) and saving or deleting activity filters. getCurrentActivity writes
 * its JSON array by hand. It emits each case summary row, follows it with rows for jobs whose
 * workflow case id matches, and then puts jobs that have no case id under a translated
 * miscellaneous heading. Filter state comes from request parameters through getActivityFilter,
 * which the list, page-view, save and delete handlers all share. The bulk action handlers loop
 * over the posted workflow_case_id values and collect per-id messages and one success flag into a
 * small JSON object.
 */
package com.torrotix.ubuild.web.currentactivity;

import com.google.gson.Gson;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.dashboard.ActiveJobDetail;
import com.torrotix.ubuild.dashboard.BuildLifeActivitySummary;
import com.torrotix.ubuild.dashboard.DashboardFactory;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFactory;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilter;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterBy;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterCriteria;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterFactory;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityGroupBy;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivitySummary;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowCaseFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.web.PageState;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.rest.agent.AgentActivityUtil;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Public methods with a request/response signature return a DynamicResponse and are addressed by
 * URLs that methodUrl builds from this class's controller URL and the method name. The breadcrumb
 * trail comes from Trailable.
 */
public class CurrentActivityTasks implements Trailable {
    
    protected static final Logger log = Logger.getLogger(CurrentActivityTasks.class.getName());
        
    /**
     * Number of agent-activity rows per page handed to PageState in getCurrentActivityAgents.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Prefix for PageState request keys, so the agent pager's state does not clash with other
     * pagers on the same request.
     */
    private static final String ACTIVITY = "activity";

    /**
     * Appends "/" and the method name to the class URL, so methodUrl("viewAgents") gives the class
     * URL followed by "/viewAgents". The action handlers use it for their redirects back to a
     * view.
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(CurrentActivityTasks.class) + "/" + method;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The request is not consulted: every page of this class gets the same current-activity
        // crumb trail.
        BreadCrumbTrail trail = null;
  
        trail = BreadCrumbTrail.createCurrentActivityCrumbTrail();
        
        return trail;
    }
    
    /**
     * Builds the JSON list behind the current-activity grid as {"response":{"results":[...]}}.
     * Rows come in this order: each case summary (in the order the factory returns them), then the
     * jobs of that case, then a miscellaneous header row and any jobs not tied to a case. Every
     * row has the same keys (id, groupId, name1 to name6 and so on), so the client can show all
     * row kinds in one table.
     */
    public DynamicResponse getCurrentActivity(HttpServletRequest request,
            HttpServletResponse response)
                    throws Exception {
        
        DashboardFactory dashboardFact = DashboardFactory.getInstance();
        
        CurrentActivityFilter filter = getActivityFilter(request);
        
        // The summaries are already narrowed by the filter. Jobs are not filtered, which is why
        // unmatched case jobs are pruned below.
        CurrentActivitySummary[] activity = CurrentActivityFactory.getInstance().
                getCurrentActivitySummary(filter);
        
        // A mutable copy is needed because matched jobs are removed while iterating, so each job
        // is emitted at most once.
        List<ActiveJobDetail> jobList = new ArrayList<ActiveJobDetail>();
        // Only running, queued and waiting-on-agents jobs are fetched; the second argument is
        // passed as null.
        ActiveJobDetail[] activeJobs = dashboardFact.getActiveJobsByStatus(
                new JobStatusEnum[] {JobStatusEnum.RUNNING, JobStatusEnum.QUEUED,
                        JobStatusEnum.WAITING_ON_AGENTS}, null);
        Collections.addAll(jobList, activeJobs);

        // Use the status name as the step name for queued and waiting jobs
        for (ActiveJobDetail job : jobList) {
            if (JobStatusEnum.QUEUED.equals(job.getJobStatus()) ||
                    JobStatusEnum.WAITING_ON_AGENTS.equals(job.getJobStatus())) {
                job.setLastStepName(job.getJobStatus().getName());
            }
        }
        
        // Every row is followed by a comma, and the last one is cut off after all rows are
        // written. Building the text in this order keeps the array valid without tracking the
        // first element.
        StringBuilder result = new StringBuilder("{");

        result.append("\"response\":{\"results\":[");
        
        // The group id is computed once per summary and reused for its job rows, so the client
        // groups a case and its jobs together.
        for (CurrentActivitySummary summary : activity) {
            String groupId = getGroupId(summary, filter.getGroupBy());
            toJSON(summary, groupId, result);
            result.append(",");
            // A fresh iterator scans the remaining jobs for each summary. Removing a matched job
            // keeps it from being matched again and shrinks the list for later summaries.
            Iterator<ActiveJobDetail> jobIterator = jobList.iterator();
            while (jobIterator.hasNext()) {
                ActiveJobDetail jobDetail = jobIterator.next();
                if (summary.getCaseId().equals(jobDetail.getWorkflowCaseId())) {
                    jobIterator.remove();
                    toJSON(summary, jobDetail, groupId, result);
                    result.append(",");
                }
            }
        }
        
        // Jobs still carrying a case id belong to cases the filter left out, so they are dropped.
        // Only jobs with no case id remain as miscellaneous jobs.
        Iterator<ActiveJobDetail> jobIterator = jobList.iterator();
        while (jobIterator.hasNext()) {
            ActiveJobDetail jobDetail = jobIterator.next();
            if (jobDetail.getWorkflowCaseId() != null) {
                jobIterator.remove();
            }
        }
        
        // This is true exactly when at least one row, and so at least one trailing comma, was
        // written. An empty result therefore yields "results":[] with nothing deleted.
        boolean hasActivity = activity.length > 0 || jobList.size() > 0;
        
        if (jobList.size() > 0) {
            // A null job detail makes the three-argument toJSON write the header row for the
            // miscellaneous group rather than a job row.
            toJSON((ActiveJobDetail) null, TranslateMessage.translate("MiscellaneousJobs"), result);
            result.append(",");
        }
        for (ActiveJobDetail jobDetail : jobList) {
            toJSON(jobDetail, TranslateMessage.translate("MiscellaneousJobs"), result);
            result.append(",");
        }
        
        // With one summary and no jobs, the builder ends in "[{...}," at this point. Deleting the
        // last character leaves "[{...}" before "]}}" is appended.
        if (hasActivity) {
            // remove trailing comma
            result.delete(result.length() - 1, result.length());
        }
        
        result.append("]}}");
        
        // no-cache keeps the browser from reusing a stale activity list when the grid is
        // refreshed.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", result.toString());
    }
    
    /**
     * Chooses the grouping label for a case. A null groupBy gives the raw case id, so case 42
     * gives "42". Context gives the translated RequestContextId text with the context id, Project
     * gives the project name, Stamp gives the latest stamp value, and any other value gives the
     * translated ProcessExecutionId text with the case id. A null project name or stamp is later
     * written as "" by getJSONValue.
     */
    protected String getGroupId(CurrentActivitySummary summary,
            CurrentActivityGroupBy groupBy) {
        String groupId = null;
        if (groupBy == null) {
            groupId = String.valueOf(summary.getCaseId());
        }
        else {
            switch (groupBy) {
                case Context: {
                    groupId = TranslateMessage.translate("RequestContextId",
                            String.valueOf(summary.getRequestContextId()));
                    break;
                }
                case Project: {
                    groupId = summary.getProjectName();
                    break;
                }
                case Stamp: {
                    groupId = summary.getLatestStampValue();
                    break;
                }
                default: {
                    groupId = TranslateMessage.translate("ProcessExecutionId", String.valueOf(summary.getCaseId()));
                    break;
                }
            }
        }
        
        return groupId;
    }
    
    /**
     * Writes one case-level row. The case fields fill the named keys, and name1 to name6 repeat
     * project, workflow, an empty agent column, start date, duration and status. This lets case
     * and job rows share the generic columns, and jobTraceId is written as "" because the row
     * belongs to no job.
     */
    protected void toJSON(CurrentActivitySummary summary, String groupId, StringBuilder s) {
        BuildRequestStatusEnum requestStatus = summary.getRequestStatus();
        // A case with no build request status is shown as the text N/A rather than an empty value.
        String requestStatusName = requestStatus == null ?
                "N/A" : requestStatus.getName();
        
        // startDateString stays null when the case has no start date, and getJSONValue then writes
        // it as "".
        DateFormat df = DateHelper.getInstance().getShortDateTimeFormat();
        String startDateString = null;
        Date startDate =  summary.getStartDate();
        if (startDate != null) {
            startDateString = df.format(startDate);
        }
        
        String duration = summary.getDurationSinceStart();
        
        s.append("{");
        s.append("\"id\":").append(getJSONValue(summary.getCaseId())).append(",");
        s.append("\"groupId\":").append(getJSONValue(groupId)).append(",");
        s.append("\"requestId\":").append(getJSONValue(summary.getRequestId())).append(",");
        s.append("\"requestSource\":").append(getJSONValue(summary.getRequestSource().name())).append(",");
        s.append("\"requestStatus\":").append(getJSONValue(requestStatusName)).append(",");
        s.append("\"requestContextId\":").append(getJSONValue(summary.getRequestContextId())).append(",");
        s.append("\"buildLifeId\":").append(getJSONValue(summary.getBuildLifeId())).append(",");
        s.append("\"projectId\":").append(getJSONValue(summary.getProjectId())).append(",");
        s.append("\"projectName\":").append(getJSONValue(summary.getProjectName())).append(",");
        s.append("\"workflowId\":").append(getJSONValue(summary.getWorkflowId())).append(",");
        s.append("\"workflowName\":").append(getJSONValue(summary.getWorkflowName())).append(",");
        s.append("\"status\":").append(getJSONValue(summary.getStatus().getName())).append(",");
        s.append("\"statusColor\":").append(getJSONValue(summary.getStatus().getColor())).append(",");
        s.append("\"stamp\":").append(getJSONValue(summary.getLatestStampValue())).append(",");
        s.append("\"priority\":").append(getJSONValue(summary.getPriority().getName())).append(",");
        s.append("\"startDate\":").append(getJSONValue(startDateString)).append(",");
        // The start time is passed as a Long, so Gson writes it as a bare JSON number of epoch
        // milliseconds. With no start date it becomes "".
        s.append("\"startDateMS\":").append(getJSONValue(startDate != null ? Long.valueOf(startDate.getTime()) : null)).append(",");
        s.append("\"duration\":").append(getJSONValue(duration)).append(",");
        // The three permission flags are appended directly as unquoted true or false.
        s.append("\"canAbort\":").append(summary.getCanAbort()).append(",");
        s.append("\"canSuspendResume\":").append(summary.getCanSuspendResume()).append(",");
        s.append("\"canPrioritize\":").append(summary.getCanPrioritize()).append(",");
        // per-job trace attributes
        s.append("\"jobTraceId\":").append(getJSONValue(null)).append(",");
        // generic job details
        s.append("\"name1\":").append(getJSONValue(summary.getProjectName())).append(",");
        s.append("\"name2\":").append(getJSONValue(summary.getWorkflowName())).append(",");
        s.append("\"name3\":").append("\"\"").append(",");
        s.append("\"name4\":").append(getJSONValue(startDateString)).append(",");
        s.append("\"name5\":").append(getJSONValue(duration)).append(",");
        s.append("\"name6\":").append(getJSONValue(summary.getStatus().getName()));
        s.append("}");
    }
    
    /**
     * Writes one job row nested under its case. The request, project, workflow, priority and
     * permission fields come from the case summary; statusColor, jobTraceId and name1 to name6
     * come from the job. stamp is always "" so the stamp shows only on the case row.
     */
    protected void toJSON(CurrentActivitySummary summary,
            ActiveJobDetail jobDetail, String groupId, StringBuilder s) {
        BuildRequestStatusEnum requestStatus = summary.getRequestStatus();
        String requestStatusName = requestStatus == null ?
                "N/A" : requestStatus.getName();
        
        DateFormat df = DateHelper.getInstance().getShortDateTimeFormat();
        // The startDate key carries the case's start time, while the job's own trace start time
        // goes to name4 and startDateMS.
        String workflowStartDate = df.format(summary.getStartDate());
        String workflowDuration = summary.getDurationSinceStart();
        
        String startDate = null;
        String startDateMS = null;
        // startDateMS is built as a String here, so Gson quotes it: a trace time of 12345 ms is
        // written as "12345", whereas the summary row writes the bare number 12345.
        if (jobDetail.getJobTraceStartDate() != null) {
            startDate = df.format(jobDetail.getJobTraceStartDate());
            startDateMS = String.valueOf(jobDetail.getJobTraceStartDate().getTime());
        }
        
        s.append("{");
        s.append("\"id\":").append(getJSONValue(summary.getCaseId())).append(",");
        s.append("\"groupId\":").append(getJSONValue(groupId)).append(",");
        s.append("\"requestId\":").append(getJSONValue(summary.getRequestId())).append(",");
        s.append("\"requestSource\":").append(getJSONValue(summary.getRequestSource().name())).append(",");
        s.append("\"requestStatus\":").append(getJSONValue(requestStatusName)).append(",");
        s.append("\"requestContextId\":").append(getJSONValue(summary.getRequestContextId())).append(",");
        s.append("\"buildLifeId\":").append(getJSONValue(summary.getBuildLifeId())).append(",");
        s.append("\"projectId\":").append(getJSONValue(summary.getProjectId())).append(",");
        s.append("\"projectName\":").append(getJSONValue(summary.getProjectName())).append(",");
        s.append("\"workflowId\":").append(getJSONValue(summary.getWorkflowId())).append(",");
        s.append("\"workflowName\":").append(getJSONValue(summary.getWorkflowName())).append(",");
        s.append("\"status\":").append(getJSONValue(summary.getStatus().getName())).append(",");
        s.append("\"statusColor\":").append(getJSONValue(jobDetail.getJobStatus().getColor())).append(",");
        s.append("\"stamp\":").append(getJSONValue(null)).append(",");
        s.append("\"priority\":").append(getJSONValue(summary.getPriority().getName())).append(",");
        s.append("\"startDate\":").append(getJSONValue(workflowStartDate)).append(",");
        s.append("\"startDateMS\":").append(getJSONValue(startDateMS)).append(",");
        s.append("\"duration\":").append(getJSONValue(workflowDuration)).append(",");
        s.append("\"canAbort\":").append(summary.getCanAbort()).append(",");
        s.append("\"canSuspendResume\":").append(summary.getCanSuspendResume()).append(",");
        s.append("\"canPrioritize\":").append(summary.getCanPrioritize()).append(",");
        // per-job trace attributes
        s.append("\"jobTraceId\":").append(getJSONValue(jobDetail.getJobTraceId())).append(",");
        // generic job details
        s.append("\"name1\":").append(getJSONValue(jobDetail.getJobName())).append(",");
        s.append("\"name2\":").append(getJSONValue(jobDetail.getLastStepName())).append(",");
        s.append("\"name3\":").append(getJSONValue(jobDetail.getAgentName())).append(",");
        s.append("\"name4\":").append(getJSONValue(startDate)).append(",");
        s.append("\"name5\":").append(getJSONValue(jobDetail.getDurationStr())).append(",");
        s.append("\"name6\":").append(getJSONValue(jobDetail.getJobStatus().getName()));
        s.append("}");
    }
    
    /**
     * Writes a miscellaneous-group row. With a null jobDetail it is the group header; otherwise it
     * is a job that belongs to no workflow case. All case-level fields are literal empty strings
     * and the permission flags are false, so the client offers no case actions on these rows. This
     * row kind also carries the envId and envName keys, which are empty.
     */
    protected void toJSON(ActiveJobDetail jobDetail, String groupId, StringBuilder s) {
        DateFormat df = DateHelper.getInstance().getShortDateTimeFormat();
        String startDate = null;
        // The header row has no start date, so name4 is written as "".
        if (jobDetail != null && jobDetail.getJobTraceStartDate() != null) {
            startDate = df.format(jobDetail.getJobTraceStartDate());
        }
        
        s.append("{");
        s.append("\"id\":\"\",");
        s.append("\"groupId\":").append(getJSONValue(groupId)).append(",");
        s.append("\"requestId\":\"\",");
        s.append("\"requestSource\":\"\",");
        s.append("\"requestStatus\":\"\",");
        s.append("\"requestContextId\":\"\",");
        s.append("\"buildLifeId\":\"\",");
        s.append("\"projectId\":\"\",");
        // The project name is the fixed English text, while the group id passed in by
        // getCurrentActivity is the translated MiscellaneousJobs message.
        s.append("\"projectName\":").append(getJSONValue("Miscellaneous Jobs")).append(",");
        s.append("\"workflowId\":\"\",");
        s.append("\"workflowName\":\"\",");
        s.append("\"envId\":\"\",");
        s.append("\"envName\":\"\",");
        s.append("\"status\":\"\",");
        s.append("\"statusColor\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getJobStatus().getColor())).append(",");
        s.append("\"stamp\":\"\",");
        s.append("\"priority\":\"\",");
        s.append("\"startDate\":\"\",");
        s.append("\"startDateMS\":\"\",");
        s.append("\"duration\":\"\",");
        s.append("\"canAbort\":false,");
        s.append("\"canSuspendResume\":false,");
        s.append("\"canPrioritize\":false,");
        // per-job trace attributes
        s.append("\"jobTraceId\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getJobTraceId())).append(",");
        // generic job details
        s.append("\"name1\":").append(getJSONValue(jobDetail == null ?
                "Miscellaneous Jobs" :
                    (jobDetail.getJobName() != null ? jobDetail.getJobName() : String.valueOf(jobDetail.getJobTraceId())))).append(",");
        s.append("\"name2\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getLastStepName())).append(",");
        s.append("\"name3\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getAgentName())).append(",");
        s.append("\"name4\":").append(getJSONValue(startDate)).append(",");
        s.append("\"name5\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getDurationStr())).append(",");
        s.append("\"name6\":").append(getJSONValue(jobDetail == null ? null : jobDetail.getJobStatus().getName()));
        s.append("}");
    }
    
    /**
     * Writes only "name":value. The caller supplies the surrounding braces and any separating
     * comma, as the action handlers do with append(", ").
     */
    protected void addJSONNameValuePair(StringBuilder sb, String name, Object value) {
        sb.append(getJSONValue(name)).append(":").append(getJSONValue(value));
    }
    
    /**
     * Gson quotes and escapes strings and writes numbers and booleans bare: 42 gives 42 and true
     * gives true. null is replaced by the empty string, so every key is present and none is ever
     * JSON null. A new Gson instance is created on each call.
     */
    protected String getJSONValue(Object value) {
        return new Gson().toJson(value == null ? "" : value);
    }
    
    /**
     * Filter parameters are applied to the filter object only for display here; nothing is stored.
     * The JSP receives the working filter, the current user's saved filters and the delayed build
     * requests as request attributes.
     */
    public DynamicResponse viewCurrentActivity(HttpServletRequest request,
                                               HttpServletResponse response) throws Exception {
        CurrentActivityFilter filter = getActivityFilter(request);
        
        request.setAttribute("currentFilter", filter);
        
        UBuildUser user = LoginTasks.getCurrentUser(request);
        
        request.setAttribute("savedFilters", CurrentActivityFilterFactory.getInstance().restoreAllForUser(user));
        
        request.setAttribute("delayedBuilds", BuildRequestFactory.getInstance().restoreDelayedBuilds());
        
        return new ForwardResponse("/WEB-INF/jsps/currentActivity/viewCurrentActivity.jsp");
    }
    
    public DynamicResponse viewAgents(HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, AttributeMissingException {
        // Puts the agent pager state into the request before forwarding, so the JSP can read the
        // current page.
        getCurrentActivityAgents(ACTIVITY, request);
        return new ForwardResponse("/WEB-INF/jsps/currentActivity/viewAgents.jsp");
    }

    /**
     * Loads the requested page from the request under the given prefix, queries agent activity for
     * it and records the result. If PageState then reports the page invalid, the query is repeated
     * with the page it now requests until the page is valid. This relies on PageState correcting
     * the page after setPageQueryResult. The final state is stored back into the request.
     */
    private void getCurrentActivityAgents(String prefix, HttpServletRequest request) throws PersistenceException {

        PageState pageState = new PageState(prefix, PAGE_SIZE,
                DateHelper.getInstance().getShortDateFormat());
        pageState.loadState(request);
        Page page = pageState.getRequestPage();
        AgentActivityUtil util = new AgentActivityUtil();
        PageQueryResult result = util.getAgentActivity(page);
        pageState.setPageQueryResult(result);
        while (!pageState.isPageValid()) {
            page = pageState.getRequestPage();
            result = util.getAgentActivity(page);
            pageState.setPageQueryResult(result);
        }
        pageState.storeState(request);
    }
    
    /**
     * This view, like the resources and lockable-resources views below, loads nothing and only
     * forwards to its JSP.
     */
    public DynamicResponse viewSchedules(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new ForwardResponse("/WEB-INF/jsps/currentActivity/viewSchedules.jsp");
    }
    
    public DynamicResponse viewResources(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new ForwardResponse("/WEB-INF/jsps/currentActivity/viewResources.jsp");
    }
    
    public DynamicResponse viewLockableResources(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return new ForwardResponse("/WEB-INF/jsps/currentActivity/viewLockableResources.jsp");
    }
    
    /**
     * Requires the SYSTEM_TAB permission, then frees an agent working directory by releasing every
     * lock held on its lockable resource. getOrCreateForAgentWorkDir may create the resource
     * record when none exists yet. Afterwards the browser is redirected to the agents view.
     */
    public DynamicResponse revokeAgentDirectory(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
        
        Long agentId = Form.getId(request, "agent_id");
        String directory = Form.get(request, "directory");
        
        Agent agent = AgentFactory.getInstance().restore(agentId);
        
        LockableResource workDirRes = LockableResourceFactory.getInstance()
                .getOrCreateForAgentWorkDir(agent, directory);
        
        LockManager lm = LockManagerService.getLockManager();
        List<Lock> lockList = lm.getAllLocksForResource(workDirRes);
        for (Lock lock : lockList) {
            lock.release();
        }
        
        return new RedirectResponse(methodUrl("viewAgents"));
    }
    
    /**
     * Aborts each posted workflow case on its own, so one failure does not stop the rest. The
     * response has the form {"response":{"success":...,"message":...}}, with one message line per
     * id. success is false if any id failed. For example, ids 5 and 6 where 6 is already aborted
     * give success false, an aborting line for 5 and a failure line for 6.
     */
    public DynamicResponse abortWorkflow(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder responseContent = new StringBuilder("{\"response\":{");
        
        Long[] workflowCaseIds = Form.getIdArray(request, "workflow_case_id");
        
        boolean isSuccess = true;
        StringBuilder message = new StringBuilder();
        
        for (Long workflowCaseId : workflowCaseIds) {
            try {
                WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(workflowCaseId);
                
                // A null restore is reported with one message that covers both a missing case and
                // a case the user may not see.
                if (workflowCase == null) {
                    throw new Exception(TranslateMessage.translate("ProcessNotFoundOrAllowedException", String.valueOf(workflowCaseId)));
                }
                
                if (workflowCase.isAborted()) {
                    throw new Exception(TranslateMessage.translate("ProcessAlreadyAbortedException", String.valueOf(workflowCaseId)));
                }
                
                WorkflowService.getInstance().abort(workflowCase);
                message.append(TranslateMessage.translate("ProcessIsAborting", String.valueOf(workflowCaseId))).append("\n");
            }
            catch (Exception e) {
                // Any failure, including the deliberate exceptions above, is logged and then
                // turned into a message line rather than propagated.
                log.error(e.getMessage(), e);
                isSuccess = false;
                // The id and the error text are joined with "|" into one argument for the
                // translated failure message.
                message.append(TranslateMessage.translate("ProcessFailedToAbort", String.valueOf(workflowCaseId) + "|" + e.getMessage())).append("\n");
            }
        }
        
        addJSONNameValuePair(responseContent, "success", isSuccess);
        addJSONNameValuePair(responseContent.append(", "), "message", message.toString());
        responseContent.append("}}");
        
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", responseContent.toString());
    }
    
    /**
     * Only administrators may use this; anyone else gets a SecurityException before anything is
     * aborted. Every active build life's case is aborted, and summaries whose case no longer
     * restores are skipped. There is no per-case catch, so an exception from abort ends the loop
     * and propagates.
     */
    public DynamicResponse abortAllWorkflows(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!LoginTasks.getCurrentUser(request).isAdmin()) {
            throw new SecurityException(TranslateMessage.translate("AbortAllException"));
        }
        DashboardFactory dashboardFact = DashboardFactory.getInstance();
        
        BuildLifeActivitySummary[] buildLifeSumArray =
                dashboardFact.getActiveBuildLifeActivitySummaries();
        
        for (BuildLifeActivitySummary activity : buildLifeSumArray) {
            WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(activity.getCaseId());
            
            if (workflowCase != null) {
                WorkflowService.getInstance().abort(workflowCase);
            }
        }
        
        DynamicResponse result = new RedirectResponse(methodUrl("viewCurrentActivity"));
        return result;
    }
    
    /**
     * Works per id like abortWorkflow, but first records on the build request which user asked for
     * the suspension.
     */
    public DynamicResponse suspendWorkflow(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder responseContent = new StringBuilder("{\"response\":{");
        
        Long[] workflowCaseIds = Form.getIdArray(request, "workflow_case_id");
        
        boolean isSuccess = true;
        StringBuilder message = new StringBuilder();
        
        for (Long workflowCaseId : workflowCaseIds) {
            try {
                WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(workflowCaseId);
                
                if (workflowCase == null) {
                    throw new Exception(TranslateMessage.translate("ProcessNotFoundOrAllowedException", String.valueOf(workflowCaseId)));
                }
                
                //todo: verify can be suspended
                BuildRequest buildRequest = workflowCase.getRequest();
                UBuildUser user = LoginTasks.getCurrentUser(request);
                
                buildRequest.logMessage("Suspending workflow by user " + user.getName());
                buildRequest.setDirty();
                // The log entry is committed before suspend is called, so it is stored even when
                // suspend then throws.
                UnitOfWork.getCurrent().commit();
                
                WorkflowService.getInstance().suspend(workflowCase);
                message.append(TranslateMessage.translate("ProcessIsSuspending", String.valueOf(workflowCaseId))).append("\n");
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                isSuccess = false;
                message.append(TranslateMessage.translate("ProcessFailedToSuspend", String.valueOf(workflowCaseId) + "|" + e.getMessage())).append("\n");
            }
        }
        
        addJSONNameValuePair(responseContent, "success", isSuccess);
        addJSONNameValuePair(responseContent.append(", "), "message", message.toString());
        responseContent.append("}}");
        
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", responseContent.toString());
    }
    
    /**
     * Mirrors suspendWorkflow: the user's request is logged and committed on the build request,
     * then the case is resumed, with per-id messages and one success flag.
     */
    public DynamicResponse resumeWorkflow(HttpServletRequest request, HttpServletResponse response) {
        StringBuilder responseContent = new StringBuilder("{\"response\":{");
        
        Long[] workflowCaseIds = Form.getIdArray(request, "workflow_case_id");
        
        boolean isSuccess = true;
        StringBuilder message = new StringBuilder();
        
        for (Long workflowCaseId : workflowCaseIds) {
            try {
                WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(workflowCaseId);
                
                if (workflowCase == null) {
                    throw new Exception(TranslateMessage.translate("ProcessNotFoundOrAllowedException", String.valueOf(workflowCaseId)));
                }
                
                //todo: verify can be resumed
                BuildRequest buildRequest = workflowCase.getRequest();
                UBuildUser user = LoginTasks.getCurrentUser(request);
                
                buildRequest.logMessage("Resuming workflow by user " + user.getName());
                buildRequest.setDirty();
                UnitOfWork.getCurrent().commit();
                
                WorkflowService.getInstance().resume(workflowCase);
                message.append(TranslateMessage.translate("ProcessIsResuming", String.valueOf(workflowCaseId))).append("\n");
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                isSuccess = false;
                message.append(TranslateMessage.translate("ProcessFailedToResume", String.valueOf(workflowCaseId) + "|" + e.getMessage())).append("\n");
            }
        }
        
        addJSONNameValuePair(responseContent, "success", isSuccess);
        addJSONNameValuePair(responseContent.append(", "), "message", message.toString());
        responseContent.append("}}");
        
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", responseContent.toString());
    }
    
    /**
     * Raises each posted case to HIGH priority, after logging and committing the requesting user
     * on its build request. Failures are caught per id as in the other bulk actions.
     */
    public DynamicResponse prioritizeWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        StringBuilder responseContent = new StringBuilder("{\"response\":{");
        
        Long[] workflowCaseIds = Form.getIdArray(request, "workflow_case_id");
        
        boolean isSuccess = true;
        StringBuilder message = new StringBuilder();
        
        for (Long workflowCaseId : workflowCaseIds) {
            try {
                WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restore(workflowCaseId);
                
                if (workflowCase == null) {
                    throw new Exception(TranslateMessage.translate("ProcessNotFoundOrAllowedException", String.valueOf(workflowCaseId)));
                }
                
                BuildRequest buildRequest = workflowCase.getRequest();
                UBuildUser user = LoginTasks.getCurrentUser(request);
                
                buildRequest.logMessage("Prioritizing process by user " + user.getName());
                buildRequest.setDirty();
                UnitOfWork.getCurrent().commit();
                
                WorkflowService.getInstance().prioritize(workflowCase, WorkflowPriorityEnum.HIGH);
                message.append(TranslateMessage.translate("ProcessIsPrioritized", String.valueOf(workflowCaseId))).append("\n");
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                isSuccess = false;
                message.append(TranslateMessage.translate("ProcessFailedToPrioritize", String.valueOf(workflowCaseId) + "|" + e.getMessage())).append("\n");
            }
        }
        
        addJSONNameValuePair(responseContent, "success", isSuccess);
        addJSONNameValuePair(responseContent.append(", "), "message", message.toString());
        responseContent.append("}}");
        
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("application/json", responseContent.toString());
    }
    
    /**
     * A missing buildRequestId or an id that restores to null does nothing, and the user is
     * redirected to the activity view either way.
     */
    public DynamicResponse abortBuildRequest(HttpServletRequest request,
            HttpServletResponse response)
                    throws PersistenceException {
        Long abortId = Form.getId(request, "buildRequestId");
        
        if (abortId != null) {
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(abortId);
            
            if (buildRequest != null) {
                BuildService.getInstance().abortBuildRequest(buildRequest);
            }
        }
        
        return new RedirectResponse(methodUrl("viewCurrentActivity"));
    }
    
    /**
     * Applies the request parameters to a new or restored filter, stores it and commits. The
     * response then returns the filter's id and name as
     * {"response":{"success":true,"filter":{"id":...,"name":...}}}.
     */
    public DynamicResponse saveActivityFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CurrentActivityFilter filter = getActivityFilter(request);
        filter.store();
        
        UnitOfWork.getCurrent().commit();
        
        response.setHeader("Cache-Control", "no-cache");
        StringBuilder sb = new StringBuilder("{\"response\":{");
        addJSONNameValuePair(sb, "success", Boolean.TRUE);
        sb.append(", \"filter\":{");
        addJSONNameValuePair(sb, "id", filter.getId());
        addJSONNameValuePair(sb.append(","), "name", filter.getName());
        sb.append("}}}");
        return new ContentResponse("application/json", sb.toString());
    }
    
    /**
     * The same parameter parsing as the other handlers runs before the filter is deleted and the
     * unit of work is committed. The response carries only success true.
     */
    public DynamicResponse deleteActivityFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CurrentActivityFilter filter = getActivityFilter(request);
        filter.delete();
        
        UnitOfWork.getCurrent().commit();
        
        response.setHeader("Cache-Control", "no-cache");
        StringBuilder sb = new StringBuilder("{\"response\":{");
        addJSONNameValuePair(sb, "success", Boolean.TRUE);
        sb.append("}}");
        return new ContentResponse("application/json", sb.toString());
    }
    
    /**
     * Without a filterId, a new filter owned by the current unit-of-work user is created;
     * otherwise the saved filter is restored by id. Each parameter that is present then overrides
     * one part: the name, the grouping, or the whole criteria list. Absent parameters leave the
     * restored values as they were.
     */
    private CurrentActivityFilter getActivityFilter(HttpServletRequest request) throws PersistenceException {
        CurrentActivityFilter filter;
        
        Long filterId = Form.getId(request, "filterId");
        
        if (filterId == null) { // create new
            filter = new CurrentActivityFilter(UnitOfWork.getCurrent().getUser());
        }
        else { // edit existing
            filter = CurrentActivityFilterFactory.getInstance().restore(filterId);
        }
        
        String filterName = Form.get(request, "filterName");
        if (filterName != null) {
            filter.setName(filterName);
        }
        
        String groupByStr = Form.get(request, "groupBy");
        if (groupByStr != null) {
            CurrentActivityGroupBy groupBy = groupByStr == null ?
                    null : CurrentActivityGroupBy.valueByName(groupByStr);
            filter.setGroupBy(groupBy);
        }
        
        // Each filterBy value is "name:value", split at the first colon, so "X:a:b" gives
        // criterion X with the value "a:b". A value with no colon makes substring throw
        // StringIndexOutOfBoundsException. Sending any filterBy values clears the old criteria
        // first, so the posted set replaces the saved set entirely.
        String[] filterByArray = Form.getStringArray(request, "filterBy");
        if (filterByArray != null) {
            filter.clearFilterCriteria();
            for (String filterByStr : filterByArray) {
                CurrentActivityFilterBy filterBy = CurrentActivityFilterBy.valueByName(
                        filterByStr.substring(0, filterByStr.indexOf(":")));
                String filterValue = filterByStr.substring(filterByStr.indexOf(":") + 1);
                filter.addFilterCriteria(new CurrentActivityFilterCriteria(filterBy, filterValue));
            }
        }
        
        return filter;
    }
    
}
