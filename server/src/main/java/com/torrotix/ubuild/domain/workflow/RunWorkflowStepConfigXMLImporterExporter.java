/*
 * Exports a run-workflow step configuration to XML and imports it back. Export appends the wait
 * flag, pass-request-properties as the enum constant name, and a properties list in sorted name
 * order. It then adds either a handle to the workflow or, when no workflow resolves, the workflow
 * name. Import reads the same children onto the object the parent creates. The handle is
 * translated through the import context into the matching persistent workflow, and a warning is
 * recorded when no match is found.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunWorkflowStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RunWorkflowStepConfig stepConfig = (RunWorkflowStepConfig) obj;
        Document doc = context.getDocument();
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "wait", String.valueOf(stepConfig.getWaitForWorkflow())));
        // The enum's name() is written, which is the form PassPropertiesEnum.valueOf expects on
        // import.
        element.appendChild(createTextElement(context, "pass-request-properties", stepConfig.getPassRequestProperties().name()));

        Element propertiesElement = doc.createElement("properties");
        String[] propNames = stepConfig.getPropertyNames();
        for (String propName : propNames) {
            Element propElement = doc.createElement("property");
            String propValue = stepConfig.getProperty(propName);
            propElement.appendChild(createTextElement(context, "name", propName));
            propElement.appendChild(createTextElement(context, "value", propValue));
            propertiesElement.appendChild(propElement);
        }
        element.appendChild(propertiesElement);

        // A resolvable workflow is exported as a handle and takes precedence. The name is written
        // only when no workflow is reachable, so at most one of the two children appears.
        if (stepConfig.getWorkflow() != null) {
            element.appendChild(createHandleElement(context, "workflow",
                stepConfig.getWorkflow()));
        }
        else if (stepConfig.getWorkflowName() != null) {
            element.appendChild(createTextElement(context, "workflow-name",
                stepConfig.getWorkflowName()));
        }

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        RunWorkflowStepConfig stepConfig = (RunWorkflowStepConfig) super.doImport(element, context);

        // A missing wait element yields false, because Boolean.valueOf treats null as false.
        stepConfig.setWaitForWorkflow(Boolean.valueOf(DOMUtils.getFirstChildText(element, "wait")));

        String passRequestPropertiesString = DOMUtils.getFirstChildText(element, "pass-request-properties");
        // Missing or blank text leaves passRequestProperties unchanged.
        if (passRequestPropertiesString == null || passRequestPropertiesString.trim().length() == 0) {
            // do nothing
        }
        else {
            try {
                // The text is trimmed but matched case-sensitively. " NONE " selects NONE, while
                // "none" throws, is ignored, and the current value stays.
                PassPropertiesEnum passRequestProperties = PassPropertiesEnum.valueOf(passRequestPropertiesString.trim());
                stepConfig.setPassRequestProperties(passRequestProperties);
            }
            catch (IllegalArgumentException iae) {
                // do nothing
            }
        }

        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        Element[] propElements = DOMUtils.getChildElementArray(propsElement, "property");
        // Each property element is applied through setProperty in document order, so a repeated
        // name keeps the last value.
        for (Element propElement : propElements) {
            String propName = DOMUtils.getFirstChildText(propElement, "name");
            String propValue = DOMUtils.getFirstChildText(propElement, "value");
            stepConfig.setProperty(propName, propValue);
        }

        try {
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            Element workflowNameElement = DOMUtils.getFirstChild(element, "workflow-name");
            // A workflow element takes precedence over workflow-name when both are present.
            if (workflowElement != null) {
                Handle oldWorkflowHandle = readHandle(workflowElement);
                // The handle read from the element is mapped by the context to the corresponding
                // persistent workflow, and null means it has none.
                Workflow workflow = (Workflow) context.lookupPersistent(oldWorkflowHandle);
                if (workflow == null) {
                    context.addProcessResult("Unable to set the workflow of a Run Another Workflow step"
                                             + " in a imported job.",
                                             Severity.WARN);
                }
                else {
                    stepConfig.setWorkflow(workflow);
                }
            }
            else if (workflowNameElement != null) {
                stepConfig.setWorkflowName(DOMUtils.getChildText(workflowNameElement));
            }
            return stepConfig;
        }
        catch (Exception e) {
            // Any failure while reading the workflow reference is rethrown unchecked, with the
            // original exception as the cause.
            throw new RuntimeException(e);
        }
    }
}
