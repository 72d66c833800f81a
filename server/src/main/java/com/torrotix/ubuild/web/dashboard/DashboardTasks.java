/*
 * Controller actions for the project dashboard page. viewDashboard loads either the active or the
 * inactive projects into the request, adds optional graph and licence data, and forwards to the
 * dashboard JSP. viewInactiveProjects only marks the request and forwards internally to
 * viewDashboard, so both actions run inside the same request and share its attributes. getTrail
 * keeps one breadcrumb trail per request under KEY_TRAIL.
 */
package com.torrotix.ubuild.web.dashboard;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DashboardTasks implements Trailable {
    // keys
    public static final String KEY_TRAIL = "keyTrail";

    public static final String KEY_MISC_JOBS = "dash_key_misc_jobs";  
    public static final String KEY_TASKS = "dash_key_tasks";
    public static final String KEY_STATUS_SUMMARIES = "dash_key_status_summaries";
    public static final String KEY_STATUSES = "dash_key_statuses";
    public static final String KEY_BUILD_LIFE_REQUEST_SUMMARIES = "dash_key_BLR_summaries";
    public static final String KEY_BUILD_LIFE_WORKFLOW_SUMMARIES = "dash_key_build_life_workflow_summaries";
    public static final String KEY_PROJECTS = "dash_key_projects";
    
    // Get logger
    private static Logger log = Logger.getLogger(DashboardTasks.class);
       
    /** 
     * Returns the url for this method
     * @return the url as string
     */
    public static String methodUrl(String method) {
        return ControllerServlet.classUrl(DashboardTasks.class) + 
            "/" + method;
    }
    
    /**
     * A ready-made redirect to viewDashboard, built once when the class loads from the same URL
     * that methodUrl produces.
     */
    public static RedirectResponse REDIRECT_TO_DASHBOARD =
        new RedirectResponse(methodUrl("viewDashboard"));
    
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail is cached as a request attribute, so repeated calls within one request return
        // the same object and the "Projects" crumb is added only once.
        BreadCrumbTrail trail = 
                (BreadCrumbTrail) request.getAttribute(KEY_TRAIL);
        if (trail == null) {
            trail = new BreadCrumbTrail();
            
            trail.add(new BreadCrumb(TranslateMessage.translate("Projects"), 
                DashboardTasks.methodUrl("viewDashboard")));
            
            request.setAttribute(KEY_TRAIL, trail);
        }
        return trail;
    }
    
    /**
     * Method that returns the Dashboard view
     * @param request
     * @param response
     * @return fowards the request to the JSP to render the Dashboard
     */
    public DynamicResponse viewDashboard(HttpServletRequest request, 
            HttpServletResponse response) throws PersistenceException {

        Project[] projects = null;
        // This is a request attribute, not a parameter; the only place it is set here is
        // viewInactiveProjects, just before its internal forward.
        Boolean viewInactives = (Boolean) request
                .getAttribute("viewInactiveProjects");
        
        // A missing attribute counts as false, so a direct call shows the projects from
        // restoreAll.
        if (viewInactives != null && viewInactives) {
            projects = ProjectFactory.getInstance().restoreAllInactive();
            log.debug("Found " + projects.length + " inactive projects.");
            request.setAttribute("projects", projects);
        } 
        else {
            projects = ProjectFactory.getInstance().restoreAll();
            request.setAttribute("projects", projects);
        }

        // Get the graph visibility from ServerSettingsFactory
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            if (settings.getDashboardGraphVisibility()) {
                UBuildUser user = LoginTasks.getCurrentUser(request);
                if (user.getDashboardGraphVisibility()) {
                    request.setAttribute("viewGraphs", true);
                }
            }
        } 
        catch (Exception e) {
            log.error("An error occurred rendering dashboard graphs: "
                    + e.toString(), e);
        }

        request.setAttribute("licenseInfo", RCLLicenseService.getInstance());

        return new ForwardResponse("/WEB-INF/jsps/dashboard/dashboard.jsp");
    }
    
    /**
     * Set inactive projects to be displayed on the Dashboard
     * @param request
     * @param response
     * @return dynamic response
     */
    public DynamicResponse viewInactiveProjects(HttpServletRequest request, 
        HttpServletResponse response) {
        
        // A forward rather than a redirect is needed here: the flag lives only in this request,
        // and a redirect would start a new request that has lost it.
        request.setAttribute("viewInactiveProjects", Boolean.TRUE);
        return new ForwardResponse(methodUrl("viewDashboard"));
    }


}
