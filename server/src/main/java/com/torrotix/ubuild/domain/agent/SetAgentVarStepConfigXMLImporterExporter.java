/*
 * Adds varname and varvalue text children to the element the generic step exporter builds. On
 * import it lets the superclass create the config, then fills both fields from those children.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class SetAgentVarStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {
    // Overrides ==================================================================
    public Element doExport(Object obj, String name, 
            XMLExportContext context) {
        SetAgentVarStepConfig stepConfig = (SetAgentVarStepConfig) obj;
        // The returned document is not used.
        context.getDocument();

        // The superclass creates the element with the shared step-config content.
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, 
                "varname", stepConfig.getVarName()));
        element.appendChild(createTextElement(context,
                "varvalue", stepConfig.getVarValue()));
        
        return element; 
    }

    public Object doImport(Element element, XMLImportContext context) {
        // Class and version are read, but the results are not used.
        getPersistentClass(element);
        getPersistentVersion(element);

        // The cast depends on the superclass having created a SetAgentVarStepConfig from the
        // element.
        SetAgentVarStepConfig stepConfig =
                (SetAgentVarStepConfig) super.doImport(element, context);

        try {
            // Going through the setters marks the config dirty whenever a value differs from its
            // null default.
            stepConfig.setVarName(DOMUtils.getFirstChildText(element, "varname"));
            stepConfig.setVarValue(DOMUtils.getFirstChildText(element, "varvalue"));

            return stepConfig;
        }
        catch (Exception e) {
            // Any failure is rethrown unchecked, because doImport declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
    // End overrides ============================================================
}
