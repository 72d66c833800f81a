/*
 * Web controller tasks for job traces. Each view reads the numeric "job_trace_id" request value,
 * restores the trace through a factory, stores it as the "jobTrace" request attribute and evicts
 * it from the current unit of work. viewJobTrace and the breadcrumb links load the trace through
 * the base factory and redirect according to its subtype. The redirect targets viewPlainJobTrace
 * and viewBuildSummary then reload the trace through the matching subtype factory and forward to a
 * JSP. abortBuildRequest aborts the build request behind a vanilla trace and then redirects back
 * to the plain view.
 */
package com.torrotix.ubuild.web.jobs;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.ubuild.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.build.BuildService;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.project.BuildLifeTasks;
import com.torrotix.ubuild.web.project.ProjectTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A collection of tasks for working with jobs.
 */
public class JobTasks implements Trailable {

    protected static final Logger log = Logger.getLogger(JobTasks.class);

    /**
     * Appends "/" and the method name to this controller's class URL, so methodUrl("viewJobTrace")
     * gives the class URL followed by "/viewJobTrace"; the breadcrumb links and every redirect
     * here are built this way.
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(JobTasks.class) + "/" + method;
    }

    /**
     * Restores through the build-life factory. When the id is absent or the restore fails, an
     * AttributeMissingException is thrown instead of returning null.
     */
    public static JobTrace getBuildLifeJobTrace(HttpServletRequest request) throws AttributeMissingException {
        JobTrace result = null;
        Long id = Form.getId(request, "job_trace_id");
        if (id != null) {
            // A PersistenceException is swallowed here, so it reaches the null check below and
            // surfaces as AttributeMissingException.
            try {
                result = BuildLifeJobTraceFactory.getInstance().restore(id);
            } catch (PersistenceException e) {
                // TODO: handle when jobtrace not found
            }
            // The attribute is set before the null check, so a failed restore leaves a null
            // "jobTrace" attribute on the request.
            request.setAttribute("jobTrace", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("JobTraceNotFoundException"));
        }
        // Evict the instance from the Unit Of Work
        UnitOfWork.getCurrent().evict(result);
        return result;
    }

    /**
     * Same steps as getBuildLifeJobTrace, but restores through the vanilla factory;
     * viewPlainJobTrace depends on it.
     */
    public static JobTrace getVanillaJobTrace(HttpServletRequest request) throws AttributeMissingException {
        JobTrace result = null;
        Long id = Form.getId(request, "job_trace_id");
        if (id != null) {
            try {
                result = VanillaJobTraceFactory.getInstance().restore(id);
            } catch (PersistenceException e) {
                // TODO: handle when jobtrace not found
            }
            request.setAttribute("jobTrace", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("JobTraceNotFoundException"));
        }
        // Evict the instance from the Unit Of Work
        UnitOfWork.getCurrent().evict(result);
        return result;
    }

    /**
     * Uses the base factory, so it accepts any trace subtype; viewJobTrace and the Trailable trail
     * use it before the subtype is known.
     */
    private static JobTrace getJobTrace(HttpServletRequest request) throws AttributeMissingException {
        JobTrace result = null;
        Long id = Form.getId(request, "job_trace_id");
        if (id != null) {
            try {
                result = JobTraceFactory.getBaseInstance().restore(id);
            } catch (PersistenceException e) {
                // TODO: handle when jobtrace not found
            }
            request.setAttribute("jobTrace", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("JobTraceNotFoundException"));
        }
        // Evict the instance from the Unit Of Work
        UnitOfWork.getCurrent().evict(result);
        return result;
    }

