/*
 * Writes a LabelSourcePluginMetaStepConfig to XML and reads it back. The superclass handles the
 * common step attributes; this class adds or reads "label" and "message" child elements. The
 * export and import element names must match for a round trip to keep these values.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class LabelSourcePluginMetaStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        LabelSourcePluginMetaStepConfig stepConfig = 
                (LabelSourcePluginMetaStepConfig) obj;

        context.getDocument();
        // The superclass creates the base element with the common attributes first, and the label
        // and message are appended after them.
        Element element = super.doExport(stepConfig, name, context); 

        element.appendChild(createTextElement(context, "label", stepConfig.getLabelString()));
        element.appendChild(createTextElement(context, "message", stepConfig.getMessage()));

        return element;        
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) { 
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates the instance and fills in the common attributes; the cast
        // requires the element to describe this config class.
        LabelSourcePluginMetaStepConfig stepConfig = 
                (LabelSourcePluginMetaStepConfig) super.doImport(element, context);

        // Values are read from the same child element names that doExport writes.
        stepConfig.setLabelString(DOMUtils.getFirstChildText(element, "label"));
        stepConfig.setMessage(DOMUtils.getFirstChildText(element, "message"));

        return stepConfig;
    }
}
