/*
 * Web handlers for viewing and editing the properties set directly on one agent in the admin
 * pages. Every request handler first resolves the agent from the "agent_id" parameter through
 * getAgent, and each handler that changes something then calls AgentTasks.checkWritePermission
 * before touching the agent. View, add and edit forward to the viewAgentProperties page with a
 * PropertyViewMap of the agent's properties and an edit "mode" flag. Save, cancel and delete end
 * in a redirect to viewAgentProperties that carries agent_id, except that a save with validation
 * errors forwards back with the errors instead. Entry to the whole class requires the AGENT_VIEW
 * action.
 */
package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agent.AgentPropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentPropertyTasks extends SystemAdminSecured implements Trailable {
    
    /**
     * Restores the agent through AgentFactory. A null id from Form.getId and a restore that yields
     * null both end in the same AttributeMissingException, so callers see a single "agent missing"
     * failure.
     */
    private Agent getAgent(HttpServletRequest request) throws Exception {
        Agent result = null;
        Long id = Form.getId(request,"agent_id");
        
        if (id != null) {
            result = AgentFactory.getInstance().restore(id);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("AgentIsMissing"));
        }
        
        return result;
    }
    
    /**
     * Falls back to the general admin agents trail when the agent is missing. Any other exception
     * leaves trail null, and null is what the caller receives.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        try {
            Agent agent = getAgent(request);
            trail = BreadCrumbTrail.createOpenAgentsCrumbTrail(agent);
        }
        catch (AttributeMissingException noAgent) {
            trail = BreadCrumbTrail.createAdminAgentsCrumbTrail();
        }
        catch (Exception swallow) {
            // ignore
        }
        return trail;
    }

    /**
     * Read-only, so there is no write check here. The hasWritePermission flag is only passed to
     * the page.
     */
    public DynamicResponse viewAgentProperties(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        return new ForwardResponse(jspUrl("viewAgentProperties"))
            .addAttr("properties", PropertyViewMap.newAgentPropertyView(agent))
            .addAttr("hasWritePermission", Boolean.valueOf(AgentTasks.hasWritePermission(agent)))
            .addAttr("agent", agent);
    }
    
    /**
     * Forwards through the viewAgentProperties handler URL rather than straight to the JSP, in
     * edit mode. Unlike editAgentProperty, it sets no propertyName or propertyValue attributes.
     */
    public DynamicResponse addAgentProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        AgentTasks.checkWritePermission(agent);
        
        return new ForwardResponse(methodUrl("viewAgentProperties"))
            .addAttr("properties", PropertyViewMap.newAgentPropertyView(agent))
            .addAttr("hasWritePermission", Boolean.valueOf(AgentTasks.hasWritePermission(agent)))
            .addAttr("mode", "edit")
            .addAttr("agent", agent);
    }

    /**
     * Identical to addAgentProperty, except that propertySecure is preset to true.
     */
    public DynamicResponse addSecureAgentProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        AgentTasks.checkWritePermission(agent);
        
        return new ForwardResponse(methodUrl("viewAgentProperties"))
            .addAttr("properties", PropertyViewMap.newAgentPropertyView(agent))
            .addAttr("hasWritePermission", Boolean.valueOf(AgentTasks.hasWritePermission(agent)))
            .addAttr("mode", "edit")
            .addAttr("propertySecure", Boolean.valueOf(true))
            .addAttr("agent", agent);
    }

    public DynamicResponse editAgentProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DynamicResponse result = null;

        Agent agent = getAgent(request);
        AgentTasks.checkWritePermission(agent);

        String propertyName = Form.get(request, "property");
        // An unknown or absent property name does not raise an error; it redirects back to the
        // plain list. For a known name, the stored value and its secure flag are passed to the
        // page.
        if (propertyName != null && agent.hasPropertyValue(propertyName)) {
            result = new ForwardResponse(methodUrl("viewAgentProperties"))
                .addAttr("properties", PropertyViewMap.newAgentPropertyView(agent))
                .addAttr("hasWritePermission", Boolean.valueOf(AgentTasks.hasWritePermission(agent)))
                .addAttr("mode", "edit")
                .addAttr("propertyName", propertyName)
                .addAttr("propertyValue", agent.getPropertyValue(propertyName).getValue())
                .addAttr("propertySecure", Boolean.valueOf(agent.getPropertyValue(propertyName).isSecure()))
                .addAttr("agent", agent);
        }
        else {
            result = new RedirectResponse(methodUrl("viewAgentProperties"))
                .addParam("agent_id", agent.getId());
        }
        return result;
    }

    public DynamicResponse saveAgentProperty(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse result = null;
        
        Agent agent = getAgent(request);
        AgentTasks.checkWritePermission(agent);
        FormErrors errors = new FormErrors();
        
        AgentPropertyValue value = null;
        
        // This flag comes from the submitted form, not from any stored property, and it decides
        // whether the value goes through the password-and-confirm path.
        boolean isSecure = Form.getBoolean(request, "propertySecure");
        
        String propertyName = Form.get(request, "property");
        // A missing name only records an error. The value checks below still run, so every field
        // error shows at once.
        if (propertyName == null) {
           errors.addFieldError("property", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (agent.hasPropertyValue(propertyName)) {
            value = agent.getPropertyValue(propertyName);
        }
        
        String newValue = Form.get(request, "propertyValue");
        if (newValue == null) {
            errors.addFieldError("propertyValue", TranslateMessage.translate("AgentPropertyValueRequiredError"));
        }
                
        // For secure values, the string returned by Form.getPasswordAndConfirm replaces the plain
        // field read above. It receives the stored value when the property exists and null for a
        // new one.
        if (isSecure) {
            newValue = Form.getPasswordAndConfirm(
                    request, errors, "propertyValue", "propertyValueConfirm", 
                    (value == null) ? null : ((PropertyValue) value).getValue());
        }
        
        // The agent is changed only when no field error was recorded. On success the page is
        // redirected, so a browser refresh does not resubmit the form.
        if (errors.isEmpty()) {
            agent.setPropertyValue(propertyName, newValue, isSecure);
            result = new RedirectResponse(methodUrl("viewAgentProperties"))
                .addParam("agent_id", agent.getId());
        }
        else {
            request.setAttribute("errors", errors);

            // On failure, an existing property refills the form from its stored value and secure
            // flag, not from what was submitted. A new property keeps only the submitted secure
            // flag.
            if (propertyName != null && agent.hasPropertyValue(propertyName)) {
                request.setAttribute("propertyName", propertyName);
                request.setAttribute("propertyValue", 
                        agent.getPropertyValue(propertyName).getValue());
                request.setAttribute("propertySecure", 
                         agent.getPropertyValue(propertyName).isSecure());
            }
            else {
                request.setAttribute("propertySecure", isSecure);
            }
            
            // The confirm field is requested only when a secure value failed validation.
            if (isSecure && errors.hasFieldError("propertyValue")) {
                request.setAttribute("showConfirm", Boolean.TRUE);
            }
            
            // The request attributes set above travel with this forward, together with the usual
            // list and mode attributes.
            result = new ForwardResponse(methodUrl("viewAgentProperties"))
                .addAttr("properties", PropertyViewMap.newAgentPropertyView(agent))
                .addAttr("hasWritePermission", Boolean.valueOf(AgentTasks.hasWritePermission(agent)))
                .addAttr("mode", "edit")
                .addAttr("agent", agent);
        }
        return result;
    }
    
    /**
     * Needs no write check because nothing is changed; it only returns to the list.
     */
    public DynamicResponse cancelEditAgentProperty(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Agent agent = getAgent(request);
        return new RedirectResponse(methodUrl("viewAgentProperties"))
            .addParam("agent_id", agent.getId());
    }
    
    /**
     * A missing property name is silently ignored, and the redirect happens in every case.
     */
    public DynamicResponse deleteAgentProperty(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Agent agent = getAgent(request);
        AgentTasks.checkWritePermission(agent);
        
        String propertyName = Form.get(request, "property");
        if (propertyName != null) {
            agent.removePropertyValue(propertyName);
        }

        return new RedirectResponse(methodUrl("viewAgentProperties")).addParam("agent_id", agent.getId());
    }

    /**
     * Uses a fresh AgentTasks so that both agent pages share one not-found URL.
     */
    public String getConversationNotFoundUrl() {
        return new AgentTasks().getConversationNotFoundUrl();
    }

    /** 
     * @return null
     */
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }
    
    /**
     * Every handler needs AGENT_VIEW. Changes are further limited by the per-agent
     * checkWritePermission calls.
     */
    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.AGENT_VIEW);
    }
}
