/*
 * Reads and updates the property set of one build agent over REST. Both methods resolve the
 * agentId attribute, which is URL-decoded by the inherited getRequestAttribute, through
 * lookupAgent and treat the agent as a PropertyValueHolder. POST reads an XML property document
 * into the agent and persists it. GET returns either one property value as plain text or all
 * properties as XML, depending on whether the route carried a propName.
 */
package com.torrotix.ubuild.web.restlet.agent.properties;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderContentHandler;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderHelper;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class AgentPropertiesResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(AgentPropertiesResource.class);

    @Post
    public Representation postProperties(Representation input) {
        String agentId = getRequestAttribute("agentId");
        Agent agent = null;
        Representation result;
        try {
            agent = lookupAgent(agentId);
            // An unknown agent yields a message body without any change to the response status.
            if (agent == null) {
                result = new StringRepresentation(TranslateMessage.translate("AgentNotFoundForException", agentId));
            }
            else {
                // Parse the incoming representation into the agent's properties.
                PropertyValueHolderContentHandler handler =
                        new PropertyValueHolderContentHandler((PropertyValueHolder) agent);
                // The posted entity is parsed as XML, with the SAX events going to the handler
                // bound to this agent. POST ignores any propName in the route.
                SaxRepresentation saxRep = new SaxRepresentation(input);
                saxRep.parse(handler);

                // Clear the state of the handler.
                handler.clearState();

                agent.store();
                // Committing here, inside the try, means a store or commit failure reaches the
                // catch below and produces an error response instead of the success message.
                UnitOfWork.getCurrent().commit();
                
                result = new StringRepresentation(TranslateMessage.translate("PropertiesUploadedSuccessfully"));
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            // Any exception, including an XML parse error, maps to status 500 with the exception
            // message as the reason phrase.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
        }
        return result;
    }
    
    @Get
    public Representation getProperties() {
        String agentId = getRequestAttribute("agentId");
        String propName = getRequestAttribute("propName");
        Representation result;
        try {
            Agent agent = lookupAgent(agentId);
            if (agent == null) {
                result = new StringRepresentation(TranslateMessage.translate("AgentNotFoundForException", agentId));
            }
            else {
                LookupContext context = new LookupContext(agent);
                // A non-null propName means the route ended in /properties/{propName}. The single
                // value is resolved through the helper with the agent's LookupContext and sent as
                // plain text.
                if (propName != null) {
                    PropertyValueHolderHelper helper = new PropertyValueHolderHelper((PropertyValueHolder) agent, context);
                    result = new StringRepresentation(helper.getValue(propName));
                }
                else {
                    result = new PropertyValueHolderSaxRepresentation((PropertyValueHolder) agent, context);
                }
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // The error format follows the request form: plain text when a single property was
            // asked for, and an XML exception document for the full set.
            if (propName != null) {
                result = new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
            }
            else {
                result = new ExceptionSaxRepresentation(e);
            }
        }
        return result;
    }
    
    /**
     * Looks up the agent by database id, falling back to endpoint id and then name.
     */
    protected Agent lookupAgent(String agentIdStr) throws PersistenceException {
        Agent result;
        try {
            // A numeric string is taken only as a database id. For example, "42" calls restore(42)
            // and never falls back to the other lookups, even when no such agent exists.
            Long agentId = Long.valueOf(agentIdStr);
            result = AgentFactory.getInstance().restore(agentId);
        }
        catch (NumberFormatException nfe) {
            // Non-numeric input such as "agent-a" is tried first as an endpoint id and then as a
            // name. If both lookups find nothing, null is returned to the caller.
            result = AgentFactory.getInstance().restoreByEndpointId(agentIdStr);
            if (result == null) {
                result = AgentFactory.getInstance().restoreForName(agentIdStr);
            }
        }

        return result;
    }
}
