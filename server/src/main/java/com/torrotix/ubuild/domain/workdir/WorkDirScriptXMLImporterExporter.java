/*
 * Converts work dir scripts to and from XML elements. Export writes the name, the description and
 * the script path as text children under a persistent element tagged with format version 2. Import
 * matches scripts by name, not by the exported id. It maps the exported id's handle to either the
 * existing script or a newly stored one, so that other imported objects pointing at the old id
 * resolve to the script used here.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class WorkDirScriptXMLImporterExporter
extends XMLImporterExporter {
    /**
     * the current version of the xml format
     */
    static private int CURRENT_VERSION = 2;

    /**
     * Constructor
     */
    public WorkDirScriptXMLImporterExporter() {
    }

    @Override
    public Element doExport(
            Object obj,
            String elementName,
            XMLExportContext context) {
        WorkDirScript script = (WorkDirScript) obj;
        context.getDocument();
        // CURRENT_VERSION is recorded on the element, so the format version can be read back when
        // the element is imported.
        Element element = createPersistentElement(script, context, elementName, CURRENT_VERSION);

        context.markAsExported(script);

        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        // The path is written under the element name "script", which doImport reads back as the
        // script content.
        element.appendChild(createTextElement(context, "script", script.getPathScript()));

        return element;
    }

    @Override
    public Object doImport(
            Element element,
            XMLImportContext context) {
        Long id = getPersistentId(element);
        // The handle built from the exported id is the key that later imported references are
        // mapped from.
        Handle oldHandle = new Handle(WorkDirScript.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "script");

        WorkDirScript script = null;
        try {
            // A failed lookup stops the import, so no second script is created under this name.
            script = WorkDirScriptFactory.getInstance().restoreForName(name);
        }
        catch(PersistenceException e) {
            throw new RuntimeException(e);
        }

        // When a script with this name already exists, it is reused unchanged. Only its path is
        // compared with the imported value, and a difference is reported as a warning, not
        // applied. The imported description is ignored in this case.
        if (script != null) {
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);

            if (!content.equals(script.getPathScript())) {
                context.addProcessResult(
                    "Work Dir Script '" + name + "' did not match the existing script. " +
                    "Work Dir Script value ignored is: " + content,
                    Severity.WARN);
            }
        }
        else {
            // A new script is built from the imported path and name. Its handle is mapped before
            // store is called, and the description is set before store, so the stored record
            // includes it.
            script = new WorkDirScript(content);
            script.setName(name);
            
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
            
            script.setDescription(DOMUtils.getFirstChildText(element, "description"));
            script.store();
        }
        return script;
    }
}
