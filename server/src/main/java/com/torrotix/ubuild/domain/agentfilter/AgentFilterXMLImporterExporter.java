/*
 * Exports and imports the base fields of an agent filter as XML. Export builds a
 * persistent-dependent element stamped with format version 1 and appends the name. Import creates
 * an instance of whatever class the element names, by reflection, and restores only the name.
 * Subclass importers therefore call it first and then read their own child elements.
 */
package com.torrotix.ubuild.domain.agentfilter;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class AgentFilterXMLImporterExporter extends XMLImporterExporter {

    /** Version of the exported format */
    private static int CURRENT_VERSION = 1;


    public AgentFilterXMLImporterExporter() {
        super();
    }

    /** {@inheritDoc} */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AgentFilter agentFilter = (AgentFilter) obj;
        
        context.getDocument();
        Element element = createPersistentDependentElement(agentFilter, context, name, CURRENT_VERSION);

        doBaseExport(element, agentFilter, context);

        return element;
    }

    /**
     * Kept apart from doExport so that subclass exporters can stamp their own version and still
     * write the shared name element.
     */
    protected void doBaseExport(Element element, AgentFilter agentFilter, XMLExportContext context) {
        element.appendChild(createTextElement(context, "name", agentFilter.getName()));
    }


    /** {@inheritDoc} */
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        getPersistentVersion(element);

        AgentFilter agentFilter = null;
        try {
            Class<?> agentFilterClass = Class.forName(className);
            // The named class needs a public no-argument constructor, and any failure here,
            // including a cast failure, is rethrown unchecked.
            agentFilter = (AgentFilter) agentFilterClass.newInstance();

            agentFilter.setName(DOMUtils.getFirstChildText(element, "name"));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return agentFilter;
    }
}
