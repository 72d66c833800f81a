/*
 * Converts a cron schedule to and from a small XML fragment that holds only its cron expression.
 * marshal writes a schedule element with a single cron-expr child. unmarshal checks the tag,
 * creates a schedule through the isNew constructor with false, and injects the text straight into
 * the cronExpression field through persistence metadata. That path bypasses setCronExpression and
 * therefore its Quartz check.
 */
package com.torrotix.ubuild.domain.schedule.cron;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CronExpressionScheduleXMLMarshaller extends AbstractXMLMarshaller {

    //**********************************************************************************************
    // CLASS VARIABLES
    //**********************************************************************************************
    private static final String SCHEDULE = "schedule";
    /**
     * Tag names must match between marshal and unmarshal. cron-expr is also the tag the XML
     * importer/exporter reads and writes.
     */
    private static final String CRON_EXPRESSION = "cron-expr";
    
    //**********************************************************************************************
    // INSTANCE VARIABLES
    //**********************************************************************************************

    // None

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    /**
     * Constructor
     */
    public CronExpressionScheduleXMLMarshaller() {
        // None
    }
    
    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        // Any other object, including null, yields null rather than an exception.
        Element result = null;
        if (o instanceof CronExpressionSchedule) {
            CronExpressionSchedule cronSchedule = (CronExpressionSchedule) o;
            
            // For the expression 0 0 2 * * ? the result is a schedule element containing one
            // cron-expr element with that text. Id, name and description are not written.
            result = doc.createElement(SCHEDULE);
            
            Element cronExprElement = doc.createElement(CRON_EXPRESSION);
            cronExprElement.appendChild(doc.createTextNode(cronSchedule.getCronExpression()));
            result.appendChild(cronExprElement);
        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) 
    throws MarshallingException { 
        // A null element yields null without error.
        CronExpressionSchedule result = null;
        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(CronExpressionSchedule.class);
        FieldMetaData fmd = null;
        
        /* need to unmarshal into a CronExpression Schedule */
        if (element != null) { 
            if (!SCHEDULE.equals(element.getTagName())) {
                throw new IllegalArgumentException(
                        "XML element cannot be unmarshalled into an instance of " +
                        CronExpressionSchedule.class.getName());
            }
            result = new CronExpressionSchedule(false);

            // there should be only one cron-expression entry?
            childElement = DOMUtils.getFirstChild(element, CRON_EXPRESSION);
            // Reads the text of the first cron-expr child only, so any further cron-expr children
            // are ignored.
            String cronExpression = DOMUtils.getChildText(childElement);
            // The value is injected through field metadata, not setCronExpression, so an
            // unparsable expression is accepted here. It is only rejected later, when an adapter
            // builds a CronTrigger from it.
            fmd = md.getFieldMetaData("cronExpression");

            // add the cron expression to the schedule
            fmd.injectValue(result, cronExpression);
        }

        return result; 
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#setTargetClass(java.lang.Class)
     */
    public void setTargetClass(Class targetClass) { 
        // None 
    }
}
