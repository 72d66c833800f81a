package com.torrotix.ubuild.web.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.web.util.FormErrors;

/**
 * Turns the UI's work directory choice into a job config's script, parent and source settings.
 */
public class WorkflowDefinitionWorkDirHelper {

    /**
     *  Sets the work directory configuration of a workflow def job 
     *  
     *  @param  workDirStr          the work directory string (prev, source, or script_<id>) from the UI
     *  @param  errors              the form errors to which errors should be added
     *  @param  fieldErrorName      the field error name
     *  @param  allowParentJob      whether or not parent job is allowed to be chosen as the work directory for the job
     *  @param  wfDefJobConfig      the WorkflowDefinitionJobConfig to set configured values
     *  
     *  @throws PersistenceException if restoring the script fails
     */
    public void setJobWorkDirConfiguration(String workDirStr, FormErrors errors, 
                                            String fieldErrorName, boolean allowParentJob,
                                            WorkflowDefinitionJobConfig wfDefJobConfig) 
    throws PersistenceException {

        WorkDirScript workDirScript = null;
        boolean useParentWorkDir = false;
        boolean useSourceWorkDirScript = false;

        // Agentless jobs skip all checks, so they end with a null script and both flags false.
        if (!wfDefJobConfig.isAgentless()) {
            if (workDirStr == null) {
                if (!wfDefJobConfig.isAgentless()) {
                    errors.addFieldError(fieldErrorName,
                            TranslateMessage.translate(
                            "YouMustSelectWorkingDirectoryError"));
                }
            }
            else if (allowParentJob && 
                            "prev".equalsIgnoreCase(workDirStr)) {
                
                useParentWorkDir = true;
            }
            else if ("source".equalsIgnoreCase(workDirStr)) {
                useSourceWorkDirScript = true;
            }
            else if (workDirStr.startsWith("script_")) {
                // For example, "script_42" restores id 42. A suffix that is not a number throws
                // NumberFormatException instead of adding a form error.
                Long id = new Long(workDirStr.substring("script_".length()));
                workDirScript = WorkDirScriptFactory.getInstance().restore(id);
                
                if (workDirScript == null) {
                    errors.addFieldError(fieldErrorName,
                            TranslateMessage.translate(
                                    "UnableToFindJobWorkingDirectoryError", String.valueOf(id)));
                }
            }
            else {
                errors.addFieldError(fieldErrorName,
                        TranslateMessage.translate(
                                    "UnrecognizedWorkingDirectoryError"));
            }
        }

        // Any error already in errors, including one added before this call, leaves the config
        // unchanged. At most one of the three settings is ever active.
        if (errors.isEmpty()) {
            wfDefJobConfig.setJobWorkDirScript(workDirScript);
            wfDefJobConfig.setJobUsingParentWorkDir(useParentWorkDir);
            wfDefJobConfig.setJobUsingSourceWorkDirScript(useSourceWorkDirScript);
        }
    }
}
