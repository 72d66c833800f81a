/*
 * Handles the web actions for one build request: viewing it, drawing the graph of requests in its
 * batch, aborting it and raising the batch's priority. Each action first resolves the request
 * through getBuildRequest, which reuses the "buildRequest" attribute when it matches the
 * buildRequestId parameter and stores the result back there for the JSP and the breadcrumb trail.
 * Actions forward to JSPs under the buildrequest folder or redirect to other actions.
 */
package com.torrotix.ubuild.web.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.buildrequest.ContextStatusEnum;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.services.workflow.WorkflowService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.dashboard.DashboardTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BuildRequestTasks implements Trailable {
    /**
     * Builds the JSP path from the class's JSP base; for example, "viewGraph" gives the base
     * followed by /buildrequest/viewGraph.jsp.
     */
    private static String jspUrl(String jsp) {
        return ControllerServlet.classJspUrl(BuildRequestTasks.class)
               + "/buildrequest/" + jsp + ".jsp";
    }

    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(BuildRequestTasks.class)
               + "/" + method;
    }

    public static BuildRequest getBuildRequest(HttpServletRequest request)
            throws AttributeMissingException {
        BuildRequest result = null;

        Long buildRequest = Form.getId(request,
                "buildRequestId");

        result = (BuildRequest) request
            .getAttribute("buildRequest");

        // The parameter wins over the attribute: the stored request is reused only when no id is
        // given or its id equals the parameter, so id 7 with an attribute holding request 5
        // restores request 7.
        if (buildRequest != null
                && (result == null || !buildRequest.equals(result.getId()))) {
            try {
                // If restoring throws a PersistenceException, result keeps whatever the attribute
                // held, and the null check below decides whether to fail.
                result = BuildRequestFactory.getInstance().restore(buildRequest);
            }
            catch (PersistenceException e) {

            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("BuildRequestMissingException"));
        }

        // Storing the resolved request lets later calls within the same HTTP request, such as
        // getTrail, reuse it without another restore.
        request.setAttribute("buildRequest", result);
        return result;
    }

    public static BreadCrumbTrail getTrail(BuildRequest buildRequest) {
        BuildLife buildLife = buildRequest.getBuildLife();

        BreadCrumbTrail result;

        // The trail hangs under the build life when the request has one, otherwise under its
        // workflow, and ends with a link to this request's view page.
        if (buildLife != null) {
            result = BuildLifeTasks.getTrail(buildLife);
        }
        else {
            result = WorkflowTasks.getTrail(buildRequest.getWorkflow());
        }

        result
                .add(new BreadCrumb(
                        TranslateMessage.translate("BuildRequestLabel", buildRequest.getId().toString()),
                        methodUrl("viewBuildRequest")
                                + "?"
                                + "buildRequestId"
                                + "=" + buildRequest.getId()));

        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request)  {
        try {
            return getTrail(getBuildRequest(request));
        }
        catch (AttributeMissingException e) {
            // A request that cannot be resolved yields a null trail after the stack trace is
            // printed, rather than an exception.
            e.printStackTrace();
        }
        return null;
    }

    public DynamicResponse viewBuildRequest(HttpServletRequest request,
            HttpServletResponse response) throws AttributeMissingException {
    	// Called only to load the request into the "buildRequest" attribute for the JSP, or to
    	// throw when it cannot be found.
    	getBuildRequest(request);

        return new ForwardResponse(jspUrl("viewBuildRequest"));
    }

    public DynamicResponse viewBuildRequestGraph(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

    	BuildRequest buildRequest = getBuildRequest(request);

        // Requests without a batch id have no graph and are redirected to the plain view page.
        if (buildRequest.getRequestBatchId() != null) {
            TableDisplayableGraph<BuildRequest> requestGraph = new TableDisplayableGraph<BuildRequest>();
            BuildRequest[] contextRequests = BuildRequestFactory.getInstance().restoreAllForContext(buildRequest.getRequestBatchId());

            // All vertices are created in a first pass, so arcs added in the second pass can refer
            // to any request of the batch regardless of order.
            for (BuildRequest contextRequest : contextRequests) {
                requestGraph.createVertex(contextRequest);
            }

            for (BuildRequest contextRequest : contextRequests) {
                // Only requests raised as dependencies whose requester is itself a build request
                // get an arc from that parent to them.
                if (RequestSourceEnum.Dependency.equals(contextRequest.getRequestSource())
                    && contextRequest.getRequester() instanceof BuildRequest) {
                    BuildRequest parentRequest = (BuildRequest)contextRequest.getRequester();
                    requestGraph.addArc(parentRequest, contextRequest);
                }
            }

            requestGraph.calculateVertexSpacing();

            request.setAttribute("requestGraph", requestGraph);
            request.setAttribute("contextStatus", ContextStatusEnum.forRequest(buildRequest));

            return new ForwardResponse(jspUrl("viewGraph"));
        }
        else {
            return new RedirectResponse(methodUrl("viewBuildRequest"))
                .addParam("buildRequestId", buildRequest.getId());
        }
    }

    public DynamicResponse abortBuildRequest(HttpServletRequest request,
            HttpServletResponse response) throws AttributeMissingException {
        BuildService buildService = BuildService.getInstance();
        BuildRequest buildRequest = getBuildRequest(request);

        // After the build service is asked to abort, the user is sent to the dashboard rather than
        // back to this request.
        buildService.abortBuildRequest(buildRequest);

        return new RedirectResponse(DashboardTasks.methodUrl("viewDashboard"));
    }

    public DynamicResponse prioritizeRequestContext(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        UBuildUser user = LoginTasks.getCurrentUser(request);
        BuildRequest buildRequest = getBuildRequest(request);

        // Every request sharing the batch id is set to HIGH and logged with the current user's
        // name, and these changes are committed together before any workflow is touched.
        BuildRequest[] contextRequests = BuildRequestFactory.getInstance().restoreAllForContext(buildRequest.getRequestBatchId());
        for (BuildRequest contextRequest : contextRequests) {
            contextRequest.setPriority(WorkflowPriorityEnum.HIGH);
            contextRequest.logMessage("Prioritizing request by user " + user.getName());
        }
        UnitOfWork.getCurrent().commit();

        // In the second pass, only requests whose workflow case exists and is not complete are set
        // again, marked dirty and committed; each commit happens before the workflow service is
        // asked to prioritize that case.
        for (BuildRequest contextRequest : contextRequests) {
            WorkflowCase workflowCase = contextRequest.getWorkflowCase();
            if (workflowCase != null && !workflowCase.isComplete()) {
                contextRequest.setPriority(WorkflowPriorityEnum.HIGH);
                contextRequest.logMessage("Prioritizing workflow by user " + user.getName());
                contextRequest.setDirty();
                UnitOfWork.getCurrent().commit();
                WorkflowService wfService = WorkflowService.getInstance();
                wfService.prioritize(workflowCase, WorkflowPriorityEnum.HIGH);
            }
        }

        // The redirect back to the graph carries prioritizationSuccess=true for the page to read.
        return new RedirectResponse(methodUrl("viewBuildRequestGraph"))
            .addParam("buildRequestId", buildRequest.getId())
            .addParam("prioritizationSuccess", "true");

    }

}
