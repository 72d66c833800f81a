package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Export adds each member agent as its own entry. Import creates the pool with no agents and does
 * not restore membership.
 */
public class FixedAgentPoolXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    private static String NAME = "name";
    private static String DESCRIPTION = "description";
    
    private static String AGENT = "agent";
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(FixedAgentPoolXMLImporterExporter.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        FixedAgentPool pool = (FixedAgentPool) obj;
        
        context.getDocument();
        Element element = createPersistentElement(pool, context, name, CURRENT_VERSION);
        context.markAsExported(pool);
        
        element.appendChild(createTextElement(context, NAME, pool.getName()));
        element.appendChild(createTextElement(context, DESCRIPTION, pool.getDescription()));
        
        // Add all the configured agents to the export
        List<String> endpoints = pool.getAgentList();
        // Each agent is looked up by endpoint id. On a PersistenceException that agent is skipped
        // and the export goes on.
        for (String endpointId : endpoints) {
            try {
                Agent agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);
                context.addToExport(agent, AGENT);
            }
            catch (PersistenceException e) {
                e.printStackTrace();
            }
        }
        
        return element;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        log.debug("Importing AgentPool");
        
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        Handle oldPoolHandle = new Handle(FixedAgentPool.class, id);
        
        String name = DOMUtils.getFirstChildText(element, NAME);
        
        // Try to restore this agent pool
        AgentPool pool = null;
        try {
            // Lookup is by name only. Any existing pool, dynamic or fixed, is reused unchanged,
            // and a pool that is not found leads to a new pool.
            pool = AgentPoolFactory.getInstance().restoreForName(name);
        } 
        catch (PersistenceException e) {
            throw new RuntimeException("Unable to look up agent pool '" + name + "'", e);
        }
        
        if (pool != null) {
            // The agent pool already exists, so just map the old handle to it.
            log.debug("Restoration of pool succeeded.");
            
            Handle newPoolHandle = new Handle(pool);
            context.mapHandle(oldPoolHandle, newPoolHandle);
            context.mapPersistent(oldPoolHandle, pool);
        }
        else {
            // The agent pool does not exist.  Create the agent pool and log a warning so the
            //  end user knows they have to check that everything is configured correctly.
            log.debug("Restoration of pool failed. Creating empty fixed agent pool.");
            context.addProcessResult("Agent pool '" + name 
                    + "' not configured in this server. Creating the fixed agent pool. "
                    + "It will need to have agents added to it manually before use.", Severity.WARN);
            
            // Create the fixed pool with a name.
            pool = new FixedAgentPool(name);
            
            Handle newPoolHandle = new Handle(pool);
            context.mapHandle(oldPoolHandle, newPoolHandle);
            context.mapPersistent(oldPoolHandle, pool);

            pool.setDescription(DOMUtils.getFirstChildText(element, DESCRIPTION));
            
            // Stored with no agents added, so postStore sends no lock manager notification.
            pool.store();
        }
        
        return pool;
    }
}
