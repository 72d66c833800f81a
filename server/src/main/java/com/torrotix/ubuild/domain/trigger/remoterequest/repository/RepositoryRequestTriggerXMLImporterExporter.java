/*
 * Maps RepositoryRequestTrigger to and from XML. Export writes the persistent element at version
 * 1, adds the base trigger fields and nests the trigger code under a "trigger-code" child. Import
 * lets the base importer build the trigger, then reads that child back and attaches it. A failed
 * code import is recorded as a warning on the import context instead of aborting, which leaves the
 * trigger without a code.
 */
package com.torrotix.ubuild.domain.trigger.remoterequest.repository;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.trigger.TriggerXMLImporterExporter;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class RepositoryRequestTriggerXMLImporterExporter
extends TriggerXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public RepositoryRequestTriggerXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RepositoryRequestTrigger trigger = (RepositoryRequestTrigger) obj;
        context.getDocument();
        Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);
        doBaseExport(element, trigger, context);
        element.appendChild(exportXML(trigger.getTriggerCode(),
                "trigger-code", context));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        // The cast requires the base importer to have created a RepositoryRequestTrigger or
        // subclass for this element.
        RepositoryRequestTrigger trigger =
                (RepositoryRequestTrigger) super.doImport(element,
                        context);

        Element triggerCodeElement = DOMUtils.getFirstChild(element, "trigger-code");
        // Without a "trigger-code" child the trigger is returned with no code attached.
        if (triggerCodeElement != null) {
            try {
                trigger.setTriggerCode((TriggerCode) importXML(triggerCodeElement, context));
            }
            catch (Exception e) {
                context.addProcessResult("A Workflow Repository Trigger could not import correctly, it will need to be re-created.", Severity.WARN);
            }
        }

        return trigger;
    }
}
