/*
 * Writes a TriggerCode to XML as a version 1 persistent element holding a code text child and an
 * owner handle child, and reads one back during import. Import first checks whether the code is
 * already stored, then asks the import context for the owner that the exported owner handle now
 * maps to. When that owner exists, a new TriggerCode is stored for it, and the context records the
 * mapping from the exported id to the new object and its handle.
 */
package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Element;

public class TriggerCodeXMLImporterExporter
    extends XMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    public TriggerCodeXMLImporterExporter() {
        super();
    }

    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        TriggerCode triggerCode = (TriggerCode) obj;
        
        context.getDocument();
        Element element = createPersistentElement(triggerCode, context, name, CURRENT_VERSION);
        
        // Marked as soon as its element exists, before the child elements are built.
        context.markAsExported(triggerCode);
        
        element.appendChild(createTextElement(context, "code", triggerCode.getCode()));
        // getOwner dereferences the handle if the owner isn't cached; the owner is written only as
        // a handle, not as a nested element.
        element.appendChild(createHandleElement(context, "owner", new Handle((Persistent) triggerCode.getOwner())));
        
        return element;
    }

    public Object doImport(
            Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        TriggerCode triggerCode = null;
        
        try {
            String code = DOMUtils.getFirstChildText(element, "code");
            // Null when no stored TriggerCode has this code; a non-null result means the code is
            // already taken.
            triggerCode = TriggerCodeFactory.getInstance().restoreForCode(code);
            
            Element ownerElement  = DOMUtils.getFirstChild(element, "owner");
            Handle oldOwnerHandle = readHandle(ownerElement);
            
            Persistent owner = context.lookupPersistent(oldOwnerHandle);
            // Only owners already known to this import are found; otherwise nothing is stored and
            // whatever the code lookup returned is passed back.
            if (owner != null) {
                // the imported code is already in use, so generate a fresh one
                if (triggerCode != null) {
                    try {
                        // The exported code clashes with a stored one, so a fresh code is
                        // generated and the exported value is dropped.
                        triggerCode = new TriggerCode(owner);
                    }
                    catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
                else {
                    // No clash, so the exported code value is kept for the new owner.
                    triggerCode = new TriggerCode(owner, code);
                }
                triggerCode.store();
                
                Handle newGroupHandle = new Handle(triggerCode);
                Handle oldGroupHandle = new Handle(TriggerCode.class, id);
                
                // Lets later imports that refer to the exported TriggerCode id find the newly
                // stored one.
                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, triggerCode);
            }
        }
        catch (Exception e) {
            // Every failure, checked or not, leaves as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        
        return triggerCode;
    }
}
