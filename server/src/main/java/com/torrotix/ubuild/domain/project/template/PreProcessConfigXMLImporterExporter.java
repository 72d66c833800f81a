/*
 * Writes a PreProcessConfig to an XML element and reads it back. Export writes each field as a
 * child element and tags the element with CURRENT_VERSION. Import reads the version first and
 * adapts to it: version-1 merge and quiet periods are converted from milliseconds to seconds, and
 * the timeout is read only from version 3 on. Periods go through the setters, so the range checks
 * in PreProcessConfig also run on import.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class PreProcessConfigXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version 1 held periods in milliseconds, and only version 3 and later carry a timeout
     * element.
     */
    private static int VERSION_1 = 1, VERSION_2 = 2, VERSION_3 = 3;
    private static int CURRENT_VERSION = VERSION_3;
    
    @Override
    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        PreProcessConfig config = (PreProcessConfig) obj;
        
        context.getDocument();
        
        Element element = createPersistentDependentElement(config, context, name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "should-cleanup", Boolean.toString(config.getShouldCleanup())));
        
        element.appendChild(exportXML(config.getAgentFilter(), "agent-filter", context));
        
        element.appendChild(createTextElement(context, "agent-property", config.getAgentProp()));

        element.appendChild(createTextArrayElement(config.getStampValues(), context, "stamp-values", "stamp-value"));
        
        element.appendChild(createTextArrayElement(config.getLabelValues(), context, "label-values", "label-value"));
        
        element.appendChild(createTextElement(context, "merge-period-time", config.getMergePeriod()));

        element.appendChild(createTextElement(context, "quiet-period-time", config.getQuietPeriod()));
        
        element.appendChild(createTextElement(context, "timeout", config.getTimeout()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        PreProcessConfig config = new PreProcessConfig();
        
        int version = getPersistentVersion(element);
        
        try {
            config.setShouldCleanup(Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, "should-cleanup")));
            
            Element agentFilterElement = DOMUtils.getFirstChild(element, "agent-filter");
            if (agentFilterElement != null) {
                String className = agentFilterElement.getAttribute("class");
                // An agent-filter element without a class attribute is skipped, leaving the config
                // with no filter.
                if (!StringUtils.isBlank(className)) {
                    AgentFilter af = (AgentFilter) importXML(agentFilterElement, context);
                    config.setAgentFilter(af);
                }   
            }
            
            String agentProp = DOMUtils.getFirstChildText(element, "agent-property");
            if (agentProp != null) {
                // Assigned to the field directly, not through setAgentProp, so a filter imported
                // just above is not cleared.
                config.agentProp = agentProp;
            }
            
            Element stampValuesElement = DOMUtils.getFirstChild(element, "stamp-values");
            if (stampValuesElement != null) {
                // When the container element is absent, the field stays null, which the getters
                // report as an empty array.
                config.stampValues = readTextArray(element, "stamp-value");
            }
            
            Element labelValuesElement = DOMUtils.getFirstChild(element, "label-values");
            if (labelValuesElement != null) {
                config.labelValues = readTextArray(element, "label-value");
            }
            
            String mergePeriod = DOMUtils.getFirstChildText(element, "merge-period-time");
            if (mergePeriod != null) {
                if (version == VERSION_1) {
                    // Integer division truncates: "1500" ms becomes "1" second, and "30000"
                    // becomes "30".
                    mergePeriod = String.valueOf(Long.valueOf(mergePeriod) / 1000 /* millis -> sec */);
                }
                config.setMergePeriod(mergePeriod);
            }
            
            String quietPeriod = DOMUtils.getFirstChildText(element, "quiet-period-time");
            if (quietPeriod != null) {
                if (version == VERSION_1) {
                    quietPeriod = String.valueOf(Long.valueOf(quietPeriod) / 1000 /* millis -> sec */);
                }
                config.setQuietPeriod(quietPeriod);
            }
            
            // Earlier versions have no timeout element, so the default "300" remains.
            if (version >= VERSION_3) {
                String timeout = DOMUtils.getFirstChildText(element, "timeout");
                if (timeout != null) {
                    config.setTimeout(timeout);
                }
            }
        }
        catch (Exception e) {
            // Any failure is rethrown unchecked with the cause kept, including
            // NumberFormatException from a malformed version-1 period and IllegalArgumentException
            // from a setter's range check.
            throw new RuntimeException(e);
        }
        
        return config;
    }

}
