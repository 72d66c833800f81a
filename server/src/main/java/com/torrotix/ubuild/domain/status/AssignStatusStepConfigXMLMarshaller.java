/*
 * Converts an assign-status step config to and from an XML element, adding an optional status
 * child to what the superclass marshaller writes and reads. Only the status handle is written,
 * never the status object, and unmarshal restores that handle alone.
 */
package com.torrotix.ubuild.domain.status;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used by AssignStatusStepConfig for marshalling AssignStatusStepConfig objects as XML
 * elements
 * 
 */
public class AssignStatusStepConfigXMLMarshaller<T extends AssignStatusStepConfig> extends
        StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Element name used by both marshal and unmarshal, so the two stay matched.
     */
    protected static final String STATUS = "status";
    protected static final String STATUS_SELECTION_SCRIPT = "status-selection-script";

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLMarshaller#marshal(com.torrotix.ubuild.domain.persistent.Persistent,
     *      org.w3c.dom.Document)
     */
    public Element marshal(T stepConfig, Document doc) 
            throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        // With no handle set, no status element is written, and unmarshal then leaves the handle
        // unset.
        if (stepConfig.getStatusHandle() != null) {
            result.appendChild(createHandleElement(doc, STATUS, stepConfig.getStatusHandle()));
        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @SuppressWarnings("unchecked")
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        
        // A null element gives null rather than an exception.
        if (element != null) {
            result = super.unmarshal(element);

            Element statusElement = DOMUtils.getFirstChild(element, STATUS);
            if (statusElement != null) {
                // Assigned to the package-private field directly rather than through setStatus, so
                // the config is not marked dirty and its cached status stays empty until getStatus
                // dereferences the handle.
                result.statusHandle = unmarshalHandle(statusElement);
            }
        }

        return result;
    }
}
