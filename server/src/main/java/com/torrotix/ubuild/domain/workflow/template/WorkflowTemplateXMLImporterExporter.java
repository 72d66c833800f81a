/*
 * Exports a WorkflowTemplate as a versioned persistent element holding its name, description,
 * originating flag, properties, lock references, artifact configs and a handle to its workflow
 * definition. The referenced lockable resources and the definition are queued for separate export.
 * Import looks the template up by name, creating and storing one if none exists. It maps the
 * exported handle to the local template, and fills the template's child collections only when the
 * template reports isNew().
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLImporterExporter for WorkflowTemplate objects.
 */
public class WorkflowTemplateXMLImporterExporter extends XMLImporterExporter {
    /**
     * This value is passed to createPersistentElement as the element's version.
     */
    private static final int CURRENT_VERSION = 4;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        WorkflowTemplate workflow = (WorkflowTemplate) obj;
        Element element = createPersistentElement(workflow, context, name,
            CURRENT_VERSION);
        context.markAsExported(workflow);

        // Append marshaled child elements
        element.appendChild(createTextElement(context, "name",
            workflow.getName()));

        element.appendChild(createTextElement(context, "description",
            workflow.getDescription()));
        // The flag is read straight from the isOriginating field. Import parses it with
        // Boolean.valueOf, so any text other than "true" (in any letter case) comes back as false.
        element.appendChild(createTextElement(context, "originating",
            workflow.isOriginating));

        element.appendChild(createArrayElement(workflow.getPropertyArray(),
            context, "properties", "property"));

        // lock res refs
        Document doc = context.getDocument();
        Element lockResRefsElement = doc.createElement("lock-res-refs");
        // Each ref becomes a "lock-res-ref" element with an "exclusive" attribute and one child:
        // either "script" or "lock-res-id". On import, "lock-res-id" wins if both are present.
        for (LockableResourceRef lockResRef : workflow
            .getLockableResourceRefs()) {
            Element lockResRefElement = doc.createElement("lock-res-ref");
            lockResRefElement.setAttribute("exclusive",
                String.valueOf(lockResRef.isExclusive()));

            if (lockResRef.isScripted()) {
                Element lockResScriptElement = createTextElement(context,
                    "script", lockResRef.getScript());
                lockResRefElement.appendChild(lockResScriptElement);
            } else {
                // The resource is queued for export under "lock", and its id in the exporting
                // system is written next to it. Import later resolves that id through the
                // context's handle mapping.
                context.addToExport(lockResRef.getLockableResource(), "lock");
                lockResRefElement.appendChild(createTextElement(context,
                    "lock-res-id",
                    String.valueOf(lockResRef.getLockableResource().getId())));
            }

            lockResRefsElement.appendChild(lockResRefElement);
        }
        element.appendChild(lockResRefsElement);

        // artifact configs
        Element artifactConfigsElement = doc
            .createElement("artifact-configs");
        // Each pattern is written through exportXML, so its own registered exporter produces the
        // "artifact-config" element.
        for (ArtifactDeliverPatterns pattern : workflow
            .getArtifactDeliverPatterns()) {
            Element artifactConfigElement = exportXML(pattern,
                "artifact-config", context);
            artifactConfigsElement.appendChild(artifactConfigElement);
        }
        element.appendChild(artifactConfigsElement);

        // workflowDef
        WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
        // Without a definition, no "workflow-def" element is written, and import then leaves the
        // definition unset.
        if (workflowDef != null) {
            element.appendChild(createHandleElement(context, "workflow-def",
                workflow.workflowDefHandle));
            context.addToExport(workflowDef, "workflow-def");
        }

        return element;

    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // This is the template's id in the exporting system, used only to build the old handle for
        // the mapping below.
        Long id = getPersistentId(element);
        WorkflowTemplate workflowTemplate = null;

        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            boolean isOriginating = Boolean.valueOf(DOMUtils
                .getFirstChildText(element, "originating"));

            // A template with the same name already present is reused as is. The imported
            // description and originating flag then apply only to a newly created one.
            workflowTemplate = WorkflowTemplateFactory.getInstance().restoreForName(
                name);

            if (workflowTemplate == null) {
                workflowTemplate = new WorkflowTemplate(name, isOriginating);
                workflowTemplate.setDescription(DOMUtils.getFirstChildText(
                    element, "description"));
                workflowTemplate.store();
            }

