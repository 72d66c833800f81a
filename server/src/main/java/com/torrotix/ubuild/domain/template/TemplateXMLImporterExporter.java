/*
 * Converts templates to and from XML during export and import. Export writes a persistent element
 * stamped with CURRENT_VERSION, with name, description, content-type and template children. Import
 * reuses a stored template whose name and text both match exactly; otherwise it creates one of the
 * class named in the element, fills it and stores it. Either way, the template's old id is mapped
 * in the import context to the template now in use, so other imported objects that refer to the
 * old id find it.
 */
package com.torrotix.ubuild.domain.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class TemplateXMLImporterExporter extends XMLImporterExporter {

    /**
     * Stamped into each exported element; on import the version is read but does not change how
     * the element is handled.
     */
    private static int CURRENT_VERSION = 1;

    public TemplateXMLImporterExporter() {
        super();
    }


    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Template template = (Template) obj;
        context.getDocument();

        Element element = createPersistentElement(template, context, name, CURRENT_VERSION);
        // Marked before the children are added, so the context already counts this template as
        // exported.
        context.markAsExported(template);

        element.appendChild(createTextElement(context, "name", template.getName()));
        element.appendChild(createTextElement(context, "description", template.getDescription()));
        element.appendChild(createTextElement(context, "content-type", template.getContentType()));
        element.appendChild(createTextElement(context, "template", template.getTemplateText()));

        return element;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Restore template.
        String className = getPersistentClass(element);
        Long id = getPersistentId(element);
        getPersistentVersion(element);

        // Handle built from the id in the file; it is the key the context uses to map to the
        // template now in use.
        Handle oldGroupHandle = new Handle(Template.class, id);
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "template");
        Template template = null;

        try {
            Template[] templates = TemplateFactory.getInstance().restoreAll();

            for (int i = 0; i < templates.length; i++) {
                // Both fields must match: a stored template with the same name but different text
                // is not reused, and a new one is created.
                if (name.equals(templates[i].getName()) 
                    && content.equals(templates[i].getTemplateText())) {
                    template = templates[i];
                    break;
                }
            }
        }
        catch (PersistenceException e) {
            // Do nothing.
        }

        // An import-time failure to list templates is swallowed in the catch block above, so
        // control reaches this point with no match and falls through to creating a new template.
        if (template != null) {
            Handle newGroupHandle = new Handle(template);
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, template);
        }
        else {
            try {
                // Reflection needs the named class to exist and have a public no-argument
                // constructor; the handles are mapped before the setters and store run.
                Class templateClass = Class.forName(className);
                template = (Template) templateClass.newInstance();

                Handle newGroupHandle = new Handle(template);
                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, template);

                template.setName(name);
                template.setDescription(DOMUtils.getFirstChildText(element, "description"));
                template.setContentType(DOMUtils.getFirstChildText(element, "content-type"));
                template.setTemplateText(content);
                template.store();
            }
            catch (Exception e) {
                // Any failure here, including a checked one from reflection or store, is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }

        return template;
    }
}
