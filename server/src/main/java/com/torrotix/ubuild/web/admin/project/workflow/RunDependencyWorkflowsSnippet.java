/*
 * Saves the main tab of a step that runs the workflows of dependencies. Name, workflow name and
 * execution strategy are required, description is optional, two flags are copied, and the property
 * map text is split into lines. Each missing required field adds its own error, the fields that
 * are present are still set, and saveGenericData runs in every case.
 */
package com.torrotix.ubuild.web.admin.project.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

public class RunDependencyWorkflowsSnippet extends WorkflowSnippetBase {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    public static final String PROPERTY_MAP = "property-map";
    /**
     * Strategy parameter name, also the key of its field error.
     */
    public static final String STRATEGY = "strategy";
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * Saves the step's main tab
     */
    public void saveMainTab(HttpServletRequest request) {
        RunDependencyWorkflowsStepConfig stepConfig = 
                (RunDependencyWorkflowsStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);

        // A null name records an error, but the save continues with the other fields.
        String name = Form.get(request, "name");
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("MustSpecifyNameError"));
        }
        
        String description = Form.get(request, "description");
        // A null description leaves the existing one unchanged rather than clearing it.
        if (description != null) {
            stepConfig.setDescription(description);
        }

        String workflowName = Form.get(request, "workflowName");
        if (workflowName != null) {
            stepConfig.setWorkflowName(workflowName);
        }
        else {
            errors.addFieldError("workflowName", TranslateMessage.translate("PleaseEnterWorkflowName"));
        }
        
        // Both flags are set on every save, unlike the text fields, which are set only when
        // present.
        boolean failIfNotFound = Form.getBoolean(request, "failIfNotFound");
        stepConfig.setFailIfNotFound(failIfNotFound);
        
        String executionStrategy = Form.get(request, STRATEGY);
        if (executionStrategy != null) {
            stepConfig.setExecutionStrategy(executionStrategy);
        }
        else {
            errors.addFieldError(STRATEGY, TranslateMessage.translate("PleaseEnterExecutionStrategy"));
        }
        
        boolean runOnDepHierarchy = Form.getBoolean(request, "runOnDepHierarchy");
        stepConfig.setRunOnDepHierarchy(runOnDepHierarchy);
        
        // Reads the same config back from the request and replaces its property map.
        readPropertiesFields(request, errors);

        saveGenericData(request);
    }


    /**
     * Get the snippet name.
     */
    @Override
    public String getName() {
        return TranslateMessage.translate("RunDependencyWorkflowsStep");
    }
    
    /**
     * Get the snippet page.
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/workflow/run-dependency-workflows.jsp";
    }

    /**
     * Reads the property map field into the step config, one entry per line.
     * @param request  the request that has the form values for the step.
     */
    private void readPropertiesFields(HttpServletRequest request, FormErrors errors) {                
        RunDependencyWorkflowsStepConfig stepConfig = 
                (RunDependencyWorkflowsStepConfig) getStepConfig(request);
        
        // Missing text clears the map to null, so entries removed on the form do not persist.
        String properties = Form.get(request, PROPERTY_MAP);
        if (properties != null) {
            // Splits on each CR or LF character, so "a=1\r\nb=2" yields "a=1", "", "b=2";
            // String.split drops trailing empty strings.
            String[] propArray = properties.split("[\n\r]");
            stepConfig.setPropertyMap(propArray);
        }
        else {
            stepConfig.setPropertyMap(null);
        }
    }

}