            Handle newHandle = Handle.valueOf(workflowTemplate);
            Handle oldHandle = new Handle(WorkflowTemplate.class, id);
            // Registering old handle to new handle and old handle to the object lets later
            // imported elements that refer to this template resolve it.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, workflowTemplate);

            // When isNew() is false, the artifact configs, lock refs and properties in the XML are
            // skipped and the template's existing ones are left unchanged.
            if (workflowTemplate.isNew()) {
                // Get artifact configs
                Element artifactConfigsElement = DOMUtils.getFirstChild(element,
                    "artifact-configs");
                if (artifactConfigsElement != null) {
                    Element[] artifactConfigElements = DOMUtils
                        .getChildElementArray(artifactConfigsElement,
                            "artifact-config");
                    for (int i = 0; i < artifactConfigElements.length; i++) {
                        // Each config is built by its registered importer, linked back to this
                        // template, then added straight to the artifactDeliverList field.
                        ArtifactDeliverPatterns artifactConfig = (ArtifactDeliverPatterns) importXML(
                            artifactConfigElements[i], context);
                        artifactConfig.setWorkflowTemplate(workflowTemplate);

                        workflowTemplate.artifactDeliverList
                            .add(artifactConfig);
                    }
                }

                // workflow def
                Element workflowDefElement = DOMUtils.getFirstChild(element,
                    "workflow-def");
                if (workflowDefElement != null) {
                    // The lookup only finds the definition if it was already imported and mapped
                    // in this context; whatever it returns is set as is.
                    Handle oldWorkflowDefHandle = readHandle(workflowDefElement);
                    WorkflowDefinition workflowDef = (WorkflowDefinition) context
                        .lookupPersistent(oldWorkflowDefHandle);
                    workflowTemplate.setWorkflowDefinition(workflowDef);
                }

                // Get lock res refs
                Element lockResRefsElement = DOMUtils.getFirstChild(element,
                    "lock-res-refs");
                if (lockResRefsElement != null) {
                    Element[] lockResRefElements = DOMUtils
                        .getChildElementArray(lockResRefsElement,
                            "lock-res-ref");
                    for (Element lockResRefElement : lockResRefElements) {

                        Element scriptElement = DOMUtils.getFirstChild(
                            lockResRefElement, "script");
                        Element lockResIdElement = DOMUtils.getFirstChild(
                            lockResRefElement, "lock-res-id");

                        LockableResourceRef lockResRef = null;
                        // A ref with neither child is dropped, and its exclusive attribute is
                        // ignored.
                        if (lockResIdElement != null) {
                            Long lockResId = Long.valueOf(DOMUtils
                                .getChildText(lockResIdElement));
                            Handle oldLockHandle = new Handle(
                                LockableResource.class, lockResId);
                            LockableResource lockRes = (LockableResource) context
                                .lookupPersistent(oldLockHandle);
                            lockResRef = new LockableResourceRef(lockRes);
                        } else if (scriptElement != null) {
                            String script = scriptElement.getTextContent();
                            lockResRef = new LockableResourceRef(script);
                        }

                        if (lockResRef != null) {
                            // DOM getAttribute returns an empty string for a missing attribute,
                            // which Boolean.valueOf turns into false.
                            lockResRef.setExclusive(Boolean
                                .valueOf(lockResRefElement
                                    .getAttribute("exclusive")));
                            workflowTemplate.lockResRefList.add(lockResRef);
                        }

                    }
                }

                // Get properties
                Element propertiesElement = DOMUtils.getFirstChild(element,
                    "properties");
                Element[] propertyElements = DOMUtils.getChildElementArray(
                    propertiesElement, "property");
                for (Element propertyElement : propertyElements) {
                    WorkflowTemplateProperty property = (WorkflowTemplateProperty) importXML(
                        propertyElement, context);
                    // Properties go through addProperty rather than being appended to a field
                    // directly.
                    workflowTemplate.addProperty(property);
                }

            }

        }
        catch (Exception e) {
            // Any exception, checked or not, is rethrown wrapped in a RuntimeException with the
            // original as its cause, so doImport needs no throws clause.
            throw new RuntimeException(e);
        }

        return workflowTemplate;
    }
}
