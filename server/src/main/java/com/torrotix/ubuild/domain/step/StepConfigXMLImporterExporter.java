/*
 * Converts a StepConfig to and from an XML element within the XMLImporterExporter framework.
 * Export creates a versioned persistent element and adds text children for the name, description,
 * timeout and run flags. The pre-condition and post-process scripts are written as handle children
 * and also queued with the export context, and the object that owns the step config is nested as a
 * child export. Import loads the StepConfig subclass named in the element and creates it with its
 * no-argument constructor. doBaseImport then fills the fields, resolving script handles through
 * the import context. Checked failures reach the caller wrapped in a RuntimeException.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class StepConfigXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version stamped on every exported element; doImport reads the persistent id only when an
     * element carries exactly this version.
     */
    protected static final int CURRENT_VERSION = 3;


    private static final String STEP_PRE_CONDITION_SCRIPT = "step-pre-condition-script";
    /**
     * Holds the nested export of the object that owns this step config; it is written only when
     * that object is non-null, and import skips it when the element is absent.
     */
    private static final String STEP_OBJECT = "step-object";
    private static final String POST_PROCESS_SCRIPT = "post-process-script";

    /**
     * Legacy element holding the pre-condition script id, read when no
     * pre-condition script handle is present.
     */
    private static final String STEP_CONDITION = "step-condition";

    private static final String PRE_CONDITION_SCRIPT = "pre-condition-script";

    /**
     * The four run flags are read back with the try getters, so a document that lacks any of them
     * keeps the value the new instance already has.
     */
    private static final String RUN_IN_PREFLIGHT_ONLY = "run-in-preflight-only";
    private static final String RUN_IN_PREFLIGHT = "run-in-preflight";
    private static final String RUN_IN_PARALLEL = "run-in-parallel";
    private static final String IS_ACTIVE = "is-active";
    private static final String IGNORE_FAILURES = "ignore-failures";
    private static final String TIMEOUT = "timeout";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StepConfig stepConfig = (StepConfig) obj;

        context.getDocument();
        // The version passed here is the one getPersistentVersion compares against in doImport.
        Element element = createPersistentElement(stepConfig, context, name, CURRENT_VERSION);

        // The common children are written by a protected method, so a subclass exporter can add
        // them to an element it created itself.
        doBaseExport(element, stepConfig, context);

        return element;
    }

    protected void doBaseExport(Element element, StepConfig stepConfig, XMLExportContext context) {
        // Queues the script object in the same export, so the handle written below points at an
        // object that is also exported and can be looked up on import.
        context.addToExport(stepConfig.getPreConditionScript(), STEP_PRE_CONDITION_SCRIPT);

        element.appendChild(createTextElement(context, NAME, stepConfig.getName()));
        element.appendChild(createTextElement(context, DESCRIPTION, stepConfig.getDescription()));
        element.appendChild(createHandleElement(context, PRE_CONDITION_SCRIPT, stepConfig.getPreConditionScript()));
        element.appendChild(createTextElement(context, TIMEOUT, stepConfig.getTimeout()));
        // Unlike the flags below, ignore-failures and timeout are read back with the non-try
        // getters, so import expects them to be present.
        element.appendChild(createTextElement(context, IGNORE_FAILURES, stepConfig.isIgnoreMyFailures()));
        element.appendChild(createTextElement(context, IS_ACTIVE, stepConfig.isActive()));

        element.appendChild(createTextElement(context, RUN_IN_PREFLIGHT, stepConfig.isRunInPreflight()));
        element.appendChild(createTextElement(context, RUN_IN_PREFLIGHT_ONLY, stepConfig.isRunInPreflightOnly()));
        element.appendChild(createTextElement(context, RUN_IN_PARALLEL, stepConfig.isRunInParallel()));

        // Queued and written as a handle in the same way as the pre-condition script, so it is
        // restored through lookupPersistent.
        context.addToExport(stepConfig.getPostProcessScript(), POST_PROCESS_SCRIPT);
        element.appendChild(createHandleElement(context, POST_PROCESS_SCRIPT, stepConfig.getPostProcessScript()));

        if (stepConfig.getObjectWithStepConfig() != null) {
            element.appendChild(exportXML(stepConfig.getObjectWithStepConfig(), STEP_OBJECT, context));
        }
    }

    @SuppressWarnings("unchecked")
    protected StepConfig newInstance(Element element, XMLImportContext context)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Class.forName with initialize set to false loads the named class through this class's
        // loader without running its static initialisers. asSubclass throws ClassCastException if
        // the class is not a StepConfig, and newInstance needs an accessible no-argument
        // constructor.
        String className = getPersistentClass(element);
        Class<? extends StepConfig> stepConfigClass = Class.forName(className, false,
                StepConfigXMLImporterExporter.class.getClassLoader()).asSubclass(StepConfig.class);
        return stepConfigClass.newInstance();
    }

    protected void doBaseImport(Element element, StepConfig stepConfig, XMLImportContext context)
    throws ClassNotFoundException, PersistenceException {
        String name = DOMUtils.getFirstChildText(element, NAME);
        stepConfig.setName(name);

        String description = DOMUtils.getFirstChildText(element, DESCRIPTION);
        stepConfig.setDescription(description);

        long timeout = DOMUtils.getFirstChildTextAsLong(element, TIMEOUT);
        stepConfig.setTimeout(timeout);

        boolean ignoreMyFailures = DOMUtils.getFirstChildTextAsBoolean(element, IGNORE_FAILURES);
        stepConfig.setIgnoreMyFailures(ignoreMyFailures);

        // A null result leaves the value set by the constructor untouched instead of forcing
        // false.
        Boolean active = DOMUtils.tryGetFirstChildTextAsBoolean(element, IS_ACTIVE);
        if (active != null) {
            stepConfig.setActive(active);
        }

        Boolean runInPreflight = DOMUtils.tryGetFirstChildTextAsBoolean(element, RUN_IN_PREFLIGHT);
        if (runInPreflight != null) {
            stepConfig.setRunInPreflight(runInPreflight);
        }

        Boolean runInPreflightOnly = DOMUtils.tryGetFirstChildTextAsBoolean(element, RUN_IN_PREFLIGHT_ONLY);
        if (runInPreflightOnly != null) {
            stepConfig.setRunInPreflightOnly(runInPreflightOnly);
        }

        Boolean runInParallel = DOMUtils.tryGetFirstChildTextAsBoolean(element, RUN_IN_PARALLEL);
        if (runInParallel != null) {
            stepConfig.setRunInParallel(runInParallel);
        }

        StepPreConditionScript script;
        // when there is no pre-condition script element, the script is
        // restored from the step condition id instead
        Element stepPreConditionElement = DOMUtils.getFirstChild(element, PRE_CONDITION_SCRIPT);

        if (stepPreConditionElement != null) {
            // The handle written at export is mapped back to the object already imported in this
            // context; the cast fails if that object is not a StepConfigPreConditionScript.
            Handle oldScriptHandle = readHandle(stepPreConditionElement);
            script = (StepPreConditionScript) context.lookupPersistent(oldScriptHandle);
            stepConfig.setPreConditionScript(script);
        }
        else {
            // Legacy path: the factory rebuilds the script from the numeric id stored in
            // step-condition.
            StepPreConditionScriptFactory factory = StepPreConditionScriptFactory.getInstance();
            Long scriptId = DOMUtils.getFirstChildTextAsLong(element, STEP_CONDITION);
            stepConfig.setPreConditionScript(factory.restore(scriptId));
        }

        PostProcessScript script2;
        Element postProcessScriptElement = DOMUtils.getFirstChild(element, POST_PROCESS_SCRIPT);

        // Without a post-process element, the script set by the constructor is kept.
        if (postProcessScriptElement != null) {
            Handle oldScriptHandle = readHandle(postProcessScriptElement);
            script2 = (PostProcessScript) context.lookupPersistent(oldScriptHandle);
            stepConfig.setPostProcessScript(script2);
        }

        Element stepObjectElement = DOMUtils.getFirstChild(element, STEP_OBJECT);
        if (stepObjectElement != null) {
            // The owning object is imported recursively through the same framework.
            stepConfig.setObjectWithStepConfig(importXML(stepObjectElement, context));
        }
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        int version = getPersistentVersion(element);

        if (version == CURRENT_VERSION) {
            // the persistent id is read but not used
            getPersistentId(element);
        }

        try {
            // The instance must exist before doBaseImport can set its fields, so creation comes
            // first.
            StepConfig stepConfig = newInstance(element, context);

            doBaseImport(element, stepConfig, context);

            return stepConfig;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
