/*
 * Converts SetWorkDirStepConfig to and from XML, on top of the generic step-config
 * importer/exporter. Export lets the superclass build the element, appends a handle element for
 * the work dir script, and queues that script in the same export. It then adds a text element for
 * the release-prior-locks flag. Import reverses this: the superclass builds the config, then the
 * script handle is read and resolved through the import context and the flag is read back as a
 * boolean.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class SetWorkDirStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {

    //------------------------------------------------------------------------------------------
    // constants

    private static final String CLEAN_WORK_DIR = "clean";
    /**
     * The same element names are written in doExport and read in doImport, so both sides must keep
     * them in step.
     */
    private static final String WORK_DIR_SCRIPT = "work-dir-script";
    private static final String RELEASE_PRIOR_LOCKS = "release-prior-locks";

    //------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Element doExport(Object obj,
                            String name,
                            XMLExportContext context) {
        SetWorkDirStepConfig stepConfig = (SetWorkDirStepConfig) obj;

        context.getDocument();
        Element element = super.doExport(stepConfig, name, context);

        // always export the work dir script along with the step
        element.appendChild(createHandleElement(context, WORK_DIR_SCRIPT, stepConfig.getWorkDirScript()));
        // Queues the referenced script in this export, so that an import of the same document can
        // resolve the handle written just above.
        context.addToExport(stepConfig.getWorkDirScript(), WORK_DIR_SCRIPT);

        // create prior lock release element
        element.appendChild(createTextElement(context, RELEASE_PRIOR_LOCKS, stepConfig.isReleasingPriorLocks()));

        return element;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public Object doImport(Element element,
                           XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates the config object and restores the common step attributes; this
        // method fills in only the work-dir settings.
        SetWorkDirStepConfig stepConfig = (SetWorkDirStepConfig) super.doImport(element, context);

        try {
            // import working directory scripts
            Element workDirElement = DOMUtils.getFirstChild(element, WORK_DIR_SCRIPT);
            Handle workDirScriptHandle = readHandle(workDirElement);
            // Maps the handle read from the document to the script object held by the import
            // context.
            WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(workDirScriptHandle);
            stepConfig.setWorkDirScript(workDirScript);

            // import prior locks release setting
            stepConfig.setReleasingPriorLocks(DOMUtils.getFirstChildTextAsBoolean(element, RELEASE_PRIOR_LOCKS));
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown wrapped in a RuntimeException, so doImport
            // declares no checked exceptions.
            throw new RuntimeException(e);
        }

        return stepConfig;
    }
}
