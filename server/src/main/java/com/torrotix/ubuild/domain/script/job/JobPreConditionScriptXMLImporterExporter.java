/*
 * Converts job pre-condition scripts to and from XML elements, writing the name, description,
 * language and script body as text children. Import matches by name: an already stored script with
 * that name is reused, and a body that differs only produces a warning. Otherwise a new script is
 * built from the element and stored, with the language defaulting to "javascript". In both cases
 * the import context maps the element's original id to the resulting object so other imported
 * elements that refer to that id can find it.
 */
package com.torrotix.ubuild.domain.script.job;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.w3c.dom.Element;

public class JobPreConditionScriptXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version number written into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 2;


    @Override
    public Element doExport(Object object, String elementName, XMLExportContext context) {
        JobPreConditionScript script = (JobPreConditionScript) object;

        context.getDocument();
        Element result = createPersistentElement(script, context, elementName, CURRENT_VERSION);
        context.markAsExported(script);

        result.appendChild(createTextElement(context, "name", script.getName()));
        result.appendChild(createTextElement(context, "description", script.getDescription()));
        result.appendChild(createTextElement(context, "language", script.getLanguage()));

        result.appendChild(createTextElement(context, "script", script.getBody()));

        return result;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {

        // Id the script had in the system that produced the XML; it is mapped to the local object
        // below rather than reused.
        Long oldId = getPersistentId(element);
        Handle oldHandle = new Handle(JobPreConditionScript.class, oldId);

        String name = DOMUtils.getFirstChildText(element, "name");

        String oldScriptBody = DOMUtils.getFirstChildText(element, "script");

        JobPreConditionScript script = null;
        try {
            // A stored script with the same name is reused; a different body is ignored with a
            // warning below.
            script = JobPreConditionScriptFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new RuntimeException("Unable to look up Job Pre-Condition Script '" + name + "'", e);
        }

        if (script != null) {
            Handle oldScriptHandle = new Handle(script);
            context.mapHandle(oldHandle, oldScriptHandle);
            context.mapPersistent(oldHandle, script);

            // Only the body is compared; a different description or language in the XML is dropped
            // without a warning.
            if (!oldScriptBody.equals(script.getBody())) {
                StringBuilder message = new StringBuilder();
                message.append("Job Pre-Condition Script '").append(name).append("' did not match the existing script. ");
                message.append("Job Pre-Condition Script value ignored is: ");
                message.append(oldScriptBody);
                context.addProcessResult(message.toString(), Severity.WARN);
            }
        }
        else {
            script = new JobPreConditionScript(true);

            Handle oldScriptHandle = new Handle(script);
            context.mapHandle(oldHandle, oldScriptHandle);
            context.mapPersistent(oldHandle, script);
            script.setName(name);

            String description = DOMUtils.getFirstChildText(element, "description");
            script.setDescription(description);

            String scriptLanguage = DOMUtils.getFirstChildText(element, "language");
            // A missing, empty or whitespace-only language element, for example "  ", falls back
            // to "javascript".
            if (scriptLanguage == null || scriptLanguage.trim().length() == 0) {
                scriptLanguage = "javascript";
            }
            script.setLanguage(scriptLanguage);

            script.setBody(oldScriptBody);
            // Persisted only in this branch; an existing script found by name is never changed by
            // an import.
            script.store();
        }

        return script;
    }
}
