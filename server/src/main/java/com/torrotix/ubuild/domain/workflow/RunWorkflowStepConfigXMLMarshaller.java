/*
 * Converts a run-workflow step configuration to and from a DOM element, building on the base step
 * marshaller. marshal starts from the element super.marshal produces and appends the target
 * workflow, the name-to-value properties, the wait flag and the pass-request-properties mode.
 * unmarshal starts from the object super.unmarshal returns and fills those fields back from the
 * same child elements. Both directions share the element-name constants below, so a tag changed
 * for one must match the other. The target workflow is stored as a marshalled Handle under a
 * workflow element, or as workflow-name text only when there is no handle.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunWorkflowStepConfigXMLMarshaller<T extends RunWorkflowStepConfig> extends StepConfigXMLMarshaller<T> {
     /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Element names are case-sensitive in both directions, so PROPERTY_VALUE's capitalised Value
     * must appear exactly that way in stored documents.
     */
    private static final String WORKFLOW = "workflow";
    private static final String WORKFLOW_NAME = "workflow-name";
    private static final String HANDLE = "handle";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";
    
    private static final String WAIT = "wait";
    private static final String PASS_REQUEST_PROPERTIES = "passRequestProperties";

    /**
     * 
     * @param stepConfig
     * @param doc
     * @return
     * @throws MarshallingException
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller#marshal(
     *          com.torrotix.ubuild.domain.step.StepConfig, 
     *          org.w3c.dom.Document)
     */
    @Override
    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException {

        // Every run-workflow child below is appended to the element the superclass builds, so the
        // outer tag and the common step settings come from it.
        Element result = super.marshal(stepConfig, doc);

        Element workflowElement = doc.createElement(WORKFLOW);
        Handle workflowHandle = stepConfig.workflowHandle;
        // A handle takes priority: when one is set, the name branch is skipped even if the Handle
        // marshaller returns null, in which case neither workflow nor workflow-name is written.
        if (workflowHandle != null) {
             // Convert from {@link Handle} to XML fragment first
            XMLMarshaller<Handle> handleMarshaller 
                = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
            Element handleElement = handleMarshaller.marshal(workflowHandle, doc);
            if (handleElement != null) {
                workflowElement.appendChild(handleElement);
                
                // embed the workflow element into the result
                result.appendChild(workflowElement);
            }
        }
        else if (stepConfig.getWorkflowName() != null) {
            // Reached only without a handle; a config with neither handle nor name writes no
            // workflow reference at all.
            Element workflowNameElement = doc.createElement(WORKFLOW_NAME);
            workflowNameElement.appendChild(
                            doc.createTextNode(stepConfig.getWorkflowName()));
            result.appendChild(workflowNameElement);
        }

        Element propertyMapElement = doc.createElement(PROPERTY_MAP);
        String[] propertyNames = stepConfig.getPropertyNames();
        // An empty property list writes no property-map element. For a property env=qa the loop
        // yields <name-2-value><name>env</name><Value>qa</Value></name-2-value>.
        if (propertyNames.length > 0) {
            for (int i = 0; i < propertyNames.length; i++) {
                Element name2value = doc.createElement(NAME_2_VALUE);

                Element propNameElement = doc.createElement(PROPERTY_NAME);
                propNameElement.appendChild(doc.createTextNode(propertyNames[i]));

                Element propValueElement = doc.createElement(PROPERTY_VALUE);
                propValueElement.appendChild(
                        doc.createTextNode(stepConfig.getProperty(propertyNames[i])));

                name2value.appendChild(propNameElement);
                name2value.appendChild(propValueElement);
                propertyMapElement.appendChild(name2value);
            }

            result.appendChild(propertyMapElement);
        }
        
        // Written on every call, as the text true or false.
        String waitString = Boolean.toString(stepConfig.getWaitForWorkflow());
        Element waitElement = doc.createElement(WAIT);
        waitElement.appendChild(doc.createTextNode(waitString));
        result.appendChild(waitElement);

        // Stored as the enum constant's name(), which is the exact text PassPropertiesEnum.valueOf
        // expects when reading it back.
        String passRequestPropertiesString 
                    = stepConfig.getPassRequestProperties().name(); 
        Element passRequestPropertiesElement = 
            doc.createElement(PASS_REQUEST_PROPERTIES); 
        passRequestPropertiesElement.appendChild(
                doc.createTextNode(passRequestPropertiesString));
        result.appendChild(passRequestPropertiesElement);

        return result;
    }

    /**
     * 
     * @param element
     * @return a content object
     * @throws MarshallingException
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller#unmarshal(
     *          org.w3c.dom.Element)
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {

        // Stays null for a null element, so callers get null rather than an exception.
        T result = null;
        Element childElement = null;
        if (element != null) {
            // The fields below are written onto the object the superclass creates, layering
            // run-workflow children over the base step settings.
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, WORKFLOW);
            if (childElement != null) {
                Handle workflowHandle = null;
                Element handleElement
                    = DOMUtils.getFirstChild(childElement, HANDLE);
                if (handleElement != null) {
                    XMLMarshaller<Handle> handleMarshaller
                        = XMLMarshallerFactory.getInstance()
                                .getXMLMarshaller(Handle.class);
                    workflowHandle = handleMarshaller.unmarshal(handleElement);
                }
                // A workflow element without a handle child still sets workflowHandle to null, and
                // workflow-name is then ignored even if present.
                result.workflowHandle = workflowHandle;
            }
            else {
                childElement = DOMUtils.getFirstChild(element, WORKFLOW_NAME);
                if (childElement != null) {
                    result.workflowName = DOMUtils.getChildText(childElement);                
                }
            }

            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);
            if (childElement != null) {
                Element[] name2valueElement 
                    = DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);
                // Pairs go into name2property in document order, so a repeated name keeps the
                // value of its last occurrence.
                for (int i = 0; i < name2valueElement.length; i++) {
                    Element propNameElement
                        = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    Element propValueElement
                        = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    result.name2property.put(DOMUtils.getChildText(propNameElement), 
                            DOMUtils.getChildText(propValueElement));
                }
            }

            Element waitElement = DOMUtils.getFirstChild(element, WAIT);
            if (waitElement != null) {
                String waitText = DOMUtils.getChildText(waitElement);
                if (waitText != null) {
                    // Boolean.valueOf gives true only for text equal to true ignoring case; other
                    // text such as yes gives false. A missing element or text leaves the existing
                    // value.
                    result.waitForWorkflow = Boolean.valueOf(waitText);
                }
            }
            
            Element passRequestPropertiesElement = DOMUtils.getFirstChild(
                                        element, PASS_REQUEST_PROPERTIES);
            if (passRequestPropertiesElement != null) {
                String passRequestPropertiesString 
                        = DOMUtils.getChildText(passRequestPropertiesElement);

                if (passRequestPropertiesString != null) {
                    // Trimmed because valueOf needs an exact constant name; surrounding whitespace
                    // would otherwise fall into the catch below.
                    passRequestPropertiesString = passRequestPropertiesString.trim();
                    try {
                        result.passRequestProperties 
                            = PassPropertiesEnum.valueOf(passRequestPropertiesString);
                    }
                    catch (IllegalArgumentException ex) {
                        // keep the default for unknown values
                    }
                }
            }

        }
        return result;
    }
}
