/*
 * Converts a dependency-workflow step configuration to and from a DOM element for export and
 * import. On export, the parent class builds the base element. This class then appends the two
 * flags, the execution strategy, an optional workflow name and a properties list. Import reads the
 * same children back onto the object that the parent creates. Each child is matched by element
 * name, so doExport and doImport must use the same names for a value to survive a round trip.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunDependencyWorkflowsStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {

    /**
     * Both export and import use this constant, so its spelling must stay as written for the value
     * to round-trip.
     */
    private static final String RUN_ON_DEP_HIERARCHY = "run-on-dep-heirarchy";
    private static final String EXECUTION_STRATEGY = "execution-strategy";

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RunDependencyWorkflowsStepConfig stepConfig = (RunDependencyWorkflowsStepConfig) obj;
        Document doc = context.getDocument();
        // The parent builds the element with the common step settings, and the children below are
        // appended after them.
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "fail-if-not-found",
            String.valueOf(stepConfig.isFailIfNotFound())));
        element.appendChild(createTextElement(context, RUN_ON_DEP_HIERARCHY,
            String.valueOf(stepConfig.isRunOnDepHierarchy())));
        element.appendChild(createTextElement(context, EXECUTION_STRATEGY,
            String.valueOf(stepConfig.getExecutionStrategy())));
        // The workflow child is written only when a name is set.
        if (stepConfig.getWorkflowName() != null) {
            element.appendChild(createTextElement(context, "workflow",
                stepConfig.getWorkflowName()));
        }

        Element propertiesElement = doc.createElement("properties");
        String[] propNames = stepConfig.getPropertyNames();
        // Each property becomes a property element with name and value children, which matches the
        // loop in doImport.
        for (String propName : propNames) {
            Element propElement = doc.createElement("property");
            String propValue = stepConfig.getProperty(propName);
            propElement.appendChild(createTextElement(context, "name", propName));
            propElement.appendChild(createTextElement(context, "value", propValue));
            propertiesElement.appendChild(propElement);
        }
        element.appendChild(propertiesElement);

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        RunDependencyWorkflowsStepConfig stepConfig =
                (RunDependencyWorkflowsStepConfig) super.doImport(element, context);

        stepConfig.setWorkflowName(DOMUtils.getFirstChildText(element, "workflow"));
        String executionStrategy = DOMUtils.getFirstChildText(element, EXECUTION_STRATEGY);
        // When execution-strategy is missing, the legacy wait flag picks the strategy.
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives wait-for-workflow.
        // A missing element, "yes" or "1" gives queue-requests.
        if (executionStrategy != null) {
            stepConfig.setExecutionStrategy(executionStrategy);
        }
        else {
            boolean waitForWorkflows = Boolean.valueOf(DOMUtils.getFirstChildText(element, "wait"));
            if (waitForWorkflows) {
                stepConfig.setExecutionStrategy("wait-for-workflow");
            }
            else {
                stepConfig.setExecutionStrategy("queue-requests");
            }
        }
        // Both flags become false when their element is absent, because Boolean.valueOf treats
        // null as false.
        stepConfig.setFailIfNotFound(Boolean.valueOf(DOMUtils.getFirstChildText(element, "fail-if-not-found")));
        stepConfig.setRunOnDepHierarchy(Boolean.valueOf(DOMUtils.getFirstChildText(element,
            RUN_ON_DEP_HIERARCHY)));

        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        Element[] propElements = DOMUtils.getChildElementArray(propsElement, "property");
        // Each property element is applied through setProperty in document order.
        for (Element propElement : propElements) {
            String propName = DOMUtils.getFirstChildText(propElement, "name");
            String propValue = DOMUtils.getFirstChildText(propElement, "value");
            stepConfig.setProperty(propName, propValue);
        }
        return stepConfig;
    }
}
