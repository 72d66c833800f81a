/*
 * Writes a BuildLifeLinkStepConfig to XML and reads it back, adding three child elements for URL
 * script, name and description to the element the base step importer-exporter handles. The child
 * names written in doExport must match those read in doImport for a round trip to restore the same
 * values.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class BuildLifeLinkStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
    @Override
    public Element doExport(Object obj, String exportName, XMLExportContext exportContext) {
        BuildLifeLinkStepConfig stepConfig = (BuildLifeLinkStepConfig) obj;
        
        exportContext.getDocument();
        
        Element buildLifeLinkStepConfigEl = super.doExport(stepConfig, exportName, exportContext);
        
        // Appended after the base class's content; import looks each one up by element name.
        buildLifeLinkStepConfigEl.appendChild(createTextElement(exportContext, "linkUrl", stepConfig.getLinkUrlScript()));
        buildLifeLinkStepConfigEl.appendChild(createTextElement(exportContext, "linkName", stepConfig.getLinkName()));
        buildLifeLinkStepConfigEl.appendChild(createTextElement(exportContext, "linkDesc", stepConfig.getLinkDescription()));
        
        return buildLifeLinkStepConfigEl;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The base importer creates the config object, so it must yield a BuildLifeLinkStepConfig
        // for this cast to succeed.
        BuildLifeLinkStepConfig stepConfig = (BuildLifeLinkStepConfig) super.doImport(element, importContext);
        // Any failure while reading the child text is rethrown as an unchecked RuntimeException
        // wrapping the cause.
        try {
            stepConfig.setLinkUrlScript(DOMUtils.getFirstChildText(element, "linkUrl"));
            stepConfig.setLinkName(DOMUtils.getFirstChildText(element, "linkName"));
            stepConfig.setLinkDescription(DOMUtils.getFirstChildText(element, "linkDesc"));
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
        return stepConfig;
    }
}
