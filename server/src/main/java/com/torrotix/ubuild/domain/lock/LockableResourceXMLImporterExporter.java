package com.torrotix.ubuild.domain.lock;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Exports name, description and max holders. Import matches an existing resource by name instead
 * of by id.
 */
public class LockableResourceXMLImporterExporter extends XMLImporterExporter {
    
    private static final Logger log = Logger.getLogger(LockableResourceXMLImporterExporter.class);
    
    /**
     * The current version of the exported data.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        LockableResource lock = (LockableResource) obj;
        context.getDocument();
        
        // create the outer data node and add the version and persistent id
        Element element = createPersistentElement(lock, context, name, CURRENT_VERSION);
        
        context.markAsExported(lock);
        
        // now just add the common data
        element.appendChild(createTextElement(context, "name", lock.getName()));
        element.appendChild(createTextElement(context, "description", lock.getDescription()));
        // Written as a decimal string. Import reads it back with Integer.parseInt.
        element.appendChild(createTextElement(context, "max-holders", String.valueOf(lock.getMaxLockHolders())));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        // get the persistent id and version for mappings
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        // setup the old handle for mappings
        Handle oldGroupHandle = new Handle(LockableResource.class, id);
        
        // read the basic properies needed to identify the item
        String name = DOMUtils.getFirstChildText(element, "name");
        
        // instantiate as null so we can tell to create it if not found
        LockableResource lock = null;
        
        try {
            // read them all for a linear search
            LockableResource[] locks = LockableResourceFactory.getInstance().restoreAll();
            
            // check to see if it already exists by name
            for (int i = 0; i < locks.length; i++) {
                // There is no break, so if several resources share the name, the last one wins the
                // mapping.
                if (locks[i].getName().equals(name)) {
                    lock = locks[i];
                    
                    // setup the new handle for mappings
                    Handle newGroupHandle = new Handle(lock);
                    
                    // put the handles into mappings
                    context.mapHandle(oldGroupHandle, newGroupHandle);
                    context.mapPersistent(oldGroupHandle, lock);
                }
            }
            
            // really create it if not found by name
            if (lock == null) {
                lock = new LockableResource();
                
                // setup the new handle for mappings
                Handle newGroupHandle = new Handle(lock);
                
                // put the handles into mappings
                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, lock);
                
                // now set all of the instance data created above
                lock.setName(name);
                lock.setDescription(DOMUtils.getFirstChildText(element, "description"));
                // A missing or non-numeric value throws NumberFormatException, which is rethrown
                // below.
                lock.setMaxLockHolders(Integer.parseInt(DOMUtils.getFirstChildText(element, "max-holders")));
                
                // store it to the database
                lock.store();
            }
        }
        catch (RuntimeException e) {
            // Runtime failures propagate. Checked ones are logged and rethrown wrapped in a
            // RuntimeException.
            throw e;
        }
        catch (Exception e) {
            log.error("Exception while doImport for LockableResourceXMLImporterExporter: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return lock;
    }
}
