/*
 * Saves the main tab of the cleanup source step. It copies the submitted name onto the step config
 * held for the request and records a field error when no name is returned. It then saves the
 * shared generic fields.
 */
package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginMetaStepConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

public class CleanupSnippet extends SourceSnippetBase {
    public void saveMainTab(HttpServletRequest request) {
        CleanupSourcePluginMetaStepConfig localStepConfig = (CleanupSourcePluginMetaStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        String name = Form.get(request, "name");
        // Only a null result is rejected; any non-null value is stored as given.
        if (name != null) {
            localStepConfig.setName(name);
        }
        else {
            // On this path the config keeps whatever name it already had.
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        // Save generic shared fields
        saveGenericData(request);
    }

    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/source/cleanup.jsp";
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("Cleanup");
    }
}
