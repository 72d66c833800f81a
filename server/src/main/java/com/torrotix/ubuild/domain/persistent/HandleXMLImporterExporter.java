package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

/**
 * HandleXMLImporterExporter knows how to export/import
 * a Handle object in XML.  
 *
 */
public class HandleXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String uniqueId,
            XMLExportContext context) {
        Handle handle = (Handle)obj;
        
        // The element is marked as exported before its children are written.
        context.getDocument();
        Element element = createClassElement(handle, context,
            uniqueId, CURRENT_VERSION);
        context.markAsExported(handle);
        
        // class
        element.appendChild(createTextElement(context, "class", handle.getTargetClass().getName()));
        
        // id
        element.appendChild(createTextElement(context, "id", String.valueOf(handle.getId())));
        
        return element;
    }

    /**
     * Rebuilds the handle as it was on the exporting side. The import context then maps it to the
     * handle of the relocated object.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        // class
        String className = DOMUtils.getFirstChildText(element, "class");
        
        // id
        String idText = DOMUtils.getFirstChildText(element, "id");
        Long id = "null".equals(idText) ? null : Long.valueOf(idText);
        
        Handle handle = null;
        
        try {
            // look up the relocated object handle. A handle exported without an id (its target
            // was never stored) maps to no handle, like any other unmapped handle.
            if (id != null) {
                Handle oldHandle = new Handle(className, id);
                handle = context.lookupHandle(oldHandle);
            }
        }
        catch (Exception e) {
            // A missing or non-Persistent class is wrapped unchecked here.
            throw new RuntimeException(e);
        }
    
        return handle;
    }
}
