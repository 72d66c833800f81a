/*
 * Handles the My Activity pages for the whole system, for one project or for one workflow. Each
 * view method loads one or two paged activity lists into the request through getMyActivity,
 * passing a callback that picks the MyActivityFactory query. It then rebuilds the nextCrumbTrail
 * field and forwards to a JSP. getTrail reads that field, so the trail it returns reflects the
 * last view method run on this instance, with a Projects crumb in front.
 */
package com.torrotix.ubuild.web.myactivity;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.dashboard.myactivity.MyActivityFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.PageState;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.project.ProjectTasks;
import com.torrotix.ubuild.web.project.WorkflowTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MyActivityTasks
implements Trailable {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(MyActivityTasks.class);
    /**
     * Rows per page for each list; ACTIVITY and PREFLIGHT_ACTIVITY are the PageState name prefixes
     * that keep the two lists' paging state apart within one request.
     */
    private static final int PAGE_SIZE = 10;
    private static final String ACTIVITY = "activity";
    private static final String PREFLIGHT_ACTIVITY = "preflightActivity";
    
    /**
     * Built from a fixed path, while jspUrl maps a name such as myActivity to
     * /WEB-INF/jsps/myactivity/myActivity.jsp.
     */
    public static String methodUrl(String method) {
        return "/tasks/myactivity/MyActivityTasks/" + method;
    }
    
    private static String jspUrl(String jsp) {
        return "/WEB-INF/jsps/myactivity/" + jsp + ".jsp";
    }
    
    /**
     * Written by each view method and read by getTrail; before any view runs it is empty, so the
     * trail holds only the Projects crumb.
     */
    private BreadCrumbTrail nextCrumbTrail = new BreadCrumbTrail();
    
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(
     *          javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Projects"),
                "/tasks/dashboard/DashboardTasks/viewDashboard"));
        // The Projects crumb always comes first, followed by the crumbs the last view method
        // stored.
        trail.addAll(nextCrumbTrail);
        return trail;
    }
    
    /**
     * Prepares Trailable and forwards to myActivity.jsp
     * @param request
     * @param response
     * @return DynamicResponse instance
     * @throws PersistenceException
     */
    public DynamicResponse viewMyActivity(HttpServletRequest request, 
            HttpServletResponse response) throws PersistenceException {
        
        // The general view loads both the regular list and the preflight list, each under its own
        // prefix with separate paging.
        getMyActivity(ACTIVITY, request, new GetMyActivity() {
            public PageQueryResult run(MyActivityFactory factory, Page page)
                    throws PersistenceException {
                return factory.getMyActivity(page);
            }
        });
        getMyActivity(PREFLIGHT_ACTIVITY, request, new GetMyActivity() {
            public PageQueryResult run(MyActivityFactory factory, Page page)
                    throws PersistenceException {
                return factory.getMyPreflightActivity(page);
            }
        });
        
        // Create breadcrumbs
        nextCrumbTrail = new BreadCrumbTrail();
        
        // push My Activity onto crumb trail
        nextCrumbTrail.add(new BreadCrumb(
                TranslateMessage.translate("MyActivity"),
                methodUrl("viewMyActivity")));
        
        return new ForwardResponse(jspUrl("myActivity"));
    }
    
    /**
     * Prepares Trailable and forwards to myProjectActivity.jsp
     * @param request
     * @param response
     * @return DynamicResponse instance
     * @throws PersistenceException
     * @throws AttributeMissingException
     */
    public DynamicResponse viewMyProjectActivity(HttpServletRequest request, 
            HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {
        Project project = ProjectTasks.getProject(request);
        // projectId is final so the anonymous callbacks below can capture it.
        final long projectId = project.getId();
        
        getMyActivity(ACTIVITY, request, new GetMyActivity() {
            public PageQueryResult run(MyActivityFactory factory, Page page)
                    throws PersistenceException {
                return factory.getMyActivityForProject(page, projectId);
            }
        });
        getMyActivity(PREFLIGHT_ACTIVITY, request, new GetMyActivity() {
            public PageQueryResult run(MyActivityFactory factory, Page page)
                    throws PersistenceException {
                return factory.getMyPreflightActivityForProject(page, projectId);
            }
        });
        
        // The same ?projectId= query goes on the project dashboard link and on this page's own
        // crumb, giving a trail of the project name followed by My Activity.
        String urlQueryParams = "?projectId=" + projectId;
        
        // Create breadcrumbs
        String projectName = project.getName();
        String viewProjectMethodUrl = ProjectTasks.methodUrl("viewDashboard");
        viewProjectMethodUrl += urlQueryParams;
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, viewProjectMethodUrl));
        
        // push My Activity onto crumb trail
        String changesMethodUrl = methodUrl("viewMyProjectActivity");
        changesMethodUrl += urlQueryParams;
        BreadCrumb changesCrumb = new BreadCrumb(
                TranslateMessage.translate("MyActivity"), changesMethodUrl);
        nextCrumbTrail.add(changesCrumb);
        
        return new ForwardResponse(jspUrl("myProjectActivity"));
    }
    
    /**
     * Prepares Trailable and forwards to myWorkflowActivity.jsp
     * @param request
     * @param response
     * @return DynamicResponse instance
     * @throws PersistenceException
     * @throws AttributeMissingException
     */
    public DynamicResponse viewMyWorkflowActivity(HttpServletRequest request,
            HttpServletResponse response)
            throws PersistenceException, AttributeMissingException {
        Workflow workflow = WorkflowTasks.getWorkflow(request);
        final long workflowId = workflow.getId();
        
        // Only the regular activity list is loaded for a workflow; no preflight list is put in the
        // request.
        getMyActivity(ACTIVITY, request, new GetMyActivity() {
            public PageQueryResult run(MyActivityFactory factory, Page page)
                    throws PersistenceException {
                return factory.getMyActivityForWorkflow(page, workflowId);
            }
        });
        
        Project project = workflow.getProject();
        long projectId = project.getId();
        
        String projectIdQuery = "?projectId=" + projectId;
        String workflowIdQuery = "?workflowId=" + workflowId;
        
        // Create breadcrumbs
        String projectName = project.getName();
        String projectMethodUrl = ProjectTasks.methodUrl("viewDashboard");
        projectMethodUrl += projectIdQuery;
        // The trail is rebuilt as project, workflow, then My Activity; the project link carries
        // ?projectId=, and the other two carry ?workflowId=.
        nextCrumbTrail = new BreadCrumbTrail();
        nextCrumbTrail.add(new BreadCrumb(projectName, projectMethodUrl));
        
        // push workflow name onto crumb trail
        String workflowName = workflow.getName();
        String workflowMethodUrl = WorkflowTasks.methodUrl("viewDashboard");
        workflowMethodUrl += workflowIdQuery;
        BreadCrumb workflowCrumb = new BreadCrumb(workflowName, workflowMethodUrl);
        nextCrumbTrail.add(workflowCrumb);
        
        // push My Activity onto crumb trail
        String changesMethodUrl = methodUrl("viewMyWorkflowActivity");
        changesMethodUrl += workflowIdQuery;
        BreadCrumb changesCrumb = new BreadCrumb(
                TranslateMessage.translate("MyActivity"), changesMethodUrl);
        nextCrumbTrail.add(changesCrumb);
        
        return new ForwardResponse(jspUrl("myWorkflowActivity"));
    }
    
    /**
     * Restores the list's paging state from the request under namePrefix, runs the callback for
     * the requested page, and hands the result back to the state. If the state then reports the
     * page invalid, it asks the state again for its requested page and reruns the query until the
     * page is valid. Finally it stores the state back into the request.
     */
    private void getMyActivity(String namePrefix, HttpServletRequest request, GetMyActivity callback) 
        throws PersistenceException {

        MyActivityFactory factory = MyActivityFactory.getInstance();
        // Dates in the list use the short date format from DateHelper.
        PageState pageState = new PageState(namePrefix, PAGE_SIZE, DateHelper.getInstance().
                getShortDateFormat());
        pageState.loadState(request);
        Page page = pageState.getRequestPage();
        PageQueryResult result = callback.run(factory, page);
        pageState.setPageQueryResult(result);
        while (!pageState.isPageValid()) {
            page = pageState.getRequestPage();
            result = callback.run(factory, page);
            pageState.setPageQueryResult(result);
        }
        pageState.storeState(request);
    }
    
    /**
     * Callback that lets getMyActivity run whichever MyActivityFactory query a view needs under
     * the same paging logic.
     */
    interface GetMyActivity {
        PageQueryResult run(MyActivityFactory factory, Page page) throws PersistenceException;
    }
    
}
