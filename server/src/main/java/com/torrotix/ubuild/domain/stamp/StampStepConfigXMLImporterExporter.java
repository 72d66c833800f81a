/*
 * Exports a stamp step config to an XML element and imports it back. The base step-config
 * importer/exporter builds and reads the element, and this class adds only a raw-value child.
 * Because the unresolved value is written, resolution happens again after import.
 */
package com.torrotix.ubuild.domain.stamp;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class StampStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter#doExport(java.lang.Object,
     *      java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StampStepConfig stepConfig = (StampStepConfig) obj;
        context.getDocument();

        Element e = super.doExport(stepConfig, name, context);

        // Writing the raw value rather than the resolved one keeps stamp expressions intact across
        // export and import.
        e.appendChild(createTextElement(context, "raw-value", stepConfig
            .getRawValue()));

        return e;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    public Object doImport(Element n, XMLImportContext context) {
        getPersistentVersion(n);

        StampStepConfig stepConfig = (StampStepConfig) super.doImport(n, context);

        try {
            // doImport declares no checked exceptions, so any failure reading the raw-value child
            // is wrapped in a RuntimeException.
            stepConfig.setValue(DOMUtils.getFirstChildText(n, "raw-value"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return stepConfig;
    }
}
