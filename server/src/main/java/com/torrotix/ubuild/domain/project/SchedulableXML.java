/*
 * Converts pairs of a schedule handle and a schedulable handle to and from a simple XML form. Each
 * pair is a `SCHEDULABLE` element holding the schedule id, the schedulable's class name and the
 * schedulable's id. `marshallObjects` builds the text by string concatenation, and
 * `restoreObjects` reads parsed DOM elements back into instances. The two sides share only the
 * tag-name constants, so changing a constant changes both the writer and the reader.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchedulableXML {
    
    private static Logger log = Logger.getLogger(SchedulableXML.class);
    
    public static final String SCHEDULABLE = "SCHEDULABLE";
    public static final String SCHEDULE = "SCHEDULE-ID";
    public static final String SCHEDULABLE_CLASS = "SCHEDULABLE-CLASS";
    public static final String SCHEDULABLE_ID = "SCHEDULABLE-ID";
    /**
     * The line separator is platform-dependent, so the marshalled text differs between operating
     * systems.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    
    private Handle scheduleHandle;
    private Handle schedulableHandle;
    
    /**
     * Each element that throws while being restored is logged and skipped, so the returned array
     * can be shorter than `elementList`.
     */
    public static SchedulableXML[] restoreObjects (NodeList elementList) {
        List schedulableXMLList = new ArrayList();
        
        for (int i = 0; i < elementList.getLength(); i++) {
            Element thisSchedulableElement = (Element)elementList.item(i);
            SchedulableXML schedulableXML;
            try {
                schedulableXML = restoreObject(thisSchedulableElement);
                schedulableXMLList.add(schedulableXML);
            }
            catch (Exception e) {
                log.warn("Error restoring Schedulables from XML", e);
            }
            
        }
        
        return (SchedulableXML[])schedulableXMLList.
                                    toArray(new SchedulableXML[schedulableXMLList.size()]);
    }
    
    /**
     * Child elements are looked up by tag name, not position. The ids are parsed with
     * `Long.valueOf`, so non-numeric or missing text throws instead of yielding a partial object.
     * The schedule handle always uses the `Schedule` class, while the schedulable's class comes
     * from the XML text.
     */
    public static SchedulableXML restoreObject (Element rootElement) 
        throws ClassNotFoundException {
        
        SchedulableXML schedulableXML = new SchedulableXML();
        
        Element scheduleElement = DOMUtils.getFirstChild(rootElement, SCHEDULE);
        String scheduleId = DOMUtils.getChildText(scheduleElement);
        Handle scheduleHandle = new Handle(Schedule.class, Long.valueOf(scheduleId));
        
        Element schedulableClassElement = DOMUtils.getFirstChild(rootElement, SCHEDULABLE_CLASS);
        Element schedulableIdElement = DOMUtils.getFirstChild(rootElement, SCHEDULABLE_ID);
        
        String schedulableClass = DOMUtils.getChildText(schedulableClassElement);
        String schedulableId = DOMUtils.getChildText(schedulableIdElement);
        
        // This handle is built from a class name string rather than a `Class`, unlike the schedule
        // handle above.
        Handle schedulableHandle = new Handle(schedulableClass, Long.valueOf(schedulableId));
        
        schedulableXML.setSchedulableHandle(schedulableHandle);
        schedulableXML.setScheduleHandle(scheduleHandle);
        
        return schedulableXML;
        
    }
    
    
    /**
     * The output has no enclosing root element; it is just one `SCHEDULABLE` block per item, and
     * an empty collection gives an empty string.
     */
    public static String marshallObjects (Collection schedulableXMLs) {
        StringBuilder xmlBuf = new StringBuilder();
        
        Iterator itr = schedulableXMLs.iterator();
        
        while (itr.hasNext()) {
            SchedulableXML schedulableXML = (SchedulableXML) itr.next();
            marshallObject(schedulableXML, xmlBuf);
        }
        
        return xmlBuf.toString();
    }
    
    /**
     * This does the same as the `Collection` overload, for arrays, and keeps the array order.
     */
    public static String marshallObjects (SchedulableXML[] schedulableXMLArray) {
        StringBuilder xmlBuf = new StringBuilder();
        
        for (int i = 0; i < schedulableXMLArray.length; i++) {
            SchedulableXML schedulableXML = schedulableXMLArray[i];
            marshallObject(schedulableXML, xmlBuf);
        }
        
        return xmlBuf.toString();
    }
    
    /**
     * Both handles must be set. For schedule 5 and schedulable class `a.B` with id 9, this appends
     * `<SCHEDULABLE><SCHEDULE-ID>5</SCHEDULE-ID>`, then
     * `<SCHEDULABLE-CLASS>a.B</SCHEDULABLE-CLASS>`, `<SCHEDULABLE-ID>9</SCHEDULABLE-ID>` and
     * `</SCHEDULABLE>`, with a line separator after each closing tag.
     */
    private static void marshallObject (SchedulableXML schedulableXML, StringBuilder xmlBuf) {
        xmlBuf.append(openingTag(SCHEDULABLE));
        xmlBuf.append(openingTag(SCHEDULE));
        xmlBuf.append(schedulableXML.getScheduleHandle().getId());
        
        xmlBuf.append(closingTag(SCHEDULE));
        
        xmlBuf.append(openingTag(SCHEDULABLE_CLASS));
        // The fully qualified class name is written, which is the string `restoreObject` hands
        // back to `Handle`.
        xmlBuf.append(schedulableXML.getSchedulableHandle().getTargetClass().getName());
        xmlBuf.append(closingTag(SCHEDULABLE_CLASS));
        xmlBuf.append(openingTag(SCHEDULABLE_ID));
        xmlBuf.append(schedulableXML.getSchedulableHandle().getId());
        xmlBuf.append(closingTag(SCHEDULABLE_ID));
        
        xmlBuf.append(closingTag(SCHEDULABLE));    
    }
    
    private static String openingTag(String name) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(name).append(">");
        return buf.toString();
    }
    
    private static String closingTag(String name) {
        StringBuilder buf = new StringBuilder();
        buf.append("</").append(name).append(">").append(NEWLINE);
        return buf.toString();
    }

    public Handle getScheduleHandle() {
        return scheduleHandle;
    }

    public void setScheduleHandle(Handle scheduleHandle) {
        this.scheduleHandle = scheduleHandle;
    }

    public Handle getSchedulableHandle() {
        return schedulableHandle;
    }

    public void setSchedulableHandle(Handle schedulableHandle) {
        this.schedulableHandle = schedulableHandle;
    }
}
