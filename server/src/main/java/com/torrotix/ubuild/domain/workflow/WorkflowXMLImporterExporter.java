/*
 * Converts a Workflow to and from a versioned XML element, resolving its links to other persistent
 * objects through the export and import contexts. doExport writes the scalar settings, the legacy
 * name/value properties (secure values through createSecureTextElement), the process properties
 * and triggers as arrays, and handles to the project, notification scheme, template and priority
 * script, queuing the template and priority script for separate export. doImport resolves the
 * project and template handles first, because the Workflow constructor needs them, then maps the
 * workflow's old id before filling fields and importing nested profile, properties and triggers.
 * Each trigger is stored before the workflow, and any import failure is rethrown as a
 * RuntimeException.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowXMLImporterExporter extends XMLImporterExporter {
    
    private final static int CURRENT_VERSION = 5;
    
    /**
     * Adds the data for this object to the specified document.  Objects that
     * already exist on the document or are already scheduled to be added to
     * the document should not be added.
     * @param obj the object to export.
     * @param name the name of the exported element.
     * @param context the export context.
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Workflow workflow = (Workflow) obj;
        Document doc = context.getDocument();
        
        // The persistent element carries the workflow's id and CURRENT_VERSION; doImport reads
        // that id back with getPersistentId and maps it to the new object.
        Element element = createPersistentElement(workflow, context, name, CURRENT_VERSION);
        
        // Marked before any nested object is exported, so references that lead back to this
        // workflow find it already exported and do not add it again.
        context.markAsExported(workflow);
        
        element.appendChild(createTextElement(context, "name", 
                workflow.getName()));
        
        element.appendChild(createTextElement(context, "description", 
                workflow.getDescription()));
        // The quiet-period flag is written only alongside a build profile, and doImport reads it
        // only when a profile element is present, so the two stay paired.
        if (workflow.getBuildProfile() != null) {
            element.appendChild(createTextElement(context, "skip-quiet-period", 
                    String.valueOf(workflow.isSkippingQuietPeriod())));
            element.appendChild(exportXML(workflow.getBuildProfile(), "profile", context));
        }
        // The enum is written as text and parsed back with
        // ProcessSuccessReportTimeTypeEnum.valueOf, so the text must match a constant name
        // exactly.
        element.appendChild(createTextElement(context, "success-report-time-type",
                String.valueOf(workflow.getSuccessReportTimeType())));
        element.appendChild(createTextElement(context, "success-report-time-num",
                String.valueOf(workflow.getSuccessReportTimeNum())));
        
        
        // Export the persisted property name/value pairs (legacy format)
        Element propertiesElement = doc.createElement("properties");
        // These are the legacy name/value pairs. On import, secure values are read back with
        // readSecureText and the others as plain text.
        for (String propName : workflow.getPropertyNames()) {
            PropertyValue propValue = workflow.getPropertyValue(propName);
            Element propertyElement = doc.createElement("property");
            
            propertyElement.appendChild(createTextElement(context, "name", propName));
            // The secure flag is written before the value because doImport reads it first to
            // choose between readSecureText and plain text for the value.
            propertyElement.appendChild(createTextElement(context, "secure", 
                                                propValue.isSecure()));
            if (propValue.isSecure()) {
                try {
                    // createSecureTextElement can throw a checked exception, which is wrapped here
                    // so doExport needs no throws clause.
                    propertyElement.appendChild(createSecureTextElement(context, "value", propValue.getValue()));
                } catch (Exception e) {
                    throw new RuntimeException("Error encrypting property value for export.");
                }
            }
            else {
                propertyElement.appendChild(createTextElement(context, "value", propValue.getValue()));
            }
            
            propertiesElement.appendChild(propertyElement);
        }
        element.appendChild(propertiesElement);
        
        // export the WorkflowProperty objects
        element.appendChild(createArrayElement(workflow.getPropertyArray(), 
                context, "process-properties", "property"));
        
        // The project handle is always written; doImport reads it unconditionally and passes the
        // resolved project to the Workflow constructor.
        element.appendChild(createHandleElement(
                context, "project", workflow.getProjectHandle()));
        // The notification scheme is optional, and doImport sets it only when this element exists.
        if (workflow.getNotificationSchemeHandle() != null) {
            element.appendChild(createHandleElement(
                    context, "notification-scheme", workflow.getNotificationSchemeHandle()));
        }
        // The handle element below only refers to the template, so the template object itself is
        // queued to be exported as its own element.
        context.addToExport(workflow.getTemplate(), "template");
        element.appendChild(createHandleElement(
                context, "processTemplate", workflow.getTemplate()));
        
        element.appendChild(createArrayElement(workflow.getTriggerArray(), context, "triggers", "trigger"));
        // doImport looks up the script from this handle when the element exists.
        element.appendChild(createHandleElement(context, "priority-script", workflow.priorityScriptHandle));
        context.addToExport(workflow.getWorkflowPriorityScript(), "priority-script");
       
        WorkflowTemplate template = workflow.getTemplate();
        if (template != null) {
            // doImport reads this "template" element, not "processTemplate", to find the template
            // passed to the Workflow constructor.
            element.appendChild(createHandleElement(context, "template", workflow.templateHandle));
            context.addToExport(workflow.getTemplate(), "workflow-template");
        }
        
        return element;
    }
    
    /**
     * Imports the data from the specified element.  This method imports the
     * data and calls store().
     * @param element the element to import.
     * @param context the import context.
     */
    public Object doImport(Element element, XMLImportContext context) {
        
        element.getOwnerDocument();
        
        // The id in the exported data, not a live id; it is tied to the new workflow by
        // mapPersistent below.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        Workflow workflow = null;
        try {
            
            Element projectElement = DOMUtils.getFirstChild(element, "project");
            Handle oldProjectHandle = readHandle(projectElement);
            // The handle names an object in the exported data; lookupPersistent translates it into
            // the object created or found during this import.
            Project project = (Project) context.lookupPersistent(
                    oldProjectHandle);
            
            String name = DOMUtils.getFirstChildText(element, "name");
            Element templateElement = DOMUtils.getFirstChild(element, "template");
            Handle oldTemplateHandle = readHandle(templateElement);
            WorkflowTemplate template = (WorkflowTemplate) context.lookupPersistent(
                    oldTemplateHandle);
            
            // Built only after project and template are resolved, since the constructor takes
            // both.
            workflow = new Workflow(name, project, template);
            
            // Mapped before nested elements are imported, so profile, properties or triggers that
            // point back to the workflow's old handle resolve to this new object.
            context.mapPersistent(workflow, id);
            
            workflow.setDescription(DOMUtils.getFirstChildText(element, "description"));
            Element profileElement = DOMUtils.getFirstChild(element, "profile");
            if (profileElement != null) {
                // Boolean.valueOf returns false for missing text, so an absent flag means the
                // quiet period is not skipped.
                workflow.setSkippingQuietPeriod(Boolean.valueOf(DOMUtils.getFirstChildText(element, "skip-quiet-period"))); 
                BuildProfile profile = (BuildProfile)importXML(profileElement, context);
                workflow.setBuildProfile(profile);
            }
            String successReportTimeType = DOMUtils.getFirstChildText(element, "success-report-time-type");
            if (successReportTimeType != null) {
                workflow.setSuccessReportTimeType(ProcessSuccessReportTimeTypeEnum.valueOf(successReportTimeType));
            }
            String successReportTimeNum = DOMUtils.getFirstChildText(element, "success-report-time-num");
            if (successReportTimeNum != null) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, which ends the
                // whole import through the catch below.
                workflow.setSuccessReportTimeNum(Integer.valueOf(successReportTimeNum));
            }
            
            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            for (Element propertyElement : DOMUtils.getChildElementArray(propertiesElement, "property")) {
                String propName = DOMUtils.getFirstChildText(propertyElement, "name");
                // The secure flag decides how the value is kept on the workflow and whether it
                // is read with readSecureText.
                boolean secure = Boolean.valueOf(DOMUtils.getFirstChildText(propertyElement, "secure"));
                String value = secure ? readSecureText(DOMUtils.getFirstChild(propertyElement, "value"))
                        : DOMUtils.getFirstChildText(propertyElement, "value");
                
                // The secure flag is passed on so the value keeps the same secure status it had at
                // export.
                workflow.setPropertyValue(propName, value, secure);
            }
            
            Element processPropertiesElement = DOMUtils.getFirstChild(element, "process-properties");
            if (processPropertiesElement != null) {
                Element[] propertyElements = DOMUtils.getChildElementArray(processPropertiesElement, "property");
                for (Element propertyElement : propertyElements) {
                    // Each process property is imported by its own importer and then attached to
                    // the workflow.
                    WorkflowProperty property = (WorkflowProperty)importXML(propertyElement, context);
                    workflow.addProperty(property);
                }
            }
            Element notificationElement = DOMUtils.getFirstChild(element, "notification-scheme");
            if (notificationElement != null) {
                Handle oldNotificationHandle = readHandle(notificationElement);
                NotificationScheme notificationScheme = (NotificationScheme) context.lookupPersistent(
                        oldNotificationHandle);
                workflow.setNotificationScheme(notificationScheme);
            }
            Element priorityElement = DOMUtils.getFirstChild(element, "priority-script");
            if (priorityElement != null) {
                Handle oldScriptHandle = readHandle(priorityElement);
                WorkflowPriorityScript priorityScript = (WorkflowPriorityScript) context.lookupPersistent(oldScriptHandle);
                workflow.setWorkflowPriorityScript(priorityScript);
            }
            Element triggersElement = DOMUtils.getFirstChild(element, "triggers");
            Element[] triggerElements = DOMUtils.getChildElementArray(triggersElement, "trigger");
            // Triggers are imported and stored one by one here; they are not added to the workflow
            // object itself.
            for (Element triggerElement : triggerElements) {
                Trigger trigger = (Trigger) importXML(triggerElement, context);
                trigger.store();
            }
            element.appendChild(triggersElement);
            
            // Stored last, after every field and nested object has been set, so a single store
            // captures the complete workflow.
            workflow.store();
            
        }
        catch (Exception e) {
            // The original exception is kept as the cause, so callers see the underlying parse or
            // lookup failure.
            throw new RuntimeException(e);
        }
        
        return workflow;
    }
}
