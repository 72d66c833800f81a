/*
 * Converts WorkflowTemplateProperty objects to and from DOM elements. The base class handles name,
 * type and common fields. Export then appends "userMayOverride" and "cascaded" text children, and
 * import reads those same two children back into the new property.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class WorkflowTemplatePropertyXMLImporterExporter extends
        PropertyTemplateXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The cast throws ClassCastException if any other kind of object is passed.
        WorkflowTemplateProperty property = (WorkflowTemplateProperty) obj;

        // Create element
        Element element = super.doExport(property, name, context);

        // Append marshaled child elements
        element.appendChild(createTextElement(context, "userMayOverride",
                property.isUserMayOverride()));
        element.appendChild(createTextElement(context, "cascaded",
                property.isCascaded()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Name and type are read first because the constructor needs them. The common elements are
        // applied to the new property afterwards.
        String name = unmarshalName(element);
        PropertyInterfaceTypeEnum type = unmarshalType(element);
        WorkflowTemplateProperty property = new WorkflowTemplateProperty(name,
                type);

        // Load common elements
        unmarshalCommonElements(element, context, property);

        // Load property specific elements
        property.setUserMayOverride(DOMUtils.getFirstChildTextAsBoolean(
                element, "userMayOverride"));
        property.setCascaded(DOMUtils.getFirstChildTextAsBoolean(element,
                "cascaded"));

        return property;
    }
}
