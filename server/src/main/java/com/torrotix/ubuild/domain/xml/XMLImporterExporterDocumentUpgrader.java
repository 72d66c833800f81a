package com.torrotix.ubuild.domain.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Implementations change the document in place, in list order, before anything is imported.
 */
public interface XMLImporterExporterDocumentUpgrader {
    /**
     * Method used to make arbitrary changes to the document's structure before it is imported.
     * 
     * @param doc The document.
     */
    public void upgradeDocument(Document doc) throws DOMException;
}
