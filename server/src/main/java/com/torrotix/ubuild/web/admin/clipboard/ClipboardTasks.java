package com.torrotix.ubuild.web.admin.clipboard;

import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.clipboard.Clipboard;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Clipboard tasks.
 * 
 */
public class ClipboardTasks extends ProjectAdminSecured implements SecureTask {

    /**
     * Get the clipboard in the session. If no clipboard exists in the session, create a new one.
     * @param request the servlet request
     * @return the clipboard
     */
    public Clipboard getClipboard(HttpServletRequest request) {
        // getSession() creates a session if there is none, so calling this always leaves the
        // request with a session.
        HttpSession session = request.getSession();
        
        // One clipboard per session is stored under the "clipboard" attribute and created on first
        // use.
        Clipboard clipboard = (Clipboard) session.getAttribute("clipboard");
        // save a new one in the session if necessary
        if (clipboard == null) {
            clipboard = new Clipboard();
            session.setAttribute("clipboard", clipboard);
        }
        
        return clipboard;
    }
    
    /**
     * Remove the requested group from the clipboard.
     * @param request the servlet request
     * @param response the servlet response
     * @return dynamic response
     * @throws Exception
     */
    public DynamicResponse removeFromClipboardAjax(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String groupName = request.getParameter("clipboard-param-group-name");
        // A missing group name does nothing, and the response still reports success.
        if (groupName != null) {
            Clipboard clipboard = getClipboard(request);
            clipboard.removeGroup(groupName);
        }
        
        // The reply is always true, whether or not a group was removed.
        String xmlResponse = "<response><result>true</result></response>"; 
        // no-cache stops the browser from reusing a cached reply for repeated ajax calls.
        response.setHeader("Cache-Control", "no-cache");
        return new ContentResponse("text/xml", xmlResponse);
    }
}
