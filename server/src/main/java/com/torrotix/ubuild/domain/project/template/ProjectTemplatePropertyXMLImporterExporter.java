/*
 * Converts ProjectTemplateProperty objects to and from DOM elements, using the PropertyTemplate
 * base for the shared fields. Export adds nothing beyond the base output. Import builds the
 * property from its name and interface type, then fills in the common elements.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class ProjectTemplatePropertyXMLImporterExporter extends PropertyTemplateXMLImporterExporter {
    /**
     * Constructor.
     */
    public ProjectTemplatePropertyXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String tag, XMLExportContext context) {
        // The cast throws ClassCastException if obj is any other type.
        ProjectTemplateProperty property = (ProjectTemplateProperty) obj;

        // Step 1: Export the basics.
        Element element = super.doExport(property, tag, context);

        // Step 2: Return the document.
        return element;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Import the name.
        String name = unmarshalName(element);
        // Name and interface type are read first because the constructor needs them; the
        // updateDefaultValue flag is never read, so imported properties start with it false.
        PropertyInterfaceTypeEnum type = unmarshalType(element);
        ProjectTemplateProperty property = new ProjectTemplateProperty(name, type);

        // Fills in the remaining shared fields only after the property exists, since they are
        // written onto it.
        unmarshalCommonElements(element, context, property);

        // Return the persistent.
        return property;
    }
}
