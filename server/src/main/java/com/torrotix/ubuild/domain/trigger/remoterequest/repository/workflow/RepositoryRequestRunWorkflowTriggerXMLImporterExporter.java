/*
 * Adds the build-life selector script to the repository trigger's XML mapping. Export reuses the
 * parent's element, including the nested trigger code, and appends a "script" text child. Import
 * lets the parent build the trigger and attach its code, then sets the script from the first
 * "script" child.
 */
package com.torrotix.ubuild.domain.trigger.remoterequest.repository.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.trigger.remoterequest.repository.RepositoryRequestTriggerXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class RepositoryRequestRunWorkflowTriggerXMLImporterExporter
extends RepositoryRequestTriggerXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public RepositoryRequestRunWorkflowTriggerXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RepositoryRequestRunWorkflowTrigger trigger = (RepositoryRequestRunWorkflowTrigger) obj;
        context.getDocument();
        Element element = super.doExport(trigger, name, context);
        element.appendChild(createTextElement(context, "script", trigger.getScript()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        // The cast requires the base import to have created a RepositoryRequestRunWorkflowTrigger
        // for this element.
        RepositoryRequestRunWorkflowTrigger trigger =
                (RepositoryRequestRunWorkflowTrigger) super.doImport(element,
                        context);
        // The script is set after the parent import, so the code and base fields are already in
        // place when it is written.
        trigger.setScript(DOMUtils.getFirstChildText(element, "script"));
        return trigger;
    }
}
