/*
 * Converts a Trigger to and from a DOM element for XML export and import. Export creates a
 * persistent element stamped with the current format version. It then writes the forced and
 * enabled flags as attributes, the name as a text child, an optional workflow handle and a
 * properties block of name/value pairs. Import reads the class name and id from the element,
 * creates the object reflectively and records how the exported handle maps to the new object in
 * the import context. It then reads the same fields back. The workflow reference is resolved
 * through that context, so the workflow must already have been imported.
 */
package com.torrotix.ubuild.domain.trigger;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * TriggerXMLImporterExporter Stored value importer/exporter
 * 
 */
public class TriggerXMLImporterExporter
extends XMLImporterExporter {
    /**
     * Version number written into each exported trigger element.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Export XML function.
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Trigger trigger = (Trigger) obj;
        context.getDocument();
        Element element = createPersistentElement(
            trigger, context, name, CURRENT_VERSION);
        // Field writing is kept in doBaseExport, so the header element and the body are built in
        // two steps; the element must exist before children are added.
        doBaseExport(element, trigger, context);
        return element;
    }

    protected void doBaseExport(Element element,
                                Trigger trigger,
                                XMLExportContext context) {

        Document doc = context.getDocument();
        // Flags are written as "true"/"false" text, which doImport parses back.
        element.setAttribute("forced", Boolean.toString(trigger.isForced()));
        element.setAttribute("enabled", Boolean.toString(trigger.isEnabled()));
        element.appendChild(createTextElement(context, "name",
            trigger.getName()));
        // When there is no workflow the child is left out, and import then leaves the trigger's
        // workflow unset.
        if (trigger.getWorkflow() != null) {
            element.appendChild(createHandleElement(context, "workflow",
                trigger.getWorkflow()));
        }
        // The properties element is always appended, even when the trigger has no properties,
        // giving an empty container.
        Element propertiesElement = doc.createElement("properties");
        String [] propNames = trigger.getPropertyNames();
        for (int i = 0; i < propNames.length; i++) {
            Element propertyElement =
                /* name / value map
                 * { 
                 *      keys[i] -> <property> 
                 *                     <name>{keys[i]}</> 
                 *                     <value>{value}</> 
                 *                 </property>
                 * }
                 */
                doc.createElement("property");
            String value = trigger.getProperty(propNames[i]);
            propertyElement.appendChild(
                createTextElement(context, "name", propNames[i]));
            propertyElement.appendChild(
                createTextElement(context, "value", value));
            propertiesElement.appendChild(propertyElement);
        }
        element.appendChild(propertiesElement);
    }

    /**
     * Import XML function. (create objects from Xml documents)
     */
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        Long id = getPersistentId(element);
        getPersistentVersion(element);

        Trigger trigger = null;

        try {
            // The class comes from the element, so it must be on the classpath and have an
            // accessible no-argument constructor for newInstance to succeed.
            Class triggerClass = Class.forName(className);
            trigger = (Trigger)triggerClass.newInstance();
            Handle newHandle = new Handle(trigger);
            // The old handle is built from the exported id and the new one from the fresh object;
            // mapping both lets other imported elements that referenced the old id resolve to this
            // trigger.
            Handle oldHandle = new Handle(triggerClass, id);

            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, trigger);

            // Boolean.valueOf gives true only for "true" in any case; any other text, or a missing
            // attribute, gives false.
            trigger.setForced(Boolean.valueOf(element.getAttribute("forced")));
            String enabled = element.getAttribute("enabled");
            // Unlike forced, enabled defaults to true when the attribute is absent or empty;
            // otherwise parseBoolean applies, so "TRUE" is true and "yes" is false.
            trigger.setEnabled(enabled == null || "".equals(enabled) ? true : Boolean.parseBoolean(enabled));
            trigger.setName(DOMUtils.getFirstChildText(element, "name"));
            Element workflowElement =
                DOMUtils.getFirstChild(element, "workflow");
            if (workflowElement != null) {
                // The stored workflow handle is the exported one; the context maps it to the
                // workflow object created during this import.
                Handle oldWorkflowHandle = readHandle(workflowElement);
                Workflow workflow =
                    (Workflow)context.lookupPersistent(oldWorkflowHandle);
                trigger.setWorkflow(workflow);
            }

            Element propertiesElement =
                DOMUtils.getFirstChild(element, "properties");
            Element[] propertyElements =
                DOMUtils.getChildElementArray(propertiesElement, "property");
            // Each property child is read as a name/value pair and applied in document order.
            for (int i = 0; i < propertyElements.length; i++) {
                String propName =
                    DOMUtils.getFirstChildText(propertyElements[i], "name");
                String propValue =
                    DOMUtils.getFirstChildText(propertyElements[i], "value");
                    trigger.setProperty(propName, propValue);
            } 
        }
        catch (Exception e) {
            // Reflection, cast and DOM failures are wrapped unchecked so doImport keeps its plain
            // signature.
            throw new RuntimeException(e);
        }

        return(trigger);
    }

}
