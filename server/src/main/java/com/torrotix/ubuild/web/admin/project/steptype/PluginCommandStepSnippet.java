/*
 * Saves the main tab of a step that runs a plugin command. A null step config means a new step:
 * the command is looked up by the submitted id, and a config is built from its property
 * definitions. Otherwise the submitted values are read into the existing prop sheet. Environment
 * variables are set, validator results are merged into the same FormErrors, and name, description
 * and work directory offset are applied and stored only when no error was recorded.
 */
package com.torrotix.ubuild.web.admin.project.steptype;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfigValidator;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Controller for editing a PluginCommandStepConfig.
 */
public class PluginCommandStepSnippet extends StepConfigSnippetBase {
    // Static ----------------------------------------------------------------
    private static final Logger log = Logger.getLogger(PluginCommandStepSnippet.class);
    
    /**
     * Form field holding name/value rows for environment variables.
     */
    public static final String ENV_VARS_FIELD = "env-vars";    

    /**
     * {@inheritDoc}
     */
    public void saveMainTab(HttpServletRequest request) {
        PluginCommandStepConfig stepConfig = (PluginCommandStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        
        String workDirOffset = Form.get(request, "workDirOffset");

        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        PluginCommand pluginCommand = null;
        // A null config is the create case; the command comes from the pluginCommandId parameter.
        if (stepConfig == null) {
            UUID pluginCommandId = Form.getUUID(request, "pluginCommandId");
            pluginCommand = PluginFactory.getInstance().getCommandForId(pluginCommandId);

            // Parameters are read with the "property:" prefix, e.g. "property:host" for a property
            // named host, and bad values are added to errors.
            Map<String, String> propMap = PropSheetFormHelper.readPropertyValues(
                    request, "property:", pluginCommand.getPropSheetDef(), null, errors);

            stepConfig = new PluginCommandStepConfig(pluginCommand, propMap);
        }
        else {
            PropSheet propSheet = stepConfig.getPropSheet();
            if (propSheet == null) {
                log.debug("Variable propSheet is null");
            }
            PropSheetFormHelper.readPropertyValues(
                    request, "property:", propSheet, errors);
        }
        
        List<String[]> envVars = Form.getNameValuePairs(request, ENV_VARS_FIELD);
        Map<String, String> environmentMap = new HashMap<String, String>();
        // A HashMap keeps the last pair per name, so rows (A,1) then (A,2) give A=2.
        for (String[] envVar : envVars) {
            environmentMap.put(envVar[0], envVar[1]);
        }
        stepConfig.setEnvironmentVariables(environmentMap);
        

        // validate the step configuration before returning any errors
        PluginCommandStepConfigValidator validator = new PluginCommandStepConfigValidator();
        Map<String, String> validationErrorMessages = validator.validate(stepConfig);
        // Validator keys are prefixed so each message attaches to the same "property:" field the
        // form submitted.
        for (java.util.Map.Entry<String, String> message : validationErrorMessages.entrySet()) {
            errors.addFieldError("property:" + message.getKey(), message.getValue());
        }

        // Only here are name, description and offset applied and the config stored; with any error
        // nothing is stored.
        if (errors.isEmpty()) {
            stepConfig.setName(name);
            stepConfig.setDescription(description);
            stepConfig.setWorkDirOffset(workDirOffset);
            
            stepConfig.store();

            // The stored config is put on the request before saveGenericData runs.
            request.setAttribute("stepConfig", stepConfig);

            saveGenericData(request);
        }
        else {
            // need to pass this through to re-render the form
            if (pluginCommand != null) {
                // On the create path the command is kept on the request so the form can be shown
                // again with its properties.
                request.setAttribute("pluginCommand", pluginCommand);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return TranslateMessage.translate("PluginStep");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/plugin/pluginCommandStepConfig.jsp";
    }
}
