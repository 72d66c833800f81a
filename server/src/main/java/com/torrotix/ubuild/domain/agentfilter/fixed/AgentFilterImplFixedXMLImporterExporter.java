/*
 * Writes fixed filters to XML and reads them back. Export stores the base name and one "agent"
 * text element per resolvable agent, holding that agent's name. Import lets the base create the
 * filter and set its name, then resolves each "agent" element to a local agent: by name when the
 * element has text, and by handle otherwise. Agents that cannot be found are skipped with a
 * warning, and the rest are installed with setAgents.
 */
package com.torrotix.ubuild.domain.agentfilter.fixed;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.exception.Severity;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class AgentFilterImplFixedXMLImporterExporter extends AgentFilterXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    public AgentFilterImplFixedXMLImporterExporter() {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        AgentFilterImplFixed agentFilter = (AgentFilterImplFixed) obj;
        
        context.getDocument();
        Element element = createPersistentDependentElement(
                agentFilter, context, name, CURRENT_VERSION);
        doBaseExport(element, agentFilter, context);

        // Agents whose handles do not dereference are left out of the export rather than written
        // as empty elements.
        if (agentFilter.getAgents() != null) {
            for (Agent agent : agentFilter.getAgents()) {
                if (agent != null) {
                    element.appendChild(createTextElement(context, "agent", agent.getName()));
                }
            }
        }
        
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        AgentFilterImplFixed agentFilterImplFixed =
            (AgentFilterImplFixed) super.doImport(element, context);
        try {
            Agent agent;
            ArrayList<Agent> agentList = new ArrayList<Agent>();
            // Example: for elements "a1", "" and "ghost" where ghost is unknown, a1 is looked up
            // by name, the empty one is read as a handle, and ghost only adds a warning.
            Element[] agentElements = DOMUtils.getChildElementArray(element, "agent");
            for (Element agentElement : agentElements) {
                String agentName = DOMUtils.getChildText(agentElement);
                
                if (agentName != null && agentName.length() > 0) {
                    agent = AgentFactory.getInstance().restoreForName(agentName);
                    if (agent == null) {
                        context.addProcessResult("Imported fixed agent filter references a agent not configured in this server: "
                                + agentName, Severity.WARN);
                        continue;
                    }
                    else {
                        agentList.add(agent);
                    }
                }
                else {
                    Handle agentHandle = readHandle(agentElement);
                    // The handle is dereferenced directly rather than through the import context.
                    agent = (Agent) agentHandle.dereference();
                    if (agent == null) {
                        context.addProcessResult("Imported fixed agent filter references a agent not configured in this server: "
                                + "Id " + agentHandle.getId(), Severity.WARN);
                        continue;
                    }
                    else {
                        agentList.add(agent);
                    }
                }
            }
            // An empty list still replaces the handles, which leaves a filter whose filter call
            // throws for lack of agents.
            agentFilterImplFixed.setAgents(agentList.toArray(new Agent[0]));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return agentFilterImplFixed;    
    }
}
