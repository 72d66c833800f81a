package com.torrotix.ubuild.domain.xml;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLExportContext is the context used in the export of XML.  It holds
 * the document being built and keeps track of the objects already exported.
 */
public class XMLExportContext  {
    private Document document;
    /**
     * Membership uses the objects' equals and hashCode, so equal objects count as one export.
     */
    private Set<Object> exportSet;
    
    public XMLExportContext(Document document) {
        this.exportSet = new HashSet<Object>();
        this.document = document;
    }
    
    /**
     * Add an object to the XML document that is being exported.
     * 
     * @param obj The object to be added to the document.
     * @param name The name to use in the document for the node.
     */
    public void addToExport(Object obj, String name) {
        // The object is marked before its delegate runs, so any isExported check made during that
        // nested export already sees it.
        if (obj != null && !isExported(obj)) {
            exportSet.add(obj);
            Element element = XMLImporterExporter.exportXML(obj, name, this);
            Element docElement = document.getDocumentElement();
            // Appended to the root export element, as a sibling of the main exported object rather
            // than nested inside it.
            docElement.appendChild(element);
        }
    }
    
    /**
     * Add a set of objects to the XML document that is being exported.
     * 
     * @param array The objects to be added to the document.
     * @param name The name to use in the document for the node.
     */
    public void addToExport(Object[] array, String name) {
        if (array != null) {
            // Null entries and objects already exported are skipped by the single-object overload.
            for (Object element : array) {
                addToExport(element, name);
            }
        }
    }
    
    /**
     * Called by an exporter to tell the context that the export of an
     * object is pending.  This should not be called outside of the
     * XMLImporterExporter class!
     * 
     * @param obj The object that will be exported.
     */
    public void markAsExported(Object obj) {
        if (!isExported(obj)) {
            exportSet.add(obj);
        }
    }
    
    /**
     * Check to see if an object has been exported yet.
     * 
     * @param obj The object to be checked.
     * 
     * @return True if the object has been exported yet.
     */
    public boolean isExported(Object obj) {
        return exportSet.contains(obj);
    }
    
    /**
     * Get the underlying document object that is being exported.
     * 
     * @return The document being constructed.
     */
    public Document getDocument() {
        return document;
    }
}
