/*
 * Exports a Status as a persistent XML element holding its name, description, color and sequence,
 * and imports a status by name. Import reuses a stored status with that name and only creates and
 * stores a new one when none exists. In both cases the id from the XML is mapped to the resulting
 * status, so later imports in the same context that refer to that id can resolve it.
 */
package com.torrotix.ubuild.domain.status;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class StatusXMLImporterExporter extends XMLImporterExporter {

    // current version of this object
    private static int CURRENT_VERSION = 1;


    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object,
     *      java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Status status = (Status) obj;
        context.getDocument();

        Element e = createPersistentElement(status, context, name,
            CURRENT_VERSION);
        
        context.markAsExported(status);
        
        e.appendChild(createTextElement(context, "name", status.getName()));
        e.appendChild(createTextElement(context, "description", status.getDescription()));
        e.appendChild(createTextElement(context, "color", status.getColor()));
        // seq is written as decimal text, and import parses it with Integer.parseInt, which throws
        // on a non-numeric value; that failure surfaces wrapped in a RuntimeException.
        e.appendChild(createTextElement(context, "seq", String.valueOf(status.getSeq())));
    
        return e;
    }


    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    public Object doImport(Element n, XMLImportContext context) {
        try {
            Long id = getPersistentId(n);
            getPersistentVersion(n);

            String name = DOMUtils.getFirstChildText(n, "name");
            
            // An existing status with the same name takes precedence, so its color, description
            // and seq are kept and the XML values are ignored.
            Status status = StatusFactory.getInstance().restoreForName(name);
            
            if (status == null) {
                // The constructor assigns a seq one past the last stored status, but the setSeq
                // below replaces it with the exported value.
                status = new Status(name);
                status.setColor(DOMUtils.getFirstChildText(n, "color"));
                status.setDescription(DOMUtils.getFirstChildText(n, "description"));
                status.setSeq(Integer.parseInt(DOMUtils.getFirstChildText(n, "seq")));
                
                status.store();
            }
            
            // Both a reused status and a newly created one are mapped, so the exported id always
            // resolves to a local status in this context.
            context.mapPersistent(status, id);
            
            return status;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
