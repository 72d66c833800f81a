/*
 * Converts an IntervalSchedule to and from a small XML element. marshal writes a schedule element
 * holding a build-interval child and a start-time child, while unmarshal checks the tag, rebuilds
 * the object and writes its buildInterval and startTime fields through ClassMetaData. For example,
 * interval 300 with start 10:00 becomes
 * <schedule><build-interval>300</build-interval><start-time>10:00</start-time></schedule>.
 */
package com.torrotix.ubuild.domain.schedule.interval;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides IntervalSchedule-specific XML marshalling.
 */
public class IntervalScheduleXMLMarshaller extends AbstractXMLMarshaller {
    /*
     * XML tags:
     */
    private static final String SCHEDULE        = "schedule";           // DO NOT CHANGE
    /**
     * marshal and unmarshal share these names, so XML that was stored under an old name would stop
     * being read if one were renamed.
     */
    private static final String BUILD_INTERVAL  = "build-interval";     // DO NOT CHANGE
    private static final String INTERVAL_START  = "start-time";         // DO NOT CHANGE


    /*
     * Public methods
     */
    
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null; 
        // Any other kind of object, or null, gets no element, so the method returns null.
        if (o instanceof IntervalSchedule) {
            // marshal up an IntervalSchedule instance
            IntervalSchedule intervalSchedule = (IntervalSchedule) o;
            result = doc.createElement(SCHEDULE);
            
            Element buildIntervalElement = doc.createElement(BUILD_INTERVAL);
            buildIntervalElement.appendChild(
                doc.createTextNode(String.valueOf(intervalSchedule.getBuildInterval())));
            Element intervalElement = doc.createElement(INTERVAL_START);
            // A null start time still produces an empty start-time element, so unmarshal always
            // finds both children.
            if (intervalSchedule.getStartTime() != null) {
                intervalElement.appendChild(
                    doc.createTextNode(intervalSchedule.getStartTime()));
            }
            
            result.appendChild(buildIntervalElement);
            result.appendChild(intervalElement);
        }
        return result;
    }
    
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        IntervalSchedule result = null;
        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(IntervalSchedule.class);
        FieldMetaData   fmd = null;

        if (element != null) {
            // An element with any other tag is refused here rather than being read as a schedule.
            if (!SCHEDULE.equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + 
                                                   IntervalSchedule.class.getName());
            }
            
            // The false flag marks the object as loaded rather than new.
            result = new IntervalSchedule(false);
            
            childElement = DOMUtils.getFirstChild(element, BUILD_INTERVAL);
            // Integer.valueOf throws NumberFormatException when the text is null or not a whole
            // number, and that exception leaves the method unchecked.
            Integer buildInterval =
                Integer.valueOf(DOMUtils.getChildText(childElement));
            fmd = md.getFieldMetaData("buildInterval");
            fmd.injectValue(result, buildInterval);
            
            childElement = DOMUtils.getFirstChild(element, INTERVAL_START);
            String startTime = DOMUtils.getChildText(childElement);
            fmd = md.getFieldMetaData("startTime");
            fmd.injectValue(result, startTime);
        }
        
        return result;
    }
    
    /**
     * Ignored: unmarshal builds an IntervalSchedule whatever class is given.
     */
    public void setTargetClass(Class targetClass) {
        // no-op
    }
}
