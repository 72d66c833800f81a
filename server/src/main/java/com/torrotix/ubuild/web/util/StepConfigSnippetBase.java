/*
 * Base for snippets that edit a step's configuration. It finds the StepConfig for a request and
 * copies the shared fields of a submitted form onto it. getStepConfig caches the restored config
 * in the "stepConfig" request attribute, so later calls in the same request reuse one object.
 * saveGenericData depends on that config and on the "errors" attribute read through getErrors. Bad
 * field input is recorded in FormErrors, while persistence failures are rethrown as
 * PersistenceRuntimeException.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.PostProcessScriptFactory;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.web.controller.Form;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for step config Snippet objects, providing sub-form editing
 *
 */
public abstract class StepConfigSnippetBase extends SnippetBase {
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    
    public static final String STEP_CONDITION_FIELD = "snippet_step_condition";

    public static final String TIMEOUT = "timeout";
    
    public static final String IGNORE_MY_FAILURES = "ignore_my_failures";

    public static final String POST_PROCESS_SCRIPT_ID = "post_process_script_id";
    
    public static final String STEP_ACTIVE_FIELD = "is_active";

    public static final String RUN_IN_PARALLEL = "runInParallel";
    public static final String RUN_IN_PREFLIGHT = "runInPreflight";
    public static final String RUN_IN_PREFLIGHT_ONLY = "runInPreflightOnly";


    /**
     * @return the current Step Config
     */
    protected StepConfig getStepConfig(HttpServletRequest request) {
        // The request attribute is checked first. The config is restored only when that attribute
        // is absent and "stepConfigId" was sent; with neither, the method returns null.
        StepConfig stepConfig = (StepConfig) request.getAttribute("stepConfig");
        if (stepConfig == null) {
            Long stepId = Form.getId(request, "stepConfigId");
            if (stepId != null) {
                try {
                    stepConfig = StepConfigFactory.getInstance().restore(stepId);
                    request.setAttribute("stepConfig", stepConfig);
                }
                catch (PersistenceException e) {
                    // The message carries the id, so the log shows which step could not be
                    // restored.
                    String message = TranslateMessage.translate("StepNotFoundForException", String.valueOf(stepId)); 
                    throw new PersistenceRuntimeException(message, e);
                }
            }
        }
        
        return stepConfig;
    }
    
    protected void saveGenericData(HttpServletRequest request) {
        StepConfig stepConfig = getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        // A missing pre-condition id is recorded as an error on STEP_CONDITION_FIELD, and the
        // remaining fields are still saved. SnippetUI.saveStepCondition, by contrast, ignores a
        // missing id.
        Long preConditionScriptId = Form.getId(request, STEP_CONDITION_FIELD);
        if (preConditionScriptId != null) {
            try {
                StepPreConditionScript script = StepPreConditionScriptFactory.getInstance().restore(preConditionScriptId);
                stepConfig.setPreConditionScript(script);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        else {
            errors.addFieldError(STEP_CONDITION_FIELD, TranslateMessage.translate("SelectPreConditionScriptError"));
        }
        
        // Each flag is set on every submit, so whatever Form.getBoolean returns for an absent
        // field overwrites the stored value.
        boolean ignoreMyFailures = Form.getBoolean(request, IGNORE_MY_FAILURES);
        stepConfig.setIgnoreMyFailures(ignoreMyFailures);
        
        boolean isActive = Form.getBoolean(request, STEP_ACTIVE_FIELD);
        stepConfig.setActive(isActive);
        
        boolean runInParallel = Form.getBoolean(request, StepConfigSnippetBase.RUN_IN_PARALLEL);
        stepConfig.setRunInParallel(runInParallel);
        
        boolean runInPreflight = Form.getBoolean(request, StepConfigSnippetBase.RUN_IN_PREFLIGHT);
        stepConfig.setRunInPreflight(runInPreflight);
        
        boolean runInPreflightOnly = Form.getBoolean(request, StepConfigSnippetBase.RUN_IN_PREFLIGHT_ONLY);
        stepConfig.setRunInPreflightOnly(runInPreflightOnly);
        
        // With no id the post-process script is cleared. The pre-condition script above is never
        // cleared by this method.
        Long scriptId = Form.getId(request, POST_PROCESS_SCRIPT_ID);
        if (scriptId != null) {
            PostProcessScript script = null;
            try {
                script = PostProcessScriptFactory.getInstance().restore(scriptId);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            stepConfig.setPostProcessScript(script);
        }
        else {
            stepConfig.setPostProcessScript(null);
        }
        
        // An absent timeout leaves the stored value unchanged. "5" stores 5 * 60 * 1000 = 300000
        // ms and "0" stores 0, while "-1" or "abc" record an error and leave the stored value as
        // it was.
        String timeoutStr = Form.get(request, TIMEOUT);
        if (timeoutStr != null) {
            long timeout = 0;
            try {
                timeout = Long.parseLong(timeoutStr);
                if (timeout < 0) {
                    errors.addFieldError(TIMEOUT, TranslateMessage.translate("InvalidTimeoutValueError", timeoutStr));
                }
                else {
                    // timeout is entered in minutes, stored in milliseconds
                    stepConfig.setTimeout(timeout * 60 * 1000);
                }
            }
            catch (NumberFormatException nfe) {
                errors.addFieldError(TIMEOUT, TranslateMessage.translate("InvalidTimeoutValueError", timeoutStr));
            }
        }        
    }
    
    /**
     * Subclasses must override this to return the path to the JSP that produces
     * the snippet content.
     */
    @Override
    public abstract String getSnippetJspPath();
}
