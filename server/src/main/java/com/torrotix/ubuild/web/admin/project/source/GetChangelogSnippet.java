/*
 * Saves the main tab of the get-changelog source step. It writes the name, the change-log starting
 * point, the stamp pattern and the persisting flag onto the step config held for the request, then
 * saves the shared generic fields. Invalid input becomes field errors.
 */
package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

public class GetChangelogSnippet extends SourceSnippetBase {
    public static final String STATUS_STRING = "status-string";
    
    public void saveMainTab(HttpServletRequest request) {
        GetChangelogSourcePluginMetaStepConfig localStepConfig = (GetChangelogSourcePluginMetaStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        String name = Form.get(request, "name");
        if (name != null) {
            localStepConfig.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        // reset these guys to a default
        localStepConfig.setStartDate(null);
        // All four start fields are cleared first, so only the choice made in this submission
        // survives and an earlier date or status cannot linger. The start date and date script are
        // never refilled here, so they always end up null.
        localStepConfig.setStartDateScript(null);
        localStepConfig.setStartStatus((Status) null);
        localStepConfig.setStartStatusScript(null);
        String statusName = Form.get(request, "statusName");
        String script = Form.get(request, "status-script");
        String stampPattern = Form.get(request, "stampValue");
        
        // A status name takes priority. If both a status name and a script are sent, the script is
        // ignored and only the status is stored.
        if (statusName != null) {
            try {
                Status status = StatusFactory.getInstance().restoreForName(statusName);
                localStepConfig.setStartStatus(status);
            }
            catch (PersistenceException e) {
                // When the name cannot be restored, the start status stays null from the reset
                // above.
                errors.addFieldError("statusName", TranslateMessage.translate("InvalidStatus"));
            }
        } else if (statusName == null && script == null) {
            // With neither option given, the same error is shown on both fields so the user sees
            // either one will do.
            errors.addFieldError("statusName", TranslateMessage.translate("ChangelogStatusScriptError"));
            errors.addFieldError("status-script", TranslateMessage.translate("ChangelogStatusScriptError"));
        } else if (script != null) {
            localStepConfig.setStartStatusScript(script);
        }
        
        // Stored as received even when null, replacing any earlier pattern.
        localStepConfig.setStartStampPattern(stampPattern);
                
        localStepConfig.setPersistingChanges(Form.getBoolean(request, "persistingChanges"));
        
        // Save generic shared fields
        saveGenericData(request);
    }

    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/source/get-changelog.jsp";
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("GetChangelog");
    }
}
