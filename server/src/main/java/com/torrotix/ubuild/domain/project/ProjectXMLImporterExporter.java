/*
 * Writes a Project to XML and reads it back during export and import. doExport writes the name,
 * description and tags, a handle to the template (which is queued for export as well), the
 * workflows and the properties under a version-5 element. doImport rebuilds the project from those
 * children and maps the exported id's handle to the new object in the import context. It then
 * stores the project and imports each workflow and property through importXML, attaching each one.
 * Tags are read only from version 5 onward.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.prop.ProjectProperty;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ProjectXMLImporterExporter extends XMLImporterExporter {
    /**
     * Version written into every exported element; doImport reads tags only when the stored
     * version is at least 5.
     */
    private static final int CURRENT_VERSION = 5;
    private static final Logger log = Logger.getLogger(ProjectXMLImporterExporter.class);
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport
     *     (java.lang.Object, java.lang.String, com.torrotix.ubuild.domain
     *     .xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Project project = (Project) obj;
        context.getDocument();
        
        Element element = createPersistentElement(project, context, name, CURRENT_VERSION);
        
        // The project is marked as exported before its template is queued and its children are
        // written.
        context.markAsExported(project);

        element.appendChild(createTextElement(context, "name", project.getName()));
        element.appendChild(createTextElement(context, "description", project.getDescription()));
        element.appendChild(createTextArrayElement(project.getTags(), context, "tags", "tag"));
        
        // The template is queued for its own export, and only a handle to it is written inside
        // this element.
        context.addToExport(project.getTemplate(), "template");
        Element childElement = createHandleElement(context, "template", project.getTemplate());
        element.appendChild(childElement);
        
        // Workflows are copied into a list and back to an array, keeping the project's order,
        // before being written.
        Workflow [] workflows = project.getWorkflowArray();
        List<Workflow> regularWorkflows = new ArrayList<Workflow>();
        for (Workflow workflow : workflows) {
            regularWorkflows.add(workflow);
        }
        
        childElement = createArrayElement(regularWorkflows.toArray(), context, "workflows", "workflow");
        element.appendChild(childElement);
        
        childElement = createArrayElement(project.getPropertyArray(), 
                context, "project-properties", "project-property");
        element.appendChild(childElement);

        return element;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(
     *     org.w3c.dom.Element, com.torrotix.ubuild.domain
     *     .xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id is the exported project's id and serves only to build the old handle; the new
        // project gets its own.
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        try {
            // get basic info
            String name = DOMUtils.getFirstChildText(element, "name");

            // get template
            Element templateElement = DOMUtils.getFirstChild(element, "template");
            Handle oldTemplateHandle = readHandle(templateElement);
            // The template is resolved through the context by its exported handle rather than read
            // from this element.
            ProjectTemplate template = (ProjectTemplate) context.lookupPersistent(oldTemplateHandle);

            // create project
            Project project = new Project(name, template);

            // map handle for project
            Handle newProjectHandle = Handle.valueOf(project);
            Handle oldProjectHandle = new Handle(Project.class, id);
            // Both mappings let later lookups by the old handle find this new project and its new
            // handle.
            context.mapHandle(oldProjectHandle, newProjectHandle);
            context.mapPersistent(oldProjectHandle, project);

            // set basic info
            project.setDescription(DOMUtils.getFirstChildText(element, "description"));

            // store
            project.store();

            // get workflows
            {
                // The project has already been stored at this point, so each imported workflow and
                // property attaches to a stored project.
                Element workflowsElement = DOMUtils.getFirstChild(element, "workflows");
                Element[] workflowElements = DOMUtils.getChildElementArray(workflowsElement, "workflow");
                
                for (Element workflowElement : workflowElements) {
                    Workflow workflow = (Workflow) importXML(workflowElement, context);
                    workflow.setProject(project);
                }
            }

            // get project properties
            {
                Element projectPropsElement = DOMUtils.getFirstChild(element, "project-properties");
                Element[] projectPropertyElements = DOMUtils.getChildElementArray(projectPropsElement,
                        "project-property");
            
                for (Element projectPropertyElement : projectPropertyElements) {
                    ProjectProperty property = (ProjectProperty) importXML(projectPropertyElement, context);
                    project.addProperty(property);
                }
            }
            
            // Older exports carry no tags; in version 5 or later, a missing tags element also
            // leaves the project without added tags.
            if (version >= 5) {
                List<String> tags = new ArrayList<String>();
                
                Element tagsElement = DOMUtils.getFirstChild(element, "tags");
                if (tagsElement != null) {
                    Element [] tagElements = DOMUtils.getChildElementArray(tagsElement, "tag");
                    for (Element tagElement : tagElements) {
                        tags.add(tagElement.getTextContent());
                    }
                    project.addTags(tags);
                }
            }
            
            // return object
            return project;
        }
        catch (Exception ex) {
            // Any failure, checked or not, is rethrown wrapped in a RuntimeException, so callers
            // see no checked exception.
            throw new RuntimeException(ex);
        }
    }
}