    public static BreadCrumbTrail getTrail(JobTrace jobtrace) {
        BreadCrumbTrail trail;
        // A build-life trace extends its build life's trail. Any other trace extends its project's
        // trail, or the dashboard trail when it has no project.
        if (jobtrace instanceof BuildLifeJobTrace) {
            BuildLifeJobTrace bj = (BuildLifeJobTrace) jobtrace;
            trail = BuildLifeTasks.getTrail(bj.getBuildLife());
        }
        else {
            if (jobtrace.getProject() != null)
                trail = ProjectTasks.getTrail(jobtrace.getProject());
            else
                trail = BreadCrumbTrail.createDashboardCrumbTrail();
        }
        // The crumb links through viewJobTrace, which redirects by subtype. For example, an
        // unnamed trace with id 42 gets the label "Job 42" and the link
        // methodUrl("viewJobTrace")?job_trace_id=42.
        String jtraceUrl = methodUrl("viewJobTrace") + "?" +
            "job_trace_id" + "=" + jobtrace.getId();
        String jobName = (jobtrace.getName() == null) ? "Job " + jobtrace.getId() : jobtrace.getName();
        trail.add(new BreadCrumb(jobName, jtraceUrl));
        return trail;
    }

    /**
     * Trailable entry point. When the trace cannot be loaded, the stack trace is printed and null
     * is returned in place of a trail.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        try {
            return getTrail(getJobTrace(request));
        } catch (AttributeMissingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the view by the restored subtype: vanilla goes to viewPlainJobTrace and build-life
     * goes to viewBuildSummary. Any other subtype throws IllegalStateException naming its class.
     */
    public DynamicResponse viewJobTrace(HttpServletRequest request, HttpServletResponse response) throws AttributeMissingException {
        RedirectResponse redirectResponse;
        JobTrace jt = getJobTrace(request);

        if (jt instanceof VanillaJobTrace) {
            redirectResponse = new RedirectResponse(methodUrl("viewPlainJobTrace"));
        }
        else if (jt instanceof BuildLifeJobTrace) {
            redirectResponse = new RedirectResponse(methodUrl("viewBuildSummary"));
        }
        else {
            throw new IllegalStateException(TranslateMessage.translate("JobTraceUnknownInstanceException", jt.getClass().getName()));
        }

        // Both ids are copied from the incoming request rather than from jt, so projectId is
        // passed along unchanged.
        redirectResponse.addParam("job_trace_id", Form.getId(request, "job_trace_id"));
        redirectResponse.addParam("projectId", Form.getId(request, "projectId"));
        return redirectResponse;
    }

    /**
     * @param request the http request
     * @param response the http response
     * @return The dynamic response redirecting to the build summary view
     * @throws Exception on error
     */
    public DynamicResponse viewBuild(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Redirects straight to the summary without loading the trace; viewBuildSummary does the
        // loading and the not-found check.
        RedirectResponse redirectResponse = new RedirectResponse(methodUrl("viewBuildSummary"));
        redirectResponse.addParam("job_trace_id", Form.getId(request, "job_trace_id"));
        redirectResponse.addParam("projectId", Form.getId(request, "projectId"));
        return redirectResponse;
    }

    public DynamicResponse viewBuildSummary(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The return value is discarded. The call is made so that "jobTrace" is set for the JSP,
        // or so that AttributeMissingException is thrown when the trace is missing.
        getBuildLifeJobTrace(request);
        return new ForwardResponse("/WEB-INF/jsps/jobs/builds/viewBuild-Summary.jsp");
    }

    public DynamicResponse viewPlainJobTrace(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Forward to the plain job trace JSP
        getVanillaJobTrace(request);
        return new ForwardResponse("/WEB-INF/jsps/jobs/viewPlainJobTrace.jsp");
    }

    /**
     * Only a vanilla trace with a non-null requester is acted on, and its requester is cast to
     * BuildRequest before the abort. Every path ends in the same redirect to the plain trace view
     * for the same id.
     */
    public DynamicResponse abortBuildRequest(HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        Long jobTraceId = Form.getId(request, "job_trace_id");
        JobTrace trace = JobTraceFactory.getBaseInstance().restore(jobTraceId);
        if (trace != null) {
            if (trace instanceof VanillaJobTrace) {
                VanillaJobTrace jobTrace = (VanillaJobTrace) trace;

                BuildRequest buildRequest = (BuildRequest) jobTrace.getRequester();
                if (buildRequest != null) {
                    BuildService.getInstance().abortBuildRequest(buildRequest);
                }
            }
        }

        return new RedirectResponse(methodUrl("viewPlainJobTrace")).addParam("job_trace_id", jobTraceId);
    }
}
