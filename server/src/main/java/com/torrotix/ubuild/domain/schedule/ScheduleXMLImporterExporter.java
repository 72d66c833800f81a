/*
 * Moves the shared Schedule fields between a schedule and DOM elements, for use by subclass
 * importers and exporters. Export appends name, description and active as text children. Import
 * resolves a schedule by name, creating and storing one only when none is found. It then records
 * in the import context how the exported identity maps to the imported schedule.
 */
package com.torrotix.ubuild.domain.schedule;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public abstract class ScheduleXMLImporterExporter extends XMLImporterExporter {

    /**
     * Subclasses call this to write the shared fields; active is written as the text true or
     * false.
     */
    protected void doBaseExport(Element element, Schedule schedule, XMLExportContext context) {
        context.getDocument();
        element.appendChild(createTextElement(context, "name", schedule.getName()));  //$NON-NLS-1$
        element.appendChild(createTextElement(context, "description", schedule.getDescription()));  //$NON-NLS-1$
        element.appendChild(createTextElement(context, "active", Boolean.toString(schedule.isActive())));  //$NON-NLS-1$
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        String className = getPersistentClass(element);
        getPersistentVersion(element);
        Schedule schedule = null;

        try {
            Class scheduleClass = Class.forName(className);
            // The handle built from the exported class and id is the key under which the import
            // context maps the exported identity to the resulting schedule.
            Handle oldScheduleHandle = new Handle(scheduleClass, id);
            String name = DOMUtils.getFirstChildText(element, "name"); //$NON-NLS-1$
            // A schedule with the same name is reused as it stands, so the description and active
            // state from the XML are not applied to it; a lookup failure is treated as not found.
            try {
                schedule = ScheduleFactory.getInstance().restoreForName(name);
            }
            catch (PersistenceException e) {
                // per normal behavior, assume not found
            }

            if (schedule == null) {
                schedule = (Schedule) scheduleClass.newInstance();
                schedule.setName(name);
                schedule.setDescription(DOMUtils.getFirstChildText(element, "description")); //$NON-NLS-1$
                String active = DOMUtils.getFirstChildText(element, "active"); //$NON-NLS-1$
                // A missing or empty active element means active; otherwise Boolean.valueOf is
                // used, so only true, in any letter case, gives active and any other text gives
                // inactive.
                schedule.setActive((active == null || "".equals(active)) //$NON-NLS-1$
                    ? true
                    : Boolean.valueOf(active).booleanValue());
                schedule.store();
            }
            
            Handle newScheduleHandle = new Handle(schedule);
            context.mapHandle(oldScheduleHandle, newScheduleHandle);
            context.mapPersistent(oldScheduleHandle, schedule);
            
            return schedule;
        }
        catch (Exception e) {
            // Any failure, including an unknown class or a failed store, is rethrown unchecked
            // with the cause attached.
            throw new RuntimeException(e);
        }
    }

}
