/*
 * Builds a SourceConfigProperty from an XML element's name, description, secure and value
 * children, reading the value element through readSecureText when secure is true.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.property.PropertyXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class SourceConfigPropertyXMLImporterExporter
    extends PropertyXMLImporterExporter {
    
    @Override
    public Object doImport(final Element element, final XMLImportContext context) {
        String name = DOMUtils.getFirstChildText(element, "name");
        String description = DOMUtils.getFirstChildText(element, "description");
        // Boolean.valueOf treats missing text or anything other than true (ignoring case) as
        // false, so the value is then read as plain text.
        boolean secure = Boolean.valueOf(DOMUtils.getFirstChildText(element, "secure"));

        String value = null;
        try {
            value = secure ? readSecureText(DOMUtils.getFirstChild(element, "value"))
                    : DOMUtils.getFirstChildText(element, "value");
        }
        catch (Exception e) {
            // Any failure while reading the value becomes a RuntimeException with this fixed
            // message.
            throw new RuntimeException("Error reading source config secure property on import.");
        }
        
        return new SourceConfigProperty(name, description, value, secure);
    }
}
