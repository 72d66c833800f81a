/*
 * Saves the main tab of the form for the set-agent-variable step. The step name and variable name
 * are each copied into the config only when present; otherwise a field error goes into the
 * request's shared FormErrors and that config field is left unchanged. The variable value is
 * stored unconditionally, and saveGenericData then runs whether or not errors were recorded.
 */
package com.torrotix.ubuild.web.admin.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.SetAgentVarStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

public class SetAgentVarSnippet extends StepConfigSnippetBase {
    
    /**
     * These constants match the literal parameter names that saveMainTab reads.
     */
    public static final String VAR_NAME = "varname";
    public static final String VAR_VALUE = "varvalue";
    
    /**
     * Method saveMainTab.
     * @param req HttpServletRequest
     */
    public void saveMainTab(HttpServletRequest req) {
        SetAgentVarStepConfig stepConfig = 
                (SetAgentVarStepConfig) getStepConfig(req);
        FormErrors errors = getErrors(req);

        String name = Form.get(req, "name");
        if (name != null) {
            stepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }

        String varname = Form.get(req, "varname");
        if (varname != null) {
            stepConfig.setVarName(varname);
        }
        else {
            errors.addFieldError("varname", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        String varvalue = Form.get(req, "varvalue");
        // There is no null check, so a missing value clears the stored one rather than raising an
        // error.
        stepConfig.setVarValue(varvalue);
            
        // Runs even when field errors were added above.
        saveGenericData(req);
    }
    
    /**
     * Method getName.
     * @return String
     */
    public String getName() {
        return TranslateMessage.translate("SetVariable");
    }
    
    public String getFriendlyName() {
        return TranslateMessage.translate("SetVariableStep");
    }
    
    /**
     * Method getSnippetJspPath.
     * @return String
     */
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/agent/set-var.jsp";
    }
}
