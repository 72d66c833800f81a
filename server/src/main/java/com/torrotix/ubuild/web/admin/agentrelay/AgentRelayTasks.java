/*
 * Serves the system-admin pages for agent relays: a list view and a save action that edits one
 * relay's active flag, name and description. Relay-specific work goes through getAgentRelay. It
 * reuses the relay cached in the request attribute "agentRelay" when its id matches the
 * agentRelayId parameter, and restores the relay from the factory otherwise. The same lookup backs
 * getSecuredPersistent, and saving answers with a small JSON body rather than a page.
 */
package com.torrotix.ubuild.web.admin.agentrelay;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agentrelay.AgentRelay;
import com.torrotix.ubuild.domain.agentrelay.AgentRelayFactory;
import com.torrotix.ubuild.domain.agentrelay.AgentRelayLicenseException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentRelayTasks 
extends SystemAdminSecured
implements SecureTask, Trailable {
    
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The trail starts from the shared system crumb trail and appends one crumb pointing at
        // the relay list.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(
                TranslateMessage.translate("AgentRelays"), methodUrl("viewList", false)));
        return trail;
    }
    
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        // Supplies the relay resolved from the request as the persistent object for the inherited
        // security check, so a missing relay fails here with AttributeMissingException.
        return getAgentRelay(request);
    }
    
    
    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewList");
    }
    
    
    /**
     * Retrieve an Agent Relay from the request.
     * @param request
     * @return an Agent Relay
     * @throws AttributeMissingException
     * @throws PersistenceException 
     */
    protected AgentRelay getAgentRelay(HttpServletRequest request) 
    throws AttributeMissingException, DynamicResponseException, PersistenceException {
        Long id = Form.getId(request, "agentRelayId");
        AgentRelay agentRelay = (AgentRelay) request.getAttribute("agentRelay");
        if (id != null) {
            // Restores only when nothing is cached or the cached relay has another id. With
            // agentRelayId=7 and cached relay 7, the cached object is reused; with cached relay 3,
            // relay 7 is restored and replaces it in the request.
            if ((agentRelay == null) || !id.equals(agentRelay.getId())) {
                agentRelay = AgentRelayFactory.getInstance().restore(id);
                request.setAttribute("agentRelay", agentRelay);
            }
        }
        
        // Reached when there is no agentRelayId and no cached relay, or when the restore yielded
        // null.
        if (agentRelay == null) {
            throw new AttributeMissingException(
                    TranslateMessage.translate("AgentRelayConversationMissingMessage"));
        }
        
        // The SYSTEM_TAB permission is checked only after the lookup, so a missing relay is
        // reported before an authorization failure.
        Authority.getInstance().assertPermission(UBuildAction.SYSTEM_TAB);
        
        return agentRelay;
    }
    
    
    
    public DynamicResponse saveAgentRelay(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FormErrors errors = new FormErrors();
        
        AgentRelay agentRelay = getAgentRelay(request);
        // Saving also needs the per-object DIST_SERVER_EDIT permission, on top of the SYSTEM_TAB
        // check done inside getAgentRelay.
        Authority.getInstance().assertPermission(agentRelay, UBuildAction.DIST_SERVER_EDIT);
        
        // active
        boolean active = Form.getBoolean(request, "active");
        // A license refusal to change the active flag becomes a field error instead of aborting,
        // so name and description are still validated.
        try {
            agentRelay.setActive(active);
        }
        catch (AgentRelayLicenseException e) {
            errors.addFieldError("active", e.getLocalizedMessage());
        }
        
        // description
        String description = Form.getString(request, "description");
        // The limit is 256 characters inclusive: a 256-character value is set, while a
        // 257-character value only adds an error. A null value passes and is set as null.
        if (description != null && description.length() > 256) {
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError"));
        }
        else {
            agentRelay.setDescription(description);
        }
        
        // name
        String name = Form.getString(request, "name");
        if (name != null && name.length() > 256) {
            errors.addFieldError("name", TranslateMessage.translate("NameLengthError"));
        }
        else {
            agentRelay.setName(name);
        }
        
        // Fields that passed are already set on the relay even when another field failed; only the
        // commit is skipped, and the errors go back as JSON.
        if (errors.isEmpty()) {
            UnitOfWork.getCurrent().commit();
            return new ContentResponse("application/json", "{success: true}");
        }
        else {
            return new JSONFormErrorsResponse(errors);
        }
    }
    
    
    
    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Every relay returned by restoreAll is placed under agentRelayList for the forwarded JSP.
        request.setAttribute("agentRelayList", AgentRelayFactory.getInstance().restoreAll());
        return new ForwardResponse(jspUrl("viewList"));
    }
}
