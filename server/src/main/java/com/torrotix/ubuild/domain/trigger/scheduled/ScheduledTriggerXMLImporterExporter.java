/*
 * Writes a scheduled trigger to XML and reads it back. Export writes the base trigger fields,
 * appends a "schedule" handle child and also hands the schedule to the export context. Import
 * rebuilds the base trigger, then resolves that handle through the import context and attaches the
 * trigger to the schedule it finds.
 */
package com.torrotix.ubuild.domain.trigger.scheduled;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.trigger.TriggerXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class ScheduledTriggerXMLImporterExporter 
extends TriggerXMLImporterExporter {
    /**
     * Version number stamped on each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name,
        XMLExportContext exportContext) {
        ScheduledTrigger sobj = (ScheduledTrigger)obj;
        exportContext.getDocument();
        Element element = this.createPersistentElement(sobj,
            exportContext, name, CURRENT_VERSION);
        this.doBaseExport(element, sobj, exportContext);

        // add the schedule stuff
        element.appendChild(createHandleElement(exportContext,
            "schedule", sobj.getSchedule()));
        // The handle only refers to the schedule, so the schedule object itself is also passed to
        // the export context under the same "schedule" name.
        exportContext.addToExport(sobj.getSchedule(), "schedule");

        return element;
    }

    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentId(element);
        getPersistentVersion(element);

        ScheduledTrigger sobj = (ScheduledTrigger)super.doImport(
            element, importContext);

        // link the trigger to its schedule
        try {
            Element scheduleElement = DOMUtils.getFirstChild(
                element, "schedule");
            // A trigger element with no schedule child imports without being attached to any
            // schedule.
            if (scheduleElement != null) {
                Handle oldScheduleHandle = readHandle(scheduleElement);
                Schedule schedule = (Schedule)importContext.lookupPersistent(
                    oldScheduleHandle);
                // The link is made from the schedule side with addSchedulable, not through
                // setSchedule, so the trigger's original and current schedule fields stay unset
                // after import.
                schedule.addSchedulable(sobj);
            }
            return sobj;
        } 
        catch (Exception e) {
            // A failure in reading the handle, the lookup or the linking is rethrown unchecked,
            // with the original exception as cause.
            throw new RuntimeException(e);
        }
    }
}
