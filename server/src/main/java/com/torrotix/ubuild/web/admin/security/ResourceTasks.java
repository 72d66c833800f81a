/*
 * Loads a security resource by the "resourceId" request parameter and shows it in a popup page.
 * getResource places the resource and its id on the request for the page, and fails when a
 * resource is required but no id was given. viewResource calls it with required set to true and
 * then forwards to the popup JSP.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.DynamicResponseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ResourceTasks extends BaseTasks  {
    
    private static Logger log = Logger.getLogger(ResourceTasks.class);
    
    /**
     * When no resourceId is sent and required is false, this returns null and sets no request
     * attributes.
     */
    public SecurityResource getResource(HttpServletRequest request, boolean required)
    throws AttributeMissingException, DynamicResponseException {
        
        SecurityResource resource = null;
        String resourceId = Form.get(request, "resourceId");
        if (resourceId != null) {
            // The id is passed unchanged to the security resource factory, and its result is
            // stored under "resource" for the JSP.
            resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
            request.setAttribute("resource", resource);
            request.setAttribute("resourceId", resource.getId());
        }
        
        if (resource == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("ItemIsMissing", "resource"));
        }
        
        return resource;
    }
    
    public DynamicResponse viewResource(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        
        SecurityResource resource = getResource(request, true);
        resource.getResourceType().getActions();
            
        // The popup page reads the "resource" and "resourceId" attributes set by getResource.
        return new ForwardResponse(jspUrl("viewResourcePopup"));
    }

    @Override
    public String getConversationNotFoundUrl() {
        // If a conversation is not found, the user goes to the site root.
        return "/";
    }
}
