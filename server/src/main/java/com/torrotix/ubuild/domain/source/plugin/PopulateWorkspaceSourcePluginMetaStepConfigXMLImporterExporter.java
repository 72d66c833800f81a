/*
 * Writes a PopulateWorkspaceSourcePluginMetaStepConfig to XML and reads it back. After the common
 * attributes handled by the superclass, the date script and the release-prior-locks flag become
 * text child elements. Import reads the same names back through the config's setters.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

/**
 * @see PopulateWorkspaceSourcePluginMetaStepConfig
 */
public class PopulateWorkspaceSourcePluginMetaStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {

    /**
     * Both element names are shared by doExport and doImport, so changing one changes both sides
     * of the round trip together.
     */
    private static final String WORKSPACE_DATE_SCRIPT = "workspace-script";
    private static final String RELEASE_PRIOR_LOCKS = "release-prior-locks";

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PopulateWorkspaceSourcePluginMetaStepConfig stepConfig =
                (PopulateWorkspaceSourcePluginMetaStepConfig) obj;

        context.getDocument();
        // The superclass builds the element with the common step attributes before the two values
        // here are appended.
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, WORKSPACE_DATE_SCRIPT,
                stepConfig.getWorkspaceDateScript()));
        // The boolean flag is written as a text element.
        element.appendChild(createTextElement(context, RELEASE_PRIOR_LOCKS,
                stepConfig.isReleasingPriorLocks()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates the instance and fills the common attributes; the cast requires
        // the element to describe this class.
        PopulateWorkspaceSourcePluginMetaStepConfig stepConfig =
                (PopulateWorkspaceSourcePluginMetaStepConfig) super.doImport(element, context);

        stepConfig.setWorkspaceDateScript(DOMUtils.getFirstChildText(element, WORKSPACE_DATE_SCRIPT));
        // The flag is read back as a boolean from the element written by doExport.
        stepConfig.setReleasingPriorLocks(DOMUtils.getFirstChildTextAsBoolean(element, RELEASE_PRIOR_LOCKS));

        return stepConfig;
    }
}
