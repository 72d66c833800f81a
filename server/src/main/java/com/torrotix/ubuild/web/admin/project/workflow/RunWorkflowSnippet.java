/*
 * Saves the main tab of a step that runs another workflow. Name and workflow name are required,
 * description is optional, the wait flag and pass-properties mode are copied, and the additional
 * name/value properties are rebuilt from the submitted rows. Missing required fields add errors
 * but do not stop the remaining fields or saveGenericData.
 */
package com.torrotix.ubuild.web.admin.project.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.workflow.PassPropertiesEnum;
import com.torrotix.ubuild.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RunWorkflowSnippet 
extends WorkflowSnippetBase {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    public static final String PROPERTY_MAP = "property-map";
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * Saves the step's main tab
     */
    public void saveMainTab(HttpServletRequest request) throws Exception {
        RunWorkflowStepConfig stepConfig = 
                (RunWorkflowStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);

        // A null name records an error; the rest of the form is still applied.
        String name = Form.get(request, "name");
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("MustSpecifyNameError"));
        }
        
        // A null description leaves the stored description as it was.
        String description = Form.get(request, "description");
        if (description != null) {
            stepConfig.setDescription(description);
        }

        String workflowName = Form.get(request, "workflowName");
        if (workflowName != null) {
            stepConfig.setWorkflowName(workflowName);
        }
        else {
            errors.addFieldError("workflowName", TranslateMessage.translate("MustSpecifyWorkflowNameError"));
        }
        
        // Set on every save, whether or not the parameter was sent.
        boolean wait = Form.getBoolean(request, "wait");
        stepConfig.setWaitForWorkflow(wait);
        
        String passRequestPropertiesString = Form.get(request, "passRequestProperties");
        if (passRequestPropertiesString != null) {
            // Trimmed because valueOf needs an exact constant name, so " X " would otherwise fail.
            passRequestPropertiesString = passRequestPropertiesString.trim();
            try {
                // An unknown name throws IllegalArgumentException, caught below, which keeps the
                // config's current value.
                stepConfig.setPassRequestProperties(PassPropertiesEnum.valueOf(passRequestPropertiesString));
            }
            catch (IllegalArgumentException e) {
                // leave default
            }
        }
        
        stepConfig.clearProperties();

        // Each row is a name at index 0 and a value at index 1.
        List<String[]> additionalProps = Form.getNameValuePairs(request, "additionalProperties");
        // Properties are cleared before the rows are added, so rows removed on the form are
        // dropped from the step.
        stepConfig.clearProperties();
        if (additionalProps != null) {
            for (String[] additionalProp :additionalProps) {
                stepConfig.setProperty(additionalProp[0], additionalProp[1]);
            }
        }

        // Runs even when errors were recorded above.
        saveGenericData(request);
    }


    /**
     * Get the snippet name.
     */
    @Override
    public String getName() {
        return TranslateMessage.translate("RunWorkflowStep");
    }
    
    /**
     * Get the snippet page.
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/workflow/run-workflow.jsp";
    }

}
