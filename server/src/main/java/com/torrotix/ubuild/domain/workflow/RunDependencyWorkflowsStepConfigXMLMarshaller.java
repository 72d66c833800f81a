/*
 * Marshals a dependency-workflow step configuration to a DOM element and rebuilds it from one.
 * marshal extends the parent's element with workflow-name, property-map, execution-strategy and
 * two boolean children, and skips the first two when they have nothing to hold. unmarshal lets the
 * parent create the object, then writes each value it finds straight into a named field through
 * ClassMetaData instead of calling setters. The names workflowName, name2property,
 * executionStrategy, failIfNotFound and runOnDepHierarchy must therefore match the fields. Absent
 * elements leave a field as the parent produced it, and a legacy wait element supplies the
 * execution strategy when none was read.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunDependencyWorkflowsStepConfigXMLMarshaller<T extends RunDependencyWorkflowsStepConfig>
    extends StepConfigXMLMarshaller<T> {
    

    private static final long serialVersionUID = 1L;
    
    private static final String WORKFLOW_NAME = "workflow-name";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    /**
     * Property values are written and read under this exact, case-sensitive element name.
     */
    private static final String PROPERTY_VALUE = "Value";
    private static final String WAIT = "wait";
    private static final String FAIL_IF_NOT_FOUND = "fail-if-not-found";
    private static final String RUN_ON_DEP_HIERARCHY = "run-on-dep-hierarchy";
    private static final String EXECUTION_STRATEGY = "execution-strategy";
    
    @Override
    public org.w3c.dom.Element marshal(T stepConfig, Document doc)
        throws MarshallingException {
        
        Element result = super.marshal(stepConfig, doc);
        
        Element workflowNameElement = doc.createElement(WORKFLOW_NAME);
        String workflowName = stepConfig.getWorkflowName();
        // Nothing is appended for a null name, so unmarshal finds no workflow-name child and
        // leaves the field untouched.
        if (workflowName != null) {
           workflowNameElement.appendChild(doc.createTextNode(workflowName));
           result.appendChild(workflowNameElement);
        }
        Element propertyMapElement = doc.createElement(PROPERTY_MAP);
        String[] propertyNames = stepConfig.getPropertyNames();
        // An empty property set produces no property-map element at all, and unmarshal then keeps
        // the map the parent produced.
        if (propertyNames.length > 0) {
            // For example, properties {a=1} give property-map/name-2-value with name "a" and Value
            // "1".
            for (int i = 0; i < propertyNames.length; i++) {
                Element name2value = doc.createElement(NAME_2_VALUE);
                Element propNameElement = doc.createElement(PROPERTY_NAME);
                propNameElement.appendChild(doc.createTextNode(propertyNames[i]));
                Element propValueElement = doc.createElement(PROPERTY_VALUE);
                propValueElement.appendChild(doc.createTextNode(stepConfig.getProperty(propertyNames[i])));
                name2value.appendChild(propNameElement);
                name2value.appendChild(propValueElement);
                propertyMapElement.appendChild(name2value);
            }
            result.appendChild(propertyMapElement);
        }
        appendChildTextElement(result, EXECUTION_STRATEGY, stepConfig.getExecutionStrategy());
        
        Element failElement = doc.createElement(FAIL_IF_NOT_FOUND);
        failElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isFailIfNotFound())));
        result.appendChild(failElement);
        
        appendChildBooleanElement(result, RUN_ON_DEP_HIERARCHY, stepConfig.isRunOnDepHierarchy());
        
        return result;
    }
    
    @Override
    public T unmarshal(org.w3c.dom.Element element)
        throws MarshallingException {
        
        // This stays null when the given element is null, so a null element unmarshals to null.
        T result  = null;
        Element childElement = null;
       
        // Field metadata is looked up on RunDependencyWorkflowsStepConfig itself, not on the
        // runtime class of T.
        ClassMetaData md = ClassMetaData.get(RunDependencyWorkflowsStepConfig.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
           
            result = super.unmarshal(element);
            
            // Process the workflow Name
            childElement = DOMUtils.getFirstChild(element, WORKFLOW_NAME);
            String workflowName = "";
            if (childElement != null) {
                workflowName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("workflowName");
                fmd.injectValue(result, workflowName);
            }
            
            // Process the property Map
            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);
            // The map is built fresh and injected whole, so it replaces any map on the object
            // instead of merging into it.
            Map<String,String> name2property = new HashMap<String,String>();
            if (childElement != null) {
                Element[] name2valueElement = DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);
                for (int i = 0; i < name2valueElement.length; i++) {
                    Element propNameElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    Element propValueElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    // If a name repeats, the later name-2-value entry wins, because HashMap.put
                    // overwrites.
                    name2property.put(DOMUtils.getChildText(propNameElement), DOMUtils.getChildText(propValueElement));
                }
                fmd = md.getFieldMetaData("name2property");
                fmd.injectValue(result, name2property);
            }
            
            // Process the execution strategy
            injectChildElementText(element, EXECUTION_STRATEGY, result, md.getFieldMetaData("executionStrategy"));
            
            // The legacy fallback runs only when no strategy was injected, so a present
            // execution-strategy element takes precedence over wait.
            if (result.getExecutionStrategy() == null) {
                // Process the wait attribute
                Element waitElement = DOMUtils.getFirstChild(element, WAIT);
                if (waitElement != null) {
                    String waitText = DOMUtils.getChildText(waitElement);
                    if (waitText != null) {
                        fmd = md.getFieldMetaData("executionStrategy");
                        Boolean wait = Boolean.valueOf(waitText);
                        // Older versions used wait instead of execution strategy.  Set default one
                        if (Boolean.FALSE.equals(wait)) {
                            fmd.injectValue(result, "queue-requests");
                        }
                        else {
                            fmd.injectValue(result, "wait-for-workflow");
                        }
                    }
                }
            }
            
            // Process the Fail on Missing Attribute
            Element failElement = DOMUtils.getFirstChild(element, FAIL_IF_NOT_FOUND);
            // An absent element or null text leaves failIfNotFound as the parent set it, instead
            // of forcing it to false.
            if (failElement != null) {
                String failText = DOMUtils.getChildText(failElement);
                if (failText != null) {
                    fmd = md.getFieldMetaData("failIfNotFound");
                    fmd.injectValue(result, Boolean.valueOf(failText));
                }
            }
            
            // Process the Run on Dependent Hierarchy field
            injectChildElementBoolean(element, RUN_ON_DEP_HIERARCHY, result, md.getFieldMetaData("runOnDepHierarchy"));
        }
        return result;
    }
}
