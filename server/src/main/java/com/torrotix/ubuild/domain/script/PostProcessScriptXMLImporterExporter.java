/*
 * Converts post-processing scripts to and from XML elements. doExport writes a versioned
 * persistent element whose children hold the name, description, language and body. doImport reads
 * those back. It reuses a stored script that has the same name, or otherwise creates and stores a
 * new one. In both import branches the exported id's handle is mapped in the import context to the
 * resulting object, so the context ties the old identity to the script actually in use.
 */
package com.torrotix.ubuild.domain.script;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class PostProcessScriptXMLImporterExporter extends XMLImporterExporter {
    /*============================================================================
     * Constants
     *============================================================================*/
    private static int CURRENT_VERSION = 2;

    /*============================================================================
     * Operations
     *============================================================================*/
    public Element doExport(Object target, String tagName, XMLExportContext context) {
        PostProcessScript script = (PostProcessScript)target;
        context.getDocument();
        // The element is created with CURRENT_VERSION (2) as its format version, and the script is
        // marked as exported before any child element is appended.
        Element scriptXML = createPersistentElement(script, context, tagName, CURRENT_VERSION);
        context.markAsExported(script);
        
        scriptXML.appendChild(createTextElement(context, "name", script.getName()));
        scriptXML.appendChild(createTextElement(context, "description", script.getDescription()));
        scriptXML.appendChild(createTextElement(context, "language", script.getLanguage()));
        // The body is written under the tag "script", which is the tag doImport reads it back
        // from.
        scriptXML.appendChild(createTextElement(context, "script", script.getBody()));
        
        return scriptXML;
    }

    public Object doImport(Element scriptXML, XMLImportContext context) {
        // This id comes from the exported XML and only builds the old handle for mapping; it is
        // not assigned to any script created below.
        Long id = getPersistentId(scriptXML);
        
        Handle oldHandle = new Handle(PostProcessScript.class, id);
        
        // First check if there already exists a post processor script with the given name
        String name = DOMUtils.getFirstChildText(scriptXML, "name");
        String script = DOMUtils.getFirstChildText(scriptXML, "script");
        
        PostProcessScript postProcessorScript = null;
        // A failed lookup aborts the import instead of being treated as no match, so no
        // duplicate script is created.
        try {
            // a script with the name that is found is used; a different body is ignored below
            postProcessorScript = PostProcessScriptFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new RuntimeException("Could not look up Post-Processing Script '" + name + "'", e);
        }
        
        if (postProcessorScript != null) {
            // we already have a script, so just hook up the id's and use the existing one
            Handle newHandle = new Handle(postProcessorScript);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, postProcessorScript);
            
            // Only the body is compared, so a differing description or language on an existing
            // script gives no warning; the import still succeeds and the existing body is kept.
            if (!script.equals(postProcessorScript.getBody())) {
                context.addProcessResult("Post-Processing Script '" + name +
                        "' did not match the existing script. " +
                        "Post-Processing Script value ignored is: " +
                        script, Severity.WARN);
            }
        }
        else {
            // create new PostProcessorScript
            postProcessorScript = new PostProcessScript(true);
            
            Handle newHandle = new Handle(postProcessorScript);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, postProcessorScript);
                
            postProcessorScript.setName(name);
            postProcessorScript.setDescription(DOMUtils.getFirstChildText(scriptXML, "description"));
            String language = DOMUtils.getFirstChildText(scriptXML, "language");
            // A missing or whitespace-only language element, e.g. "  ", falls back to beanshell,
            // so a newly created script never ends up with an empty language.
            if (language == null || language.trim().length() == 0) {
                // default to beanshell
                language = "beanshell";
            }
            postProcessorScript.setLanguage(language);
            postProcessorScript.setBody(script);
            
            // Only a newly created script is stored here; a reused existing script is returned
            // without being stored again.
            postProcessorScript.store();
        }
        
        return postProcessorScript;
    }
}
