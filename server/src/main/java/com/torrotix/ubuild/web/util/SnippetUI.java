/*
 * Abstract base for a sub-form that edits one StepConfig. It holds the config and a sub-form id,
 * defines the form field names, and leaves reading the form and supplying its URL to subclasses.
 * setStepConfig must be called before saveStepCondition, which writes into that config.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.web.controller.Form;

import javax.servlet.http.HttpServletRequest;

public abstract class SnippetUI {
    public static final String KEY_SNIPPET_UI = "key_snippet_ui";
    public static final String SUBFORM_ID = "subform";
    
    public static final String SELECTED_TAB = "selectedtab";
    public static final String FROM_SUBFORM_FIELD = "from_subform";
    public static final String TO_SUBFORM_FIELD = "to_subform";
    
    /**
     * These values match StepConfigSnippetBase.STEP_CONDITION_FIELD and IGNORE_MY_FAILURES, so
     * both classes read the same form inputs.
     */
    public static final String STEP_CONDITION_FIELD = "snippet_step_condition";
    public static final String STEP_IGNORE_FAILURES = "ignore_my_failures";
    
    protected String subFormId;
    protected StepConfig stepConfig;
    
    
    public StepConfig getStepConfig() {
        return this.stepConfig;
    }
    
    public void setStepConfig(StepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public String getSubFormId() {
        return this.subFormId;
    }
    
    public void setSubFormId(String subFormId) {
        // A null id is ignored, so once an id is set, passing null cannot clear it.
        if (subFormId != null) {
            this.subFormId = subFormId;
        }
    }
    
    /**
     * Does nothing by default, but subclasses may wish to use the object when setting up their sub forms
     * @param object
     */
    public void setObjectWithStepConfig(Object object) {
        // does nothing by default
    }
    
    public abstract void readForm(HttpServletRequest request, FormErrors errors);
    
    /**
     * Restores the pre-condition script whose id was sent in STEP_CONDITION_FIELD and sets it on
     * stepConfig, which must not be null. With no id the config is left unchanged, and a
     * persistence failure is rethrown unchecked.
     */
    protected void saveStepCondition(HttpServletRequest request) {
        Long preConditionScriptId = Form.getId(request, STEP_CONDITION_FIELD);
        if (preConditionScriptId != null) {
            try {
                StepPreConditionScript script = StepPreConditionScriptFactory.getInstance().restore(preConditionScriptId);
                this.stepConfig.setPreConditionScript(script);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    public abstract String getSnippetUrl();
}
