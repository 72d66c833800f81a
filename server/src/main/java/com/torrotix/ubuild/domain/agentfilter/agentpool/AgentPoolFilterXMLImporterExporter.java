/*
 * Reads and writes pool filters as XML on top of the base importer. Export writes format version
 * 2: the base name, then a handle element for the pool, and it also queues the pool itself into
 * the same export. Import lets the base create the filter and set its name, then resolves the pool
 * according to the version stamped on the element.
 */
package com.torrotix.ubuild.domain.agentfilter.agentpool;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class AgentPoolFilterXMLImporterExporter extends AgentFilterXMLImporterExporter {

    private static int CURRENT_VERSION = 2;
    
    public AgentPoolFilterXMLImporterExporter() {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        AgentPoolFilter agentFilter = (AgentPoolFilter) obj;
        
        context.getDocument();
        Element element = createPersistentDependentElement(agentFilter, context, name, 
                CURRENT_VERSION);
        doBaseExport(element, agentFilter, context);

        AgentPool pool = agentFilter.getAgentPool();
        // The pool is queued so that the importing side can resolve this handle through
        // lookupPersistent.
        context.addToExport(pool, "agent-pool");
        element.appendChild(createHandleElement(context, "agent-pool", pool));
        
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        int version = getPersistentVersion(element);

        // The base import creates the instance from the element's class name, so this cast relies
        // on the element naming this filter class.
        AgentPoolFilter agentPoolFilter =
            (AgentPoolFilter) super.doImport(element, context);
        try {
            AgentPool agentPool = null;

            // version 1 references the pool by name, version 2 by handle
            if (version == 1) {
                String agentPoolName = DOMUtils.getFirstChildText(element, "agent-pool");
                // A missing pool only records a warning, and the filter is then discarded below.
                agentPool = AgentPoolFactory.getInstance().restoreForName(agentPoolName);
                if (agentPool == null) {
                    context.addProcessResult("Imported agent filter references an agent pool not configured in this server: "
                            + agentPoolName, Severity.WARN);
                }
            }
            else if (version == CURRENT_VERSION) {
                Element poolElement = DOMUtils.getFirstChild(element, "agent-pool");
                Handle oldPoolHandle = readHandle(poolElement);
                // The handle read from the element is resolved through the import context rather
                // than dereferenced directly.
                agentPool = (AgentPool) context.lookupPersistent(oldPoolHandle);
            }

            // An unresolved pool, or a version other than 1 or 2, makes the import return null
            // rather than a filter without a pool.
            if (agentPool == null) {
                agentPoolFilter = null;
            }
            else {
                agentPoolFilter.setAgentPool(agentPool);
            }
            
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return agentPoolFilter;    
    }
}
