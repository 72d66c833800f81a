/*
 * Writes an interval schedule to XML as a versioned persistent element with the common schedule
 * fields plus interval and start-time children. It reads one back by letting the base importer
 * build the schedule and then passing both values through their checking setters.
 */
package com.torrotix.ubuild.domain.schedule.interval;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.schedule.ScheduleXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class IntervalScheduleXMLImporterExporter 
    extends ScheduleXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        IntervalSchedule schedule = (IntervalSchedule) obj;
        context.getDocument();
        Element element = createPersistentElement(schedule, context, name, CURRENT_VERSION);
        doBaseExport(element, schedule, context);
        
        // The interval is written as decimal minutes, e.g. 15.
        element.appendChild(createTextElement(context, "interval", 
                String.valueOf(schedule.getBuildInterval())));
        element.appendChild(createTextElement(context, "start-time", schedule.getStartTime()));

        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        IntervalSchedule schedule = (IntervalSchedule) super.doImport(element, context);

        try {
            // A non-numeric interval text throws NumberFormatException, which passes through the
            // catch below. The interval is set before the start time, so a bad interval is
            // reported first.
            schedule.setBuildInterval(Integer.parseInt(
                    DOMUtils.getFirstChildText(element, "interval")));
            schedule.setStartTime(DOMUtils.getFirstChildText(element, "start-time"));
        }
        catch (UBuildException e) {
            // Rejected values such as interval 0 or start time 25:00 are rewrapped as unchecked,
            // because doImport declares no checked exceptions.
            throw new RuntimeException(e);
        }

        return schedule;
    }
}
