/*
 * Converts step pre-condition scripts to and from XML elements. Export builds a versioned
 * persistent element, registers the script with the export context, and adds name, description,
 * language and script text children. Import turns the element's persistent id into a handle and
 * looks up an existing script by name. It either reuses that script, warning if the bodies differ,
 * or builds and stores a new one. In both cases the import context maps the incoming handle to the
 * resulting script, so later references in the same import resolve to it.
 */
package com.torrotix.ubuild.domain.script.step;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class StepPreConditionScriptXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version number passed to createPersistentElement for every exported element.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Constructor
     */
    public StepPreConditionScriptXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object object, String nodeName, XMLExportContext context) {
        
        StepPreConditionScript script = (StepPreConditionScript)object;
        context.getDocument();

        //  create the root node
        Element element = createPersistentElement(
                script,
                context,
                nodeName,
                CURRENT_VERSION);

        // Registers the script with the export context as written, before its child elements are
        // appended.
        context.markAsExported(script); 
            
        // name
        Element scriptName = createTextElement(context, "name", script.getName());
        element.appendChild(scriptName);
        
        // description
        Element description = createTextElement(context, "description", script.getDescription());
        element.appendChild(description);
        
        // interpreter
        Element language = createTextElement(context, "language", script.getLanguage());
        element.appendChild(language);
        
        // script body
        Element scriptBody = createTextElement(context, "script", script.getBody());
        element.appendChild(scriptBody);
        
        return element;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {

        // The id comes from the source export, not this system; the handle built from it is only
        // the lookup key that the context maps to the local script.
        Long id = getPersistentId(element);
        StepPreConditionScript preConScript = null;
        Handle handle = new Handle(StepPreConditionScript.class, id);
        
        String scriptName = DOMUtils.getFirstChildText(element, "name");
        String scriptBody = DOMUtils.getFirstChildText(element, "script");
        
        try {
            // If Pre-condition script exists don't create just point to it.
            preConScript = StepPreConditionScriptFactory.getInstance().restoreForName(scriptName);
        }
        catch (PersistenceException e) {
            // A failed lookup is wrapped in an unchecked exception, which aborts the import of
            // this element instead of creating a possible duplicate.
            throw new RuntimeException("Unable to look up Step Pre-Condition Script '" + scriptName + "'", e);
        }
        
        // The match is by name alone; when a script exists, the XML's description and language are
        // not read at all.
        if (preConScript != null ) 
        {
            context.mapHandle(handle, new Handle(preConScript));
            context.mapPersistent(handle, preConScript);

            // if script bodies are different, warn that the imported script body is ignored
            if( !scriptBody.equals(preConScript.getBody()) ) {
                // The existing body is kept; only a warning carrying the discarded body is
                // recorded in the import results.
                context.addProcessResult(
                        "Step Pre-Condition Script '" + scriptName + "' did not match the existing " +
                        "script. Step Pre-Condition Script value ignored is: " + scriptBody, 
                        Severity.WARN);
            }
        }
        else {
            preConScript = new StepPreConditionScript(true);
            // The handle mappings are registered before the fields are set and the script is
            // stored.
            context.mapHandle(handle, new Handle(preConScript));
            context.mapPersistent(handle, preConScript);
            preConScript.setName(scriptName);
            
            // description
            preConScript.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // interpreter
            String language = DOMUtils.getFirstChildText(element, "language");
            // Missing, empty or whitespace-only language text, for example "   ", becomes
            // "javascript"; any other value is stored untrimmed.
            if( language == null || language.trim().length() == 0) {
                language = "javascript";
            }
            preConScript.setLanguage(language);
            
            // script body
            preConScript.setBody(scriptBody);
            
            // Only newly built scripts are stored; a reused script is returned without being
            // stored again.
            preConScript.store();
        }
        
        return preConScript;
    }

}
