/*
 * Shows the list of security resource types in the system administration area. getTrail builds the
 * breadcrumb by adding a link to this list page onto the system crumb trail. getSecuredPersistent
 * returns null for every request, and a lost conversation sends the user back to the list.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ResourceTypeTasks extends SystemSecurityAdminSecured implements SecureTask, Trailable {
    
    private static Logger log = Logger.getLogger(ResourceTypeTasks.class);
    
    public DynamicResponse viewResourceTypes(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        
        // Forwards straight to the list JSP without putting any attributes on the request.
        return new ForwardResponse(jspUrl("viewResourceTypes"));
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The system trail comes first, so this page's crumb appears after the system-level
        // crumbs.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("ResourceTypes"), 
                methodUrl("viewResourceTypes", false)));
        
        return trail;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) 
            throws Exception {
        
        // This page is not tied to any persisted object, so null is returned for every request.
        return null;
    }


    @Override
    public String getConversationNotFoundUrl() {
        
        // If a conversation is not found, the user goes back to the resource-type list instead of
        // the site root.
        return methodUrl("viewResourceTypes");
    }
}
