package com.torrotix.ubuild.domain.xml;

import org.w3c.dom.Element;

/**
 * NullXMLImporterExporter for objects that just take up data, but do not
 * participate in exports or imports
 */
public class NullXMLImporterExporter
    extends XMLImporterExporter {

    /**
     * Stateless; getImporterExporter(Object) creates one for every null object it is given.
     */
    public NullXMLImporterExporter() {
        super();
    }

    /**
     * Create the element
     * 
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Only the name is written: no class, id or children, so a null value exports as an empty
        // element.
        return context.getDocument().createElement(name);
    }

    /**
     * Create nothing
     * 
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Nothing is built; the caller receives null.
        return null;
    }
}
