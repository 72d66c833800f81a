package com.torrotix.ubuild.domain.repository;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

/**
 * Exports a trigger as its repository handle, active flag and trigger code. Import builds a
 * trigger only when the referenced repository was created during the same import.
 */
public class RepositoryTriggerXMLImporterExporter
extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RepositoryTrigger trigger = (RepositoryTrigger) obj;
        
        context.getDocument();
        
        Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);
        doBaseExport(element, trigger, context);
        
        return element;
    }
    
    /**
     * Writes the "repository", "active" and "trigger-code" children that doImport reads back by
     * name, so renaming one here breaks import.
     */
    protected void doBaseExport(Element element, RepositoryTrigger trigger, XMLExportContext context) {
        element.appendChild(createHandleElement(context, "repository", trigger.getRepository()));
        element.appendChild(createTextElement(context, "active", String.valueOf(trigger.isActive())));
        element.appendChild(exportXML(trigger.getTriggerCode(), "trigger-code", context));
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        Long id = getPersistentId(element);
        
        Class triggerClass = null;
        RepositoryTrigger trigger;
        try {
            // The concrete class comes from the persistent element, so trigger subclasses
            // round-trip. A class that cannot be loaded aborts the import.
            triggerClass = Class.forName(className);
            trigger = null;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
        try {
            // If the repository is not in new state, do not import the trigger.  The 
            // repository already exists (is not new), so this trigger would have already
            // been imported along with the repository.  If we try to import the trigger again
            // we'll end up with two. 
            
            Element repositoryElement = DOMUtils.getFirstChild(element, "repository");
            Handle oldRepositoryHandle = readHandle(repositoryElement);
            Repository repo = (Repository) context.lookupPersistent(oldRepositoryHandle);
            
            // A missing or already existing repository makes this return null without storing
            // anything.
            if (repo != null && repo.isNew()) {
        
                trigger = (RepositoryTrigger) triggerClass.newInstance();
        
                // Map the new handle to the old handle, so that references to the old handle
                // map correctly to the new handle.
                
                Handle newHandle = new Handle(trigger);
                Handle oldHandle = new Handle(triggerClass, id);
                // Both mappings are registered before the trigger code is imported, so nested
                // references to the old trigger handle resolve to this instance.
                context.mapHandle(oldHandle, newHandle);
                context.mapPersistent(oldHandle, trigger);
        
                // Import the base properties
                // ----
        
                trigger.setRepository(repo);
                trigger.setActive(Boolean.valueOf(DOMUtils.getFirstChildText(element, "active")));
                
                // Import the trigger code
                // ----
                
                Element triggerCodeElement = DOMUtils.getFirstChild(element, "trigger-code");
                trigger.setTriggerCode((TriggerCode) importXML(triggerCodeElement, context));
                
                
                trigger.store();
            }
            return trigger;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
