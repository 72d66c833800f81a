/*
 * Extends the scheduled trigger XML form with the build life selector script. Export reuses the
 * parent's element, which already carries the schedule handle, and appends a "script" text child.
 * Import lets the parent build the trigger and link it to its schedule, then sets the script from
 * that child.
 */
package com.torrotix.ubuild.domain.trigger.scheduled.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.trigger.scheduled.ScheduledTriggerXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class ScheduledRunWorkflowTriggerXMLImporterExporter 
extends ScheduledTriggerXMLImporterExporter {
    /**
     * Version number for this element format; it is not passed on here, as the parent stamps its
     * own.
     */
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name,
        XMLExportContext exportContext) {
        ScheduledRunWorkflowTrigger sobj = 
            (ScheduledRunWorkflowTrigger)obj;
        exportContext.getDocument();
        // The parent writes the base fields and the schedule handle; the script is appended after
        // them.
        Element element = super.doExport(
            sobj, name, exportContext);
        element.appendChild(this.createTextElement(exportContext, 
            "script", sobj.getScript()));

        return element;
    }

    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentId(element);
        getPersistentVersion(element);

        ScheduledRunWorkflowTrigger sobj = (ScheduledRunWorkflowTrigger)
            super.doImport(
                element, importContext);

        // The value goes through setScript, so the imported trigger ends up marked dirty.
        sobj.setScript(DOMUtils.getFirstChildText(element, "script"));
        return sobj;
    }
}
