/*
 * Saves the main tab of the populate-workspace source step. It writes the name, the workspace date
 * script and the release-prior-locks flag onto the step config held for the request, then saves
 * the shared generic fields. Only a missing name produces an error.
 */
package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginMetaStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

/**
 * Populate workspace snippet
 */
public class PopulateWorkspaceSnippet extends SourceSnippetBase {
    public static final String LABEL_STRING_FIELD = "label-string";
    public static final String DATE_STRING_FIELD = "date-string";
    
    public void saveMainTab(HttpServletRequest request) {
        PopulateWorkspaceSourcePluginMetaStepConfig localStepConfig 
            = (PopulateWorkspaceSourcePluginMetaStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        // The name is read through an overridable hook, so a subclass can take it from elsewhere
        // without changing this flow.
        String name = getNameFromRequest(request);
        if (name != null) {
            localStepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        String dateStr = Form.get(request, DATE_STRING_FIELD);
        // never error -- a blank value is accepted
        localStepConfig.setWorkspaceDateScript(dateStr);
        
        // Each save overwrites the flag with whatever Form.getBoolean reads for this request.
        localStepConfig.setReleasingPriorLocks(Form.getBoolean(request, "releasingPriorLocks"));
        
        // Save generic shared fields
        saveGenericData(request);
    }
    
    /**
     * By default reads the plain "name" parameter, as the other source snippets do.
     */
    protected String getNameFromRequest(HttpServletRequest request) {
        return Form.get(request, "name");
    }
    
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/source/populate-workspace.jsp";
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Populate Workspace");
    }
}
