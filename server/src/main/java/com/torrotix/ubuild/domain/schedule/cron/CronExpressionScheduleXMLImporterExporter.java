/*
 * Writes a cron schedule to XML as a versioned persistent element holding the common schedule
 * fields and a cron-expr child. It reads one back by letting the base importer build the schedule
 * and then setting the expression on it.
 */
package com.torrotix.ubuild.domain.schedule.cron;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.schedule.ScheduleXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class CronExpressionScheduleXMLImporterExporter 
    extends ScheduleXMLImporterExporter {
    
    /**
     * Version number stamped into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CronExpressionSchedule schedule = (CronExpressionSchedule) obj;
        context.getDocument();
        Element element = createPersistentElement(schedule, context, name, CURRENT_VERSION);
        doBaseExport(element, schedule, context);
        
        element.appendChild(createTextElement(context, "cron-expr", schedule.getCronExpression()));

        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The base importer must return a CronExpressionSchedule here, otherwise the cast throws
        // ClassCastException.
        CronExpressionSchedule schedule = (CronExpressionSchedule) super.doImport(element, context);

        try {
            // Going through the setter checks the imported expression. The checked exception is
            // rewrapped as unchecked because doImport declares none.
            schedule.setCronExpression(DOMUtils.getFirstChildText(element, "cron-expr"));
        }
        catch (InvalidCronExpressionException e) {
            throw new RuntimeException(e);
        }

        return schedule;
    }
}
