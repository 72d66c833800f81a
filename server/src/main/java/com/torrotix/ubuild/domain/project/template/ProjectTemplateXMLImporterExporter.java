/*
 * Writes a ProjectTemplate to XML and reads it back. The element is stamped with format version 5
 * and holds the name, description, property array and pre-process config. Import reuses a template
 * with the same name or creates and stores a new one. It then maps the exported id's handle to
 * that template in the import context. For versions before 5 it also imports embedded workflow and
 * source templates. Properties are added only to a template that reports itself new, and the
 * pre-process config is replaced when the element has one. Any failure during import comes out as
 * a RuntimeException.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ProjectTemplateXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element; doImport compares the read version with 5 to spot the
     * older layout that embeds workflow and source templates.
     */
    private static final int CURRENT_VERSION = 5;
    private static final Logger log = Logger.getLogger(ProjectTemplateXMLImporterExporter.class);

    /**
     * Constructor
     */

    public ProjectTemplateXMLImporterExporter() {
    }


    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String tag, XMLExportContext context) {
        ProjectTemplate projectTemplate = (ProjectTemplate) obj;

        // Step 1: Export the basics.
        Element element = createPersistentElement(projectTemplate, context, tag, CURRENT_VERSION);

        context.markAsExported(projectTemplate);

        element.appendChild(createTextElement(context, "name", projectTemplate.getName()));
        element.appendChild(createTextElement(context, "description", projectTemplate.getDescription()));

        // Step 2: Export other stuff.
        element.appendChild(createArrayElement(projectTemplate.getPropertyArray(),
                context, "project-properties", "project-property"));

        // Written under "pre-process-config", which doImport reads back only when that child is
        // present.
        element.appendChild(exportXML(projectTemplate.getPreProcessConfig(),
                "pre-process-config", context));

        // Step 3: Return the document.
        return element;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id in the element is the exporting side's id; it is used only to build the old
        // handle mapped below.
        Long id = getPersistentId(element);
        ProjectTemplate projectTemplate = null;
        int version = getPersistentVersion(element);
        try {
            // Templates are matched by name, not id, so importing into a system that already has a
            // template with this name reuses that template.
            String name = DOMUtils.getFirstChildText(element, "name");

            // Try to find an existing project template with the same name.
            projectTemplate = ProjectTemplateFactory.getInstance().restoreForName(name);

            // If one did not exist, create it.
            if (projectTemplate == null) {
                // The description is read only when a new template is created; a template found by
                // name keeps its own description.
                projectTemplate = new ProjectTemplate(name);
                projectTemplate.setDescription(DOMUtils.getFirstChildText(element, "description"));
                projectTemplate.store();
            }

            // Records that the exported id's handle stands for this template, both as a new handle
            // and as the object itself.
            Handle newProjectHandle = Handle.valueOf(projectTemplate);
            Handle oldProjectHandle = new Handle(ProjectTemplate.class, id);
            context.mapHandle(oldProjectHandle, newProjectHandle);
            context.mapPersistent(oldProjectHandle, projectTemplate);


            // Versions before 5 embed workflow and source templates; import them as well.
            if (version < 5) {
                // A version 4 element goes through this branch and a version 5 element skips it;
                // each embedded template is imported through the context and logged, and nothing
                // here links it to projectTemplate.
                Element workflowTemplatesElement = DOMUtils.getFirstChild(element, "workflow-templates");
                Element [] workflowTemplateElements = DOMUtils.getChildElementArray(workflowTemplatesElement, "workflow-template");
                for (Element workflowTemplateElement : workflowTemplateElements) {
                    WorkflowTemplate workflowTemplate = (WorkflowTemplate) importXML(workflowTemplateElement, context);
                    log.debug("ImportWorkflowTemplate:" + workflowTemplate.getName());
                }

                Element sourceTemplatesElement = DOMUtils.getFirstChild(element, "source-templates");
                Element [] sourceTemplateElements = DOMUtils.getChildElementArray(sourceTemplatesElement, "source-template");
                for (Element sourceTemplateElement : sourceTemplateElements) {
                    SourceConfigTemplate sourceTemplate = (SourceConfigTemplate) importXML(sourceTemplateElement, context);
                    log.debug("ImportSourceConfigTemplate:" + sourceTemplate.getName());
                }
            }

            // Import the stuff that was exported from doExport.
            if (projectTemplate.isNew()) {
                // The properties block is read only while projectTemplate.isNew() is true, so the
                // XML's properties are not merged into a template that isNew reports as already
                // existing.
                Element projectPropsElement = DOMUtils.getFirstChild(element, "project-properties");
                Element [] projectPropertyElements
                        = DOMUtils.getChildElementArray(projectPropsElement, "project-property");
                for (Element projectPropertyElement : projectPropertyElements) {
                    ProjectTemplateProperty property = (ProjectTemplateProperty)
                            importXML(projectPropertyElement, context);
                    projectTemplate.addProperty(property);
                }
            }

            // With no pre-process-config child the template keeps its current config; otherwise
            // the imported one is assigned straight to the field.
            Element preProcessElement = DOMUtils.getFirstChild(element, "pre-process-config");
            if (preProcessElement != null) {
                PreProcessConfig preProcessConfig = (PreProcessConfig) importXML(preProcessElement, context);
                projectTemplate.preProcessConfig = preProcessConfig;
            }

            return projectTemplate;
        }
        catch (Exception e) {
            // Any exception, including ones from restoreForName or store, is rethrown as an
            // unchecked RuntimeException with the original as its cause.
            throw new RuntimeException(e);
        }
    }
}
