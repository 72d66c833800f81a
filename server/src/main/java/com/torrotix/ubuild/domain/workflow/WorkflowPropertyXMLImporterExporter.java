/*
 * Reads and writes WorkflowProperty XML, reusing the generic property-template handling and adding
 * one userMayOverride child element. Export lets the superclass build the element and then appends
 * the flag. Import reads the name and type to construct the property, fills the common elements,
 * then sets the flag from that child.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class WorkflowPropertyXMLImporterExporter extends PropertyTemplateXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        WorkflowProperty property = (WorkflowProperty) obj;
        Element element = super.doExport(property, elementName, context);
        element.appendChild(createTextElement(context, "userMayOverride", property.isUserMayOverride()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String name = unmarshalName(element);
        PropertyInterfaceTypeEnum type = unmarshalType(element);
        WorkflowProperty property = new WorkflowProperty(name, type);
        unmarshalCommonElements(element, context, property);
        property.setUserMayOverride(DOMUtils.getFirstChildTextAsBoolean(element, "userMayOverride"));
        return property;
    }
}
