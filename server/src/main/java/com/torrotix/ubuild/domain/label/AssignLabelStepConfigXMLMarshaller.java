/*
 * Marshals the label-specific fields of an AssignLabelStepConfig (or subclass) into child elements
 * labelHandle, labelName and cascade, after the superclass has written the common fields.
 * Unmarshalling assigns the fields directly rather than through the setters, so setDirty is not
 * called for them.
 */
package com.torrotix.ubuild.domain.label;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An assign label XML marshaller
 */
public class AssignLabelStepConfigXMLMarshaller<T extends AssignLabelStepConfig> extends StepConfigXMLMarshaller<T> {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    protected static final String LABEL_HANDLE = "labelHandle";
    protected static final String LABEL_NAME = "labelName";
    /**
     * The marshalled tag is "cascade", not the "cascadeMode" tag used by the XML
     * importer/exporter; the two formats are not interchangeable.
     */
    protected static final String CASCADE_MODE = "cascade";


    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        // The handle is written only when set and the name only when non-empty, so either child
        // may be absent.
        if (stepConfig.getLabelHandle() != null) {
            Element labelHandleElement = createHandleElement(doc, LABEL_HANDLE, stepConfig.getLabelHandle());
            result.appendChild(labelHandleElement);
        }

        if (!StringUtil.isEmpty(stepConfig.getLabelName())) {
            appendChildTextElement(result, LABEL_NAME, stepConfig.getLabelName());
        }

        // unmarshal reads this back with AssignLabelCascadeMode.valueOf, so the text written must
        // be the enum constant's name.
        appendChildTextElement(result, CASCADE_MODE, stepConfig.getCascadeMode());

        return result;
    }


    @SuppressWarnings("unchecked")
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        // A null element gives a null result without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);

            org.w3c.dom.Element labelHandleElement = DOMUtils.getFirstChild(element, LABEL_HANDLE);
            if (labelHandleElement != null) {
                result.labelHandle = unmarshalHandle(labelHandleElement);
            }

            String labelName = DOMUtils.getFirstChildText(element, LABEL_NAME);
            // Assigned unconditionally, replacing any label name left by super.unmarshal.
            result.labelName = labelName;

            String cascadeModeString = DOMUtils.getFirstChildText(element, CASCADE_MODE);
            // An empty or absent value keeps the current cascade mode; an unknown one throws
            // IllegalArgumentException from valueOf.
            if (!StringUtils.isEmpty(cascadeModeString)) {
                result.cascadeMode = AssignLabelCascadeMode.valueOf(cascadeModeString);
            }
        }
        return result;
    }


}
