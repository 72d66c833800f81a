/*
 * Saves the set-work-dir step's main tab. A submitted script id is restored and put on the step
 * config, and an error is added when the config still has no script. The lock-release flag is
 * always copied before saveGenericData.
 */
package com.torrotix.ubuild.web.admin.project.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.workdir.SetWorkDirStepConfig;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

import javax.servlet.http.HttpServletRequest;

public class SetWorkDirSnippet 
extends StepConfigSnippetBase {
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * @see StepConfigSnippetBase#saveMainTab(javax.servlet.http.HttpServletRequest)
     */
    public void saveMainTab(
            HttpServletRequest request) {
        SetWorkDirStepConfig stepConfig = (SetWorkDirStepConfig) getStepConfig(request);
        FormErrors errors = getErrors(request);
        
        // Null when no id is submitted; the script already on the config is then kept.
        Long workDirScriptId = Form.getId(request, "workDirScriptId");
        
        if (workDirScriptId != null) {
            try {
                WorkDirScript toDir =
                    WorkDirScriptFactory.getInstance().restore(workDirScriptId);
    
                stepConfig.setWorkDirScript(toDir);
            }
            catch (PersistenceException e) {
                // Persistence failures are rethrown unchecked, so the save stops before
                // saveGenericData.
                throw new PersistenceRuntimeException(e);
            }
        }
        
        // Checks the config rather than the id, so a step that already had a script passes without
        // a new selection.
        if (stepConfig.getWorkDirScript() == null) {
            errors.addFieldError("workDirScriptId", TranslateMessage.translate("WorkDirScriptSelectError"));
        }

        // Set on every save, not only when the parameter is present.
        stepConfig.setReleasingPriorLocks(Form.getBoolean(request, "releasingPriorLocks"));

        // Runs even when the script error was recorded.
        saveGenericData(request);
    }


    /**
     * @see StepConfigSnippetBase#getSnippetJspPath()
     */
    @Override
    public String getSnippetJspPath() {
        return "/WEB-INF/snippets/admin/steps/workdir/set-work-dir.jsp";
    }

    @Override
    public String getName() {
        return TranslateMessage.translate("SetWorkingDirectoryStep");
    }
    

}
