/*
 * Converts a ProjectProperty to and from an XML element holding name, description, secure and
 * value child elements. Export creates the element, records the property as exported in the
 * context, then appends the children; import reads the same children back into a new property. The
 * secure flag controls how the value is stored, so a secure value survives the round trip only
 * because export encrypts it and import decrypts it.
 */
package com.torrotix.ubuild.domain.project.prop;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.security.GeneralSecurityException;

import org.w3c.dom.Element;

public class ProjectPropertyXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element by createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Any object other than a ProjectProperty fails here with a ClassCastException.
        ProjectProperty property = (ProjectProperty) obj;

        Element element = createPersistentDependentElement(
                property, context, name, CURRENT_VERSION);
        context.markAsExported(property);

        element.appendChild(createTextElement(context, "name", property.getName()));
        element.appendChild(createTextElement(context, "description", property.getDescription()));
        // String.valueOf writes "true" or "false", which is the form doImport reads back with
        // Boolean.valueOf.
        element.appendChild(createTextElement(context, "secure", String.valueOf(property.isSecure())));
        
        // Secure values are encrypted before they are written. Other values are written as plain
        // text.
        try {
            element.appendChild(createTextElement(
                    context, "value", (property.isSecure() ?
                            CryptStringUtil.encrypt(property.getValue()) : property.getValue())));
        }
        catch (Exception e) {
            // Any encryption failure becomes an unchecked SecurityException and stops the export.
            throw new SecurityException("Unable to encrypt a secure project property value.", e);
        }

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String name = DOMUtils.getFirstChildText(element, "name");
        // Only the name goes into the constructor; the other fields are set on the new property
        // afterwards.
        ProjectProperty property = new ProjectProperty(name);

        property.setDescription(DOMUtils.getFirstChildText(element, "description"));
        // Boolean.valueOf yields false for a missing element or any text other than "true", in any
        // letter case.
        property.setSecure(Boolean.valueOf(DOMUtils.getFirstChildText(element, "secure")));
        
        try {
            // The secure flag must be set first, because it decides whether the value text is
            // decrypted.
            property.setValue(property.isSecure() ?
                    CryptStringUtil.decrypt(DOMUtils.getFirstChildText(element, "value")) :
                    DOMUtils.getFirstChildText(element, "value"));
        }
        catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped here; other exceptions from decrypt
            // propagate unchanged.
            throw new SecurityException("Unable to decrypt a secure project property value.", e);
        }
        
        return property;
    }
}
