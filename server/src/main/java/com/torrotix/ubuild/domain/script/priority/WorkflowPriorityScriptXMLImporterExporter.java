/*
 * Converts a WorkflowPriorityScript to and from an XML element whose child elements are name,
 * description, language and script. Export writes the four fields under a persistent element
 * tagged with CURRENT_VERSION. Import matches on name alone: a script found by that name is reused
 * unchanged, and otherwise a new script is built from the element and stored. In both cases the
 * handle from the file is mapped to the local script in the import context, so later imports that
 * refer to the exported id resolve to it.
 */
package com.torrotix.ubuild.domain.script.priority;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

/**
 * Workflow Priority Script XML Importer
 */
public class WorkflowPriorityScriptXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number written into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    public WorkflowPriorityScriptXMLImporterExporter() {
    }
    
    /**
     * @see XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    public Element doExport(Object obj, String prefix, XMLExportContext ctx) {
        WorkflowPriorityScript target = (WorkflowPriorityScript) obj;
        ctx.getDocument();
        
        Element element = createPersistentElement(target, ctx, prefix, CURRENT_VERSION);
        // Records the script in the export context right after its element is created and before
        // its children are added.
        ctx.markAsExported(target);

        element.appendChild(createTextElement(ctx, "name", target.getName()));
        element.appendChild(createTextElement(ctx, "description", target.getDescription()));
        element.appendChild(createTextElement(ctx, "language", target.getLanguage()));
        element.appendChild(createTextElement(ctx, "script", target.getBody()));
        return element;
    }
    
    /**
     * @see XMLImporterExporter#doImport(Element, XMLImportContext)
     */
    public Object doImport(Element el, XMLImportContext ctx) {
        Long id = getPersistentId(el);
        getPersistentVersion(el);
        // Handle for the id as it appears in the XML; it is the key the import context maps to the
        // local script.
        Handle oldHandle = new Handle(WorkflowPriorityScript.class, id);
        
        /* Do we already have a matching script in the DB? */
        String name = DOMUtils.getFirstChildText(el, "name");
        String script = DOMUtils.getFirstChildText(el, "script");

        /* Find existing workflow priority script by name. */
        WorkflowPriorityScript existing = null;
        // A script found by name is reused; a differing body is ignored with a warning below. A
        // failed lookup aborts the import.
        try {
            existing = WorkflowPriorityScriptFactory.getInstance()
                    .restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new RuntimeException("Unable to look up Workflow Priority Script '" + name + "'", e);
        }
        
        WorkflowPriorityScript script2 = null;
        if (existing != null) {
            Handle newHandle = new Handle(existing);
            // Both the handle mapping and the persistent mapping are registered, whether the
            // script is reused here or newly created below.
            ctx.mapHandle(oldHandle, newHandle);
            ctx.mapPersistent(oldHandle, existing);
            
            // Only the body is compared; a mismatch adds a WARN result and the existing body is
            // kept, so the imported text is reported but never applied.
            if (!script.equals(existing.getBody())) {
                ctx.addProcessResult("Workflow Priority Script '" + name 
                        + "' did not match the existing script. Workflow Priority Script value ignored is: " 
                        + script, Severity.WARN);
            }

            script2 = existing;
        }
        else {
            /* we didn't have a match. create a new script */
            script2 = new WorkflowPriorityScript(true);
            Handle newHandle = new Handle(script2);
            ctx.mapHandle(oldHandle, newHandle);
            ctx.mapPersistent(oldHandle, script2);
            
            script2.setName(name);
            script2.setDescription(DOMUtils.getFirstChildText(el, "description"));
            
            String language = DOMUtils.getFirstChildText(el, "language");
            // A missing or blank language falls back to beanshell; for example "  " trims to
            // length 0 and takes the default.
            if (language == null || language.trim().length() == 0) {
                language = "beanshell";
            }
            script2.setLanguage(language);
            
            script2.setBody(script);
            // Only a newly created script is stored; a reused one is returned without changes.
            script2.store();
        }

        return script2;
    }
}
