package com.torrotix.ubuild.web;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationRegistry;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Get domain objects for tasks
 */
public class DomainObjectLookupHelper {
    private static final Logger log =
        Logger.getLogger(DomainObjectLookupHelper.class);
    
    
    /**
     * Gets the conversation from the request.
     * @param request -- A non-null request.
     * @return The conversation, or null if none is found in the request.
     */
    public Conversation getConversation(HttpServletRequest request) {
        Conversation result = ConversationRegistry.get(request);
        return result;
    }
    
    
    /**
     * Get existing agent pool
     * returns an existing agent pool
     * Looks first in the request then in the conversation for an agent pool
     * Uses the specified agent pool id if it is valid
     * @param request -- A non-null request
     * @return The non-null existing AgentPool
     * @throws NullPointerException If the specified request is null.
     * @throws AttributeMissingException If the request attribute cannot be
     * found.
     */
    public AgentPool getEnvironment(HttpServletRequest request)
    throws AttributeMissingException {
        // Lookup order: request attribute, then conversation attribute, then restore by
        // "agentPoolId".
        AgentPool result = null;

        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "agentPoolId");
        result = (AgentPool) request.getAttribute("agentPool");
        if (result == null && conversation != null) {
            result = (AgentPool) conversation.getAttribute("agentPool");
        }
        // An explicit id wins over a cached pool whose id differs.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = AgentPoolFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // On restore failure the result is cleared, so the missing-attribute exception
                // follows.
                DomainObjectLookupHelper.log.error("Unable to restore the Environment", e);
                result = null;
            }
        }
        
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("EnvironmentIsMissing"));
        }
        // Cached in both the request and the conversation, so later lookups skip the restore
        // unless a different id is given.
        request.setAttribute("agentPool", result);
        if (conversation != null) {
            conversation.setAttribute("agentPool", result);
        }

        return result;
    }
    
    /**
     * Same lookup as getEnvironment.
     */
    public AgentPool getAgentPool(HttpServletRequest request)
    throws AttributeMissingException {
        return getEnvironment(request);
    }
}
