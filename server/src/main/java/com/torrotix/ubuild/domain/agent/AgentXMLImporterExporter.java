/*
 * Writes an agent to XML as a persistent element plus its endpoint id, and reads it back without
 * ever creating an agent. On import it finds the existing agent with that endpoint id and maps the
 * exported handle to it, so references in the imported data resolve to the local agent.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class AgentXMLImporterExporter
extends XMLImporterExporter {
    /**
     * The version number stamped into each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    // Overrides ==============================================================
    @Override
    public Element doExport(Object obj, String name, 
            XMLExportContext context) {
        Agent agent = (Agent) obj;
        // The returned document is not used.
        context.getDocument();
        
        Element element = createPersistentElement(
                agent, context, name, CURRENT_VERSION);
        // Records the agent in the context as already exported.
        context.markAsExported(agent);

        // endpoint
        element.appendChild(createTextElement(context, 
                "endpoint", agent.getEndpointId()));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        // The version is read but does not change how the element is parsed.
        getPersistentVersion(element);
        String endpointId = DOMUtils.getFirstChildText(element, "endpoint");

        Agent agent = null;
        try {
            agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);
            // When no agent has the endpoint id, no mapping is added and null is returned.
            if (agent != null) {
                Handle newHandle = new Handle(agent);
                // The old handle is built from the exported id, so later lookups of that id go to
                // the matching local agent.
                Handle oldHandle = new Handle(Agent.class, id);
                context.mapHandle(oldHandle, newHandle);
                context.mapPersistent(oldHandle, agent);
            }
        }
        catch (Exception e) {
            // Wraps the checked PersistenceException, because doImport declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
        
        return agent;
    }
}
