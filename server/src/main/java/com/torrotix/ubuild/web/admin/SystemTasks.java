package com.torrotix.ubuild.web.admin;

import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tasks for the system section.
 */
public class SystemTasks extends SystemAdminSecured implements SecureTask,
Trailable {

    /**
     * URL of the viewIndex() task.
     */
    public static final String VIEW_INDEX_URL = new SystemTasks().methodUrl("viewIndex");

    /**
     * Constructor.
     */
    public SystemTasks() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest req) {
        // The trail is the same for every request, and the request is not consulted.
        return BreadCrumbTrail.createSystemCrumbTrail();
    }
    
    /**
     * View the index page for the system section.
     * @param req -- ServletRequest
     * @param res -- ServletResponse
     * @return DynamicResponse forward to the system index page
     * @throws PersistenceException
     */
    public DynamicResponse viewIndex(HttpServletRequest req, 
            HttpServletResponse res) 
    throws PersistenceException {
         // Only plugins that define an automation property sheet are listed. Plugins whose sheet
         // definition is null are left out.
         List<AutomationPlugin> automationPlugins = new ArrayList<AutomationPlugin>();
        List<AutomationPlugin> plugins = PluginFactory.getInstance().getAllAutomationPlugins();
        for (AutomationPlugin plugin: plugins) {
            if (plugin.getAutomationPropSheetDef() != null) {
                automationPlugins.add(plugin);
            }
        }

        // The filtered list reaches the page as "pluginList". It is empty when no plugin has a
        // sheet definition.
        req.setAttribute("pluginList", automationPlugins);
        // The system-tab permission is checked again here, after the list is built. A failure
        // throws, so no forward is returned.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
        return new ForwardResponse("/WEB-INF/jsps/admin/systemIndex.jsp");
    }
    
    /**
     * @see com.torrotix.ubuild.web.admin.SecurityObjectTasks#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest req) 
            throws Exception {
        // No secured object belongs to the system section, so viewSecurity exposes a null
        // "persistent" attribute.
        return null;
    }
    
    /**
     * Get the URL for the page to redirect to when the conversation state 
     * was lost (conversation timeout or unavailable due to clustering).
     * 
     * @return The URL of the resource to return to           
     */
    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the system index page.
        return methodUrl("viewIndex");
    }
}
