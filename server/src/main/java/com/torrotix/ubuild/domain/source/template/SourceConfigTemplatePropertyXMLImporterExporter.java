/*
 * Reads and writes SourceConfigTemplateProperty elements in XML, reusing the parent's
 * PropertyTemplate logic for everything except creating the object.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class SourceConfigTemplatePropertyXMLImporterExporter 
        extends PropertyTemplateXMLImporterExporter {

    
    /**
     * @see com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The cast throws ClassCastException for any other object type; otherwise the export is
        // done entirely by the parent.
        SourceConfigTemplateProperty property = (SourceConfigTemplateProperty) obj;
        return super.doExport(property, name, context);
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyTemplateXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String name = unmarshalName(element);
        PropertyInterfaceTypeEnum type = unmarshalType(element);
        
        // Name and interface type are read first because the constructor needs them.
        // unmarshalCommonElements then fills the remaining shared fields onto the new object.
        SourceConfigTemplateProperty property = 
                new SourceConfigTemplateProperty(name, type);
        
        this.unmarshalCommonElements(element, context, property);

        return property;
    }
}
