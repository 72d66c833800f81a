/*
 * Marshals a stamp step config to an XML element and back. StepConfigXMLMarshaller produces and
 * consumes the element, and this class adds a raw-value child. When unmarshalling, the value is
 * written straight into the value field through persistence metadata instead of through setValue,
 * which would call setDirty on a change.
 */
package com.torrotix.ubuild.domain.stamp;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used by StampStepConfig for marshalling StampStepConfig objects as XML
 * elements
 * 
 */
public class StampStepConfigXMLMarshaller<T extends StampStepConfig> extends
        StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Element name used by both marshal and unmarshal; it is the same tag that
     * StampStepConfigXMLImporterExporter uses.
     */
    private static final String RAW_VALUE = "raw-value";
    
    /**
     * @see com.torrotix.ubuild.domain.xml.XMLMarshaller#marshal(com.torrotix.ubuild.domain.persistent.Persistent,
     *      org.w3c.dom.Document)
     */
    public Element marshal(T stepConfig, Document doc) 
            throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        String rawValue = stepConfig.getRawValue();
        // The value is stored unresolved, as it is on export.
        result.appendChild(createTextElement(doc, RAW_VALUE, rawValue));
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @SuppressWarnings("unchecked")
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        Element childElement = null;
        String rawValue = null;
        // Metadata is looked up for StampStepConfig rather than T because the value field is
        // declared in StampStepConfig.
        ClassMetaData md = ClassMetaData.get(StampStepConfig.class);
        FieldMetaData fmd = null;
        
        // A null element returns null without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, RAW_VALUE);
            // When the raw-value child is absent, the value field is left as the superclass
            // unmarshal set it, so such documents still unmarshal.
            if (childElement != null) {
                rawValue = DOMUtils.getChildText(childElement);
                
                fmd = md.getFieldMetaData("value");
                fmd.injectValue(result, rawValue);
            }
        }
        return result;
    }

}
